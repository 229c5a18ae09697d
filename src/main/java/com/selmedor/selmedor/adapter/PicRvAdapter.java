/*
 * Shows a strip of image thumbnails loaded with Glide. Only the last cell shown carries the
 * overlay that opens PictureActivity with the full list.
 */
package com.selmedor.selmedor.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.PictureActivity;

import java.io.Serializable;
import java.util.List;

/**
 * Shows up to three image thumbnails. The last cell shown also shows the total count and opens
 * the full gallery.
 */
public class PicRvAdapter extends RecyclerView.Adapter<PicRvAdapter.ViewHolder> {

    private Context mContext;
    private List<String> list;
    private LayoutInflater inflater;

    public PicRvAdapter(Context mContext, List<String> list) {
        this.mContext = mContext;
        this.list = list;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public PicRvAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_rv_pic, parent, false);
        return new PicRvAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PicRvAdapter.ViewHolder holder, final int position) {
        Glide.with(mContext).load(list.get(position)).into(holder.iv);
        // With 5 images getItemCount is 3, so position 2 gets the overlay reading 5; with 2
        // images, position 1 gets it reading 2.
        if (position == getItemCount() - 1) {
            holder.tvNum.setText("" + list.size());
            holder.ll.setVisibility(View.VISIBLE);
            holder.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PictureActivity.class);
                    Bundle b = new Bundle();
                    // The whole list goes to PictureActivity, not just the three shown; the cast
                    // requires the list's class to be Serializable.
                    b.putSerializable("img", (Serializable) list);
                    intent.putExtras(b);
                    mContext.startActivity(intent);
                }
            });
        } else {
            // Hidden on every other cell because holders are recycled and may have shown the
            // overlay before.
            holder.ll.setVisibility(View.GONE);
        }

    }

    public void setList(List<String> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Caps the cell count at three; an empty list gives zero cells.
        return list.size() < 3 ? list.size() : 3;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView iv;
        private LinearLayout ll;
        private TextView tvNum;

        public ViewHolder(View view) {
            super(view);
            iv = (ImageView) view.findViewById(R.id.iv_item);
            ll = (LinearLayout) view.findViewById(R.id.ll_item);
            tvNum = (TextView) view.findViewById(R.id.tv_item_num);
        }

    }

}
