/*
 * Lists the open groups for one goods item. Each row shows the starter's name, how many members
 * are still missing, and a join button styled as active only while places remain. A tap on that
 * button, once GroupDetailActivity.isLogin() returns true, passes the group's id and its code as a
 * string back to the activity through setId, so the context must be a GroupDetailActivity.
 */
package com.selmedor.selmedor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.GroupDetailActivity;
import com.selmedor.selmedor.bean.GoodsGroupBean;

import java.util.List;

public class GoodsGroupRvAdapter extends RecyclerView.Adapter<GoodsGroupRvAdapter.ViewHolder> {

    private Context mContext;
    private List<GoodsGroupBean.DataBean> list;
    private LayoutInflater inflater;

    public GoodsGroupRvAdapter(Context context, List<GoodsGroupBean.DataBean> list) {
        mContext = context;
        this.list = list;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = inflater.inflate(R.layout.item_rv_goods_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final GoodsGroupBean.DataBean group = list.get(position);

        holder.tvName.setText(group.getUserinfo().getName());

        // Places still open: a total of 5 with team_count 3 leaves 2 and shows the missing-members
        // text. A total of 5 with team_count 5 leaves 0 and greys the button out.
        final int remaining = group.getTotal() - group.getTeam_count();

        // Both branches set every property, so a recycled row never keeps the other state's text,
        // colour or background.
        if (remaining <= 0) {
            holder.tvNum.setVisibility(View.INVISIBLE);
            holder.bt.setText("已开团");
            holder.bt.setTextColor(Color.parseColor("#999999"));
            holder.bt.setBackgroundResource(R.drawable.bt_background_gray);
            holder.bt.setClickable(false);
        } else {
            holder.tvNum.setVisibility(View.VISIBLE);
            holder.tvNum.setText("差" + remaining + "人成团");
            holder.bt.setText("参团");
            holder.bt.setTextColor(Color.parseColor("#ffffff"));
            holder.bt.setBackgroundResource(R.drawable.bt_background);
            holder.bt.setClickable(true);
        }

        // Code 0 hides the icon; any other code shows it.
        if (group.getCode() == 0) {
            holder.iv.setVisibility(View.GONE);
        } else {
            holder.iv.setVisibility(View.VISIBLE);
        }

        // setOnClickListener makes the view clickable again and undoes setClickable(false) above.
        // That is why the listener checks remaining > 0 itself before joining.
        holder.bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((GroupDetailActivity) mContext).isLogin()) {
                    if (remaining > 0) {
                        ((GroupDetailActivity) mContext).setId(group.getId(), group.getCode() + "");
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setList(List<GoodsGroupBean.DataBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView iv;
        private TextView tvName;
        private TextView tvNum;
        private Button bt;

        public ViewHolder(View itemView) {
            super(itemView);

            iv = itemView.findViewById(R.id.iv_item);
            tvName = itemView.findViewById(R.id.tv_item_name);
            tvNum = itemView.findViewById(R.id.tv_item_num);
            bt = itemView.findViewById(R.id.bt_item);
        }
    }
}
