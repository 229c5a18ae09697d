/*
 * Shows one order's details, passed in from the previous screen, and asks the server for its
 * latest tracking update. onCreate reads the order into dataBean, then initView fills the
 * recipient, item list, order number, payment, carrier and time rows from it, and getData posts an
 * encrypted request whose decrypted reply updates the latest-update row. Each optional row is made
 * visible only when its field has a value. Tapping the tracking row opens CheckActivity with the
 * order number.
 */
package com.selmedor.selmedor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.adapter.OrderDetailRvAdapter;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.LogisticsBean;
import com.selmedor.selmedor.bean.OrderBean;
import com.selmedor.selmedor.utils.DateUtils;
import com.selmedor.selmedor.utils.HumaUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity {
    //标题
    private TextView tvTitle;
    private ImageView ivBack;
    //最新物流
    private LinearLayout llLogistics;
    private TextView tvWhere;//去哪
    private TextView tvTime;//时间
    //收货信息
    private TextView tvName;//名字
    private TextView tvAddress;//地址
    //订单详情
    private RecyclerView rv;
    //订单编号
    private TextView tvSn;
    //支付方式
    private TextView tvWhich;
    //物流公司
    private TextView tvCompany;
    //快递单号
    private TextView tvNumber;
    //N时间
    private TextView tvCreate;
    private TextView tvSend;
    private TextView tvGet;

    /**
     * Order shown on this screen, read once from the "data" extra; initView, the tracking click
     * handler and getData all dereference it.
     */
    private OrderBean.DataBean dataBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        // Must run before initView and getData, since both read dataBean straight away.
        dataBean = (OrderBean.DataBean) getIntent().getSerializableExtra("data");
        initView();
        getData();
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_title_title);
        tvTitle.setText("订单详情");
        ivBack = findViewById(R.id.iv_title_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        llLogistics = findViewById(R.id.ll_detail_logistics);
        llLogistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderDetailActivity.this, CheckActivity.class);
                // Passes the order's own sn under "number", not the courier tracking number.
                intent.putExtra("number", dataBean.getSn());
                startActivity(intent);
            }
        });
        tvWhere = findViewById(R.id.tv_detail_where);
        tvTime = findViewById(R.id.tv_detail_time);
        tvName = findViewById(R.id.tv_detail_name);
        tvAddress = findViewById(R.id.tv_detail_address);
        rv = findViewById(R.id.rv_detail);
        rv.setNestedScrollingEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(linearLayoutManager);

        tvSn = findViewById(R.id.tv_detail_sn);
        tvWhich = findViewById(R.id.tv_detail_which);
        tvCompany = findViewById(R.id.tv_detail_company);
        tvNumber = findViewById(R.id.tv_detail_number);
        tvCreate = findViewById(R.id.tv_detail_create);
        tvSend = findViewById(R.id.tv_detail_send);
        tvGet = findViewById(R.id.tv_detail_get);
        //默认隐藏物流
        if (!dataBean.getLogistics_sn().equals("")) {
            llLogistics.setVisibility(View.VISIBLE);
        }
        // Name and phone share one line, separated by three spaces; the address parts below are
        // joined with no separator.
        tvName.setText(dataBean.getUser_name() + "   " + dataBean.getUser_phone());
        tvAddress.setText(dataBean.getProvince() + dataBean.getCity() + dataBean.getArea() + dataBean.getAddress());
        List<OrderBean.DataBean.DetailsBean> details = dataBean.getDetails();
        OrderDetailRvAdapter orderDetailRvAdapter = new OrderDetailRvAdapter(this, details);
        rv.setAdapter(orderDetailRvAdapter);
        tvSn.setText("订单编号：" + dataBean.getSn());
        // Only codes 1 and 2 get a label; any other value leaves the row as the layout sets it.
        // These codes differ from PayActivity's which field, where 1 is WeChat and 2 is Alipay.
        if (dataBean.getPay_type() == 1) {
            tvWhich.setText("支付方式：支付宝支付");
            tvWhich.setVisibility(View.VISIBLE);
        } else if (dataBean.getPay_type() == 2) {
            tvWhich.setText("支付方式：微信支付");
            tvWhich.setVisibility(View.VISIBLE);
        }
        if (!dataBean.getLogistics_code().equals("")) {
            // The raw carrier code is turned into a display name by toSetLogistics.
            tvCompany.setText("物流公司：" + toSetLogistics(dataBean.getLogistics_code()));
            tvCompany.setVisibility(View.VISIBLE);
        }
        if (!dataBean.getLogistics_sn().equals("")) {
            tvNumber.setText("快递单号：" + dataBean.getLogistics_sn());
            tvNumber.setVisibility(View.VISIBLE);
        }
        if (dataBean.getCreated() > 0) {
            // The stored time is in seconds; multiplying by 1000L turns it into the milliseconds
            // DateUtils expects and makes the product a long, so 1600000000 becomes 1600000000000
            // with no int overflow.
            tvCreate.setText("下单时间：" + DateUtils.getTimestampToDate(dataBean.getCreated() * 1000L, "yyyy-MM-dd HH:mm:ss"));
            tvCreate.setVisibility(View.VISIBLE);
        }
        // A send time of zero or less means not yet shipped, so the row stays as laid out.
        if (dataBean.getSend_time() > 0) {
            tvSend.setText("发货时间：" + DateUtils.getTimestampToDate(dataBean.getSend_time() * 1000L, "yyyy-MM-dd HH:mm:ss"));
            tvSend.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds user_id (-1 if none is stored), token and the order sn into JSON, encrypts it with
     * HumaUtils and posts it; the reply is decrypted and handed to isGetData.
     */
    private void getData() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("sn", dataBean.getSn());
        final JSONObject jsonObject = new JSONObject(map);
        // Tagging with this activity lets OkGo find or cancel the request by tag.
        OkGo.<String>post("https://a.mall.example/api/v3/checkOrderLogistics").tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // Any failure in decrypting, parsing or indexing the reply is swallowed,
                        // so the latest-update row simply keeps its layout text.
                        try {
                            isGetData(HumaUtils.toDecrypt(response.body()));
                        } catch (Exception e) {
                            return;
                        }
                    }
                });
    }

    /**
     * Parses the reply twice, first as BaseBean to check that code is 0 and then as LogisticsBean
     * for the entry list; only the first entry's text and time are shown.
     */
    private void isGetData(String strJson) {
        if (new Gson().fromJson(strJson, BaseBean.class).getCode() == 0) {
            List<LogisticsBean.DataBeanX.DataBean> list =
                    new Gson().fromJson(strJson, LogisticsBean.class).getData().getData();
            tvWhere.setText(list.get(0).getContext());
            tvTime.setText(list.get(0).getTime());
        }
    }

    /**
     * Maps a carrier code to its display name by exact, case-sensitive match; an unknown code,
     * including an empty one, gets the generic "other" label.
     */
    private String toSetLogistics(String logistics) {
        if (logistics.equals("yuantong")) {
            return "圆通速递";
        } else if (logistics.equals("yunda")) {
            return "韵达快递";
        } else if (logistics.equals("zhongtong")) {
            return "中通快递";
        } else if (logistics.equals("shentong")) {
            return "申通快递";
        } else if (logistics.equals("huitongkuaidi")) {
            return "百世快递";
        } else if (logistics.equals("shunfeng")) {
            return "顺丰速运";
        } else if (logistics.equals("youzhengguonei")) {
            return "邮政快递包裹";
        } else if (logistics.equals("jd")) {
            return "京东物流";
        } else if (logistics.equals("ems")) {
            return "EMS";
        } else if (logistics.equals("jtexpress")) {
            return "极兔速递";
        } else if (logistics.equals("youzhengbk")) {
            return "邮政标准快递";
        } else if (logistics.equals("debangwuliu")) {
            return "德邦";
        } else if (logistics.equals("debangkuaidi")) {
            return "德邦快递";
        } else if (logistics.equals("youshuwuliu")) {
            return "优速快递";
        } else if (logistics.equals("zhaijisong")) {
            return "宅急送";
        } else if (logistics.equals("yuantongkuaiyun")) {
            return "圆通快运";
        } else if (logistics.equals("zhongyouex")) {
            return "众邮快递";
        } else if (logistics.equals("baishiwuliu")) {
            return "百世快运";
        } else if (logistics.equals("zhongtongkuaiyun")) {
            return "中通快运";
        } else if (logistics.equals("shunfengkuaiyun")) {
            return "顺丰快运";
        } else {
            return "其他";
        }
    }
}
