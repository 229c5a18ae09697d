/*
 * Builds the shop home screen: a banner carousel, a scrolling message strip, three entry tiles, an
 * advert image and two goods lists that refresh and page. onCreateView wires every view in
 * initView, and only then does onActivityCreated send four independent POST requests. Each request
 * body is encrypted with HumaUtils.toEncrypt, and each reply is decrypted with HumaUtils.toDecrypt
 * before Gson parses it. A reply handler fills and shows its views only for code 0. The goods
 * lists share the page counter with the refresh, load-more and scroll-to-bottom triggers, and the
 * first page is split between an upper and a lower list.
 */
package com.selmedor.selmedor.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.selmedor.selmedor.BaseFragment;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.BiddingActivity;
import com.selmedor.selmedor.activity.GoodsDetailActivity;
import com.selmedor.selmedor.activity.GroupActivity;
import com.selmedor.selmedor.activity.PromoteActivity;
import com.selmedor.selmedor.activity.WebActivity;
import com.selmedor.selmedor.adapter.FirstRvAdapter;
import com.selmedor.selmedor.bean.BannerBean;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.FirstGoodsBean;
import com.selmedor.selmedor.bean.MemberBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.stx.xhb.xbanner.XBanner;
import com.stx.xhb.xbanner.transformers.Transformer;
import com.sunfusheng.marqueeview.MarqueeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Clicks on the three entry tiles are routed through this fragment's own onClick.
 */
public class FirstFragment extends BaseFragment implements View.OnClickListener {
    private TextView				tvTitle;
    private XBanner 				banner;
    private RelativeLayout 			rlBidding, rlGroup, rlPromote;
    private MarqueeView 			mv;
    private ImageView 				ivAdvertisement;
    private RecyclerView 			rvUp, rv;
    private NestedScrollView 		nsv;
    private SmartRefreshLayout  	srl;
    private LinearLayout            llFirst;

    private FirstRvAdapter 			upAdapter, adapter;
    /**
     * Image URLs of the banner, kept in the same order as bannerData so one carousel position
     * indexes both lists.
     */
    private List<String>         	bannerImages = new ArrayList<>();
    private List<BannerBean.DataBean> 	bannerData;

    /**
     * page is the goods page currently shown or being asked for, starting at 1; limit is the page
     * size sent with every goods request.
     */
    private int 					page = 1, limit = 10;
    /**
     * upList holds the first three goods of page 1; list holds the rest of page 1 plus every later
     * page, appended in order.
     */
    private List<FirstGoodsBean.DataBean> upList = new ArrayList<>(), list = new ArrayList<>();

    /**
     * 创建FirstFragment
     *
     * @return FirstFragment
     */
    public static FirstFragment newInstance() {
        return new FirstFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Auto-play and flipping run only while the fragment is visible, and onStop pauses them;
        // both views exist by now because initView runs in onCreateView.
        banner.startAutoPlay();
        mv.startFlipping();
    }

    @Override
    public void onStop() {
        super.onStop();
        banner.stopAutoPlay();
        mv.stopFlipping();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_first, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requests start only after initView has bound every view the reply handlers touch; the
        // four replies may arrive in any order.
        getBanner();
        getMember();
        getData();
        getAdvertisement();
    }

    private void initView(View view) {
        tvTitle = view.findViewById(R.id.tv_title_title);
        tvTitle.setText("健康商城");
        banner = view.findViewById(R.id.banner);
        banner.setPageTransformer(Transformer.Default);
        // loadBanner runs for each carousel page; position indexes both bannerImages and
        // bannerData.
        banner.setmAdapter(new XBanner.XBannerAdapter() {
            @Override
            public void loadBanner(XBanner banner, Object model, View itemView, final int position) {
                ImageView ivItem = (ImageView) itemView.findViewById(R.id.iv_item);
                Glide.with(getActivity())
                        .load(bannerImages.get(position))
                        .into(ivItem);
                ivItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BannerBean.DataBean bean = bannerData.get(position);
                        // A url containing http opens in WebActivity. Any other non-empty url is
                        // read as a goods id, so "123" opens GoodsDetailActivity with id 123 and
                        // type 0. Text that is not an integer makes parseInt throw, and the catch
                        // turns the tap into no action; an empty url does nothing.
                        if (!bean.getUrl().equals("") && bean.getUrl().contains("http")) {
                            Intent intent = new Intent(getActivity(), WebActivity.class);
                            intent.putExtra("url", bean.getUrl());
                            startActivity(intent);
                        } else if (!bean.getUrl().equals("")) {
                            try {
                                Intent intent = new Intent(getActivity(), GoodsDetailActivity.class);
                                intent.putExtra("type", 0);
                                intent.putExtra("id", Integer.parseInt(bean.getUrl()));
                                startActivity(intent);
                            } catch (Exception e) {

                            }
                        }
                    }
                });
            }
        });
        rlBidding = view.findViewById(R.id.rl_first_bidding);
        rlBidding.setOnClickListener(this);
        rlGroup = view.findViewById(R.id.rl_first_group);
        rlGroup.setOnClickListener(this);
        rlPromote = view.findViewById(R.id.rl_first_promote);
        rlPromote.setOnClickListener(this);
        llFirst = view.findViewById(R.id.ll_first);
        mv = view.findViewById(R.id.mv_first);
        ivAdvertisement = view.findViewById(R.id.iv_first_advertisement);
        rvUp = view.findViewById(R.id.rv_first_up);
        // Nested scrolling is off so both lists move with the NestedScrollView instead of
        // scrolling on their own.
        rvUp.setNestedScrollingEnabled(false);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        rvUp.setLayoutManager(manager);
        // upAdapter and adapter are still null here; isGet creates them and sets them on the lists
        // when the first goods reply arrives.
        rvUp.setAdapter(upAdapter);
        rv = view.findViewById(R.id.rv_first);
        rv.setNestedScrollingEnabled(false);
        LinearLayoutManager manager1 = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(manager1);
        rv.setAdapter(adapter);
        srl = view.findViewById(R.id.srl_first);
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Refresh starts over at page 1, so isGet clears both lists before refilling them.
                page = 1;
                getData();
                // The indicator closes after a 2000 ms delay whatever the request's outcome; the
                // lists change only when the reply lands.
                srl.finishRefresh(2000);
            }
        });
        srl.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                // page moves ahead before the request is sent; getData's error handler, or a code
                // 10000 reply, moves it back.
                page ++;
                getData();
                srl.finishLoadmore(2000);
            }
        });
        nsv = view.findViewById(R.id.nsv_first);
        nsv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // 滑动到底部时自动加载更多
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    // The bottom is reached when scrollY equals content height minus viewport
                    // height: with 3000 px of content in a 1200 px viewport this fires at 1800.
                    // autoLoadmore then sets off the load-more listener above, which asks for the
                    // next page.
                    srl.autoLoadmore();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Tile ids map to their activities; any other id does nothing.
        switch (view.getId()) {
            case R.id.rl_first_bidding:
                startActivity(new Intent(getActivity(), BiddingActivity.class));
                break;
            case R.id.rl_first_group:
                startActivity(new Intent(getActivity(), GroupActivity.class));
                break;
            case R.id.rl_first_promote:
                startActivity(new Intent(getActivity(), PromoteActivity.class));
                break;
        }
    }

    /**
     * 获取轮播图
     */
    private void getBanner() {
        Map<String, Object> map = new HashMap<>();
        // The banner and the advert come from the same getAdvert endpoint, told apart by type.
        map.put("type", "index_banner");
        JSONObject object = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v3/getAdvert")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(object.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            String result = response.body();
                            // Decryption or parse failures are swallowed, leaving the banner as it
                            // was.
                            isGetBanner(HumaUtils.toDecrypt(result));
                        } catch (Exception e) {

                        }
                    }
                });
    }

    private void isGetBanner(String json) {
        // The reply is parsed twice: first as BaseBean to read the code, then as the specific bean
        // for its data.
        int code = new Gson().fromJson(json, BaseBean.class).getCode();
        if (code == 0) {
            // bannerData is replaced before the carousel gets new images, so taps on the new pages
            // look up the matching entries.
            bannerData = new Gson().fromJson(json, BannerBean.class).getData();
            bannerImages.clear();
            for (int i = 0; i < bannerData.size(); i ++) {
                bannerImages.add(bannerData.get(i).getBanner());
            }
            banner.setData(R.layout.item_banner, bannerImages, null);
            // The banner is shown only after a code 0 reply; other codes leave its visibility
            // unchanged.
            banner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取滚动消息列表
     */
    private void getMember() {
        Map<String, Object> map = new HashMap<>();
        // Always the first page of ten messages; the strip does not page.
        map.put("page", 1);
        map.put("limit", 10);
        JSONObject object = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v3/getMassageList")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(object.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            String result = response.body();
                            isGetMember(HumaUtils.toDecrypt(result));
                        } catch (Exception e) {

                        }
                    }
                });
    }

    private void isGetMember(String json) {
        int code = new Gson().fromJson(json, BaseBean.class).getCode();
        if (code == 0) {
            List<String> data = new Gson().fromJson(json, MemberBean.class).getData();
            // The strip runs these messages, and llFirst is shown only after a code 0 reply.
            mv.startWithList(data);
            llFirst.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取商品数据
     */
    public void getData() {
        // Sends the current page and limit, so callers set page before calling. A reply to a page
        // that is no longer the current one (a refresh came in between) is dropped.
        final int asked = page;
        Map<String, Object> map = new HashMap<>();
        map.put("page", page);
        map.put("limit", limit);
        JSONObject object = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v3/getGoodsListV3")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(object.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            String result = response.body();
                            if (asked == page) {
                                isGet(HumaUtils.toDecrypt(result));
                            }
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // A failed load-more takes page back, so the next one asks for it again.
                        if (asked == page && page > 1) {
                            page --;
                        }
                    }
                });
    }

    /**
     * Handles a goods reply for the current page: code 0 adds the items to the lists, and code
     * 10000 means the page holds no items.
     */
    private void isGet(String json) {
        BaseBean baseBean = new Gson().fromJson(json, BaseBean.class);
        if (baseBean.getCode() == 0) {
            List<FirstGoodsBean.DataBean> data = new Gson().fromJson(json, FirstGoodsBean.class).getData();
            if (page == 1) {
                upList.clear();
                list.clear();
            }
            // On page 1 the first three items go to upList and the rest to list, so ten items
            // split 3 and 7 and two items split 2 and 0.
            if (page == 1) {
                // 第一页的前三个商品放在上方列表
                for (int i = 0; i < data.size(); i ++) {
                    if (i < 3) {
                        upList.add(data.get(i));
                    } else {
                        list.add(data.get(i));
                    }
                }
            } else {
                // Later pages only extend the lower list.
                list.addAll(data);
            }
            // Adapters are created on the first reply and reused after that through setList, with
            // the same list objects.
            if (upAdapter == null) {
                upAdapter = new FirstRvAdapter(getActivity(), upList);
                rvUp.setAdapter(upAdapter);
            } else {
                upAdapter.setList(upList);
            }
            if (adapter == null) {
                adapter = new FirstRvAdapter(getActivity(), list);
                rv.setAdapter(adapter);
            } else {
                adapter.setList(list);
            }
        } else if (baseBean.getCode() == 10000) {
            // With no data on page 1 both lists are emptied and shown empty. On a later page, page
            // steps back so the next load-more asks for the same page again; for example 4 returns
            // to 3.
            if (page == 1) {
                upList.clear();
                list.clear();
                if (upAdapter == null) {
                    upAdapter = new FirstRvAdapter(getActivity(), upList);
                    rvUp.setAdapter(upAdapter);
                } else {
                    upAdapter.setList(upList);
                }
                if (adapter == null) {
                    adapter = new FirstRvAdapter(getActivity(), list);
                    rv.setAdapter(adapter);
                } else {
                    adapter.setList(list);
                }
            } else {
                page --;
            }
            // The toast shows in both cases of code 10000.
            showToast("没有更多内容");
        }
    }

    /**
     * 获取广告位
     */
    private void getAdvertisement() {
        Map<String, Object> map = new HashMap<>();
        // index_advert asks for the advert slot, and only the first entry of the reply is used.
        map.put("type", "index_advert");
        JSONObject object = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v3/getAdvert")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(object.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            String result = response.body();
                            isGetAdvertisement(HumaUtils.toDecrypt(result));
                        } catch (Exception e) {

                        }
                    }
                });
    }

    private void isGetAdvertisement(String json) {
        int code = new Gson().fromJson(json, BaseBean.class).getCode();
        if (code == 0) {
            // An empty data list makes get(0) throw before the view is made visible, and the try
            // in onSuccess swallows it.
            final BannerBean.DataBean dataBean = new Gson().fromJson(json, BannerBean.class).getData().get(0);
            ivAdvertisement.setVisibility(View.VISIBLE);
            Glide.with(getActivity())
                    .load(dataBean.getBanner())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false leaves Glide's own handling of the failure in place.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // 按图片宽高比调整广告图高度
                            int width = resource.getIntrinsicWidth();
                            int height = resource.getIntrinsicHeight();
                            int view_width = ivAdvertisement.getWidth();
                            // The view keeps its current width, and its height follows the image's
                            // aspect ratio in integer math: an 800×400 image in a 1080 px wide
                            // view gets 1080*400/800 = 540 px.
                            int view_height = view_width * height / width;
                            ViewGroup.LayoutParams layoutParams = ivAdvertisement.getLayoutParams();
                            layoutParams.width = view_width;
                            layoutParams.height = view_height;
                            ivAdvertisement.setLayoutParams(layoutParams);
                            // Returning false lets Glide still place the image into the view.
                            return false;
                        }
                    })
                    .into(ivAdvertisement);
            ivAdvertisement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same url rules as for banner taps: text containing http opens the web page,
                    // and other non-empty text is a goods id.
                    if (!dataBean.getUrl().equals("") && dataBean.getUrl().contains("http")) {
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("url", dataBean.getUrl());
                        startActivity(intent);
                    } else if (!dataBean.getUrl().equals("")) {
                        try {
                            Intent intent = new Intent(getActivity(), GoodsDetailActivity.class);
                            intent.putExtra("type", 0);
                            intent.putExtra("id", Integer.parseInt(dataBean.getUrl()));
                            startActivity(intent);
                        } catch (Exception e) {

                        }
                    }
                }
            });
        }
    }
}
