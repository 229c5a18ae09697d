/*
 * Lists the user's orders by status, with one tab per status, pull-to-refresh and load-more. The
 * starting tab comes from the "position" intent extra. Every onResume reloads page 1, so the list
 * is fetched on first show and again whenever the user comes back. Tab positions 0 to 4 are sent
 * as order_status 0, 1, 2, 3 and 5. getData posts the user id, token, status, page and limit,
 * encrypted with HumaUtils.toEncrypt. isGetData replaces or extends the list shared with the
 * adapter, or shows the empty view when page 1 returns code 10000.
 */
package com.selmedor.selmedor.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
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
import com.selmedor.selmedor.adapter.OrderRvAdapter;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.OrderBean;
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
 * 订单列表
 */
public class OrderActivity extends BaseActivity {

    //返回
    private ImageView ivBack;
    //顶部标题
    private TextView tvTitle;

    private TabLayout tl;
    private RecyclerView rv;
    private OrderRvAdapter adapter;

    /**
     * The adapter holds this same instance, so setList shows whatever it currently contains.
     */
    private List<OrderBean.DataBean> list = new ArrayList<>();

    /**
     * Index of the tab to open on. It has to be one of the five tabs added in initView (0 to 4)
     * for getTabAt to find it.
     */
    private int position = 0;

    //分页
    private int page = 1;
    /**
     * Page size sent with every request.
     */
    private int limit = 10;
    //订单类型状态 0为全部 1为待付款 2为待发货 3为待收货 5为待评价
    private int status = 0;

    private SmartRefreshLayout srl;

    //空白页面
    private LinearLayout llEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        // Defaults to 0, the all-orders tab.
        position = getIntent().getIntExtra("position",0);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs right after onCreate, so it is the first load as well.
        RefreshData();
    }

    private void initView(){
        //标题
        tvTitle = (TextView) findViewById(R.id.tv_title_title);
        tvTitle.setText("订单管理");
        //返回
        ivBack = (ImageView) findViewById(R.id.iv_title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderActivity.this.finish();
            }
        });

        tl = (TabLayout) findViewById(R.id.tl_order);
        //下面这两个分别是字体正常时与被选中时的字体颜色
        tl.setTabTextColors(Color.parseColor("#333333"),Color.parseColor("#045241"));
//下划线的颜色
        tl.setSelectedTabIndicatorColor(Color.parseColor("#045241"));
        // addTab with an index inserts at that position. The first tab is selected by the
        // TabLayout when added, before any listener is set.
        tl.addTab(tl.newTab().setText("全部"),0);
        tl.addTab(tl.newTab().setText("待付款"),1);
        tl.addTab(tl.newTab().setText("待发货"),2);
        tl.addTab(tl.newTab().setText("待收货"),3);
        tl.addTab(tl.newTab().setText("待评价"),4);
        // Choosing a tab resets page to 1 and maps position 4 to status 5. A position outside 0 to
        // 4 keeps the previous status.
        tl.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                page = 1;
                if (tab.getPosition() == 0){
                    status = 0;
                }else if (tab.getPosition() == 1){
                    status = 1;
                }else if (tab.getPosition() == 2){
                    status = 2;
                }else if (tab.getPosition() == 3){
                    status = 3;
                }else if (tab.getPosition() == 4){
                    status = 5;
                }
                getData();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The listener is already set. For position 1 to 4 this call fires onTabSelected, which
        // loads that tab. For position 0 the tab is already selected, so only onTabReselected
        // fires. The switch below sets status in every case, so the load in onResume uses the
        // right one.
        tl.getTabAt(position).select();
        switch (position){
            case 0:
                status = 0;
                break;
            case 1:
                status = 1;
                break;
            case 2:
                status = 2;
                break;
            case 3:
                status = 3;
                break;
            case 4:
                status = 5;
                break;
        }

        /** 刷新控件 **/
        srl = (SmartRefreshLayout) findViewById(R.id.srl_order);
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                page = 1;
                getData();
                // The spinner closes after a fixed 2000 ms, not on the reply.
                srl.finishRefresh(2000);
            }
        });
        srl.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // Raised before getData so the request sends the next page number; for example,
                // page 2 after the first load-more.
                page ++;
                getData();
                srl.finishLoadmore(2000);
            }
        });

        /** 列表 **/
        rv = (RecyclerView) findViewById(R.id.rv_order);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);
        /** 空白页面 **/
        llEmpty = (LinearLayout) findViewById(R.id.ll_empty);

    }

    public void getData(){
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id",-1));
        map.put("token",MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("order_status",status);
        map.put("page",page);
        map.put("limit",limit);
        JSONObject jsonObject = new JSONObject(map);

        OkGo.<String>post("https://api.shop.example/api/v3/getOrderListV3")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            // Decrypt or parse failures are dropped, leaving the list and page
                            // unchanged.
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
        // Only the code is read first. OrderBean is parsed only for code 0, and codes other than 0
        // and 10000 change nothing.
        if (baseBean.getCode() == 0){
            //成功
            OrderBean orderBean = new Gson().fromJson(result,OrderBean.class);
            List<OrderBean.DataBean> dataBeanList = orderBean.getData();
            //判断page是否为1 如果为1则清空容器
            if (page == 1){
                list.clear();
            }
            //全局list添加新数据
            list.addAll(dataBeanList);
            //判断适配器是否为null
            if (adapter == null){
                adapter = new OrderRvAdapter(OrderActivity.this,list);
                rv.setAdapter(adapter);
            }else{
                adapter.setList(list);
            }
            // Any successful reply brings the list back in front of the empty view, undoing an
            // earlier empty first page.
            rv.setVisibility(View.VISIBLE);
            llEmpty.setVisibility(View.GONE);
        }else if (baseBean.getCode() == 10000){
            //没有更多数据
            if (page == 1){
                list.clear();
                if (adapter == null){
                    //首次初始化适配器
                    adapter = new OrderRvAdapter(OrderActivity.this,list);
                    rv.setAdapter(adapter);
                }else{
                    adapter.setList(list);
                }
                rv.setVisibility(View.GONE);
                llEmpty.setVisibility(View.VISIBLE);
            }else{
                page --;
                showToast("没有更多内容");
            }
       }
    }

    /**
     * Called from onResume. It reloads from the first page with whatever status is current, which
     * may be a tab the user chose after the one from the intent.
     */
    public void RefreshData(){
        page = 1;
        getData();
    }
}
