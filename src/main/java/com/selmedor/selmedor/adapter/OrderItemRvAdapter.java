/*
 * Renders the goods lines of one order in a RecyclerView, taking the rows from the order's
 * getDetails() list. Each row shows the image, name, price and quantity, and shows a comment
 * button only in one order state. The button opens ArgumentActivity with that line's detail, while
 * tapping anywhere else on the row opens OrderDetailActivity with the whole order. Both are passed
 * as Serializable extras under the key "data".
 */
package com.selmedor.selmedor.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.ArgumentActivity;
import com.selmedor.selmedor.activity.OrderDetailActivity;
import com.selmedor.selmedor.bean.OrderBean;

public class OrderItemRvAdapter extends RecyclerView.Adapter<OrderItemRvAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * A single order; getItemCount and onBindViewHolder both read getDetails() from it, and that
     * list must be non-null.
     */
    private OrderBean.DataBean dataBean;

    public OrderItemRvAdapter(Context mContext, OrderBean.DataBean dataBean) {
        this.mContext = mContext;
        this.dataBean = dataBean;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_rv_order_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        OrderBean.DataBean.DetailsBean detail = dataBean.getDetails().get(position);
        Glide.with(mContext).load(detail.getGoods_img()).into(holder.ivGoods);
        holder.tvName.setText(detail.getGoods_name());
        // Prices are in hundredths, so 1999 displays as "¥19.99".
        holder.tvPrice.setText("¥" + detail.getGoods_price() / 100.0);
        holder.tvNum.setText("x" + detail.getGoods_num());
        // The button is visible only when the order status is 5 and this line's is_comment is 0.
        // In every other case it is GONE, which also resets a holder recycled from a row that
        // showed it.
        if (dataBean.getOrder_status() == 5 && detail.getIs_comment() == 0) {
            holder.btComment.setVisibility(View.VISIBLE);
        } else {
            holder.btComment.setVisibility(View.GONE);
        }
        // A new listener is set on every bind and replaces the old one, so it captures this
        // position's detail rather than a stale one. It is set even while the button is GONE, but
        // a GONE view receives no clicks.
        holder.btComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ArgumentActivity.class);
                Bundle bundle = new Bundle();
                // putSerializable requires DetailsBean to be Serializable. The receiving activity
                // reads the detail back under "data".
                bundle.putSerializable("data", detail);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });
        // The whole row opens the full order, not just this line, so every row of the same order
        // leads to the same screen.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, OrderDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", dataBean);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataBean.getDetails().size();
    }

    /**
     * Only redraws; it applies changes made to dataBean's details in place.
     */
    public void setList() {
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivGoods;
        private TextView tvName, tvPrice, tvNum;
        private Button btComment;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            ivGoods = itemView.findViewById(R.id.iv_item_goods);
            tvName = itemView.findViewById(R.id.tv_item_name);
            tvPrice = itemView.findViewById(R.id.tv_item_price);
            tvNum = itemView.findViewById(R.id.tv_item_num);
            btComment = itemView.findViewById(R.id.bt_item_comment);

        }
    }

}
