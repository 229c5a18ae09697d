/*
 * Lists group-buy goods with the cover, name, team price, struck-through market price, a line
 * built from the group's total and count, and a live countdown to the end time. Each row's
 * CountDownTimer is held in its ViewHolder. It starts when the row view attaches to a window and
 * is cancelled when it detaches. The attach listener is kept in the view's tag so the next bind
 * can remove it. toCreate posts an encrypted order request with a generated sn; isSuccess then
 * opens PaymentActivity on code 0, which requires the context to be a GroupActivity.
 */
package com.selmedor.selmedor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.GroupActivity;
import com.selmedor.selmedor.activity.GroupDetailActivity;
import com.selmedor.selmedor.activity.PaymentActivity;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.GoodsParamBean;
import com.selmedor.selmedor.bean.GroupBean;
import com.selmedor.selmedor.utils.DateUtils;
import com.selmedor.selmedor.utils.HumaUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GroupRvAdapter extends RecyclerView.Adapter<GroupRvAdapter.ViewHolder> {

    private Context mContext;
    private List<GroupBean.DataBean> list;
    private LayoutInflater inflater;
    /**
     * Set by toCreate and read later by isSuccess, which forwards it to PaymentActivity.
     */
    private String sn = "";

    public GroupRvAdapter(Context context, List<GroupBean.DataBean> list) {
        mContext = context;
        this.list = list;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = inflater.inflate(R.layout.item_rv_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final GroupBean.DataBean item = list.get(position);

        Glide.with(mContext)
                .load(item.getCover())
                .into(holder.ivGoods);
        holder.tvName.setText(item.getGoods_name());
        // The team price, in hundredths, divided for display: 990 shows as ¥9.9.
        holder.tvPrice.setText("¥" + item.getTeam_price() / 100.0);
        holder.tvMark.setText("¥" + item.getMarket_price() / 100.0);
        holder.tvMark.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        // A total of 10 with a count of 3 gives 7 in the introduction text.
        int remaining = item.getTotal() - item.getCount();
        holder.tvIntroduce.setText(item.getTotal() + "人成团" + item.getCount() + "人拿商品，其余" + remaining + "人退款还能白拿钱");

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, GroupDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("goods", item);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });

        // Without removing the listener from the previous bind, a recycled view would collect one
        // listener per bind, each starting a timer for an older item.
        if (holder.itemView.getTag() != null) {
            holder.itemView.removeOnAttachStateChangeListener((View.OnAttachStateChangeListener) holder.itemView.getTag());
        }

        View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // end_time is multiplied by 1000 and the current timestamp is subtracted. A result
                // of zero or less makes the timer finish at once, showing the ended text.
                long time = item.getEnd_time() * 1000L - DateUtils.getCurrentTimestamp();

                // Cancels the earlier timer so that only one timer ticks per holder.
                if (holder.timer != null) {
                    holder.timer.cancel();
                }
                // Ticks once a second, and each tick rewrites the label through
                // getTimestampToDatedifference.
                holder.timer = new CountDownTimer(time, 1000) {
                    public void onTick(long millisUntilFinished) {
                        getTimestampToDatedifference(millisUntilFinished, holder);
                    }

                    public void onFinish() {
                        holder.tvCountdown.setText("已结束");
                    }
                }.start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Attach starts a new one, so a row off the screen or on a closed screen keeps no
                // timer ticking.
                if (holder.timer != null) {
                    holder.timer.cancel();
                }
            }
        };
        holder.itemView.addOnAttachStateChangeListener(listener);
        // Stored in the tag so the next bind on this view can find and remove it.
        holder.itemView.setTag(listener);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setList(List<GroupBean.DataBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCountdown;
        /**
         * Owned by this holder: replaced on each attach and cancelled on detach.
         */
        private CountDownTimer timer = null;
        private ImageView ivGoods;
        private TextView tvName;
        private TextView tvMark;
        private TextView tvPrice;
        private TextView tvIntroduce;

        public ViewHolder(View itemView) {
            super(itemView);

            tvCountdown = itemView.findViewById(R.id.tv_item_countdown);
            ivGoods = itemView.findViewById(R.id.iv_item_goods);
            tvName = itemView.findViewById(R.id.tv_item_name);
            tvMark = itemView.findViewById(R.id.tv_item_mark);
            tvPrice = itemView.findViewById(R.id.tv_item_price);
            tvIntroduce = itemView.findViewById(R.id.tv_item_introduce);
        }
    }

    /**
     * Formats milliseconds as zero-padded HH:MM:SS, dropping fractions of a second and never
     * wrapping hours into days. For example, 3725400 ms is 3725 s, which is 62 min 5 s and then 1
     * h 2 min, giving "01:02:05".
     */
    public void getTimestampToDatedifference(long ms, ViewHolder holder) {
        int second = (int) (ms / 1000L);
        int minute;
        if (second > 59) {
            minute = second / 60;
            second %= 60;
        } else {
            minute = 0;
        }
        int hour;
        if (minute > 59) {
            hour = minute / 60;
            minute %= 60;
        } else {
            hour = 0;
        }

        String strSecond = second < 10 ? "0" + String.valueOf(second) : "" + second;
        String strMinute = minute < 10 ? "0" + String.valueOf(minute) : "" + minute;
        String strHour = hour < 10 ? "0" + String.valueOf(hour) : "" + hour;

        StringBuilder date = new StringBuilder();
        date.append(strHour);
        date.append(":" + strMinute);
        date.append(":" + strSecond);
        holder.tvCountdown.setText("倒计时：" + date.toString());
    }

    private void toCreate(final GroupBean.DataBean item) {
        ((GroupActivity) mContext).showLoadPop();

        // sn is "3", then the current timestamp, then the user id (-1 when none is stored), joined
        // as text. A timestamp of 1000 with id 7 gives "310007".
        sn = "3" + DateUtils.getCurrentTimestamp() + MyApp.imp_mSharedPref.getSharePrefInteger("id", -1);

        Map<String, Object> map = new HashMap<>();
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("team_id", item.getId());
        map.put("sn", sn);
        JSONObject object = new JSONObject(map);
        // Sends the user, the token, team_id and sn. The decrypted reply goes to isSuccess, and
        // any exception there or in decryption shows the same failure toast as a network error.
        OkGo.<String>post("https://api.shop.example/api/v3/setTeamGoodsRebate")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(object.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        ((GroupActivity) mContext).dismissLoadPop();

                        try {
                            String data = HumaUtils.toDecrypt(response.body());
                            isSuccess(data, item);
                        } catch (Exception e) {
                            Toast.makeText(mContext, "创建订单失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        ((GroupActivity) mContext).dismissLoadPop();
                        Toast.makeText(mContext, "创建订单失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void isSuccess(String json, GroupBean.DataBean item) {

        BaseBean bean = new Gson().fromJson(json, BaseBean.class);

        // Code 0 builds one GoodsParamBean with the quantity fixed at 1 and the team price as its
        // price. PaymentActivity then gets type 3 and the sn made in toCreate; any other code
        // shows the failure toast.
        if (bean.getCode() == 0) {
            List<GoodsParamBean> paramBeans = new ArrayList<>();
            GoodsParamBean bean1 = new GoodsParamBean();
            bean1.setId(item.getId());
            bean1.setNumber(1);
            bean1.setGoods_img(item.getCover());
            bean1.setGoods_price(item.getTeam_price());
            bean1.setMarket_price(item.getMarket_price());
            bean1.setGoods_name(item.getGoods_name());
            paramBeans.add(bean1);

            Intent intent = new Intent(mContext, PaymentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("param", (Serializable) paramBeans);
            intent.putExtras(bundle);
            intent.putExtra("type", 3);
            intent.putExtra("sn", sn);
            mContext.startActivity(intent);
        } else {
            Toast.makeText(mContext, "创建订单失败", Toast.LENGTH_SHORT).show();
        }
    }

}
