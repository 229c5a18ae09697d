/*
 * Collects a shipping address and a payment method for the goods passed in the launching Intent,
 * creates an order on the server, then hands payment to the WeChat or Alipay SDK. onCreate reads
 * the goods list and a type code, initView sums the total and wires the clicks, and onResume loads
 * the user's first saved address until one is set. The pay button runs toCreate, and its reply in
 * isCreate picks toPayWithWx or toPayWithAli. The Alipay result returns on mHandler, which
 * broadcasts the finish action, opens OrderActivity and closes. Every request body goes through
 * HumaUtils.toEncrypt; replies are decrypted except the Alipay one, and the order number sn is
 * shared by creation and both payment calls.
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
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.bean.AddressBean;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.GoodsParamBean;
import com.selmedor.selmedor.bean.WxBean;
import com.selmedor.selmedor.utils.DateUtils;
import com.selmedor.selmedor.utils.HumaUtils;
import com.selmedor.selmedor.utils.PayResult;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Silences the lint warning about the anonymous Handler in mHandler, which keeps a reference to
 * this activity.
 */
@SuppressLint("HandlerLeak")
public class PaymentActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle;
    private ImageView ivBack;
    private LinearLayout llSend;
    private TextView tvAdd;
    private LinearLayout llAddress;
    private TextView tvName;
    private TextView tvPhone;
    private TextView tvAddress;
    private RecyclerView rv;
    private EditText etRemark;
    private LinearLayout llWx;
    private LinearLayout llAli;
    private ImageView ivWx;
    private ImageView ivAli;
    private LinearLayout llDefer;
    private ImageView ivDefer;
    private TextView tvTotal;
    private Button btPay;

    /**
     * Filled from the "param" extra and handed to PaymentRvAdapter as the same list, so the
     * adapter's +/- buttons change item numbers in place and changeMoney and toCreate see the new
     * counts.
     */
    private List<GoodsParamBean> list;
    /**
     * Sum of goods_price times number, shown divided by 100, so it is held in hundredths. For
     * example, items at 1999 x 3 give 5997, shown as ¥59.97. For type 5, money is added on top.
     */
    private int total = 0;
    /**
     * Order number. It comes from the Intent only for type 3; for every other type toCreate builds
     * a new one, and both payment requests send it.
     */
    private String sn = "";
    /**
     * Order kind from the Intent, default 1. Type 1 shows the defer option and sends
     * allow_delivery, types 1 and 2 show the +/- buttons, type 3 reuses the given sn, and type 5
     * adds money and displays the total scaled by rate.
     */
    private int type = 1;
    /**
     * Chosen address. It stays null until getAddress or onActivityResult fills it; the pay button
     * refuses to proceed while it is null, and onResume only fetches while it is null.
     */
    private AddressBean.DataBean dataBean;
    /**
     * Only set for type 5. It is added to total in initView and shown after scaling by rate.
     */
    private int money = 0;
    private int rate = 0;
    private int isNotDefer = 1;//1是不延时发货

    /**
     * The what code for the Message carrying the Alipay result, matched in mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;
    //=============================广播接收器===================================================
    public class FinishReceiver extends BroadcastReceiver {

        /**
         * Closes this screen when the finish action arrives. mHandler broadcasts that action after
         * a successful Alipay payment, so this instance and any other registered receivers close.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }

    }
    //===========================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        // getExtras() must not be null here. A missing "param" leaves list null, which initView
        // checks but changeMoney does not.
        list = (List<GoodsParamBean>) getIntent().getExtras().getSerializable("param");
        type = getIntent().getIntExtra("type", 1);
        // Only type 3 takes an sn from the caller; otherwise toCreate overwrites sn.
        if (type == 3){
            sn = getIntent().getStringExtra("sn");
        }
        if (type == 5){
            // Both default to 0 when absent, so a missing rate makes the type 5 total display as
            // zero.
            money = getIntent().getIntExtra("money",0);
            rate = getIntent().getIntExtra("rate",0);
        }
        initView();
        //广播接收器
        receiver = new FinishReceiver();
        // The action string matches the one sent from mHandler. The registration is undone in
        // onDestroy.
        IntentFilter finishIntentFilter = new IntentFilter("com.selmedor.selmedor.activity.finish");
        registerReceiver(receiver, finishIntentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so an address just picked in AddressActivity has
        // already set dataBean and is not replaced by the server's first address.
        if (dataBean == null) {
            getAddress();
        }
    }
    //=============================广播==========================================================
    private FinishReceiver receiver;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
    //===========================================================================================

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title_title);
        tvTitle.setText("立即购买");
        ivBack = (ImageView) findViewById(R.id.iv_title_back);
        ivBack.setOnClickListener(this);
        ivBack.setVisibility(View.VISIBLE);
        llSend = (LinearLayout) findViewById(R.id.ll_payment_send);
        llSend.setOnClickListener(this);
        tvAdd = (TextView) findViewById(R.id.tv_payment_add);
        llAddress = (LinearLayout) findViewById(R.id.ll_payment_address);
        tvName = (TextView) findViewById(R.id.tv_payment_name);
        tvPhone = (TextView) findViewById(R.id.tv_payment_phone);
        tvAddress = (TextView) findViewById(R.id.tv_payment_address);
        rv = (RecyclerView) findViewById(R.id.rv_payment);
        LinearLayoutManager layoutManager = new LinearLayoutManager(PaymentActivity.this);
        rv.setLayoutManager(layoutManager);
        // initView runs once per onCreate, so total accumulates from 0 only once. For example,
        // 1000 x 2 plus 550 x 1 gives 2550, shown as ¥25.5.
        if (list != null) {
            PaymentRvAdapter adapter = new PaymentRvAdapter(PaymentActivity.this, list);
            rv.setAdapter(adapter);
            for (int i = 0; i < list.size(); i++) {
                total = total + list.get(i).getGoods_price() * list.get(i).getNumber();
            }
        }
        //如果是库存转移
        if (type == 5){
            total = total+money;
        }
        etRemark = (EditText) findViewById(R.id.et_payment_remark);
        llWx = (LinearLayout) findViewById(R.id.ll_payment_wx);
        llWx.setOnClickListener(this);
        llAli = (LinearLayout) findViewById(R.id.ll_payment_ali);
        llAli.setOnClickListener(this);
        ivWx = (ImageView) findViewById(R.id.iv_payment_wx);
        ivAli = (ImageView) findViewById(R.id.iv_payment_ali);
        llDefer = (LinearLayout) findViewById(R.id.ll_payment_defer);
        llDefer.setOnClickListener(this);
        ivDefer = (ImageView) findViewById(R.id.iv_payment_defer);
        if (type == 1) {//如果是购物车，显示延时发货
            llDefer.setVisibility(View.VISIBLE);
        }
        tvTotal = (TextView) findViewById(R.id.tv_payment_total);
        if (type == 5){
            // The cast applies to total before the multiply, so nothing is truncated. With total
            // 10000 and rate 50, 10000*50/10000 gives "¥50.0". Type 5 rows hide the +/- buttons,
            // so changeMoney, which uses the /100 form, is not reached for this type.
            tvTotal.setText("¥" + (double) total*rate/10000);
        }else{
            // Casting before dividing keeps the fraction: 2550 becomes 25.5, where integer
            // division would give 25.
            tvTotal.setText("¥" + (double) total / 100);
        }
        btPay = (Button) findViewById(R.id.bt_payment_pay);
        btPay.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.ll_payment_send://发货地址
                Intent addIntent = new Intent(PaymentActivity.this, AddressActivity.class);
                addIntent.putExtra("flag", true);
                // Request code 1 is matched in onActivityResult together with result code 1; the
                // "flag" extra is passed to AddressActivity as true.
                startActivityForResult(addIntent, 1);
                break;
            case R.id.ll_payment_defer:
                // The icon's selected state means delivery may be delayed, which maps to
                // isNotDefer 0; it starts unselected, so 1.
                if (ivDefer.isSelected()) {
                    ivDefer.setSelected(false);
                    //是否通知发货和不通知我发货
                    isNotDefer = 1;
                } else {
                    ivDefer.setSelected(true);
                    isNotDefer = 0;
                }
                break;
            case R.id.ll_payment_wx:
                // The two methods are mutually exclusive, and neither is selected at first, which
                // is why the pay button checks for one.
                ivWx.setSelected(true);
                ivAli.setSelected(false);
                break;
            case R.id.ll_payment_ali:
                ivWx.setSelected(false);
                ivAli.setSelected(true);
                break;
            case R.id.bt_payment_pay:
                // The address is checked before the payment method, so only the first missing item
                // is reported.
                if (dataBean == null) {//未选择地址
                    showToast("请选择收货地址");
                } else if (!ivWx.isSelected()&&!ivAli.isSelected()) {//未选择支付方式
                    showToast("请选择支付方式");
                } else {
                    toCreate();
                }
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The address is only taken when data is present and both the request code and the result
        // code are 1.
        if (data != null) {
            if (requestCode == 1) {//收货地址
                if (resultCode == 1) {
                    // The extras must hold a Serializable "address"; once set, dataBean also stops
                    // onResume from refetching.
                    dataBean = (AddressBean.DataBean) data.getExtras().getSerializable("address");
                    tvPhone.setText(dataBean.getMobile());
                    tvName.setText(dataBean.getUser_name());
                    tvAddress.setText(dataBean.getProvince() + dataBean.getCity() + dataBean.getArea() + dataBean.getAddress());
                    tvAdd.setVisibility(View.GONE);
                    llAddress.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    //===========================================地址相关========================================================

    //获取地址
    private void getAddress() {
        Map<String, Object> map = new HashMap<String, Object>();
        // The user id defaults to -1 when it is not stored. The "type" value "get" is sent with
        // the id and token.
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("type", "get");
        JSONObject json = new JSONObject(map);
        PostRequest<String> params = OkGo.<String>post("https://api.shop.example/api/v3/userAddress").tag(this);
        params.upJson(HumaUtils.toEncrypt(json.toString()));
        params.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    // isGet runs inside this try, so decrypt errors, parse errors and an empty
                    // address list (get(0) throws) are all swallowed and the address views stay as
                    // they were.
                    isGet(HumaUtils.toDecrypt(response.body()));
                } catch (Exception e) {

                }
            }
        });

    }

    /**
     * Parses the reply twice: once as BaseBean to read the code, then as AddressBean to take the
     * first address. Any nonzero code shows the add prompt instead of the address block.
     */
    private void isGet(String body) {
        Gson gson = new Gson();
        BaseBean base = gson.fromJson(body, BaseBean.class);
        if (base.getCode() == 0) {
            AddressBean address = gson.fromJson(body, AddressBean.class);
            dataBean = address.getData().get(0);
            tvPhone.setText(dataBean.getMobile());
            tvName.setText(dataBean.getUser_name());
            tvAddress.setText(dataBean.getProvince() + dataBean.getCity() + dataBean.getArea() + dataBean.getAddress());
            tvAdd.setVisibility(View.GONE);
            llAddress.setVisibility(View.VISIBLE);
        } else {
            tvAdd.setVisibility(View.VISIBLE);
            llAddress.setVisibility(View.GONE);
        }
    }
    //===================================================================================================

    //=======================================创建订单与微信支付=====================================================
    private void toCreate() {
        showLoadPop();
        // Blocks a second createOrder while one is in flight. It is made clickable again in
        // isCreate, in onSuccess when the reply can't be read, or in onError.
        btPay.setClickable(false);
        if (type != 3) {
            // Built by string concatenation, because the leading "" turns each part into text.
            // Type 2 with user id 42 gives "2", then DateUtils.getCurrentTimestamp(), then "42".
            sn = "" + type + DateUtils.getCurrentTimestamp() + MyApp.imp_mSharedPref.getSharePrefInteger("id", -1);
        }
        JSONObject json = new JSONObject();
        try {
            // dataBean is non-null here because onClick checks it. A failing put is swallowed, and
            // the request is still sent with whatever was built.
            json.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
            json.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
            json.put("type", type);
            json.put("sn", sn);
            // Always sent as 1.
            json.put("is_rebate", 1);
            json.put("user_name", dataBean.getUser_name());
            json.put("user_phone", dataBean.getMobile());
            json.put("province", dataBean.getProvince());
            json.put("province_code", dataBean.getProvince_code());
            json.put("city", dataBean.getCity());
            json.put("city_code", dataBean.getCity_code());
            json.put("area", dataBean.getArea());
            json.put("area_code", dataBean.getArea_code());
            json.put("address", dataBean.getAddress());
            json.put("remark", etRemark.getText().toString());
            if (type == 1) {//只有购物车有延时配送
                json.put("allow_delivery", isNotDefer);//是否延时发货，1-不延时，0-允许延时
            }
            JSONArray array = new JSONArray();
            if (list != null) {
                // Each line carries the goods id and its current number, as changed by the
                // adapter's +/- buttons.
                for (int i = 0; i < list.size(); i++) {
                    GoodsParamBean goods = list.get(i);
                    JSONObject j = new JSONObject();
                    j.put("number", goods.getNumber());
                    j.put("id", goods.getId());
                    // Every entry gets total, the whole order amount, so all entries carry the
                    // same price value.
                    j.put("price", total);
                    array.put(j);
                }
            }
            json.put("goods", array);
        } catch (Exception e) {

        }
        PostRequest<String> params = OkGo.<String>post("https://api.shop.example/api/v1/createOrder").tag(this);
        params.upJson(HumaUtils.toEncrypt(json.toString()));
        params.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // The loading popup is dismissed before parsing, so it clears even when the reply
                // cannot be read.
                dismissLoadPop();
                try {
                    isCreate(HumaUtils.toDecrypt(response.body()));
                } catch (Exception e) {
                    btPay.setClickable(true);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                dismissLoadPop();
                btPay.setClickable(true);
                showToast("创建订单失败");
            }
        });
    }

    /**
     * Re-enables the button first, so every parsed outcome leaves it usable. The branch reads the
     * selection at reply time, so a method switched while the request was pending is the one used.
     */
    private void isCreate(String body) {
        btPay.setClickable(true);
        Gson gson = new Gson();
        BaseBean base = gson.fromJson(body, BaseBean.class);
        if (base.getCode() == 0) {
            if (ivWx.isSelected()) {
                toPayWithWx();
            } else if (ivAli.isSelected()) {
                toPayWithAli();
            }
        } else {
            showToast("创建订单失败");
        }
    }


    /**
     * Sends the same sn that createOrder used, so the server can find the order just created.
     */
    private void toPayWithWx() {
        showLoadPop();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("sn", sn);
        JSONObject json = new JSONObject(map);
        PostRequest<String> params = OkGo.<String>post("https://api.shop.example/api/v1/wechatApp").tag(this);
        params.upJson(HumaUtils.toEncrypt(json.toString()));
        params.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                dismissLoadPop();
                try {
                    // A reply that fails to decrypt or parse is swallowed with no toast, after the
                    // popup is already gone.
                    isGetWx(HumaUtils.toDecrypt(response.body()));
                } catch (Exception e) {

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
     * Fills PayReq from the prepay fields in the server reply; the timestamp becomes text and
     * packageValue is fixed. registerApp runs before sendReq, and sendReq only launches WeChat;
     * this activity has no handler for the WeChat payment result.
     */
    private void isGetWx(String body) {
        Gson gson = new Gson();
        WxBean wx = gson.fromJson(body, WxBean.class);
        IWXAPI api = WXAPIFactory.createWXAPI(PaymentActivity.this, wx.getAppid(), false);
        api.registerApp(wx.getAppid());
        PayReq request = new PayReq();
        request.appId = wx.getAppid();
        request.partnerId = wx.getPartnerid();
        request.prepayId = wx.getPrepayid();
        request.nonceStr = wx.getNoncestr();
        request.timeStamp = wx.getTimestamp() + "";
        request.packageValue = "Sign=WXPay";
        request.sign = wx.getSign();
        request.extData = "app data"; // optional
        api.sendReq(request);
    }
    //==========================================================================================

    //=============================支付宝支付=======================================================
    private void toPayWithAli() {
        // The popup shown here is dismissed in isGetAliPay on success or in onError.
        showLoadPop();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("sn", sn);
        JSONObject json = new JSONObject(map);
        PostRequest<String> params = OkGo.<String>post("https://api.shop.example/api/v1/aliPayApp").tag(this);
        params.upJson(HumaUtils.toEncrypt(json.toString()));
        params.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    // The reply body is passed as the Alipay order string without
                    // HumaUtils.toDecrypt.
                    isGetAliPay(response.body());
                } catch (Exception e) {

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
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread. Its true argument asks
     * the SDK to show its own loading view. The result map travels back through mHandler.
     */
    private void isGetAliPay(final String orderInfo) {
        dismissLoadPop();
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(PaymentActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // Sending to mHandler moves the result to the thread that created it, where
                // toasts, broadcasts and startActivity are made.
                mHandler.sendMessage(msg);
            }
        };

        // 支付调用放在子线程中执行
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * The no-argument Handler binds to the looper of the thread constructing this activity, the
     * main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // The broadcast closes every registered FinishReceiver, this one included;
                        // finish() below closes this screen again, which has no extra effect.
                        sendBroadcast(new Intent("com.selmedor.selmedor.activity.finish"));
                        //支付成功
                        startActivity(new Intent(PaymentActivity.this, OrderActivity.class));
                        finish();
                    } else {
                        // Every other status, including a cancelled payment, shows the same
                        // failure toast.
                        Toast.makeText(PaymentActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    //===========================================================================================
    public class PaymentRvAdapter extends RecyclerView.Adapter<PaymentRvAdapter.ViewHolder> {
        /**
         * The same list object as the activity's, so number changes made here are seen by
         * changeMoney and toCreate.
         */
        private List<GoodsParamBean> list;
        private Context mContext;
        private LayoutInflater inflater;

        public PaymentRvAdapter(Context mContext, List<GoodsParamBean> list) {
            super();
            this.mContext = mContext;
            this.list = list;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = inflater.inflate(R.layout.item_rv_payment, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int i) {
            final GoodsParamBean goods = list.get(i);
            Glide.with(mContext).load(goods.getGoods_img()).into(holder.ivGoods);
            holder.tvName.setText(goods.getGoods_name());
            holder.tvPrice.setText("¥" + (double) goods.getGoods_price() / 100);
            // Only types 1 and 2 can change quantities; the other types show a fixed "x" count
            // such as "x3".
            if (type == 1 || type == 2) {
                holder.tvAdd.setVisibility(View.VISIBLE);
                holder.tvSub.setVisibility(View.VISIBLE);
                holder.v1.setVisibility(View.VISIBLE);
                holder.v2.setVisibility(View.VISIBLE);
                holder.tvNum.setText(goods.getNumber() + "");
            } else {
                holder.tvAdd.setVisibility(View.GONE);
                holder.tvSub.setVisibility(View.GONE);
                holder.v1.setVisibility(View.GONE);
                holder.v2.setVisibility(View.GONE);
                holder.tvNum.setText("x" + goods.getNumber());
            }
            holder.tvSub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //减少数量
                    int num = goods.getNumber();
                    // The count never drops below 1. changeMoney still runs when it stays
                    // unchanged, which only redraws the same total.
                    if (num > 1) {
                        num--;
                        holder.tvNum.setText(num + "");
                        goods.setNumber(num);
                    }
                    changeMoney();
                }
            });

            holder.tvAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int num = goods.getNumber();
                    // There is no upper limit; each tap adds one and recomputes the total.
                    num++;
                    holder.tvNum.setText(num + "");
                    goods.setNumber(num);
                    changeMoney();
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }


        public class ViewHolder extends RecyclerView.ViewHolder {

            private ImageView ivGoods;
            private TextView tvName;
            private TextView tvPrice;
            private TextView tvSub;
            private TextView tvNum;
            private TextView tvAdd;
            private View v1;
            private View v2;

            public ViewHolder(View view) {
                super(view);
                ivGoods = (ImageView) view.findViewById(R.id.iv_item_goods);
                tvName = (TextView) view.findViewById(R.id.tv_item_name);
                tvPrice = (TextView) view.findViewById(R.id.tv_item_price);
                tvSub = (TextView) view.findViewById(R.id.tv_item_sub);
                tvNum = (TextView) view.findViewById(R.id.tv_item_num);
                tvAdd = (TextView) view.findViewById(R.id.tv_item_add);
                v1 = view.findViewById(R.id.v1);
                v2 = view.findViewById(R.id.v2);
            }
        }

        /**
         * Only redraws every row; the list itself is not replaced.
         */
        public void setList() {
            notifyDataSetChanged();
        }

    }

    /**
     * Rebuilds total from zero out of the current numbers, so it never double-counts. Items 1000 x
     * 3 give 3000, shown as ¥30.0. money is not added here; the +/- buttons that call this are
     * hidden for type 5.
     */
    private void changeMoney() {
        total = 0;
        for (int x = 0; x < list.size(); x++) {
            GoodsParamBean goods = list.get(x);
            total = total + goods.getGoods_price() * goods.getNumber();
        }
        tvTotal.setText("¥" + (double) total / 100);
    }

}
