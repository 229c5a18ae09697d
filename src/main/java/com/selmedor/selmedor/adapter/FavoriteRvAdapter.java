/*
 * Shows favourited goods with cover, name, shop price and a struck-through market price. Tapping a
 * row opens GoodsDetailActivity with the bean and a "type" extra of 1, and setList replaces the
 * data and redraws every row.
 */
package com.selmedor.selmedor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.GoodsDetailActivity;
import com.selmedor.selmedor.bean.FirstGoodsBean;

import java.util.List;

public class FavoriteRvAdapter extends RecyclerView.Adapter<FavoriteRvAdapter.ViewHolder> {
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied; setList replaces it.
     */
    private List<FirstGoodsBean.DataBean> list;

    public FavoriteRvAdapter(Context mContext, List<FirstGoodsBean.DataBean> list) {
        this.mContext = mContext;
        this.list = list;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.item_rv_goods, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int i) {
        final FirstGoodsBean.DataBean dataBean = list.get(i);
        // Loading into the holder's ImageView replaces any earlier Glide request made for that
        // recycled view.
        Glide.with(mContext).load(dataBean.getCover()).into(viewHolder.ivGoods);
        viewHolder.tvName.setText(dataBean.getGoods_name());
        // Prices are cents divided as doubles with no format, so 9900 shows as ¥99.0.
        viewHolder.tvPrice.setText("¥" + dataBean.getShop_price() / 100.00);
        viewHolder.tvMark.setText("¥" + dataBean.getMarket_price() / 100.00);
        // setFlags overwrites all paint flags with strike-through plus anti-alias; the paint
        // belongs to the view, so the flag stays on recycled rows.
        viewHolder.tvMark.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, GoodsDetailActivity.class);
                Bundle bundle = new Bundle();
                // Needs DataBean to be Serializable so the whole bean can travel in the bundle.
                bundle.putSerializable("goods", dataBean);
                intent.putExtras(bundle);
                // An int extra passed alongside the bean; this adapter always sends 1.
                intent.putExtra("type", 1);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {

        // Throws if list is null, so setList and the constructor need a list, even an empty one.
        return list.size();
    }

    public void setList(List<FirstGoodsBean.DataBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName, tvPrice, tvMark;
        private ImageView ivGoods;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivGoods = (ImageView) itemView.findViewById(R.id.iv_item_goods);
            tvName = (TextView) itemView.findViewById(R.id.tv_item_name);
            tvPrice = (TextView) itemView.findViewById(R.id.tv_item_price);
            tvMark = (TextView) itemView.findViewById(R.id.tv_item_mark);

        }
    }
}
