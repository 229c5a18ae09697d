/*
 * Shows a grid of image strings loaded with Glide, plus one trailing cell that asks the hosting
 * ArgumentActivity for photo permission; setList swaps the list and redraws every cell.
 */
package com.selmedor.selmedor.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.ArgumentActivity;

import java.util.List;

/**
 * 评论的图片格子：已上传的图片，最后多一格“添加图片”。
 */
public class PictureRvAdapter extends RecyclerView.Adapter<PictureRvAdapter.ViewHolder> {

    private ArgumentActivity activity;
    private List<String> list;

    public PictureRvAdapter(ArgumentActivity activity, List<String> list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_rv_picture, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Holders are recycled between image cells and the add cell, so each branch resets the scale
     * type, click listener and Glide request the other branch may have left behind.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position < list.size()) {
            holder.iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(activity).load(list.get(position)).into(holder.iv);
            holder.iv.setOnClickListener(null);
        } else {
            // Cancels a pending load on a recycled holder, which would otherwise paint an old
            // image over the add icon.
            Glide.with(activity).clear(holder.iv);
            holder.iv.setScaleType(ImageView.ScaleType.CENTER);
            holder.iv.setImageResource(android.R.drawable.ic_input_add);
            holder.iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.getPhotoPermission();
                }
            });
        }
    }

    public void setList(List<String> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One more than the list: 3 images give 4 cells, positions 0 to 2 images and 3 the add
        // cell; an empty list still shows the add cell.
        return list.size() + 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView iv;

        public ViewHolder(View view) {
            super(view);
            iv = (ImageView) view.findViewById(R.id.iv_item_picture);
        }
    }
}
