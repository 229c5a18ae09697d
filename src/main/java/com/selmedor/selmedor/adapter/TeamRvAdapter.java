/*
 * Lists team entries from TeamBean.DataBean as rows of item_rv_team, each showing name, total
 * money and creation time, and opens TeamDetailActivity for the tapped entry. Binding reads the
 * list held by reference, and setList replaces it and calls notifyDataSetChanged so all rows
 * rebind.
 */
package com.selmedor.selmedor.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.TeamDetailActivity;
import com.selmedor.selmedor.bean.TeamBean;
import com.selmedor.selmedor.utils.DateUtils;

import java.util.List;

public class TeamRvAdapter extends RecyclerView.Adapter<TeamRvAdapter.ViewHolder> {
    private Context             mContext;
    private List<TeamBean.DataBean> list;
    private LayoutInflater      inflater;

    public TeamRvAdapter(Context mContext, List<TeamBean.DataBean> list) {
        this.mContext = mContext;
        this.list = list;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_rv_team, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so the click listener below can capture this row's entry; each bind installs a
        // fresh listener, so a recycled row opens the entry it currently shows.
        final TeamBean.DataBean dataBean = list.get(position);
        holder.tvName.setText(dataBean.getName());
        // money_total is in hundredths and divided as a double, so 12345 shows as +123.45.
        holder.tvMoney.setText("+" + ((double) dataBean.getMoney_total()) / 100);
        // Seconds become milliseconds as a long before formatting.
        holder.tvTime.setText(DateUtils.getTimestampToDate(dataBean.getCreated() * 1000L, "yyyy-MM-dd HH:mm:ss"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, TeamDetailActivity.class);
                // The detail screen receives the entry's id under the key "id".
                intent.putExtra("id", dataBean.getId());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView           tvName, tvMoney, tvTime;

        public ViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tv_item_name);
            tvMoney = view.findViewById(R.id.tv_item_money);
            tvTime = view.findViewById(R.id.tv_item_time);
        }
    }

    public void setList(List<TeamBean.DataBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }
}
