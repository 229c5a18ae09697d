/*
 * Displays a list of logistics tracking entries as a vertical timeline in a RecyclerView, one row
 * per entry from the list given to the constructor. onCreateViewHolder inflates item_rv_logistics,
 * and ViewHolder looks up the marker image, the connector lines above and below it and the two
 * text views once per row view. onBindViewHolder then fills each recycled holder by position: the
 * first row gets a distinct marker with no line above, and the last row has no line below.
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

import com.selmedor.selmedor.R;
import com.selmedor.selmedor.bean.LogisticsBean;

import java.util.List;

public class LogisticsRvAdapter extends RecyclerView.Adapter<LogisticsRvAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Entries in display order; index 0 is drawn as the top of the timeline.
     */
    private List<LogisticsBean.DataBeanX.DataBean> list;

    public LogisticsRvAdapter(Context context, List<LogisticsBean.DataBeanX.DataBean> list) {
        this.mContext = context;
        this.list = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_rv_logistics, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LogisticsBean.DataBeanX.DataBean dataBean = list.get(position);
        // Row 0 uses iv_background_logistics_new for its marker and hides the line above it.
        // Holders are recycled, so the other rows set the plain marker and the line back.
        if (position == 0) {
            holder.iv.setImageResource(R.drawable.iv_background_logistics_new);
            holder.vUp.setVisibility(View.INVISIBLE);
        } else {
            // Clearing the drawable removes the image a recycled holder may still carry from row
            // 0.
            holder.iv.setImageDrawable(null);
            holder.vUp.setVisibility(View.VISIBLE);
        }
        // The last row hides the line below its marker so the timeline stops there. With three
        // entries, row 2 hides vDown; with one entry, row 0 hides both lines.
        if (position == getItemCount() - 1) {
            holder.vDown.setVisibility(View.INVISIBLE);
        } else {
            holder.vDown.setVisibility(View.VISIBLE);
        }
        // The entry's getContext() text is the row's description, unrelated to mContext.
        holder.tv.setText(dataBean.getContext());
        holder.tvTime.setText(dataBean.getTime());
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never reached and list.get
        // cannot run on null.
        return list == null ? 0 : list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private View vUp, vDown;
        private ImageView iv;
        private TextView tv, tvTime;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            vUp = itemView.findViewById(R.id.v_item_up);
            vDown = itemView.findViewById(R.id.v_item_down);
            iv = itemView.findViewById(R.id.v_item);
            tv = itemView.findViewById(R.id.tv_item);
            tvTime = itemView.findViewById(R.id.tv_item_time);

        }
    }

}
