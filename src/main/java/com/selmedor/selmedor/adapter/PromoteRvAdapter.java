/*
 * Lists promotion goods with cover, name, up price and a struck-through market price; tapping a
 * row opens GoodsDetailActivity with the item and type 2. The row button opens a quantity popup
 * through showPop once PromoteActivity reports a login. The popup's buttons change the shared num
 * counter, and its confirm button builds a one-item GoodsParamBean list and opens PaymentActivity
 * with type 2. While the popup shows, the PromoteActivity window is dimmed and then restored on
 * dismiss, so the Context must be a PromoteActivity.
 */
package com.selmedor.selmedor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.GoodsDetailActivity;
import com.selmedor.selmedor.activity.PaymentActivity;
import com.selmedor.selmedor.activity.PromoteActivity;
import com.selmedor.selmedor.bean.GoodsParamBean;
import com.selmedor.selmedor.bean.PromoteBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PromoteRvAdapter extends RecyclerView.Adapter<PromoteRvAdapter.ViewHolder> {

    /**
     * Quantity chosen in the open popup; shared by all rows, reset to 1 each time showPop runs,
     * and read when the buy button is pressed.
     */
    private int num = 1;
    private Context mContext;
    private List<PromoteBean.DataBean> list;
    private LayoutInflater inflater;

    public PromoteRvAdapter(Context mContext, List<PromoteBean.DataBean> list) {
        this.mContext = mContext;
        this.list = list;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public PromoteRvAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_rv_promote, parent, false);
        return new PromoteRvAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PromoteRvAdapter.ViewHolder holder, final int position) {
        final PromoteBean.DataBean item = list.get(position);
        Glide.with(mContext).load(item.getCover()).into(holder.ivGoods);
        holder.tvName.setText(item.getGoods_name());
        // Prices are in cents: an up_price of 12900 shows as ¥129.0.
        holder.tvPrice.setText("¥" + item.getUp_price()/100.0);
        holder.tvMark.setText("¥" + item.getMarket_price() / 100.0);
        // setFlags replaces the paint's flags with anti-aliasing plus strike-through, so only the
        // market price is drawn struck out.
        holder.tvMark.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);//设置中划线

        holder.bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup opens only when PromoteActivity.isLogin() returns true; otherwise this
                // click does nothing further here.
                if (((PromoteActivity)mContext).isLogin())
                    showPop(item);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, GoodsDetailActivity.class);
                Bundle b = new Bundle();
                // The promotion item itself is passed under "goods", with extra type 2, the same
                // value sent to PaymentActivity below.
                b.putSerializable("goods",item);
                intent.putExtras(b);
                intent.putExtra("type", 2);
                mContext.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setList(List<PromoteBean.DataBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * Latest popup; the confirm button dismisses whichever popup this points to.
     */
    private PopupWindow pop;

    //显示pop
    private void showPop(final PromoteBean.DataBean bean) {
        // Reset so every popup starts at quantity 1, not at the count left by an earlier popup.
        num = 1;
        //popwindow点击数量加减
        View view = LayoutInflater.from(mContext).inflate(R.layout.pop_add_num, null, false);
        TextView tvSub = (TextView) view.findViewById(R.id.tv_pop_sub);
        final TextView tvNum = (TextView) view.findViewById(R.id.tv_pop_num);
        tvNum.setText("" + num);
        TextView tvAdd = (TextView) view.findViewById(R.id.tv_pop_add);
        Button btPop = (Button) view.findViewById(R.id.bt_pop);
        tvSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quantity never drops below 1; the add button has no upper bound, so each
                // press keeps raising it.
                if (num > 1) {
                    num--;
                    tvNum.setText("" + num);
                }
            }
        });
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                num++;
                tvNum.setText("" + num);
            }
        });

        btPop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                // Builds a single-entry order from the captured item and the current num, priced
                // at getUp_price() per unit: three presses of add give number 4.
                List<GoodsParamBean> param = new ArrayList<>();
                GoodsParamBean bean1 = new GoodsParamBean();
                bean1.setId(bean.getId());
                bean1.setNumber(num);
                bean1.setGoods_img(bean.getCover());
                bean1.setGoods_price(bean.getUp_price());
                bean1.setMarket_price(bean.getMarket_price());
                bean1.setGoods_name(bean.getGoods_name());
                param.add(bean1);

                Intent intent = new Intent(mContext, PaymentActivity.class);
                Bundle b = new Bundle();
                // The list is an ArrayList, which is Serializable, so it can travel in the Bundle
                // under "param".
                b.putSerializable("param", (Serializable) param);
                intent.putExtras(b);
                intent.putExtra("type", 2);
                mContext.startActivity(intent);
            }
        });

        pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pop.setFocusable(true);
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        pop.setOutsideTouchable(true);
        pop.setTouchable(true);
        // Dims the PromoteActivity window while the popup shows; the dismiss listener restores
        // full opacity.
        backgroundAlpha(0.5f);
        View rootview = LayoutInflater.from(mContext).inflate(R.layout.activity_main, null);
        pop.showAtLocation(rootview, Gravity.CENTER, 0, 0);
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            //在dismiss中恢复透明度
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
    }

    /**
     * 设置添加屏幕的背景透明度
     */
    public void backgroundAlpha(float bgAlpha) {
        // Casts the Context to PromoteActivity to reach its window; the alpha applies to the whole
        // activity, not to the popup.
        WindowManager.LayoutParams lp = ((PromoteActivity) mContext).getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        ((PromoteActivity) mContext).getWindow().setAttributes(lp);
    }

    /**
     * Holds the row's views, looked up once per inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivGoods;
        private TextView tvName, tvPrice, tvMark;
        private Button bt;

        public ViewHolder(View view) {
            super(view);
            ivGoods = (ImageView) view.findViewById(R.id.iv_item_goods);
            tvName = (TextView) view.findViewById(R.id.tv_item_name);
            tvPrice = (TextView) view.findViewById(R.id.tv_item_price);
            tvMark = (TextView) view.findViewById(R.id.tv_item_mark);
            bt = (Button) view.findViewById(R.id.bt_item);
        }

    }

}
