/*
 * Shows a list of image models, each loaded by Glide into an ImageView. Once an image is ready,
 * its view is resized to keep the view's current width and follow the image's aspect ratio for the
 * height. dp2px converts dp to pixels with the display metrics.
 */
package com.selmedor.selmedor.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.selmedor.selmedor.R;

import java.util.List;

public class GoodsImgRvAdapter extends RecyclerView.Adapter<GoodsImgRvAdapter.ViewHolder> {

    private Context mContext;
    private List<String> list;
    private LayoutInflater inflater;

    public GoodsImgRvAdapter(Context context, List<String> list) {
        mContext = context;
        this.list = list;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = inflater.inflate(R.layout.item_rv_goods_img, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Glide.with(mContext)
                .load(list.get(position))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide carry on with its default failure handling on
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // scale the height to the view's width, keeping the image's aspect ratio
                        int originalWidth = resource.getIntrinsicWidth();
                        int originalHeight = resource.getIntrinsicHeight();
                        int width = holder.iv.getWidth();
                        // The multiplication comes before the integer division so the fraction is
                        // not lost. An 800x1200 image in a view 400 pixels wide gets a height of
                        // 400*1200/800 = 600.
                        int height = holder.iv.getWidth() * originalHeight / originalWidth;
                        ViewGroup.LayoutParams layoutParams = holder.iv.getLayoutParams();
                        layoutParams.width = width;
                        layoutParams.height = height;
                        holder.iv.setLayoutParams(layoutParams);
                        // Returning false lets Glide still put the drawable into the view after
                        // the resize.
                        return false;
                    }
                })
                .into(holder.iv);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView iv;

        public ViewHolder(View itemView) {
            super(itemView);

            iv = itemView.findViewById(R.id.iv_item);
        }
    }

    /**
     * Truncates the converted value: 10dp at a density of 2.625 is 26.25 and returns 26.
     */
    public int dp2px(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources().getDisplayMetrics());
    }
}
