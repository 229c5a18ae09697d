/*
 * Shows one bidding item passed in the intent under "goods", with its banner images, prices,
 * participant count, detail images and a countdown until bidding opens. onCreate reads the item,
 * and initView fills every view from it. initView then either enables the bid button at once or
 * starts a CountDownTimer that enables it at the start time. getData separately fetches a config
 * text for the rate view over an encrypted request. Tapping the enabled button while logged in
 * opens a popup where the bid is a whole multiple of the item's price step, and confirming sends
 * that amount and a one-item parameter list to PaymentActivity.
 */
package com.selmedor.selmedor.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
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
import com.google.gson.Gson;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.adapter.GoodsImgRvAdapter;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.BiddingBean;
import com.selmedor.selmedor.bean.GoodsParamBean;
import com.selmedor.selmedor.bean.TextBean;
import com.selmedor.selmedor.utils.DateUtils;
import com.selmedor.selmedor.utils.HumaUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.stx.xhb.xbanner.XBanner;
import com.stx.xhb.xbanner.transformers.Transformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BiddingDetailActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivBack;
    private TextView tvTitle;
    private XBanner banner;
    /**
     * Backs the banner adapter, which indexes into it by position, so it must hold the same items
     * passed to setData.
     */
    private List<String> bannerImages = new ArrayList<>();
    private TextView tvPrice;
    private TextView tvMark;
    private TextView tvMoney;
    private TextView tvName;
    private TextView tvNum;
    private TextView tvRate;
    private TextView tvCountdown;
    private TextView tvPay;
    private RecyclerView rvDetail;
    /**
     * Only created when bidding has not started yet; it is null otherwise and after onDestroy.
     */
    private CountDownTimer timer;
    /**
     * The item from the intent; initView and showPop read it directly, so the launching screen
     * must always supply it.
     */
    private BiddingBean.DataBean dataBean;
    /**
     * Bid multiplier chosen in the popup, never below 1, and reset to 1 each time the popup opens.
     */
    private int num = 1;
    /**
     * Bid amount in hundredths of the currency unit, kept equal to range_price times num and sent
     * to the payment screen.
     */
    private int money = 0;
    private PopupWindow pop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bidding_detail);
        // Must be read before initView, which fills the views from it.
        dataBean = (BiddingBean.DataBean) getIntent().getSerializableExtra("goods");
        initView();
        getData();
    }

    @Override
    public void onResume() {
        super.onResume();
        //开始轮播
        banner.startAutoPlay();
    }

    @Override
    public void onStop() {
        super.onStop();
        //结束轮播
        banner.stopAutoPlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from touching views after the activity is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_title_title);
        tvTitle.setText("商品详情");
        ivBack = findViewById(R.id.iv_title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(this);
        banner = findViewById(R.id.banner);
        banner.setPageTransformer(Transformer.Default);
        // XBanner calls this for each page with the item_banner layout; the image URL comes from
        // bannerImages by position, not from model.
        banner.setmAdapter(new XBanner.XBannerAdapter() {
            @Override
            public void loadBanner(XBanner banner, Object model, View view, int position) {
                ImageView imageView = view.findViewById(R.id.iv_item);
                Glide.with(BiddingDetailActivity.this).load(bannerImages.get(position)).into(imageView);
            }
        });
        tvPrice = findViewById(R.id.tv_goods_price);
        tvMark = findViewById(R.id.tv_goods_mark);
        tvMoney = findViewById(R.id.tv_goods_money);
        tvName = findViewById(R.id.tv_goods_name);
        tvRate = findViewById(R.id.tv_goods_rate);
        tvNum = findViewById(R.id.tv_goods_num);
        tvCountdown = findViewById(R.id.tv_goods_countdown);
        rvDetail = findViewById(R.id.rv_goods_detail);
        // Turned off so the detail list does not scroll on its own inside its parent.
        rvDetail.setNestedScrollingEnabled(false);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvDetail.setLayoutManager(layoutManager);
        tvPay = findViewById(R.id.tv_goods_pay);
        tvPay.setOnClickListener(this);

        List<String> banner = dataBean.getBanner();
        // When the item has no images the banner keeps the visibility set in the layout.
        if (banner != null) {
            bannerImages.addAll(banner);
            this.banner.setData(R.layout.item_banner, bannerImages, null);
            this.banner.setVisibility(View.VISIBLE);
        }
        tvNum.setText(dataBean.getPeople_number() + "人参与竞买");
        // Prices are integer hundredths printed as a double, so 12345 shows as ¥123.45 and 1200 as
        // ¥12.0.
        tvPrice.setText("¥" + (double) dataBean.getSpot_price() / 100);
        tvMark.setText("¥" + (double) dataBean.getMarket_price() / 100);
        // Setting the flags replaces the paint's flags with strike-through plus anti-aliasing.
        tvMark.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        tvMoney.setText("市场参考价：¥" + (double) dataBean.getMarket_price() / 100);
        tvName.setText(dataBean.getGoods_name());
        List<String> detail = dataBean.getDetail();
        if (detail != null) {
            GoodsImgRvAdapter adapter = new GoodsImgRvAdapter(this, detail);
            rvDetail.setAdapter(adapter);
        }

        //竞买已开始则可出价，否则显示倒计时
        if (dataBean.getStart_time() * 1000L - DateUtils.getCurrentTimestamp() < 0) {
            tvCountdown.setVisibility(View.GONE);
            tvPay.setClickable(true);
            tvPay.setBackgroundColor(Color.parseColor("#045241"));
            tvPay.setTextColor(Color.parseColor("#ffffff"));
        } else {
            tvCountdown.setVisibility(View.VISIBLE);
            // Non-negative in this branch; start_time is in seconds and is scaled by 1000 to the
            // millisecond duration CountDownTimer takes.
            long dateDifference = dataBean.getStart_time() * 1000L - DateUtils.getCurrentTimestamp();
            // Ticks once a second; onFinish enables the button with the same colours as the
            // already-started branch.
            timer = new CountDownTimer(dateDifference, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    getTimestampToDatedifference(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    tvCountdown.setText("已开始");
                    tvPay.setClickable(true);
                    tvPay.setBackgroundColor(Color.parseColor("#045241"));
                    tvPay.setTextColor(Color.parseColor("#ffffff"));
                }
            };
            timer.start();
            // Until the timer finishes, the button ignores taps and is shown greyed out.
            tvPay.setClickable(false);
            tvPay.setBackgroundColor(Color.parseColor("#DCDCDC"));
            tvPay.setTextColor(Color.parseColor("#999999"));
        }
    }

    /**
     * Formats a remaining time in milliseconds as HH:MM:SS. For example, 3725000 ms is 3725 s,
     * which gives 62 min 5 s and then 1 h 2 min, shown as 01:02:05. Each part is zero-padded to
     * two digits, and hours of 100 or more print in full.
     */
    public void getTimestampToDatedifference(long timestamp) {
        String seconds = "";
        String minutes = "";
        String hours = "";
        int second;
        int minute;
        int hour;

        // Integer division drops leftover milliseconds, so 999 ms shows as 00:00:00.
        if (timestamp / 1000 > 59) {
            minute = (int) ((timestamp / 1000) / 60);
            second = (int) ((timestamp / 1000) % 60);
        } else {
            minute = 0;
            second = (int) (timestamp / 1000);
        }

        if (minute > 59) {
            hour = minute / 60;
            minute = minute % 60;
        } else {
            hour = 0;
        }

        if (second < 10) {
            seconds = "0" + String.valueOf(second);
        } else {
            seconds += second;
        }
        if (minute < 10) {
            minutes = "0" + String.valueOf(minute);
        } else {
            minutes += minute;
        }
        if (hour < 10) {
            hours = "0" + String.valueOf(hour);
        } else {
            hours += hour;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(hours).append(":").append(minutes).append(":").append(seconds);
        tvCountdown.setText("倒计时：" + sb.toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.tv_goods_pay:
                // isLogin comes from BaseActivity; when it returns false, no popup opens from
                // here.
                if (isLogin()) {
                    showPop();
                }
                break;
        }
    }

    /**
     * Builds a centred modal popup: the minus and plus views change num and recompute money, and
     * the button hands the bid off to payment.
     */
    private void showPop() {
        num = 1;
        // For example, a range_price of 500 shows ¥5.0 at num 1 and ¥15.0 after two taps on plus.
        money = dataBean.getRange_price() * num;
        View view = LayoutInflater.from(this).inflate(R.layout.pop_add_price, null, false);
        TextView tvPopSub = view.findViewById(R.id.tv_pop_sub);
        final TextView tvPopMoney = view.findViewById(R.id.tv_pop_money);
        tvPopMoney.setText("¥" + (double) money / 100);
        TextView tvPopAdd = view.findViewById(R.id.tv_pop_add);
        Button button = view.findViewById(R.id.bt_pop);

        tvPopSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floor of 1 keeps the bid at one price step or more.
                if (num > 1) {
                    num -= 1;
                    money = dataBean.getRange_price() * num;
                    tvPopMoney.setText("¥" + (double) money / 100);
                }
            }
        });

        tvPopAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                num += 1;
                money = dataBean.getRange_price() * num;
                tvPopMoney.setText("¥" + (double) money / 100);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the popup first runs its dismiss listener, which restores full window
                // brightness before the next screen starts.
                if (pop != null) {
                    if (pop.isShowing()) {
                        pop.dismiss();
                    }
                }
                List<GoodsParamBean> param = new ArrayList<>();
                GoodsParamBean p = new GoodsParamBean();
                p.setId(dataBean.getId());
                // The item line always has quantity 1 and the spot price; the chosen bid travels
                // separately as the money extra.
                p.setNumber(1);
                p.setGoods_img(dataBean.getCover());
                p.setGoods_price(dataBean.getSpot_price());
                p.setMarket_price(dataBean.getMarket_price());        //价格
                p.setGoods_name(dataBean.getGoods_name());
                param.add(p);

                Intent intent = new Intent(BiddingDetailActivity.this, PaymentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("param", (Serializable) param);
                intent.putExtras(bundle);
                intent.putExtra("type", 5);
                intent.putExtra("money", money);
                intent.putExtra("rate", dataBean.getPledge_ratio());            //比例
                startActivity(intent);
            }
        });

        // Passing true makes the popup focusable; with the transparent background drawable and
        // outside touch enabled, a tap outside it dismisses it.
        pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pop.setFocusable(true);
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        pop.setOutsideTouchable(true);
        pop.setTouchable(true);

        // Dims the whole activity window to half alpha while the popup is open.
        backgroundAlpha(0.5f);
        // This freshly inflated view serves only as the anchor passed to showAtLocation with
        // centre gravity.
        View parent = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        pop.showAtLocation(parent, Gravity.CENTER, 0, 0);
        // Runs on every kind of dismissal, whether from the button or from a tap outside.
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
    }

    //设置灰色背景  
    public void backgroundAlpha(float bgAlpha) {
        // Changing the window's alpha attribute fades the entire activity, not a single view.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    /**
     * Asks for the config entry under key bidding_msg, sending the stored user id (-1 when none)
     * and token. The JSON body is encrypted by HumaUtils and the reply decrypted before parsing.
     * Any exception in decrypting or parsing is caught, and the rate view keeps its text.
     */
    public void getData() {
        Map<String, Object> map = new HashMap();
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("key", "bidding_msg");
        JSONObject jsonObject = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v3/getConfig")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            isGetData(HumaUtils.toDecrypt(response.body()));
                        } catch (Exception e) {
                        }
                    }
                });
    }

    private void isGetData(String body) {
        // Parsed twice: first as BaseBean to read the code, then, only for code 0, as TextBean for
        // its data.
        BaseBean baseBean = new Gson().fromJson(body, BaseBean.class);
        if (baseBean.getCode() == 0) {
            TextBean textBean = new Gson().fromJson(body, TextBean.class);
            // Concatenating with an empty string turns data into its string form for the text
            // view.
            tvRate.setText(textBean.getData() + "");
        }
    }

}
