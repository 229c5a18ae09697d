/*
 * Shows the user's team members as a paged list split into three groups, chosen by the panels at
 * the top. Each panel click marks only that panel selected, sets type and resets page to 1 before
 * getData, so every group starts from its first page. getData posts the user id, token, page,
 * limit and type, encrypted with HumaUtils.toEncrypt. isGet parses the decrypted reply and either
 * replaces or extends the list held by the adapter. Refresh, load-more and the panel clicks all
 * share the one page field.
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
import com.selmedor.selmedor.adapter.TeamRvAdapter;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.TeamBean;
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
 * 此类描述的是：我的团队
 */
public class MyTeamActivity extends BaseActivity implements View.OnClickListener {
    //返回
    private ImageView ivBack;

    private TextView tvTitle;

    //分页
    private int page = 1;
    /**
     * Page size sent with every request.
     */
    private int limit = 10;
    //团队类型：4对应第一项，1对应第二项，2对应第三项
    private int type = 4;

    //上方三个部分的点击事件
    private LinearLayout llOne;
    private LinearLayout llTwo;
    private LinearLayout llThree;

    private RecyclerView rv;

    private TeamRvAdapter adapter;

    //列表容器
    private List<TeamBean.DataBean> list = new ArrayList<>();

    private SmartRefreshLayout srl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_team);

        initView();
        // The initial load runs with type 4 and page 1.
        getData();
    }

    private void initView(){
        tvTitle = (TextView) findViewById(R.id.tv_title_title);
        tvTitle.setText("我的团队");

        ivBack = (ImageView) findViewById(R.id.iv_title_back);
        ivBack.setOnClickListener(this);
        ivBack.setVisibility(View.VISIBLE);

        llOne = (LinearLayout) findViewById(R.id.ll_team_one);
        llOne.setOnClickListener(this);
        llTwo = (LinearLayout) findViewById(R.id.ll_team_two);
        llTwo.setOnClickListener(this);
        llThree = (LinearLayout) findViewById(R.id.ll_team_three);
        llThree.setOnClickListener(this);

        // The selection state starts on the first panel to match the starting type.
        llOne.setSelected(true);
        llTwo.setSelected(false);
        llThree.setSelected(false);

        rv = (RecyclerView) findViewById(R.id.rv_team);
        //设置布局管理器
        LinearLayoutManager layoutManager=new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);

        /** 刷新 **/
        srl = (SmartRefreshLayout) findViewById(R.id.srl_team);
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                page = 1;
                getData();
                // The spinner closes after a fixed 2000 ms, whether or not the reply has arrived.
                srl.finishRefresh(2000);
            }
        });
        srl.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // Raised before getData so the request carries the next page; for example, the
                // first load-more sends page 2.
                page ++;
                getData();
                srl.finishLoadmore(2000);
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_title_back:
                this.finish();
                break;
            // Each panel case sets its own selected flag and clears the other two. Resetting page
            // to 1 makes isGet clear the old group's rows when the reply arrives.
            case R.id.ll_team_one:
                llOne.setSelected(true);
                llTwo.setSelected(false);
                llThree.setSelected(false);
                type = 4;
                page = 1;
                getData();
                break;
            case R.id.ll_team_two:
                llOne.setSelected(false);
                llTwo.setSelected(true);
                llThree.setSelected(false);
                type = 1;
                page = 1;
                getData();
                break;
            case R.id.ll_team_three:
                llOne.setSelected(false);
                llTwo.setSelected(false);
                llThree.setSelected(true);
                type = 2;
                page = 1;
                getData();
                break;
        }
    }

    /**
     * 加载数据
     */
    public void getData(){
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id",-1));
        map.put("token",MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("page",page);
        map.put("limit",limit);
        map.put("type",type);
        JSONObject jsonObject = new JSONObject(map);

        OkGo.<String>post("https://api.shop.example/api/v1/getTeamsList")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            // Decrypt or parse failures are swallowed, so the list and page stay
                            // unchanged.
                            isGet(HumaUtils.toDecrypt(response.body()));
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
    private void isGet(String result){
        BaseBean baseBean = new Gson().fromJson(result,BaseBean.class);
        // Only the code is read first. TeamBean is parsed only for code 0, and codes other than 0
        // and 10000 are ignored.
        if (baseBean.getCode() == 0){
            //请求成功
            TeamBean teamBean = new Gson().fromJson(result,TeamBean.class);
            List<TeamBean.DataBean> dataBeanList = teamBean.getData();
            //判断page是否为1 如果为1则清空容器
            if (page == 1){
                list.clear();
            }
            //全局List添加新数据
            list.addAll(dataBeanList);
            //判断适配器是否为空
            if (adapter == null){
                //首次初始化适配器
                adapter = new TeamRvAdapter(MyTeamActivity.this,list);
                rv.setAdapter(adapter);
            }else{
                adapter.setList(list);
            }
        }else if (baseBean.getCode() == 10000){
            //没有更多数据
            if (page == 1){
                list.clear();
                if (adapter == null){
                    //首次初始化适配器
                    adapter = new TeamRvAdapter(MyTeamActivity.this,list);
                    rv.setAdapter(adapter);
                }else{
                    adapter.setList(list);
                }
            }else{
                page --;
            }
            // This toast shows for code 10000 on every page, including an empty first page.
            showToast("没有更多内容");
        }

    }
}
