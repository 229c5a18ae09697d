/*
 * Lists auction goods. Each row shows a countdown to its start, or an elapsed timer once it has
 * started, and a bid button that opens a popup for choosing a multiple of the bid step before
 * going to PaymentActivity. Every bind registers an attach-state listener that starts the
 * CountDownTimer or Chronometer on attach and stops it on detach. The listener is kept in the item
 * view's tag, so the next bind can remove it. showPop keeps the popup, count and amount in fields
 * shared with its click listeners, and backgroundAlpha dims the BiddingActivity window while the
 * popup is open.
 */
package com.selmedor.selmedor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.BiddingActivity;
import com.selmedor.selmedor.activity.BiddingDetailActivity;
import com.selmedor.selmedor.activity.PaymentActivity;
import com.selmedor.selmedor.bean.BiddingBean;
import com.selmedor.selmedor.bean.GoodsParamBean;
import com.selmedor.selmedor.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BiddingRvAdapter extends RecyclerView.Adapter<BiddingRvAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    private List<BiddingBean.DataBean> list;
    /**
     * Holds only the most recent popup; the pay button dismisses it through this field.
     */
    private PopupWindow pop;
    //显示的数量
    private int num = 1;
    /**
     * Amount in cents, recomputed as range_price times num on every popup click and sent to
     * PaymentActivity as "money".
     */
    private int money = 0;
    public BiddingRvAdapter(Context mContext, List<BiddingBean.DataBean> list) {
        this.mContext = mContext;
        this.list = list;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.item_rv_bidding, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int i) {
        final BiddingBean.DataBean dataBean = list.get(i);
        Glide.with(mContext).load(dataBean.getCover()).into(holder.ivGoods);
        holder.tvName.setText(dataBean.getGoods_name());
        // Prices are cents divided as doubles with no format: 12345 shows as ¥123.45, but 1000
        // shows as ¥10.0.
        holder.tvPrice.setText("¥" + dataBean.getSpot_price() / 100.00);
        holder.tvMark.setText("¥" + dataBean.getMarket_price() / 100.00);
        // setFlags replaces the paint's flags with strike-through plus anti-alias.
        holder.tvMark.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        holder.tvCount.setText(dataBean.getPeople_number() + "人参与");
        // created is scaled by 1000 and compared with DateUtils.getCurrentTimestamp(); a negative
        // difference gives the active button style, otherwise the grey one.
        if (dataBean.getCreated() * 1000L - DateUtils.getCurrentTimestamp() < 0) {
            holder.bt.setClickable(true);
            holder.bt.setBackgroundResource(R.drawable.bt_background);
            holder.bt.setTextColor(Color.parseColor("#ffffff"));
        } else {
            holder.bt.setClickable(false);
            holder.bt.setBackgroundResource(R.drawable.bt_background_gray);
            holder.bt.setTextColor(Color.parseColor("#999999"));
        }
        holder.bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isLogin returns false, this adapter does nothing with the click.
                if (((BiddingActivity) mContext).isLogin()) {
                    // Checked again at click time because the row may have been bound before the
                    // opening moment passed.
                    if (dataBean.getCreated() * 1000L - DateUtils.getCurrentTimestamp() < 0) {
                        showPop(dataBean);
                    } else {
                        Toast.makeText(mContext, "还未开场", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, BiddingDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("goods", dataBean);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });

        // Views are recycled, so the listener from an earlier bind is removed first; otherwise
        // each attach would also run timers for a stale bean.
        if (holder.itemView.getTag() != null) {
            holder.itemView.removeOnAttachStateChangeListener(
                    (View.OnAttachStateChangeListener) holder.itemView.getTag());
        }
        // Timers start on attach rather than on bind, so they run only while the row is in a
        // window.
        View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Cancels any timer from an earlier attach, so two timers never write to the same
                // TextView.
                if(holder.timer != null) {
                    holder.timer.cancel();
                    holder.timer = null;
                }
                holder.tvCountdown.setVisibility(View.GONE);
                holder.ll.setVisibility(View.GONE);
                // start_time is scaled to milliseconds; a positive result means the start is still
                // ahead.
                final long difference = dataBean.getStart_time() * 1000L - DateUtils.getCurrentTimestamp();
                if (difference > 0) {
                    // Ticks every second for the remaining time. With 3,725,000 ms left, the label
                    // reads about 倒计时：01:02:05.
                    holder.timer = new CountDownTimer(difference
                            , 1000){
                        @Override
                        public void onTick(long millisUntilFinished) {
                            getTimestampToDatedifference(millisUntilFinished, holder);
                        }

                        @Override
                        public void onFinish() {
                            // The countdown label stays visible with this text, and the
                            // chronometer stays hidden until the next attach.
                            holder.tvCountdown.setText("已开始");
                        }
                    };
                    holder.timer.start();
                    holder.tvCountdown.setVisibility(View.VISIBLE);
                } else {
                    holder.ll.setVisibility(View.VISIBLE);
                    // The Chronometer shows elapsedRealtime minus base. A start 90,000 ms ago
                    // gives a difference of -90,000, which puts the base 90 s in the past, so it
                    // reads 01:30 and counts up.
                    holder.cm.setBase(difference + SystemClock.elapsedRealtime());
                    holder.cm.start();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Attach starts them again, so a row off the screen or on a closed screen keeps
                // nothing ticking.
                if(holder.timer != null) {
                    holder.timer.cancel();
                    holder.timer = null;
                }
                holder.cm.stop();
            }
        };
        // The tag holds the listener so the next bind of this holder can find and remove it.
        holder.itemView.addOnAttachStateChangeListener(listener);
        holder.itemView.setTag(listener);
    }


    @Override
    public int getItemCount() {
        return list.size();
    }
    public void setList(List<BiddingBean.DataBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName, tvCount, tvPrice, tvMark, tvCountdown;
        private LinearLayout ll;
        private Chronometer cm;//计时器
        private CountDownTimer timer = null;
        private ImageView ivGoods;
        private Button bt;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvCountdown = (TextView) itemView.findViewById(R.id.tv_item_countdown);
            ll = (LinearLayout)  itemView.findViewById(R.id.ll_item);
            cm = (Chronometer)  itemView.findViewById(R.id.cm_item);
            ivGoods = (ImageView) itemView.findViewById(R.id.iv_item_goods);
            tvName = (TextView) itemView.findViewById(R.id.tv_item_name);
            tvCount = (TextView) itemView.findViewById(R.id.tv_item_count);
            tvPrice = (TextView) itemView.findViewById(R.id.tv_item_price);
            tvMark = (TextView) itemView.findViewById(R.id.tv_item_mark);
            bt = (Button) itemView.findViewById(R.id.bt_item);
        }
    }
    /**
     * Called from onTick. Integer division drops partial seconds and splits the rest into hours,
     * minutes and seconds, each zero-padded to two digits. Hours are not capped, so 100 hours or
     * more give three digits; 3725 s works out to m = 62, then h = 1 and m = 2.
     */
    public void getTimestampToDatedifference(long differencems, ViewHolder holder) {
        int seconds = (int)(differencems / 1000);
        int m = 0;
        int h = 0;
        if (seconds > 59) {
            m = seconds / 60;
            seconds = seconds % 60;
        }
        if (m > 59) {
            h = m / 60;
            m = m % 60;
        }
        String ss = seconds < 10 ? "0" + String.valueOf(seconds) : "" + seconds;
        String mm = m < 10 ? "0" + String.valueOf(m) : "" + m;
        String hh = h < 10 ? "0" + String.valueOf(h) : "" + h;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(hh).append(":").append(mm).append(":").append(ss);
        holder.tvCountdown.setText("倒计时：" + stringBuilder.toString());
    }
    /**
     * Builds a new add-price popup for each bid and resets num, so an earlier popup's choice does
     * not carry over.
     */
    private void showPop(final BiddingBean.DataBean dataBean) {
        num = 1;
        final int range_price = dataBean.getRange_price(); // 单位是分
        money = range_price * num;
        View view = LayoutInflater.from(mContext).inflate(R.layout.pop_add_price, null, false);
        TextView tvSub = view.findViewById(R.id.tv_pop_sub);
        final TextView tvMoney = view.findViewById(R.id.tv_pop_money);
        tvMoney.setText("¥" + money / 100.00);
        TextView tvAdd = view.findViewById(R.id.tv_pop_add);
        Button bt = view.findViewById(R.id.bt_pop);

        tvSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lower bound keeps the bid at one step or more; the plus button has no upper
                // bound.
                if (num > 1) {
                    num--;
                    money = range_price * num;
                    tvMoney.setText("¥" + money / 100.00);
                }
            }
        });

        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    num++;
                    money = range_price * num;
                    tvMoney.setText("¥" + money / 100.00);
            }
        });
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first makes the dismiss listener restore the window's alpha before
                // payment opens.
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                // Sends a single item with quantity 1 and spot price as its price. The chosen
                // amount goes separately as "money", with type 5 and the pledge ratio as "rate";
                // the cast works because ArrayList is Serializable.
                List<GoodsParamBean> goodsParamBeans = new ArrayList<>();
                GoodsParamBean goodsParamBean = new GoodsParamBean();
                goodsParamBean.setId(dataBean.getId());
                goodsParamBean.setNumber(1);
                goodsParamBean.setGoods_img(dataBean.getCover());
                goodsParamBean.setGoods_price(dataBean.getSpot_price());
                goodsParamBean.setMarket_price(dataBean.getMarket_price());
                goodsParamBean.setGoods_name(dataBean.getGoods_name());
                goodsParamBeans.add(goodsParamBean);
                Intent intent = new Intent(mContext, PaymentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("param", (Serializable) goodsParamBeans);
                intent.putExtras(bundle);
                intent.putExtra("type", 5);
                intent.putExtra("money", money);
                intent.putExtra("rate", dataBean.getPledge_ratio());
                mContext.startActivity(intent);
            }
        });
        // Focusable is true so the popup receives key events, including back.
        pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        //点击返回和点击pop外部都可以让pop消失
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pop.setFocusable(true);
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        pop.setOutsideTouchable(true);
        pop.setTouchable(true);
        // Dims the window before showing; the dismiss listener below restores full opacity.
        backgroundAlpha(0.5f);
        View layout = LayoutInflater.from(mContext).inflate(R.layout.activity_main, null);
        pop.showAtLocation(layout, Gravity.CENTER, 0, 0);
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
    }
    /**
     * Sets the alpha of the whole BiddingActivity window: 0.5 while the popup shows, 1 after.
     */
    public void backgroundAlpha(float alpha) {
        WindowManager.LayoutParams layoutParams = ((BiddingActivity) mContext).getWindow().getAttributes();
        layoutParams.alpha = alpha;
        ((BiddingActivity) mContext).getWindow().setAttributes(layoutParams);
    }
}
