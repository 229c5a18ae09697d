/*
 * Lets the user pick WeChat or Alipay and pay for an order whose number and amount in cents arrive
 * as intent extras. The pay button posts an encrypted request for the chosen method; the WeChat
 * reply is decrypted into a PayReq sent through the WeChat SDK, while the Alipay reply is run
 * through PayTask on a worker thread whose result comes back through mHandler. A successful Alipay
 * result broadcasts the finish action. That broadcast, like any other finish broadcast sent while
 * this screen is alive, closes this activity through FinishReceiver, which is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.selmedor.selmedor.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.bean.WxBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.selmedor.selmedor.utils.PayResult;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 标题
     */
    private TextView tvTitle;
    private ImageView ivBack;
    /**
     * 微信支付
     */
    private LinearLayout llWx;
    private ImageView ivWx;
    /**
     * 支付宝支付
     */
    private LinearLayout llAli;
    private ImageView ivAli;
    /**
     * 总价
     */
    private TextView tvTotal;

    private Button btPay;

    /**
     * Order number sent as "sn" to both payment endpoints.
     */
    private String number = "";
    /**
     * Amount in cents; the "money" extra defaults to 0 when absent.
     */
    private int money = 0;
    /**
     * 0 means nothing is chosen yet, and the pay button then does nothing.
     */
    private int which = 0;//1=微信，2=支付宝

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        number = getIntent().getStringExtra("number");
        money = getIntent().getIntExtra("money", 0);
        initView();
        // Registered after initView for the same action that a successful Alipay payment
        // broadcasts, so other screens can close this one.
        finishReceiver = new FinishReceiver();
        IntentFilter filter = new IntentFilter("com.selmedor.selmedor.activity.finish");
        registerReceiver(finishReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(finishReceiver);
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_title_back);
        ivBack.setOnClickListener(this);
        tvTitle = findViewById(R.id.tv_title_title);
        tvTitle.setText("确认订单");

        llWx = findViewById(R.id.ll_pay_wx);
        llWx.setOnClickListener(this);
        ivWx = findViewById(R.id.iv_pay_wx);

        llAli = findViewById(R.id.ll_pay_ali);
        llAli.setOnClickListener(this);
        ivAli = findViewById(R.id.iv_pay_ali);

        tvTotal = findViewById(R.id.tv_pay_total);
        // Cents become yuan as a double, so 1999 shows as "¥19.99" and 100 as "¥1.0".
        tvTotal.setText("¥" + ((double) money) / 100);

        btPay = findViewById(R.id.bt_pay_pay);
        btPay.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.ll_pay_wx:
                which = 1;
                // The selected state on the two icons is kept mutually exclusive, mirroring which.
                ivWx.setSelected(true);
                ivAli.setSelected(false);
                break;
            case R.id.ll_pay_ali:
                which = 2;
                ivWx.setSelected(false);
                ivAli.setSelected(true);
                break;
            case R.id.bt_pay_pay:
                // Each tap starts a new request for the current choice; a choice of 0 is ignored.
                if (which == 1) {
                    toPayWithWx();
                } else if (which == 2) {
                    toPayWithAli();
                }
                break;
        }
    }

    //region微信
    private void toPayWithWx() {
        showLoadPop();
        HashMap<String, Object> map = new HashMap<>();
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("sn", number);
        final JSONObject jsonObject = new JSONObject(map);
        OkGo.<String>post("https://a.mall.example/api/v1/wechatApp").tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // The loading popup is dismissed before parsing, so a parse failure below
                        // cannot leave it showing.
                        dismissLoadPop();
                        try {
                            isGetWx(HumaUtils.toDecrypt(response.body()));
                        } catch (Exception e) {
                            return;
                        }

                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        dismissLoadPop();
                        showToast("支付失败");
                    }
                });
    }

    private void isGetWx(String strJson) {
        // Every PayReq field comes from the server reply except packageValue and extData; the
        // numeric timestamp is turned into a String by concatenation.
        WxBean wxBean = new Gson().fromJson(strJson, WxBean.class);
        IWXAPI msgApi = WXAPIFactory.createWXAPI(PayActivity.this, wxBean.getAppid(), false);

        // 将该app注册到微信
        msgApi.registerApp(wxBean.getAppid());
        PayReq payReq = new PayReq();
        payReq.appId = wxBean.getAppid();//appid
        payReq.partnerId = wxBean.getPartnerid();//商户号
        payReq.prepayId = wxBean.getPrepayid();//预付款id
        payReq.nonceStr = wxBean.getNoncestr();//随机字符串
        payReq.timeStamp = wxBean.getTimestamp() + "";//时间戳
        payReq.packageValue = "Sign=WXPay";//直接填预设值
        payReq.sign = wxBean.getSign();//签名
        payReq.extData = "app data"; // optional
        // Nothing here handles the WeChat result; the screen stays open until a finish broadcast
        // arrives or the user leaves.
        msgApi.sendReq(payReq);
    }
    //endregion

    //region支付宝
    private void toPayWithAli() {
        showLoadPop();
        HashMap<String, Object> map = new HashMap<>();
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("sn", number);
        final JSONObject jsonObject = new JSONObject(map);
        OkGo.<String>post("https://a.mall.example/api/v1/aliPayApp").tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        dismissLoadPop();
                        try {
                            // Unlike the WeChat path, the body goes to the SDK without decryption.
                            isGetAliPay(response.body());
                        } catch (Exception e) {
                            return;
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        dismissLoadPop();
                        showToast("支付失败");
                    }
                });
    }

    /**
     * The only message code mHandler acts on; all others fall through to default.
     */
    private static final int SDK_PAY_FLAG = 1;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // The broadcast also reaches this activity's own FinishReceiver, so it
                        // finishes either way.
                        sendBroadcast(new Intent("com.selmedor.selmedor.activity.finish"));
                        PayActivity.this.finish();
                    } else {
                        Toast.makeText(PayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread and hands its result Map
     * to mHandler as an SDK_PAY_FLAG message.
     */
    private void isGetAliPay(final String payinfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(PayActivity.this);
                Map<String, String> result = alipay.payV2(payinfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
    //endregion

    private FinishReceiver finishReceiver;

    /**
     * Inner class rather than static, so it can finish the enclosing activity on any finish
     * broadcast.
     */
    public class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            PayActivity.this.finish();
        }
    }
}
