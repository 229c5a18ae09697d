/*
 * Shows message entries in a RecyclerView, each row holding the message text and its creation
 * time. The constructor keeps the list and a LayoutInflater; onBindViewHolder reads the entry at
 * the row's position and formats it. setList swaps in a new list and asks the RecyclerView to
 * redraw every row.
 */
package com.selmedor.selmedor.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmedor.selmedor.R;
import com.selmedor.selmedor.bean.MessageBean;
import com.selmedor.selmedor.utils.DateUtils;

import java.util.List;

public class MessageRvAdapter extends RecyclerView.Adapter<MessageRvAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    private List<MessageBean.DataBean> list;

    public MessageRvAdapter(Context context, List<MessageBean.DataBean> list) {
        this.mContext = context;
        this.list = list;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_rv_message, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MessageBean.DataBean bean = list.get(position);
        // Four leading spaces indent the first line of the message text.
        holder.tvContent.setText("    " + bean.getContent());
        // getCreated() is in seconds; multiplying by 1000L gives milliseconds in long arithmetic.
        // For example, 1,600,000,000 × 1000 is 1.6 × 10¹², well past the int maximum of
        // 2,147,483,647.
        holder.tvTime.setText(DateUtils.getTimestampToDate(bean.getCreated() * 1000L, "yyyy-MM-dd HH:mm:ss"));
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, both from the constructor and from setList.
        return list.size();
    }

    /**
     * notifyDataSetChanged rebinds all visible rows, because no finer change information is
     * available.
     */
    public void setList(List<MessageBean.DataBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvContent, tvTime;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvContent = itemView.findViewById(R.id.tv_item_content);
            tvTime = itemView.findViewById(R.id.tv_item_time);

        }
    }

}
