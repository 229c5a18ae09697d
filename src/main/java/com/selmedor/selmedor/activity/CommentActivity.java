/*
 * Lists comments for the item named in the intent by type and id, ten per page, inside a
 * SmartRefreshLayout. Pull-to-refresh resets page to 1 and reloads, and load-more advances page
 * and fetches the next one. getData records the page it asked for, so a reply is only applied
 * while that page is still current. isGetData then replaces the shared list on page 1 or appends
 * to it, reusing one adapter. An empty-result code shows the empty view on page 1 or undoes the
 * page step on later pages.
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
import com.selmedor.selmedor.adapter.CommentRvAdapter;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.CommentBean;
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

public class CommentActivity extends BaseActivity {

    private ImageView ivBack;
    private TextView tvTitle;
    private SmartRefreshLayout srl;
    private RecyclerView rv;
    private LinearLayout llEmpty;
    private CommentRvAdapter adapter;
    /**
     * 1-based page of the latest request; the listeners and the reply handlers all change it.
     */
    private int page = 1;
    private int limit = 10;
    /**
     * Holds every comment loaded so far; the adapter is given this same list object.
     */
    private List<CommentBean.DataBean> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        initView();
        getData();
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_title_title);
        tvTitle.setText("评论");
        ivBack = findViewById(R.id.iv_title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        srl = findViewById(R.id.srl_comment);
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                page = 1;
                getData();
                // The refresh indicator closes after 2000 ms whether or not the reply has arrived.
                srl.finishRefresh(2000);
            }
        });
        srl.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                // The page number goes up before the request is sent, and goes back when the page
                // comes back empty or the request fails.
                page++;
                getData();
                srl.finishLoadmore(2000);
            }
        });
        rv = findViewById(R.id.rv_comment);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);
        llEmpty = findViewById(R.id.ll_empty);
    }

    private void getData() {
        // A reply is dropped once another page is the current one.
        final int asked = page;
        Map<String, Object> map = new HashMap();
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("event", "get");
        // type and id default to 0 when the launching intent lacks them.
        map.put("type", getIntent().getIntExtra("type", 0));
        map.put("type_id", getIntent().getIntExtra("id", 0));                   //类型id
        map.put("page", page);
        map.put("limit", limit);
        JSONObject jsonObject = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v3/commentTools")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            // For example, load-more asks for page 3 and the user then refreshes,
                            // so page becomes 1; the late page-3 reply fails this check and is not
                            // appended to the fresh list.
                            if (asked == page) {
                                isGetData(HumaUtils.toDecrypt(response.body()));
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        // A failed load-more is asked for again by the next one.
                        if (asked == page && page > 1) {
                            page--;
                        }
                    }
                });
    }

    private void isGetData(String body) {
        BaseBean baseBean = new Gson().fromJson(body, BaseBean.class);
        // Code 0 means this page has comments.
        if (baseBean.getCode() == 0) {
            CommentBean commentBean = new Gson().fromJson(body, CommentBean.class);
            List<CommentBean.DataBean> data = commentBean.getData();
            // Replies are only applied for the current page, so page here is the page this data
            // belongs to.
            if (page == 1) {
                list.clear();
            }
            list.addAll(data);
            // The adapter is created once; later pages call setList with the same list so it
            // redraws with the added items.
            if (adapter == null) {
                adapter = new CommentRvAdapter(this, list);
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
                    adapter = new CommentRvAdapter(this, list);
                    rv.setAdapter(adapter);
                } else {
                    adapter.setList(list);
                }
                rv.setVisibility(View.GONE);
                llEmpty.setVisibility(View.VISIBLE);
            } else {
                // For example, if page 4 comes back empty, page returns to 3, so the next
                // load-more asks for page 4 again.
                page--;
                showToast("没有更多内容");
            }
        }
    }
}
