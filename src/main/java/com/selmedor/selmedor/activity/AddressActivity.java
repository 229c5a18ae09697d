/*
 * Shows the signed-in user's saved addresses in a vertical RecyclerView and opens
 * AddAddressActivity to add one. The list is fetched again on every onResume, so it also refreshes
 * after returning from the add or edit screen. getData posts a "get" request, and isGetData either
 * fills the shared list and shows the RecyclerView, or empties the list and shows the empty-state
 * layout. The adapter is created on the first reply and updated through setList after that.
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
import com.selmedor.selmedor.adapter.AddressRvAdapter;
import com.selmedor.selmedor.bean.AddressBean;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddressActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivBack;
    private TextView tvTitle, tvAdd;
    private LinearLayout llEmpty;
    private RecyclerView rv;
    private AddressRvAdapter adapter;
    /**
     * Read from the "flag" intent extra (default false) and only passed on to AddressRvAdapter.
     */
    private boolean flag = false;
    /**
     * Backing list handed to the adapter. It is cleared and refilled in place on each reply, not
     * replaced.
     */
    private List<AddressBean.DataBean> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);
        flag = getIntent().getBooleanExtra("flag", false);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading in onResume, not onCreate, refetches the list each time the screen returns to
        // the foreground.
        getData();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_title_back);
        ivBack.setOnClickListener(this);
        ivBack.setVisibility(View.VISIBLE);

        tvTitle = (TextView) findViewById(R.id.tv_title_title);
        tvTitle.setText("地址管理");

        tvAdd = (TextView) findViewById(R.id.tv_title_add);
        tvAdd.setOnClickListener(this);
        tvAdd.setVisibility(View.VISIBLE);

        rv = (RecyclerView) findViewById(R.id.rv_address);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);
        llEmpty = (LinearLayout) findViewById(R.id.ll_empty);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.tv_title_add:
                // Starts AddAddressActivity with no extras, which puts that screen in create mode.
                startActivity(new Intent(AddressActivity.this, AddAddressActivity.class));
                break;
            default:
                break;
        }
    }

    public void getData() {
        Map<String, Object> map = new HashMap<>();
        // Sends -1 as the user id when no "id" value is stored.
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("type", "get");
        JSONObject jsonObject = new JSONObject(map);
        PostRequest request = OkGo.<String>post("https://api.shop.example/api/v3/userAddress")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()));
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // Decrypt or parse exceptions are dropped, leaving the previous list and
                // visibility as they were.
                try {
                    isGetData(HumaUtils.toDecrypt(response.body()));
                } catch (Exception e) {

                }
            }
        });
    }

    private void isGetData(String body) {
        BaseBean baseBean = new Gson().fromJson(body, BaseBean.class);
        // Parses the body as BaseBean for the code, then parses it again as AddressBean only when
        // the code is 0.
        if (baseBean.getCode() == 0) {
            AddressBean addressBean = new Gson().fromJson(body, AddressBean.class);
            List<AddressBean.DataBean> data = addressBean.getData();
            list.clear();
            list.addAll(data);
            // The adapter is created lazily on the first reply; later replies reuse it through
            // setList.
            if (adapter == null) {
                adapter = new AddressRvAdapter(this, list, flag);
                rv.setAdapter(adapter);
            } else {
                adapter.setList(list);
            }
            rv.setVisibility(View.VISIBLE);
            llEmpty.setVisibility(View.GONE);
        } else {
            // A non-zero code empties the list and shows the empty-state layout in place of the
            // RecyclerView.
            list.clear();
            if (adapter == null) {
                adapter = new AddressRvAdapter(this, list, flag);
                rv.setAdapter(adapter);
            } else {
                adapter.setList(list);
            }
            rv.setVisibility(View.GONE);
            llEmpty.setVisibility(View.VISIBLE);
        }
    }

}
