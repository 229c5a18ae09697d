/*
 * Shows one text value fetched from the server under a key supplied by the caller. onCreate sets
 * the title from the title extra and then calls getData, which posts the stored user id, the token
 * and the key extra to the config endpoint. isGetData writes the data field into the text view
 * only when the reply code is 0; otherwise the view stays as the layout left it.
 */
package com.selmedor.selmedor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.TextBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TextActivity extends BaseActivity {

    private TextView tvTitle;
    private ImageView ivBack;
    private TextView tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        initView();
        getData();
    }

    //初始化控件
    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title_title);
        tvTitle.setText(getIntent().getStringExtra("title"));
        ivBack = (ImageView) findViewById(R.id.iv_title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv = (TextView) findViewById(R.id.tv_text);
    }

    public void getData() {
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("key", getIntent().getStringExtra("key"));
        JSONObject object = new JSONObject(map);
        OkGo.<String>post("https://api.example/api/v3/getConfig")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(object.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            // Decrypt or parse failures are caught and dropped, and the text view
                            // is left unchanged.
                            isGetData(HumaUtils.toDecrypt(response.body()));
                        } catch (Exception e) {
                        }
                    }
                });
    }

    //获取数据成功
    private void isGetData(String body) {
        // The code is read from a BaseBean parse before the body is parsed again as TextBean.
        BaseBean baseBean = new Gson().fromJson(body, BaseBean.class);
        if (baseBean.getCode() == 0) {
            TextBean textBean = new Gson().fromJson(body, TextBean.class);
            // Concatenation turns the data into a String for setText, so a null data field shows
            // as the word null.
            tv.setText(textBean.getData()+"");
        }
    }
}
