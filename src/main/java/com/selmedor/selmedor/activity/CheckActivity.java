/*
 * Looks up shipping progress for the tracking number passed in the intent as "number" and shows
 * it. onCreate sets up the title bar and the list, then getData posts the encrypted request. On a
 * success code, isGetData puts the carrier name and tracking number in the header and gives the
 * tracking entries to LogisticsRvAdapter. toSetLogistics turns the server's carrier code into the
 * name shown.
 */
package com.selmedor.selmedor.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.adapter.LogisticsRvAdapter;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.LogisticsBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CheckActivity extends BaseActivity {

    private ImageView ivBack;
    private TextView tvTitle;
    private TextView tvName;
    private RecyclerView rv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);
        initView();
        getData();
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_title_title);
        tvTitle.setText("快递查询");
        ivBack = findViewById(R.id.iv_title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvName = findViewById(R.id.tv_check_name);
        rv = findViewById(R.id.rv_check);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);
    }

    /**
     * Sends the stored user id (-1 when none), token and tracking number, encrypted, and decrypts
     * the reply before isGetData. A failed decrypt or parse is caught, and the header and list
     * stay empty.
     */
    private void getData() {
        Map<String, Object> map = new HashMap();
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("sn", getIntent().getStringExtra("number"));
        JSONObject jsonObject = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v3/checkOrderLogistics")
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
        // Code 0 means success; any other code leaves the screen as it is.
        BaseBean baseBean = new Gson().fromJson(body, BaseBean.class);
        if (baseBean.getCode() == 0) {
            LogisticsBean logisticsBean = new Gson().fromJson(body, LogisticsBean.class);
            LogisticsBean.DataBeanX dataBeanX = logisticsBean.getData();

            // The header is the carrier's display name, a full-width colon, then the tracking
            // number from nu.
            tvName.setText(toSetLogistics(dataBeanX.getCom()) + "：" + dataBeanX.getNu());
            List<LogisticsBean.DataBeanX.DataBean> list = dataBeanX.getData();
            LogisticsRvAdapter rvAdapter = new LogisticsRvAdapter(this, list);
            rv.setAdapter(rvAdapter);
        }
    }

    //快递公司编码转中文名称
    private String toSetLogistics(String com) {
        String data = "其他";
        if (com.equals("yuantong")) {
            data = "圆通速递";
        } else if (com.equals("yunda")) {
            data = "韵达快递";
        } else if (com.equals("zhongtong")) {
            data = "中通快递";
        } else if (com.equals("shentong")) {
            data = "申通快递";
        } else if (com.equals("huitongkuaidi")) {
            data = "百世快递";
        } else if (com.equals("shunfeng")) {
            data = "顺丰速运";
        } else if (com.equals("youzhengguonei")) {
            data = "邮政快递包裹";
        } else if (com.equals("jd")) {
            data = "京东物流";
        } else if (com.equals("ems")) {
            data = "EMS";
        } else if (com.equals("jtexpress")) {
            data = "极兔速递";
        } else if (com.equals("youzhengbk")) {
            data = "邮政标准快递";
        } else if (com.equals("debangwuliu")) {
            data = "德邦";
        } else if (com.equals("debangkuaidi")) {
            data = "德邦快递";
        } else if (com.equals("youshuwuliu")) {
            data = "优速快递";
        } else if (com.equals("zhaijisong")) {
            data = "宅急送";
        } else if (com.equals("yuantongkuaiyun")) {
            data = "圆通快运";
        } else if (com.equals("zhongyouex")) {
            data = "众邮快递";
        } else if (com.equals("baishiwuliu")) {
            data = "百世快运";
        } else if (com.equals("zhongtongkuaiyun")) {
            data = "中通快运";
        } else if (com.equals("shunfengkuaiyun")) {
            data = "顺丰快运";
        }

        return data;
    }
}
