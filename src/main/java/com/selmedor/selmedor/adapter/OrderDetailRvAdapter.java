/*
 * Lists the goods lines of one order in a RecyclerView: image, name, unit price and quantity per
 * row. The adapter keeps the list reference given to its constructor and reads it at each bind.
 * setList only triggers a full redraw, so callers change that same list object in place and then
 * call it.
 */
package com.selmedor.selmedor.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.bean.OrderBean;

import java.util.List;

public class OrderDetailRvAdapter extends RecyclerView.Adapter<OrderDetailRvAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    private List<OrderBean.DataBean.DetailsBean> list;

    public OrderDetailRvAdapter(Context mContext, List<OrderBean.DataBean.DetailsBean> list) {
        this.mContext = mContext;
        this.list = list;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_rv_order_detail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        OrderBean.DataBean.DetailsBean bean = list.get(position);
        // Glide loads the image asynchronously into the recycled ImageView, tied to mContext's
        // lifecycle.
        Glide.with(mContext).load(bean.getGoods_img()).into(holder.ivGoods);
        holder.tvName.setText(bean.getGoods_name());
        // The price is stored in hundredths and divided as a double. 1999 shows as "¥19.99", 1990
        // as "¥19.9" and 2000 as "¥20.0".
        holder.tvPrice.setText("¥" + bean.getGoods_price() / 100.0);
        holder.tvNum.setText("x" + bean.getGoods_num());
    }

    @Override
    public int getItemCount() {
        // The list must be non-null; there is no null guard here.
        return list.size();
    }

    /**
     * Takes no argument, so it only redraws; changes must already have been made in the list
     * passed to the constructor.
     */
    public void setList() {
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivGoods;
        private TextView tvName, tvPrice, tvNum;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            ivGoods = itemView.findViewById(R.id.iv_item_goods);
            tvName = itemView.findViewById(R.id.tv_item_name);
            tvPrice = itemView.findViewById(R.id.tv_item_price);
            tvNum = itemView.findViewById(R.id.tv_item_num);

        }
    }

}
