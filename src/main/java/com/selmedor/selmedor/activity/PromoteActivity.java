/*
 * Shows a promotion screen with four parts: a banner card, a scrolling ticker of member messages,
 * a paged goods list split into a top list and a main list, and an advertisement image. onCreate
 * binds the views and fires four independent encrypted POST requests. Each reply is decrypted, its
 * code is checked with Gson, and only then is it parsed and shown; any exception on that path is
 * swallowed, so the section simply stays as it was. The page field is shared by the refresh and
 * load-more listeners and the goods reply handlers: listeners move it before calling getData, and
 * failure paths move it back so the same page can be asked for again.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.adapter.PromoteRvAdapter;
import com.selmedor.selmedor.bean.BannerBean;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.MemberBean;
import com.selmedor.selmedor.bean.PromoteBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.sunfusheng.marqueeview.MarqueeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PromoteActivity extends BaseActivity {

    /**
     * Current goods page, counted from 1; raised by load-more before the request and lowered again
     * when that page fails or the server reports the end of the data.
     */
    private int page = 1;
    /**
     * Page size sent with every goods request.
     */
    private int limit = 10;
    private TextView tvTitle;
    private ImageView ivBack;
    private CardView cv;
    private ImageView iv;
    private ImageView ivAdvertisement;
    private LinearLayout llMember;
    private MarqueeView mv;
    private RecyclerView rvUp;
    private RecyclerView rv;
    private SmartRefreshLayout srl;

    /**
     * Holds at most the first three items of page 1; later pages never add to it.
     */
    private List<PromoteBean.DataBean> upList = new ArrayList<>();
    /**
     * Items from index 3 onward of page 1, then every item of later pages, in arrival order.
     */
    private List<PromoteBean.DataBean> list = new ArrayList<>();
    /**
     * Both adapters are created on the first handled goods reply and are afterwards only handed
     * the same list objects again.
     */
    private PromoteRvAdapter upAdapter;
    private PromoteRvAdapter adapter;

    private List<String> strList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promote);

        // initView must run before the requests, because every callback uses views it looks up.
        initView();
        getBanner();
        getMember();
        getData();
        getAdvertisement();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ticker flips only while the screen is visible; onStop pauses it and the next
        // onResume restarts it.
        mv.startFlipping();
    }

    @Override
    public void onStop() {
        super.onStop();
        mv.stopFlipping();
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title_title);
        tvTitle.setText("晋升");
        ivBack = (ImageView) findViewById(R.id.iv_title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cv = (CardView) findViewById(R.id.cv_promote);
        iv = (ImageView) findViewById(R.id.iv_promote);
        ivAdvertisement = (ImageView) findViewById(R.id.iv_promote_advertisement);
        llMember = (LinearLayout) findViewById(R.id.ll_promote_member);

        mv = (MarqueeView) findViewById(R.id.mv_promote);

        rvUp = (RecyclerView) findViewById(R.id.rv_promote_up);
        // Both lists scroll with the outer refresh layout rather than on their own, so their
        // nested scrolling is turned off.
        rvUp.setNestedScrollingEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvUp.setLayoutManager(linearLayoutManager);
        rv = (RecyclerView) findViewById(R.id.rv_promote);
        rv.setNestedScrollingEnabled(false);
        LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(this);
        rv.setLayoutManager(linearLayoutManager1);

        srl = (SmartRefreshLayout) findViewById(R.id.srl_promote);
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Refresh always restarts at page 1, so isGet clears both lists before filling
                // them.
                page = 1;
                getData();
                // Closes the refresh animation after 2000 ms, whether or not the reply has
                // arrived.
                srl.finishRefresh(2000);
            }
        });
        srl.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // page is raised before the call so getData sends the next page; for example,
                // after pages 1 and 2 have loaded this asks for page 3.
                page++;
                getData();
                srl.finishLoadmore(2000);
            }
        });
    }

    /**
     * Fetches the banner for the card above the lists; isGetBanner handles the decrypted reply on
     * the callback.
     */
    private void getBanner() {
        Map<String, Object> map = new HashMap<>();
        map.put("type", "up_banner");
        JSONObject jsonObject = new JSONObject(map);
        // Same endpoint as getAdvertisement; the type value picks the banner slot.
        OkGo.<String>post("https://api.store.example/api/v3/getAdvert")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            String body = HumaUtils.toDecrypt(response.body());
                            // A body that fails to decrypt or parse ends in the empty catch,
                            // leaving the card hidden.
                            isGetBanner(body);
                        } catch (Exception e) {

                        }
                    }
                });
    }

    private void isGetBanner(String body) {
        Gson gson = new Gson();
        BaseBean baseBean = gson.fromJson(body, BaseBean.class);
        // Only code 0 shows the card; any other code leaves it untouched.
        if (baseBean.getCode() == 0) {
            BannerBean bannerBean = gson.fromJson(body, BannerBean.class);
            List<BannerBean.DataBean> data = bannerBean.getData();
            cv.setVisibility(View.VISIBLE);
            final BannerBean.DataBean b = data.get(0);
            Glide.with(this).load(b.getBanner()).into(iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A non-empty url containing http opens in WebActivity; any other non-empty
                    // value is read as a goods id, and a value that is not a number fails
                    // parseInt, so the tap does nothing.
                    if (!b.getUrl().equals("") && b.getUrl().contains("http")) {
                        Intent intent = new Intent(PromoteActivity.this, WebActivity.class);
                        intent.putExtra("url", b.getUrl());
                        startActivity(intent);
                    } else {
                        if(!b.getUrl().equals("")){
                            try {
                                Intent intent = new Intent(PromoteActivity.this, GoodsDetailActivity.class);
                                intent.putExtra("type", 0);
                                intent.putExtra("id", Integer.parseInt(b.getUrl()));
                                startActivity(intent);
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            });
        }
    }

    private void getMember() {
        Map<String, Object> map = new HashMap<>();
        // The ticker always loads the first 10 messages, apart from the goods paging and its page
        // field.
        map.put("page", 1);
        map.put("limit", 10);
        JSONObject jsonObject = new JSONObject(map);
        OkGo.<String>post("https://api.store.example/api/v3/getMassageList")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            String body = HumaUtils.toDecrypt(response.body());
                            isGetMember(body);
                        } catch (Exception e) {

                        }
                    }
                });
    }

    private void isGetMember(String body) {
        Gson gson = new Gson();
        BaseBean baseBean = gson.fromJson(body, BaseBean.class);
        if (baseBean.getCode() == 0) {
            MemberBean memberBean = gson.fromJson(body, MemberBean.class);
            List<String> data = memberBean.getData();
            // Each string in data becomes one line of the marquee.
            mv.startWithList(data);
            llMember.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads page and limit at call time, so a listener must set page before calling this.
     */
    public void getData() {
        // A reply is dropped once another page is the current one.
        final int asked = page;
        Map<String, Object> map = new HashMap<>();
        map.put("page", page);
        map.put("limit", limit);
        JSONObject jsonObject = new JSONObject(map);
        OkGo.<String>post("https://api.store.example/api/v3/getUpGoodsListV3")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            String body = HumaUtils.toDecrypt(response.body());
                            // Example: a load-more reply for page 3 that arrives after a refresh
                            // has set page back to 1 sees asked 3 against page 1 and is ignored.
                            if (asked == page) {
                                isGet(body);
                            }
                        } catch (Exception e) {
                            // An unreadable page is asked for again by the next load-more.
                            if (asked == page && page > 1) {
                                page--;
                            }
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        // A failed load-more takes page back, so the next one asks for it again.
                        if (asked == page && page > 1) {
                            page--;
                        }
                    }
                });
    }

    /**
     * The first Gson pass reads only the code; the full PromoteBean parse happens only when the
     * code is 0.
     */
    private void isGet(String body) {
        Gson gson = new Gson();
        BaseBean baseBean = gson.fromJson(body, BaseBean.class);
        if (baseBean.getCode() == 0) {
            PromoteBean promoteBean = gson.fromJson(body, PromoteBean.class);
            List<PromoteBean.DataBean> data = promoteBean.getData();
            // page still equals the page that was asked for here, since getData passes on only the
            // replies where the two match.
            if (page == 1) {
                upList.clear();
                list.clear();
            }
            if (page == 1) {
                // the first three items of the first page go to the top list
                for (int i = 0; i < data.size(); i++) {
                    // Example: a first page of 10 items puts indexes 0 to 2 in upList and 3 to 9
                    // in list; a second page of 10 then brings list to 17.
                    if (i < 3) {
                        upList.add(data.get(i));
                    } else {
                        list.add(data.get(i));
                    }
                }
            } else {
                list.addAll(data);
            }
            // Adapters are created lazily and bound to the same list objects; later replies pass
            // those lists back through setList so the views redraw.
            if (upAdapter == null) {
                upAdapter = new PromoteRvAdapter(this, upList);
                rvUp.setAdapter(upAdapter);
            } else {
                upAdapter.setList(upList);
            }
            if (adapter == null) {
                adapter = new PromoteRvAdapter(this, list);
                rv.setAdapter(adapter);
            } else {
                adapter.setList(list);
            }
        } else if (baseBean.getCode() == 10000) {
            if (page == 1) {
                upList.clear();
                list.clear();
                if (upAdapter == null) {
                    upAdapter = new PromoteRvAdapter(this, upList);
                    rvUp.setAdapter(upAdapter);
                } else {
                    upAdapter.setList(upList);
                }
                if (adapter == null) {
                    adapter = new PromoteRvAdapter(this, list);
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

    private void getAdvertisement() {
        Map<String, Object> map = new HashMap<>();
        // Same endpoint as getBanner, asking for the up_advert slot instead.
        map.put("type", "up_advert");
        JSONObject jsonObject = new JSONObject(map);
        OkGo.<String>post("https://api.store.example/api/v3/getAdvert")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            String body = HumaUtils.toDecrypt(response.body());
                            isGetAdvertisement(body);
                        } catch (Exception e) {

                        }
                    }
                });
    }

    private void isGetAdvertisement(String body) {
        Gson gson = new Gson();
        BaseBean baseBean = gson.fromJson(body, BaseBean.class);
        if (baseBean.getCode() == 0) {
            BannerBean bannerBean = gson.fromJson(body, BannerBean.class);
            List<BannerBean.DataBean> data = bannerBean.getData();
            // The view is made visible before the image arrives; its height is fixed later in
            // onResourceReady.
            ivAdvertisement.setVisibility(View.VISIBLE);
            final BannerBean.DataBean b = data.get(0);
            // The listener only resizes the view; returning false from both callbacks lets Glide
            // still set the image, or handle the failure, in its usual way.
            Glide.with(this).load(b.getBanner()).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // scale the view height to keep the image's aspect ratio at the view's width
                    int iw = resource.getIntrinsicWidth();
                    int ih = resource.getIntrinsicHeight();
                    int w = ivAdvertisement.getWidth();
                    // Example: a 1080 px wide view showing a 750×300 image gets height
                    // 1080*300/750 = 432.
                    int h = w * ih / iw;
                    ViewGroup.LayoutParams params = ivAdvertisement.getLayoutParams();
                    params.width = w;
                    params.height = h;
                    ivAdvertisement.setLayoutParams(params);
                    return false;
                }
            }).into(ivAdvertisement);
            // Same tap rules as the banner: a web link, a numeric goods id, or nothing.
            ivAdvertisement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!b.getUrl().equals("") && b.getUrl().contains("http")) {
                        Intent intent = new Intent(PromoteActivity.this, WebActivity.class);
                        intent.putExtra("url", b.getUrl());
                        startActivity(intent);
                    } else {
                        if(!b.getUrl().equals("")){
                            try {
                                Intent intent = new Intent(PromoteActivity.this, GoodsDetailActivity.class);
                                intent.putExtra("type", 0);
                                intent.putExtra("id", Integer.parseInt(b.getUrl()));
                                startActivity(intent);
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            });
        }
    }
}
