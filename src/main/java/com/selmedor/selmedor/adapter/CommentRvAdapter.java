/*
 * Shows product comments with the user's avatar, name, time and text. When a comment has images, a
 * nested three-column grid built with PicRvAdapter shows them. Each bind creates a new layout
 * manager and PicRvAdapter for the inner list, so a recycled row never keeps another comment's
 * pictures.
 */
package com.selmedor.selmedor.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.bean.CommentBean;
import com.selmedor.selmedor.utils.DateUtils;

import java.util.List;

public class CommentRvAdapter extends RecyclerView.Adapter<CommentRvAdapter.ViewHolder> {
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Held by reference and swapped by setList, which redraws every row.
     */
    private List<CommentBean.DataBean> list;

    public CommentRvAdapter(Context mContext, List<CommentBean.DataBean> list) {
        this.mContext = mContext;
        this.list = list;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.item_rv_comment, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int i) {
        final CommentBean.DataBean dataBean = list.get(i);
        // Must not be null, because its getters are called directly below.
        final CommentBean.DataBean.UserInfoBean userInfoBean = dataBean.getUserInfo();
        // The head image is shown until the avatar finishes loading.
        Glide.with(mContext).load(userInfoBean.getImg())
                .placeholder(R.mipmap.head).into(holder.ivHead);
        holder.tvName.setText(userInfoBean.getName());
        // created is seconds scaled to milliseconds. The pattern starts with a space, so the shown
        // time has a leading space.
        holder.tvTime.setText(DateUtils.getTimestampToDate(dataBean.getCreated() * 1000L, " yyyy-MM-dd HH:mm:ss"));
        holder.tvContent.setText(dataBean.getContent());
        // Hidden first so a recycled row from a comment with pictures shows none for a comment
        // without.
        holder.cv.setVisibility(View.GONE);
        List<String> lists = dataBean.getImg();
        if (lists != null && lists.size() > 0) {
            holder.cv.setVisibility(View.VISIBLE);
            // Three columns: five images lay out as a row of three and a row of two.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 3);
            holder.rv.setLayoutManager(gridLayoutManager);
            PicRvAdapter picRvAdapter = new PicRvAdapter(mContext, lists);
            holder.rv.setAdapter(picRvAdapter);
        }
    }

    public void setList(List<CommentBean.DataBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // list must be non-null; an empty list shows no rows.
        return list.size();
    }

    /**
     * Finds each child view once per inflated row so binding only sets values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivHead, ivOne, ivTwo, ivThree, ivFour, ivFive;
        private TextView tvName, tvTime, tvContent;
        private CardView cv;
        private RecyclerView rv;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivHead = (ImageView) itemView.findViewById(R.id.iv_item_head);
            tvName = (TextView) itemView.findViewById(R.id.tv_item_name);
            tvTime = (TextView) itemView.findViewById(R.id.tv_item_time);
            ivOne = (ImageView) itemView.findViewById(R.id.iv_item_one);
            ivTwo = (ImageView) itemView.findViewById(R.id.iv_item_two);
            ivThree = (ImageView) itemView.findViewById(R.id.iv_item_three);
            ivFour = (ImageView) itemView.findViewById(R.id.iv_item_four);
            ivFive = (ImageView) itemView.findViewById(R.id.iv_item_five);
            tvContent = (TextView) itemView.findViewById(R.id.tv_item_content);
            cv = (CardView) itemView.findViewById(R.id.cv_item);
            rv = (RecyclerView) itemView.findViewById(R.id.rv_item);
        }
    }
}
