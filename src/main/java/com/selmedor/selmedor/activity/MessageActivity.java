/*
 * Shows the signed-in user's messages as a paged list with pull-to-refresh and load-more. getData
 * posts the user id, token, page and limit, encrypted with HumaUtils.toEncrypt. isGetData merges
 * the decrypted reply into the list the adapter displays. The page field is the only paging state:
 * refresh sets it to 1, load-more raises it before fetching, and a failed request or a code 10000
 * reply on a later page steps it back. Page 1 replaces the rows and later pages append; an empty
 * first page swaps the list for the empty view.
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
import com.selmedor.selmedor.adapter.MessageRvAdapter;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.MessageBean;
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

import org.json.JSONObject;

/**
 * 消息
 */
public class MessageActivity extends BaseActivity {
    //返回
    private ImageView ivBack;

    private TextView tvTitle;

    private RecyclerView rv;
    private MessageRvAdapter adapter;

    private SmartRefreshLayout srl;

    //分页
    private int page = 1;
    /**
     * Page size sent with every request.
     */
    private int limit = 10;

    //列表容器
    private List<MessageBean.DataBean> list = new ArrayList<>();

    //空白页面
    private LinearLayout llEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        initView();
        // The first load runs with page 1, before any refresh gesture.
        getData();
    }

    private void initView(){
        tvTitle = (TextView) findViewById(R.id.tv_title_title);
        tvTitle.setText("消息");

        ivBack = (ImageView) findViewById(R.id.iv_title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageActivity.this.finish();
            }
        });

        /** 刷新控件 **/
        srl = (SmartRefreshLayout) findViewById(R.id.srl_message);
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                page = 1;
                getData();
                // The spinner is closed after a fixed 2000 ms, not when the reply arrives.
                srl.finishRefresh(2000);
            }
        });
        srl.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // The page is raised before the request so that getData sends the next number; for
                // example, two load-mores after the first load ask for page 3.
                page ++;
                getData();
                srl.finishLoadmore(2000);
            }
        });

        /** 列表 **/
        rv = (RecyclerView) findViewById(R.id.rv_message);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);
        /** 空白页面 **/
        llEmpty = (LinearLayout) findViewById(R.id.ll_empty);
    }

    /**
     * 获取列表合集
     */
    private void getData(){
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id",-1));
        map.put("token",MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("page",page);
        map.put("limit",limit);
        JSONObject jsonObject = new JSONObject(map);

        OkGo.<String>post("https://api.shop.example/api/v3/getImList")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            // A reply that fails to decrypt or parse is caught and dropped,
                            // leaving the list and page as they were.
                            isGetData(HumaUtils.toDecrypt(response.body()));
                        }catch (Exception e){

                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        // A failed load-more takes page back, so the next one asks for it again.
                        if (page > 1) {
                            page --;
                        }
                    }
                });
    }

    private void isGetData(String result){
        BaseBean baseBean = new Gson().fromJson(result,BaseBean.class);
        // Gson reads only the code first. MessageBean is parsed only for code 0, and any code
        // other than 0 or 10000 changes nothing.
        if (baseBean.getCode() == 0){
            //成功
            MessageBean messageBean = new Gson().fromJson(result, MessageBean.class);
            List<MessageBean.DataBean> messageBeanList = messageBean.getData();
            //判断page是否为1 如果为1则清空容器
            if (page == 1){
                list.clear();
            }
            //全局List添加新数据
            list.addAll(messageBeanList);
            //判断适配器是否为空
            if (adapter == null){
                //首次初始化适配器
                adapter = new MessageRvAdapter(MessageActivity.this,list);
                rv.setAdapter(adapter);
            }else{
                adapter.setList(list);
            }
            rv.setVisibility(View.VISIBLE);
            llEmpty.setVisibility(View.GONE);
        }else if (baseBean.getCode() == 10000){
            // A code 10000 reply on page 1 leaves the list empty and shows the empty view. On a
            // later page it undoes the load-more increment, so the next load-more asks for the
            // same page again.
            if (page == 1){
                list.clear();
                if (adapter == null){
                    adapter = new MessageRvAdapter(MessageActivity.this,list);
                    rv.setAdapter(adapter);
                }else{
                    adapter.setList(list);
                }
                rv.setVisibility(View.GONE);
                llEmpty.setVisibility(View.VISIBLE);
            }else{
                page --;
                showToast("没有更多数据");
            }
        }
    }
}
