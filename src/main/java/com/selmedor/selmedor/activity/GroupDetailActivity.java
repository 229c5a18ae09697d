/*
 * Shows a group-buy product passed in the "goods" extra, loads the groups already open for it, and
 * lets a logged-in user open a new group or join an existing one before handing off to
 * PaymentActivity. onCreate reads the product into dataBean, then initView fills the banner,
 * prices and detail images from it, and getData posts its id to fetch the group list. Opening a
 * group runs showPop, then optionally showPasswordPop to collect a six-digit code, then toCreate.
 * Joining enters through setId with a group id and its password. The fields codes, id and sn carry
 * state across these steps.
 */
package com.selmedor.selmedor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.MainActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.adapter.GoodsGroupRvAdapter;
import com.selmedor.selmedor.adapter.GoodsImgRvAdapter;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.GoodsGroupBean;
import com.selmedor.selmedor.bean.GoodsParamBean;
import com.selmedor.selmedor.bean.GroupBean;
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

import org.json.JSONObject;

public class GroupDetailActivity extends BaseActivity implements View.OnClickListener {

    private XBanner banner;
    /**
     * Image URLs for the banner; the loader below reads from this list by page position, so it
     * must hold the same items that are passed to setData.
     */
    private List<String> bannerImages = new ArrayList<>();

    private TextView tvPrice;
    private TextView tvMark;
    private TextView tvNum;
    private TextView tvName;
    private TextView tvTip;

    private RecyclerView rvGroup;
    private RecyclerView rvDetail;

    private ImageView ivBack;
    private TextView tvTitle;

    private LinearLayout llFirst;
    private LinearLayout llShare;
    private TextView tvGroup;

    /**
     * Both popups are kept in fields so their button and close handlers can dismiss them; each
     * show call replaces the previous instance.
     */
    private PopupWindow pop;
    private PopupWindow passwordPop;
    /**
     * Digits typed into the password popup, one entry per text change and at most six; toCreate
     * joins them into the code parameter only when exactly six are present.
     */
    private List<String> codes = new ArrayList<>();

    private GroupBean.DataBean dataBean;
    /**
     * Order number built in toCreate and forwarded to PaymentActivity by isSuccess.
     */
    private String sn = "";
    /**
     * Group being joined, sent as rebate_id; -1 means none, and in that case toCreate leaves
     * rebate_id out of the request.
     */
    private int id = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);
        // initView and getData both read from dataBean, so it has to be set here first and the
        // extra must be present.
        dataBean = (GroupBean.DataBean) getIntent().getSerializableExtra("goods");
        initView();
        getData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Auto-scrolling runs only while the activity is visible; onStop halts it again.
        banner.startAutoPlay();
    }

    @Override
    public void onStop() {
        super.onStop();
        banner.stopAutoPlay();
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title_title);
        tvTitle.setText("商品详情");
        ivBack = (ImageView) findViewById(R.id.iv_title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(this);

        banner = (XBanner) findViewById(R.id.banner);
        banner.setPageTransformer(Transformer.Default);
        banner.setmAdapter(new XBanner.XBannerAdapter() {
            @Override
            public void loadBanner(XBanner banner, Object model, View view, int position) {
                ImageView iv = (ImageView) view.findViewById(R.id.iv_item);
                // Loads the URL at this page's position from bannerImages rather than using model.
                Glide.with(GroupDetailActivity.this).load(bannerImages.get(position)).into(iv);
            }
        });

        tvPrice = (TextView) findViewById(R.id.tv_goods_price);
        tvMark = (TextView) findViewById(R.id.tv_goods_mark);
        tvNum = (TextView) findViewById(R.id.tv_goods_num);
        tvName = (TextView) findViewById(R.id.tv_goods_name);
        tvTip = (TextView) findViewById(R.id.tv_goods_tip);
        rvGroup = (RecyclerView) findViewById(R.id.rv_goods_group);
        rvGroup.setNestedScrollingEnabled(false);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rvGroup.setLayoutManager(llm);
        rvDetail = (RecyclerView) findViewById(R.id.rv_goods_detail);
        rvDetail.setNestedScrollingEnabled(false);
        LinearLayoutManager llm2 = new LinearLayoutManager(this);
        rvDetail.setLayoutManager(llm2);

        List<String> banner = dataBean.getBanner();
        // Without a banner list the banner keeps its layout's default visibility and gets no data.
        if (banner != null) {
            bannerImages.addAll(banner);
            this.banner.setData(R.layout.item_banner, bannerImages, null);
            this.banner.setVisibility(View.VISIBLE);
        }
        // Prices are divided by 100.0, so a value of 1999 shows as ¥19.99 and 2000 shows as ¥20.0.
        tvPrice.setText("\u00A5" + dataBean.getTeam_price() / 100.0);
        tvMark.setText("\u00A5" + dataBean.getMarket_price() / 100.0);
        // setFlags replaces the paint's existing flags, so anti-aliasing is set again together
        // with strike-through.
        tvMark.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        tvNum.setText("已售：" + dataBean.getSale_count() + "件");
        tvName.setText(dataBean.getGoods_name());
        // The refunded head count is total minus count; for example, total 5 and count 1 gives 4.
        tvTip.setText(dataBean.getTotal() + "人成团" + dataBean.getCount() + "人拿商品，其余" + (dataBean.getTotal() - dataBean.getCount()) + "人退款还能白拿钱");

        List<String> detail = dataBean.getDetail();
        // Without a detail list, rvDetail gets no adapter and shows nothing.
        if (detail != null) {
            GoodsImgRvAdapter adapter = new GoodsImgRvAdapter(this, detail);
            rvDetail.setAdapter(adapter);
        }

        llFirst = (LinearLayout) findViewById(R.id.ll_goods_first);
        llFirst.setOnClickListener(this);
        llShare = (LinearLayout) findViewById(R.id.ll_goods_share);
        llShare.setOnClickListener(this);
        tvGroup = (TextView) findViewById(R.id.tv_goods_group);
        tvGroup.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.ll_goods_first:
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP goes back to an existing MainActivity and finishes the activities
                // above it; position 1 is passed as an extra.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("position", 1);
                startActivity(intent);
                break;
            case R.id.ll_goods_share:
                if (!isLogin()) {
                    return;
                }
                break;
            case R.id.tv_goods_group:
                // The open-group popup is offered only when isLogin returns true.
                if (!isLogin()) {
                    return;
                }
                showPop();
                break;
        }
    }

    /**
     * Posts user_id, token and the product id as JSON, passed through HumaUtils.toEncrypt. The
     * reply goes through HumaUtils.toDecrypt before isGetData parses it. Any exception in that
     * step is swallowed, leaving the group list as it was.
     */
    public void getData() {
        HashMap<String, Object> map = new HashMap<>();
        // A missing stored user id is sent as -1.
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("id", dataBean.getId());

        JSONObject jsonObject = new JSONObject(map);
        OkGo.<String>post("https://a.shop.example/api/v3/getTeamGoodsRebate")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            String decrypt = HumaUtils.toDecrypt(response.body());
                            isGetData(decrypt);
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Parses the reply twice: first as BaseBean to read code, then, only when code is 0, as
     * GoodsGroupBean, whose data list fills rvGroup and makes it visible.
     */
    private void isGetData(String str) {
        Gson gson = new Gson();
        BaseBean baseBean = gson.fromJson(str, BaseBean.class);
        if (baseBean.getCode() == 0) {
            GoodsGroupBean goodsGroupBean = gson.fromJson(str, GoodsGroupBean.class);
            List<GoodsGroupBean.DataBean> data = goodsGroupBean.getData();
            GoodsGroupRvAdapter adapter = new GoodsGroupRvAdapter(this, data);
            rvGroup.setAdapter(adapter);
            rvGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks whether the new group needs a password. The no button creates the order at once with
     * codes empty, so no code is sent. The yes button opens the password popup in set mode with an
     * empty expected password.
     */
    private void showPop() {
        codes.clear();
        // opening a new group, so no joined group id may be carried over
        id = -1;
        View popView = LayoutInflater.from(this).inflate(R.layout.pop, null, false);
        TextView tvTitle = (TextView) popView.findViewById(R.id.tv_pop);
        Button btnCancel = (Button) popView.findViewById(R.id.bt_pop_cancel);
        Button btnTrue = (Button) popView.findViewById(R.id.bt_pop_true);

        tvTitle.setText("是否需要开团密码？");
        btnCancel.setText("否");
        btnTrue.setText("是");
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first runs the dismiss listener that restores full window alpha,
                // before toCreate starts its loading popup.
                if (null != pop && pop.isShowing()) {
                    pop.dismiss();
                }
                toCreate();
            }
        });
        btnTrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss listener restores alpha 1.0 here, and showPasswordPop then dims the
                // window again for its own popup.
                if (null != pop && pop.isShowing()) {
                    pop.dismiss();
                }
                showPasswordPop(true, "");
            }
        });
        pop = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pop.setFocusable(true);
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        pop.setOutsideTouchable(true);
        pop.setTouchable(true);
        // Dims the activity window while the popup is up; the dismiss listener below sets it back
        // to 1.0.
        backgroundAlpha(0.5f);
        View inflate = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        pop.showAtLocation(inflate, Gravity.CENTER, 0, 0);
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1.0f);
            }
        });
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bg_alpha
     */
    public void backgroundAlpha(float bg_alpha) {
        // Changes the alpha of this activity's whole window, not of the popup, by rewriting the
        // window's layout params.
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = bg_alpha;
        getWindow().setAttributes(params);
    }

    /**
     * Collects six digits through a hidden EditText and shows them masked in six TextViews. In set
     * mode, any six digits go straight to toCreate as the new group's code. Otherwise they must
     * equal password; for example, typing 1,2,3,4,5,6 matches "123456", and a mismatch only shows
     * an error toast.
     */
    private void showPasswordPop(final boolean isSetPassword, final String password) {
        // Each entry starts from empty, so digits from an earlier attempt are not reused.
        codes.clear();
        View view = LayoutInflater.from(this).inflate(R.layout.pop_pay_password, null, false);
        ImageView ivClose = (ImageView) view.findViewById(R.id.iv_pop_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != passwordPop && passwordPop.isShowing()) {
                    passwordPop.dismiss();
                }
            }
        });
        final TextView tvPwd1 = (TextView) view.findViewById(R.id.tv_pop_one);
        tvPwd1.setTransformationMethod(PasswordTransformationMethod.getInstance());
        final TextView tvPwd2 = (TextView) view.findViewById(R.id.tv_pop_two);
        tvPwd2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        final TextView tvPwd3 = (TextView) view.findViewById(R.id.tv_pop_three);
        tvPwd3.setTransformationMethod(PasswordTransformationMethod.getInstance());
        final TextView tvPwd4 = (TextView) view.findViewById(R.id.tv_pop_four);
        tvPwd4.setTransformationMethod(PasswordTransformationMethod.getInstance());
        final TextView tvPwd5 = (TextView) view.findViewById(R.id.tv_pop_five);
        tvPwd5.setTransformationMethod(PasswordTransformationMethod.getInstance());
        final TextView tvPwd6 = (TextView) view.findViewById(R.id.tv_pop_six);
        tvPwd6.setTransformationMethod(PasswordTransformationMethod.getInstance());
        final EditText etPassword = (EditText) view.findViewById(R.id.et_pop);
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The setText("") below fires this callback again with empty text, which the
                // length check ignores. Because the field is always emptied, each change arrives
                // alone and is stored as one entry, even if it holds more than one character.
                if (null != s && s.length() > 0) {
                    etPassword.setText("");
                    // Input past the sixth entry is dropped.
                    if (codes.size() < 6) {
                        codes.add(s.toString());
                        showCode(tvPwd1, tvPwd2, tvPwd3, tvPwd4, tvPwd5, tvPwd6);
                        if (codes.size() == 6) {
                            if (null != passwordPop && passwordPop.isShowing()) {
                                passwordPop.dismiss();
                            }
                            // Hides the keyboard once the six digits are in and the popup is gone.
                            InputMethodManager imm = (InputMethodManager) etPassword.getContext()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);

                            if (isSetPassword) {
                                toCreate();
                            } else {
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < codes.size(); i++) {
                                    sb.append(codes.get(i));
                                }
                                if (sb.toString().equals(password)) {
                                    toCreate();
                                } else {
                                    showToast("密码错误");
                                }
                            }
                        }
                    }
                }
            }
        });
        etPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The field is kept empty, so delete produces no text change; this listener
                // removes the last entry instead. Only ACTION_DOWN counts, so one press removes
                // one digit, and returning true consumes the key.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && codes.size() > 0) {
                    codes.remove(codes.size() - 1);
                    showCode(tvPwd1, tvPwd2, tvPwd3, tvPwd4, tvPwd5, tvPwd6);
                    return true;
                }
                return false;
            }
        });
        passwordPop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        passwordPop.setFocusable(true);
        passwordPop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        passwordPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        passwordPop.setOutsideTouchable(true);
        passwordPop.setTouchable(true);
        backgroundAlpha(0.5f);
        View inflate = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        passwordPop.showAtLocation(inflate, Gravity.CENTER, 0, 0);
        passwordPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1.0f);
            }
        });

        // Focus and the keyboard are requested only after the popup has been shown above.
        showSoft(etPassword);
    }

    /**
     * 延迟弹出软键盘
     *
     * @param etPassword
     */
    private void showSoft(final EditText etPassword) {
        // Posts the focus and keyboard request 100 ms later on a Handler bound to the current
        // thread's looper, after showPasswordPop has shown the popup.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                etPassword.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) etPassword.getContext().getSystemService
                        (Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(etPassword, 0);
            }
        }, 100);
    }

    /**
     * Writes entry i to slot i and blanks the rest. For example, with 3 entries the first three
     * show masked and the last three are cleared, which also redraws the slots correctly after a
     * delete.
     */
    private void showCode(TextView tvPwd1, TextView tvPwd2, TextView tvPwd3, TextView tvPwd4, TextView tvPwd5, TextView tvPwd6) {
        String code1 = codes.size() >= 1 ? codes.get(0) : "";
        String code2 = codes.size() >= 2 ? codes.get(1) : "";
        String code3 = codes.size() >= 3 ? codes.get(2) : "";
        String code4 = codes.size() >= 4 ? codes.get(3) : "";
        String code5 = codes.size() >= 5 ? codes.get(4) : "";
        String code6 = codes.size() >= 6 ? codes.get(5) : "";
        tvPwd1.setText(code1);
        tvPwd2.setText(code2);
        tvPwd3.setText(code3);
        tvPwd4.setText(code4);
        tvPwd5.setText(code5);
        tvPwd6.setText(code6);
    }

    /**
     * Shows the loading popup and posts the order request. rebate_id is added only when id is set,
     * and code only when exactly six digits were collected. Success and error both close the
     * loading popup. A failed decode, a non-zero code and a network error all end in the same
     * failure toast.
     */
    private void toCreate() {
        showLoadPop();
        // The order number is "3", then DateUtils.getCurrentTimestamp(), then the stored user id;
        // for example, user 42 gives "3" + timestamp + "42", and a missing id appends -1.
        sn = "3" + DateUtils.getCurrentTimestamp() + MyApp.imp_mSharedPref.getSharePrefInteger("id", -1);
        HashMap<String, Object> map = new HashMap<>();
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("team_id", dataBean.getId());
        map.put("sn", sn);
        if (id != -1) {
            map.put("rebate_id", id);
        }
        if (codes.size() == 6) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < codes.size(); i++) {
                sb.append(codes.get(i));
            }
            map.put("code", sb.toString());
        }

        // The map's entries are copied into the JSON body here, so later changes to id or codes do
        // not alter this request.
        JSONObject jsonObject = new JSONObject(map);
        OkGo.<String>post("https://a.shop.example/api/v3/setTeamGoodsRebate")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        dismissLoadPop();
                        try {
                            String decrypt = HumaUtils.toDecrypt(response.body());
                            isSuccess(decrypt);
                        } catch (Exception e) {
                            showToast("创建订单失败");
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        dismissLoadPop();
                        showToast("创建订单失败");
                    }
                });
    }

    private void isSuccess(String str) {
        Gson gson = new Gson();
        BaseBean baseBean = gson.fromJson(str, BaseBean.class);
        // On code 0, builds a one-item list holding the product with number 1 at the team price.
        // It then starts PaymentActivity with type 3 and the sn made in toCreate; any other code
        // shows the failure toast.
        if (baseBean.getCode() == 0) {
            List<GoodsParamBean> list = new ArrayList<>();
            GoodsParamBean bean = new GoodsParamBean();
            bean.setId(dataBean.getId());
            bean.setNumber(1);
            bean.setGoods_img(dataBean.getCover());
            bean.setGoods_price(dataBean.getTeam_price());
            bean.setMarket_price(dataBean.getMarket_price());
            bean.setGoods_name(dataBean.getGoods_name());
            list.add(bean);
            Intent intent = new Intent(GroupDetailActivity.this, PaymentActivity.class);
            Bundle bundle = new Bundle();
            // The cast satisfies putSerializable; ArrayList implements Serializable.
            bundle.putSerializable("param", (Serializable) list);
            intent.putExtras(bundle);
            intent.putExtra("type", 3);
            intent.putExtra("sn", sn);
            startActivity(intent);
        } else {
            showToast("创建订单失败");
        }
    }

    /**
     * Joins an existing group with the given id and its password. A password of "0" means none:
     * the order is created at once, and id is reset to -1 only after toCreate has put it into the
     * request map.
     */
    public void setId(int id, String password) {
        this.id = id;
        if (password.equals("0")) {
            toCreate();
            this.id = -1;
        } else {
            // id stays set until the password is entered and the order is created
            showPasswordPop(false, password);
        }
    }
}
