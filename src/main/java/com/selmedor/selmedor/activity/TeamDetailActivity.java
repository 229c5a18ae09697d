/*
 * Shows a paged list of goods bought through team spending records. onCreate builds the views and
 * then calls getData; pull-to-refresh resets page to 1, and load-more raises it before calling
 * getData again. getData posts the user's stored id and token, the page window and the member id
 * passed in the intent, and isGet turns the decrypted reply into rows. The fields page, list and
 * adapter are shared by these steps: list is cleared only when page is 1, so later pages are
 * appended, and the adapter is always handed that same list.
 */
package com.selmedor.selmedor.activity;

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
import com.selmedor.selmedor.adapter.TeamDetailRvAdapter;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.GoodsBean;
import com.selmedor.selmedor.bean.TeamDetailBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 团队消费  我的团队
 */
public class TeamDetailActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle;
    private ImageView ivBack;
    private RecyclerView rv;
    /**
     * One-based page index sent to the server; the refresh, load-more, error and empty-reply paths
     * all move it.
     */
    private int page = 1;
    /**
     * Sent as the page size with every request.
     */
    private int limit = 10;
    private SmartRefreshLayout srl;
    private LinearLayout llEmpty;
    /**
     * Rows backing the adapter, one entry per order detail rather than per record, so its size can
     * differ from the number of records returned.
     */
    private List<GoodsBean> list = new ArrayList<>();
    private TeamDetailRvAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_detail);
        initView();
        getData();
    }

    //初始化控件
    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title_title);
        tvTitle.setText("我的团队");
        ivBack = (ImageView) findViewById(R.id.iv_title_back);
        ivBack.setOnClickListener(this);
        ivBack.setVisibility(View.VISIBLE);

        rv = (RecyclerView) findViewById(R.id.rv_team);
        LinearLayoutManager llm=new LinearLayoutManager(this);
        rv.setLayoutManager(llm);

        srl = (SmartRefreshLayout) findViewById(R.id.srl_team);
        srl.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                page = 1;
                getData();
                // The spinner is closed after a fixed 2000 ms delay, whenever the reply actually
                // arrives.
                srl.finishRefresh(2000);
            }
        });
        srl.setOnLoadmoreListener(new OnLoadmoreListener() {

            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // Because page is advanced before the request, a reply with code 10000 or a failed
                // request has to step it back, which isGet and onError do.
                page++;
                getData();
                srl.finishLoadmore(2000);
            }
        });

        llEmpty = (LinearLayout) findViewById(R.id.ll_empty);
    }

    //点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back://返回
                finish();
                break;
        }
    }

    //网络请求
    public void getData() {
        Map<String, Object> map = new HashMap<>();
        // user_id and to_u_id both come from the stored id and default to -1 when none is saved;
        // in_u_id is the member id passed by the caller.
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("page", page);
        map.put("limit", limit);
        map.put("pay_status", 1);
        map.put("in_u_id", getIntent().getIntExtra("id", -1));
        map.put("to_u_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        // The map is serialized to JSON and passed through HumaUtils.toEncrypt before upload, and
        // the reply goes through HumaUtils.toDecrypt before parsing.
        JSONObject object = new JSONObject(map);
        // Tagging the request with this activity lets OkGo find or cancel it by that tag.
        OkGo.<String>post("https://api.example/api/v1/getMoneyLog")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(object.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            // Any exception from decrypting or parsing is caught here, so the list
                            // keeps whatever it showed before.
                            isGet(HumaUtils.toDecrypt(response.body()));
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        // A failed load-more takes page back, so the next one asks for it again.
                        if (page > 1) {
                            page--;
                        }
                    }
                });
    }

    //获取数据成功
    private void isGet(String body) {
        // The reply is parsed twice: first as BaseBean to read the code, then, on code 0, as the
        // full TeamDetailBean.
        BaseBean baseBean = new Gson().fromJson(body, BaseBean.class);
        if (baseBean.getCode() == 0) {
            TeamDetailBean teamDetailBean = new Gson().fromJson(body, TeamDetailBean.class);
            List<TeamDetailBean.DataBean> data = teamDetailBean.getData();
            if (page == 1) {
                list.clear();
            }
            // Each record is flattened: a record with 3 order details yields 3 GoodsBean rows that
            // share the record's created time and money, while a record whose details are null
            // adds nothing.
            for (int i = 0; i < data.size(); i++) {
                TeamDetailBean.DataBean dataBean = data.get(i);
                long created = dataBean.getCreated();
                int money = dataBean.getMoney();
                TeamDetailBean.DataBean.OrderBean order = dataBean.getOrder();
                List<TeamDetailBean.DataBean.OrderBean.DetailsBean> details = order.getDetails();
                if (details != null) {
                    for (int j = 0; j < details.size(); j++) {
                        TeamDetailBean.DataBean.OrderBean.DetailsBean detailsBean = details.get(j);
                        GoodsBean goodsBean = new GoodsBean();
                        goodsBean.setCreated(created);
                        goodsBean.setMoney(money);
                        goodsBean.setGoods_id(detailsBean.getGoods_id());
                        goodsBean.setGoods_img(detailsBean.getGoods_img());
                        goodsBean.setGoods_name(detailsBean.getGoods_name());
                        goodsBean.setGoods_num(detailsBean.getGoods_num());
                        goodsBean.setGoods_price(detailsBean.getGoods_price());
                        list.add(goodsBean);
                    }
                }
            }
            // The adapter is built on the first successful reply; later replies hand it the same
            // list through setList.
            if (adapter == null) {
                adapter = new TeamDetailRvAdapter(this, list);
                rv.setAdapter(adapter);
            } else {
                adapter.setList(list);
            }
            rv.setVisibility(View.VISIBLE);
            llEmpty.setVisibility(View.GONE);
        } else if (baseBean.getCode() == 10000) {
            if (page == 1) {
                list.clear();
                if (adapter == null) {
                    adapter = new TeamDetailRvAdapter(this, list);
                    rv.setAdapter(adapter);
                } else {
                    adapter.setList(list);
                }
                rv.setVisibility(View.GONE);
                llEmpty.setVisibility(View.VISIBLE);
            } else {
                page--;
            }
            showToast("没有更多内容");
        }
    }
}
