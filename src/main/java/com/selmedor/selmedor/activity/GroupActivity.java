/*
 * Builds the group-buying screen, which shows a banner card, two lists of group goods and an
 * advertisement image, each filled from its own encrypted POST request. onCreate finds the views
 * first, then starts the banner, list and advertisement requests, whose callbacks fill those views
 * whenever the replies come back. The list is paged: the page field is shared by the refresh and
 * load-more listeners, getData and isGet. The first three items of page one go to the upper list,
 * and everything else is appended to the lower list. Both image slots open either a web page or a
 * goods detail screen when tapped, depending on the link they carry.
 */
package com.selmedor.selmedor.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.adapter.GroupRvAdapter;
import com.selmedor.selmedor.bean.BannerBean;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.GroupBean;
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

public class GroupActivity extends BaseActivity {

    private TextView tvTitle;
    private ImageView ivBack;
    private ImageView ivAdvertisement;
    private CardView cv;
    private ImageView iv;
    private SmartRefreshLayout srl;
    private RecyclerView rv;
    private RecyclerView rvUp;

    /**
     * Current page number, starting at 1. It is read when a request is built and again when its
     * reply arrives, so it must only change through refresh, load-more and the rollbacks in
     * onError and isGet.
     */
    private int page = 1;
    private int limit = 10;
    /**
     * Holds at most three items, filled only from page one; later pages never touch it.
     */
    private List<GroupBean.DataBean> upList = new ArrayList<>();
    private List<GroupBean.DataBean> list = new ArrayList<>();
    /**
     * Both adapters are created on the first reply that fills them and are reused after that
     * through setList.
     */
    private GroupRvAdapter adapter, upAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);

        // initView must run first because every request callback writes into the views it looks
        // up.
        initView();
        getBanner();
        getData();
        getAdvertisement();
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_title_title);
        tvTitle.setText("拼团");

        ivBack = findViewById(R.id.iv_title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cv = findViewById(R.id.cv_group);
        iv = findViewById(R.id.iv_group);

        ivAdvertisement = findViewById(R.id.iv_group_advertisement);

        rvUp = findViewById(R.id.rv_group_up);
        // Nested scrolling is turned off on both lists, so neither list handles that part of the
        // scrolling on its own.
        rvUp.setNestedScrollingEnabled(false);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        rvUp.setLayoutManager(manager);

        rv = findViewById(R.id.rv_group);
        rv.setNestedScrollingEnabled(false);
        LinearLayoutManager manager2 = new LinearLayoutManager(this);
        rv.setLayoutManager(manager2);

        srl = findViewById(R.id.srl_group);
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Resetting to page 1 makes isGet clear both lists and split the new first page
                // again.
                page = 1;
                getData();
                // The refresh indicator closes after a fixed 2000 ms delay, whether or not the
                // reply has arrived by then.
                srl.finishRefresh(2000);
            }
        });
        srl.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                // The page is increased before getData because getData reads the field to build
                // its request; a failure or an empty page rolls it back.
                page++;
                getData();
                srl.finishLoadmore(2000);
            }
        });
    }

    private void getBanner() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", "team_banner");
        JSONObject jsonObject = new JSONObject(map);
        PostRequest<String> request = OkGo.<String>post("https://api.shop.example/api/v3/getAdvert")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()));
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // Any exception from decrypting, parsing or filling the view ends up in this empty
                // catch, so a bad reply leaves the banner without an image and without a click
                // action.
                try {
                    isGetBanner(HumaUtils.toDecrypt(response.body()));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Only a reply with code 0 is used. The first entry of its data list becomes the banner, and
     * any other code is ignored.
     */
    private void isGetBanner(String json) {
        Gson gson = new Gson();
        BaseBean base = gson.fromJson(json, BaseBean.class);
        if (base.getCode() == 0) {
            BannerBean bean = gson.fromJson(json, BannerBean.class);
            List<BannerBean.DataBean> dataList = bean.getData();
            cv.setVisibility(View.VISIBLE);
            final BannerBean.DataBean banner = dataList.get(0);
            Glide.with(this)
                    .load(banner.getBanner())
                    .into(iv);

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A non-empty link containing "http" opens in WebActivity. Any other non-empty
                    // link is read as an integer goods id for GoodsDetailActivity with type 0. If
                    // that parse fails, the tap does nothing, and an empty link also does nothing.
                    if (!banner.getUrl().equals("") && banner.getUrl().contains("http")) {
                        Intent intent = new Intent(GroupActivity.this, WebActivity.class);
                        intent.putExtra("url", banner.getUrl());
                        startActivity(intent);
                    } else if (!banner.getUrl().equals("")) {
                        try {
                            Intent intent = new Intent(GroupActivity.this, GoodsDetailActivity.class);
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
        // A reply is dropped once another page is the current one.
        final int asked = page;
        HashMap<String, Object> map = new HashMap<>();
        map.put("page", page);
        map.put("limit", limit);
        JSONObject jsonObject = new JSONObject(map);
        PostRequest<String> request = OkGo.<String>post("https://api.shop.example/api/v3/getTeamGoodsListV3")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()));
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    // For example, if a load-more for page 3 is followed by a refresh that resets
                    // page to 1, the page-3 reply is discarded instead of being appended to the
                    // new first page.
                    if (asked == page) {
                        isGet(HumaUtils.toDecrypt(response.body()));
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // A failed load-more is asked for again by the next one.
                if (asked == page && page > 1) {
                    // The decrement applies only when this request still matches the current page,
                    // so a stale error cannot roll back a newer page. Page 1 is never decremented
                    // below itself.
                    page--;
                }
            }
        });
    }

    /**
     * Reads the shared page field rather than the requested page. This is correct only because
     * getData calls it only when the two match.
     */
    private void isGet(String json) {
        Gson gson = new Gson();
        BaseBean base = gson.fromJson(json, BaseBean.class);
        if (base.getCode() == 0) {
            GroupBean bean = gson.fromJson(json, GroupBean.class);
            List<GroupBean.DataBean> dataList = bean.getData();
            if (page == 1) {
                upList.clear();
                list.clear();
            }

            // On the first page the top three items go to the upper list
            if (page == 1) {
                // For a first page of 10 items, indices 0 to 2 go to upList and 3 to 9 go to list,
                // giving 3 and 7. A first page of 2 items fills only upList.
                for (int i = 0; i < dataList.size(); i++) {
                    if (i < 3) {
                        upList.add(dataList.get(i));
                    } else {
                        list.add(dataList.get(i));
                    }
                }
            } else {
                // Later pages are appended whole. For example, a second page of 10 items grows
                // list from 7 to 17.
                list.addAll(dataList);
            }

            if (upAdapter == null) {
                upAdapter = new GroupRvAdapter(this, upList);
                rvUp.setAdapter(upAdapter);
            } else {
                upAdapter.setList(upList);
            }

            if (adapter == null) {
                adapter = new GroupRvAdapter(this, list);
                rv.setAdapter(adapter);
            } else {
                adapter.setList(list);
            }
        } else if (base.getCode() == 10000) {
            if (page == 1) {
                upList.clear();
                list.clear();
                if (upAdapter == null) {
                    upAdapter = new GroupRvAdapter(this, upList);
                    rvUp.setAdapter(upAdapter);
                } else {
                    upAdapter.setList(upList);
                }
                if (adapter == null) {
                    adapter = new GroupRvAdapter(this, list);
                    rv.setAdapter(adapter);
                } else {
                    adapter.setList(list);
                }
            } else {
                page--;
            }
            // The toast is shown in both branches of the 10000 case.
            showToast("没有更多内容");
        }
    }

    private void getAdvertisement() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", "team_advert");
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

    /**
     * Follows the same reply handling and link routing as isGetBanner. In addition, it resizes the
     * view to match the loaded image.
     */
    private void isGetAdvertisement(String json) {
        Gson gson = new Gson();
        BaseBean base = gson.fromJson(json, BaseBean.class);
        if (base.getCode() == 0) {
            BannerBean bean = gson.fromJson(json, BannerBean.class);
            List<BannerBean.DataBean> dataList = bean.getData();
            ivAdvertisement.setVisibility(View.VISIBLE);
            final BannerBean.DataBean banner = dataList.get(0);
            Glide.with(this)
                    .load(banner.getBanner())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide handle the failure in its usual way.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            int resourceWidth = resource.getIntrinsicWidth();
                            int resourceHeight = resource.getIntrinsicHeight();

                            // Keep the image's aspect ratio at the view's width
                            int imageWidth = ivAdvertisement.getWidth();
                            // For example, a view 1080 px wide and an image 750 × 300 give a
                            // height of 1080 × 300 / 750 = 432 px. The width is also written back
                            // into the layout params as its current pixel value.
                            int imageHeight = ivAdvertisement.getWidth() * resourceHeight / resourceWidth;

                            ViewGroup.LayoutParams params = ivAdvertisement.getLayoutParams();
                            params.width = imageWidth;
                            params.height = imageHeight;
                            ivAdvertisement.setLayoutParams(params);

                            // Returning false lets Glide go on to place the drawable into
                            // ivAdvertisement after the size change.
                            return false;
                        }
                    })
                    .into(ivAdvertisement);

            // The routing rules for a tap are the same as for the banner in isGetBanner.
            ivAdvertisement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!banner.getUrl().equals("") && banner.getUrl().contains("http")) {
                        Intent intent = new Intent(GroupActivity.this, WebActivity.class);
                        intent.putExtra("url", banner.getUrl());
                        startActivity(intent);
                    } else if (!banner.getUrl().equals("")) {
                        try {
                            Intent intent = new Intent(GroupActivity.this, GoodsDetailActivity.class);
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
