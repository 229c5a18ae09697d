/*
 * Shows the auction screen: a banner card, a two-tab list of bidding goods and an advert image,
 * each loaded by its own encrypted POST started in onCreate. The selected tab sets isNow (1 for
 * the first tab, 0 for the second), and page holds the paging state. Tab switches, pull-to-refresh
 * and scrolling to the bottom change page before calling getData. isGet splits page 1 into a top
 * list of up to three items and a main list, and later pages are appended to the main list.
 * Tapping the banner or advert opens a web page or a goods detail screen, depending on the stored
 * URL text.
 */
package com.selmedor.selmedor.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.adapter.BiddingRvAdapter;
import com.selmedor.selmedor.bean.BannerBean;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.BiddingBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 竞拍界面
 */
public class BiddingActivity extends BaseActivity {

    /**
     * Holds all content, so both lists have nested scrolling turned off and scroll with it.
     */
    private NestedScrollView nsv;//顶级布局
    private SmartRefreshLayout srl;//刷新
    private ImageView ivBack, iv, ivAdvertisement;
    private CardView cv;
    private TabLayout tl;
    private RecyclerView rvUp, rv;
    /**
     * upAdapter shows the first three items of page 1; adapter shows the rest of page 1 plus every
     * later page.
     */
    private BiddingRvAdapter upAdapter, adapter;
    /**
     * isNow is sent as "is_start": 1 while the first tab is selected, 0 for the second; page
     * starts at 1 and limit fixes the page size at 10.
     */
    private int isNow = 1, page = 1, limit = 10;
    private List<BiddingBean.DataBean> upList = new ArrayList<>();
    private List<BiddingBean.DataBean> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bidding);

        initView();
        getBanner();
        getData();
        getAdvertisement();
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_title_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        cv = findViewById(R.id.cv_bidding);
        iv = findViewById(R.id.iv_bidding);

        tl = findViewById(R.id.tl_bidding);
        tl.addTab(tl.newTab().setText("进行中"), true);
        tl.addTab(tl.newTab().setText("即将开始"), false);
        tl.setTabTextColors(Color.parseColor("#333333"), Color.parseColor("#045241"));
        tl.setSelectedTabIndicatorColor(Color.parseColor("#045241"));
        // Each tab change resets page to 1 so the reply replaces both lists instead of appending.
        tl.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        isNow = 1;
                        page = 1;
                        getData();
                        break;
                    case 1:
                        isNow = 0;
                        page = 1;
                        getData();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        ivAdvertisement = findViewById(R.id.iv_bidding_advertisement);


        rvUp = findViewById(R.id.rv_bidding_up);
        rvUp.setNestedScrollingEnabled(false);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        rvUp.setLayoutManager(manager);

        rv = findViewById(R.id.rv_bidding);
        rv.setNestedScrollingEnabled(false);
        LinearLayoutManager manager1 = new LinearLayoutManager(this);
        rv.setLayoutManager(manager1);

        srl = findViewById(R.id.srl_bidding);
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                page = 1;
                getData();
                // Closes the refresh header after 2000 ms whatever the reply, since the callbacks
                // never finish it.
                srl.finishRefresh(2000);
            }
        });
        srl.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(@NonNull RefreshLayout refreshlayout) {
                // Advanced before the request. A 10000 response on a later page takes it back and
                // shows the "no more" toast.
                page++;
                getData();
                // Like the refresh header, the footer closes after a fixed 2000 ms delay, not when
                // the reply arrives.
                srl.finishLoadmore(2000);
            }
        });

        nsv = findViewById(R.id.nsv_bidding);
        nsv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int x, int y, int oldX, int oldY) {
                // sv此时的内容最终高度，也就是内容顶部滚动到屏幕顶端时底部据屏幕顶端的距离
                int scrollViewMeasuredHeight = nsv.getMeasuredHeight();
                // 获取到里面内标签的实际高度
                int measuredHeight = nsv.getChildAt(0).getMeasuredHeight();

                // Fires only at the exact bottom: with a child 3000 px tall in a 1800 px view, y
                // must equal 1200; autoLoadmore then runs onLoadmore, which advances page.
                if (y == measuredHeight - scrollViewMeasuredHeight) {
                    srl.autoLoadmore();
                }
            }
        });

    }

    /**
     * Asks for the "bidding_banner" advert; the card stays hidden unless the reply code is 0.
     */
    private void getBanner() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", "bidding_banner");
        JSONObject jsonObject = new JSONObject(map);

        PostRequest<String> request = OkGo.<String>post("https://api.shop.example/api/v3/getAdvert")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()));
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    isGetBanner(HumaUtils.toDecrypt(response.body()));
                } catch (Exception e) {

                }
            }
        });
    }

    private void isGetBanner(String json) {
        BaseBean baseBean = new Gson().fromJson(json, BaseBean.class);
        if (baseBean.getCode() == 0) {
            List<BannerBean.DataBean> list = new Gson().fromJson(json, BannerBean.class).getData();
            cv.setVisibility(View.VISIBLE);
            // Only the first entry of the returned list is shown.
            BannerBean.DataBean banner = list.get(0);
            Glide.with(this).load(banner.getBanner()).into(iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A non-empty URL containing "http" opens WebActivity; any other non-empty
                    // value is read as an integer goods id for GoodsDetailActivity with type 0; an
                    // empty URL does nothing. A value that fails to parse as a number is caught,
                    // so the tap does nothing.
                    if (!banner.getUrl().equals("") && banner.getUrl().contains("http")) {
                        Intent intent = new Intent(BiddingActivity.this, WebActivity.class);
                        intent.putExtra("url", banner.getUrl());
                        startActivity(intent);
                    } else if (!banner.getUrl().equals("")) {
                        try {
                            Intent intent = new Intent(BiddingActivity.this, GoodsDetailActivity.class);
                            intent.putExtra("type", 0);
                            intent.putExtra("id", Integer.parseInt(banner.getUrl()));
                            startActivity(intent);
                        } catch (Exception e) {

                        }
                    }
                }
            });
        }
    }

    public void getData() {
        // A reply is dropped once another page or tab is the current one.
        final int asked = page, tab = isNow;
        HashMap<String, Object> map = new HashMap<>();
        map.put("page", page);
        map.put("limit", limit);
        map.put("is_start", isNow);
        JSONObject jsonObject = new JSONObject(map);

        PostRequest<String> request = OkGo.<String>post("https://api.shop.example/api/v3/getBiddingGoodsListV3")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()));
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // For example, if the user switches tab while page 2 of the first tab is loading,
                // isNow and page no longer match, and the reply is ignored.
                if (tab != isNow || asked != page) {
                    return;
                }
                try {
                    isGet(HumaUtils.toDecrypt(response.body()));
                } catch (Exception e) {

                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // A failed load-more is asked for again by the next one.
                if (asked == page && page > 1) {
                    // Example: page is 3 when the request fails, so it falls back to 2 and the
                    // next load-more asks for 3 again; page 1 is never lowered.
                    page--;
                }
            }
        });
    }

    private void isGet(String json) {
        BaseBean baseBean = new Gson().fromJson(json, BaseBean.class);
        if (baseBean.getCode() == 0) {
            List<BiddingBean.DataBean> data = new Gson().fromJson(json, BiddingBean.class).getData();
            // Page 1 replaces both lists. Its first three items go to upList and the rest to list,
            // so a full page of 10 gives 3 and 7. Later pages are appended to list only.
            if (page == 1) {
                upList.clear();
                list.clear();
            }
            if (page == 1) {
                for (int i = 0; i < data.size(); i++) {
                    if (i < 3) {
                        upList.add(data.get(i));
                    } else {
                        list.add(data.get(i));
                    }
                }
            } else {
                list.addAll(data);
            }
            // The adapters are created on the first successful reply and afterwards only handed
            // the updated lists.
            if (upAdapter == null) {
                upAdapter = new BiddingRvAdapter(this, upList);
                rvUp.setAdapter(upAdapter);
            } else {
                upAdapter.setList(upList);
            }
            if (adapter == null) {
                adapter = new BiddingRvAdapter(this, list);
                rv.setAdapter(adapter);
            } else {
                adapter.setList(list);
            }
        } else if (baseBean.getCode() == 10000) {
            if (page == 1) {
                upList.clear();
                list.clear();
                if (upAdapter == null) {
                    upAdapter = new BiddingRvAdapter(this, upList);
                    rvUp.setAdapter(upAdapter);
                } else {
                    upAdapter.setList(upList);
                }
                if (adapter == null) {
                    adapter = new BiddingRvAdapter(this, list);
                    rv.setAdapter(adapter);
                } else {
                    adapter.setList(list);
                }
            } else {
                page--;
            }
            showToast("没有更多内容");
        }
    }

    /**
     * Same endpoint as getBanner with type "bidding_advert"; the image stays hidden unless the
     * reply code is 0.
     */
    private void getAdvertisement() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", "bidding_advert");
        JSONObject jsonObject = new JSONObject(map);

        PostRequest<String> request = OkGo.<String>post("https://api.shop.example/api/v3/getAdvert")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()));
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    isGetAdvertisement(HumaUtils.toDecrypt(response.body()));
                } catch (Exception e) {

                }
            }
        });
    }

    private void isGetAdvertisement(String json) {
        BaseBean baseBean = new Gson().fromJson(json, BaseBean.class);
        if (baseBean.getCode() == 0) {
            List<BannerBean.DataBean> list = new Gson().fromJson(json, BannerBean.class).getData();
            ivAdvertisement.setVisibility(View.VISIBLE);
            BannerBean.DataBean banner = list.get(0);
            Glide.with(BiddingActivity.
                    this).load(banner.getBanner()).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object o,
                                                    Target<Drawable> target, boolean b) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target,
                                                       DataSource dataSource, boolean b) {
                            // Scales the view to the image's aspect ratio at the view's current
                            // width: a 750×300 drawable in a 1080 px wide view gives a height of
                            // 300 × 1080 / 750 = 432.
                            int width = drawable.getIntrinsicWidth();
                            int height = drawable.getIntrinsicHeight();
                            int toWidth = ivAdvertisement.getWidth();
                            int toHeight = height * ivAdvertisement.getWidth() / width;
                            ViewGroup.LayoutParams params = ivAdvertisement.getLayoutParams();
                            params.width = toWidth;
                            params.height = toHeight;
                            ivAdvertisement.setLayoutParams(params);
                            // Returning false lets Glide still place the drawable into the view
                            // itself.
                            return false;
                        }
                    }).into(ivAdvertisement);

            ivAdvertisement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same rule as the banner tap: a URL containing "http" opens the web page,
                    // another non-empty value is read as a goods id, and an empty value does
                    // nothing.
                    if (!banner.getUrl().equals("") && banner.getUrl().contains("http")) {
                        Intent intent = new Intent(BiddingActivity.this, WebActivity.class);
                        intent.putExtra("url", banner.getUrl());
                        startActivity(intent);
                    } else if (!banner.getUrl().equals("")) {
                        try {
                            Intent intent = new Intent(BiddingActivity.this, GoodsDetailActivity.class);
                            intent.putExtra("type", 0);
                            intent.putExtra("id", Integer.parseInt(banner.getUrl()));
                            startActivity(intent);
                        } catch (Exception e) {

                        }
                    }
                }
            });
        }
    }

}
