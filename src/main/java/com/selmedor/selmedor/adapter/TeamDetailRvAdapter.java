/*
 * Displays a list of GoodsBean entries as rows of item_rv_team_detail, each showing the goods
 * image, name, price, earned money, creation time and quantity. The list passed to the constructor
 * is held by reference and read again on every bind, and setList swaps in a new list and calls
 * notifyDataSetChanged so all rows rebind. Each row's views are looked up once in ViewHolder and
 * filled in onBindViewHolder.
 */
package com.selmedor.selmedor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.bean.GoodsBean;
import com.selmedor.selmedor.utils.DateUtils;

import java.util.List;

public class TeamDetailRvAdapter extends RecyclerView.Adapter<TeamDetailRvAdapter.ViewHolder> {
    private Context            mContext;
    private List<GoodsBean>    list;
    private LayoutInflater     inflater;

    public TeamDetailRvAdapter(Context mContext, List<GoodsBean> list) {
        this.mContext = mContext;
        this.list = list;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_rv_team_detail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final GoodsBean bean = list.get(position);
        Glide.with(mContext)
                .load(bean.getGoods_img())
                .into(holder.ivGoods);
        holder.tvName.setText(bean.getGoods_name());
        // Price is held in hundredths and divided as a double, so 1999 shows as ¥19.99 and 1000 as
        // ¥10.0.
        holder.tvPrice.setText("¥" + ((double) bean.getGoods_price()) / 100);
        // created is in seconds; multiplying by the long 1000L gives milliseconds computed as a
        // long, so large second counts cannot overflow int.
        holder.tvTime.setText(DateUtils.getTimestampToDate(bean.getCreated() * 1000L, "yyyy-MM-dd HH:mm:ss"));
        // Money uses the same hundredths scale behind a plus sign, so 250 becomes +2.5.
        holder.tvMoney.setText("+" + ((double) bean.getMoney()) / 100);
        holder.tvNum.setText("x" + bean.getGoods_num());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView          ivGoods;
        private TextView           tvName, tvPrice, tvMoney, tvTime, tvNum;

        public ViewHolder(View view) {
            super(view);
            ivGoods = view.findViewById(R.id.iv_item_goods);
            tvName = view.findViewById(R.id.tv_item_name);
            tvPrice = view.findViewById(R.id.tv_item_price);
            tvMoney = view.findViewById(R.id.tv_item_money);
            tvTime = view.findViewById(R.id.tv_item_time);
            tvNum = view.findViewById(R.id.tv_item_num);
        }
    }

    public void setList(List<GoodsBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }
}
