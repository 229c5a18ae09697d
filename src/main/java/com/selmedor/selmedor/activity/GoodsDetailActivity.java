/*
 * Shows one product's detail page: banner images, prices, sold count, name, detail images, a
 * preview of up to two comments and a config text, with actions to buy now or add to the cart.
 * onCreate reads a type extra that decides where the product data comes from. Types 1 and 2 carry
 * a serialized FirstGoodsBean or PromoteBean; any other value carries only an id, and getGoods
 * fetches the product so isGet can fill the same views and then ask for comments. Every network
 * call posts a JSON map through HumaUtils.toEncrypt and passes the reply body to
 * HumaUtils.toDecrypt before Gson reads a BaseBean code, where 0 selects the success branch. The
 * quantity popup writes the shared num field, which the cart request and the payment parameters
 * then read.
 */
package com.selmedor.selmedor.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.MainActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.adapter.CommentRvAdapter;
import com.selmedor.selmedor.adapter.GoodsImgRvAdapter;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.CommentBean;
import com.selmedor.selmedor.bean.FirstGoodsBean;
import com.selmedor.selmedor.bean.GoodsParamBean;
import com.selmedor.selmedor.bean.PromoteBean;
import com.selmedor.selmedor.bean.TextBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.stx.xhb.xbanner.XBanner;
import com.stx.xhb.xbanner.transformers.Transformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles its own clicks for the back, buy, cart, home and comment views that initView registers.
 */
public class GoodsDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Product source: 1 for a FirstGoodsBean extra, 2 for a PromoteBean extra, anything else (0
     * when absent) for an id-only launch. Also used as the comment request type and passed
     * unchanged to CommentActivity.
     */
    private int type;
    /**
     * Product id, taken from the bean or from the id extra (0 if that extra is missing). The goods
     * query, the comment request, the cart request and CommentActivity all use it.
     */
    private int id;
    /**
     * Set only when type is 1, read when that type buys now.
     */
    private FirstGoodsBean.DataBean firstBean;
    /**
     * Set only when type is 2, read when that type buys now.
     */
    private PromoteBean.DataBean promoteBean;
    /**
     * Stays null until isGet parses a code-0 reply for an id-only launch. Buy-now for type 0 is
     * gated on it.
     */
    private FirstGoodsBean.DataBean dataBean;

    private TextView tvTitle;
    private ImageView ivBack;
    private XBanner banner;
    /**
     * Image URLs for the banner adapter, which indexes this list by page position. It is filled
     * from whichever bean is loaded.
     */
    private List<String> bannerImages = new ArrayList<>();
    private TextView tvPrice;
    private TextView tvMark;
    private TextView tvNum;
    private TextView tvName;
    private RecyclerView rvDetail;
    private TextView tvPay;
    private LinearLayout llFirst;
    private LinearLayout llTrolley;
    /**
     * Receives the config text returned by getMsg.
     */
    private TextView tv;
    private LinearLayout llComment;
    private RecyclerView rvComment;

    /**
     * Kept so the popup's confirm button can dismiss the popup currently shown.
     */
    private PopupWindow pop;
    /**
     * Quantity chosen in the popup. It is reset to 1 by every showPop and read by toTrolley and
     * the payment parameters.
     */
    private int num=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_goods_detail);

        type=getIntent().getIntExtra("type",0);

        // The goods extra must be present and of the class matching type, because its id is read
        // immediately.
        if(type==1){
            firstBean= (FirstGoodsBean.DataBean) getIntent().getSerializableExtra("goods");
            id=firstBean.getId();
        }else if(type==2){
            promoteBean= (PromoteBean.DataBean) getIntent().getSerializableExtra("goods");
            id=promoteBean.getId();
        }else{
            id=getIntent().getIntExtra("id",0);
        }

        // initView must run before any request starts, because the callbacks write into the views
        // it looks up. For types 1 and 2 it also fills those views from the bean.
        initView();
        // Id-only launches fetch the product first and request comments later from isGet. Bean
        // launches request comments at once with their own type.
        if(type==0){
            getGoods();
        }else{
            getData(type);
        }

        // The config text is requested for every type, independent of how the product is loaded.
        getMsg();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Autoplay starts on every resume and stops in onStop, so the banner does not cycle while
        // the page is hidden.
        banner.startAutoPlay();
    }

    @Override
    public void onStop() {
        super.onStop();
        banner.stopAutoPlay();
    }

    private void initView() {
        tvTitle= (TextView) findViewById(R.id.tv_title_title);
        tvTitle.setText("商品详情");
        ivBack= (ImageView) findViewById(R.id.iv_title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(this);
        banner = (XBanner) findViewById(R.id.banner);
        banner.setPageTransformer(Transformer.Default); //可以参考Transformer类包含的api，自己加一个切换动画
        //动态设置数据
        banner.setmAdapter(new XBanner.XBannerAdapter() {
            @Override
            public void loadBanner(XBanner banner, Object model, View view, int position) {
                ImageView img = (ImageView) view.findViewById(R.id.iv_item);
                // The banner position indexes bannerImages, so the list must hold the same items
                // that were passed to setData.
                Glide.with(GoodsDetailActivity.this).load(bannerImages.get(position)).into(img);
            }
        });
        tvPrice = (TextView) findViewById(R.id.tv_goods_price);
        tvMark = (TextView) findViewById(R.id.tv_goods_mark);
        tvNum = (TextView) findViewById(R.id.tv_goods_num);
        tvName = (TextView) findViewById(R.id.tv_goods_name);
        tv = (TextView) findViewById(R.id.tv_goods);
        llComment = (LinearLayout) findViewById(R.id.ll_goods_comment);
        llComment.setOnClickListener(this);
        rvComment = (RecyclerView) findViewById(R.id.rv_goods_comment);
        // Nested scrolling is disabled on both lists so they do not take part in nested scrolling
        // with their parent.
        rvComment.setNestedScrollingEnabled( false );
        LinearLayoutManager commentLm = new LinearLayoutManager(this);
        rvComment.setLayoutManager(commentLm);
        rvDetail = (RecyclerView) findViewById(R.id.rv_goods_detail);
        rvDetail.setNestedScrollingEnabled( false );
        LinearLayoutManager lm = new LinearLayoutManager(this);
        rvDetail.setLayoutManager(lm);
        llFirst = (LinearLayout) findViewById(R.id.ll_goods_first);
        llFirst.setOnClickListener(this);
        llTrolley = (LinearLayout) findViewById(R.id.ll_goods_trolley);
        llTrolley.setOnClickListener(this);
        tvPay = (TextView) findViewById(R.id.tv_goods_pay);
        tvPay.setOnClickListener(this);
        // Promoted items hide the cart entry, so showPop(false) can only be reached for types 0
        // and 1.
        if(type==2){
            llTrolley.setVisibility(View.GONE);
        }else{
            llTrolley.setVisibility(View.VISIBLE);
        }
        if(type==1){
            List<String> banner = firstBean.getBanner();
            // The banner becomes visible only when the bean has a banner list. A null list leaves
            // the banner with its layout visibility.
            if(banner!=null){
                bannerImages.addAll(banner);
                this.banner.setData(R.layout.item_banner,bannerImages,null);
                this.banner.setVisibility(View.VISIBLE);
            }
            // Prices are divided by 100.0 before display. For example, 1999 shows as ¥19.99 and
            // 1900 as ¥19.0.
            tvPrice.setText("¥"+firstBean.getShop_price()/100.0);
            tvMark.setText("¥"+firstBean.getMarket_price()/100.0);
            // setFlags replaces all paint flags, leaving only strike-through and anti-aliasing on
            // the market price.
            tvMark.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
            tvNum.setText("已售："+firstBean.getSale_count()+"件");
            tvName.setText(firstBean.getGoods_name());
            List<String> detail = firstBean.getDetail();
            if(detail!=null){
                GoodsImgRvAdapter adapter = new GoodsImgRvAdapter(this, detail);
                rvDetail.setAdapter(adapter);
            }

        }else if(type==2){
            List<String> banner = promoteBean.getBanner();
            if(banner!=null){
                bannerImages.addAll(banner);
                this.banner.setData(R.layout.item_banner,bannerImages,null);
                this.banner.setVisibility(View.VISIBLE);
            }
            // Promoted items show up_price as the selling price, and showPop sends the same value
            // to payment.
            tvPrice.setText("¥"+promoteBean.getUp_price()/100.0);
            tvMark.setText("¥"+promoteBean.getMarket_price()/100.0);
            tvMark.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
            tvNum.setText("已售："+promoteBean.getSale_count()+"件");
            tvName.setText(promoteBean.getGoods_name());
            List<String> detail = promoteBean.getDetail();
            if(detail!=null){
                GoodsImgRvAdapter adapter = new GoodsImgRvAdapter(this, detail);
                rvDetail.setAdapter(adapter);
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.tv_goods_pay:
                // A product opened by id can be bought once isGet has loaded it.
                if(isLogin() && (type!=0 || dataBean!=null)){
                    showPop(true);
                }
                break;
            case R.id.ll_goods_trolley:
                // The cart request needs only id and num, so unlike buy-now it is not gated on
                // dataBean.
                if(isLogin()) {
                    showPop(false);
                }
                break;
            case R.id.ll_goods_first:
                Intent i = new Intent(this, MainActivity.class);
                // CLEAR_TOP finishes the activities above an existing MainActivity in the task,
                // including this one, instead of stacking a new copy.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("position",1);
                startActivity(i);
                break;
            case R.id.ll_goods_comment:
                Intent in = new Intent(this, CommentActivity.class);
                // CommentActivity receives the raw type, which can be 0, while the preview for an
                // id-only product is requested with type 1.
                in.putExtra("type",type);
                in.putExtra("id",id);
                startActivity(in);
                break;
        }
    }

    private void getGoods() {
        Map<String,Object> map = new HashMap<>();
        // Asks for a single item on page 1, filtered by goods_id, so the reply list is expected to
        // hold this product first.
        map.put("page",1);
        map.put("limit",1);
        map.put("goods_id",id);
        JSONObject json = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v3/getGoodsListV3")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(json.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            // Only onSuccess is handled. If the request fails, the page stays
                            // unfilled and dataBean stays null, which keeps buy-now inert.
                            isGet(HumaUtils.toDecrypt(response.body()));
                        } catch (Exception e) {
                            showToast("没有更多内容");
                        }
                    }

                });
    }

    private void isGet(String decrypt) {
        // The reply is parsed twice: once as BaseBean to check the code, then as FirstGoodsBean
        // for the product data.
        BaseBean result = new Gson().fromJson(decrypt, BaseBean.class);
        int code = result.getCode();
        if(code==0){
            FirstGoodsBean bean = new Gson().fromJson(decrypt, FirstGoodsBean.class);
            // Only the first entry is used. An empty list throws here, and the catch in getGoods
            // then shows the same toast as a non-zero code.
            dataBean = bean.getData().get(0);
            List<String> banner = dataBean.getBanner();
            if(banner!=null){
                // bannerImages is empty here for id-only launches, because initView fills it only
                // for types 1 and 2.
                bannerImages.addAll(banner);
                this.banner.setData(R.layout.item_banner,bannerImages,null);
                this.banner.setVisibility(View.VISIBLE);
            }
            tvPrice.setText("¥"+dataBean.getShop_price()/100.0);
            tvMark.setText("¥"+dataBean.getMarket_price()/100.0);
            tvMark.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
            tvNum.setText("已售："+dataBean.getSale_count()+"件");
            tvName.setText(dataBean.getGoods_name());
            List<String> detail = dataBean.getDetail();
            if(detail!=null){
                GoodsImgRvAdapter adapter = new GoodsImgRvAdapter(this, detail);
                rvDetail.setAdapter(adapter);
            }
            // Comments for a product loaded by id are requested with type 1, the same type used
            // for FirstGoodsBean launches.
            getData(1);
        }else{
            showToast("没有更多内容");
        }
    }

    private void getData(int i) {
        Map<String,Object> map = new HashMap<>();
        // The request asks for page 1 with limit 2, so the detail page previews at most two
        // comments.
        map.put("event","get");
        map.put("type",i);
        map.put("type_id",id);
        map.put("page",1);
        map.put("limit",2);
        JSONObject json = new JSONObject(map);
        Log.e("1111111111",json.toString());
        OkGo.<String>post("https://api.shop.example/api/v3/commentTools")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(json.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Log.e("1111111111",response.body());
                        try {
                            // Decrypt or parse errors are caught and ignored, so the comment block
                            // keeps its layout state.
                            isGetData(HumaUtils.toDecrypt(response.body()));
                        } catch (Exception e) {
                        }
                    }
                    @Override
                    public void onError(Response<String> response){
                        super.onError(response);
                        Log.e("1111111111","ererre");
                    }
                });
    }

    private void isGetData(String decrypt) {
        BaseBean result = new Gson().fromJson(decrypt, BaseBean.class);
        int code = result.getCode();
        if(code==0){
            // Only a code-0 reply builds the adapter.
            CommentBean commentBean = new Gson().fromJson(decrypt, CommentBean.class);
            List<CommentBean.DataBean> data = commentBean.getData();
            CommentRvAdapter adapter = new CommentRvAdapter(this, data);
            rvComment.setAdapter(adapter);
            // The comment block is shown once a code-0 reply arrives, even when its data list is
            // empty.
            llComment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示pop
     */
    private void showPop(final boolean isBuyNow) {
        // Each opening starts from quantity 1, whatever was chosen last time.
        num=1;
        View popView = LayoutInflater.from(this).inflate(R.layout.pop_add_num, null, false);
        final TextView tvPopSub = (TextView) popView.findViewById(R.id.tv_pop_sub);
        final TextView tvPopNum = (TextView) popView.findViewById(R.id.tv_pop_num);
        tvPopNum.setText(""+num);
        final TextView tvPopAdd = (TextView) popView.findViewById(R.id.tv_pop_add);
        final Button button= (Button) popView.findViewById(R.id.bt_pop);

        tvPopSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quantity never drops below 1. For example, at 1 a tap on minus leaves it at
                // 1, and at 3 it becomes 2.
                if(num>1) {
                    num--;
                    tvPopNum.setText("" + num);
                }
            }
        });

        tvPopAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plus has no upper bound here. Any limit would have to come from the cart or
                // payment side.
                num++;
                tvPopNum.setText("" + num);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before navigating or posting, which also triggers the
                // dismiss listener that restores the window alpha.
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                if(isBuyNow) {
                    // Buy-now builds a one-item GoodsParamBean list from the bean that matches
                    // type and sends it to PaymentActivity under param.
                    if(type==1) {
                        List<GoodsParamBean> param = new ArrayList<>();
                        GoodsParamBean goodsParamBean = new GoodsParamBean();
                        goodsParamBean.setId(firstBean.getId());
                        goodsParamBean.setNumber(num);
                        goodsParamBean.setGoods_img(firstBean.getCover());
                        goodsParamBean.setGoods_price(firstBean.getShop_price());
                        goodsParamBean.setMarket_price(firstBean.getMarket_price());
                        goodsParamBean.setGoods_name(firstBean.getGoods_name());
                        param.add(goodsParamBean);
                        Intent i = new Intent(GoodsDetailActivity.this, PaymentActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("param", (Serializable) param);
                        i.putExtras(bundle);
                        i.putExtra("type", 1);
                        startActivity(i);
                    }else if(type==2){
                        List<GoodsParamBean> param = new ArrayList<>();
                        GoodsParamBean goodsParamBean = new GoodsParamBean();
                        goodsParamBean.setId(promoteBean.getId());
                        goodsParamBean.setNumber(num);
                        goodsParamBean.setGoods_img(promoteBean.getCover());
                        goodsParamBean.setGoods_price(promoteBean.getUp_price());
                        goodsParamBean.setMarket_price(promoteBean.getMarket_price());
                        goodsParamBean.setGoods_name(promoteBean.getGoods_name());
                        param.add(goodsParamBean);
                        Intent i = new Intent(GoodsDetailActivity.this, PaymentActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("param", (Serializable) param);
                        i.putExtras(bundle);
                        i.putExtra("type", 2);
                        startActivity(i);

                    }else{
                        List<GoodsParamBean> param = new ArrayList<>();
                        GoodsParamBean goodsParamBean = new GoodsParamBean();
                        goodsParamBean.setId(dataBean.getId());
                        goodsParamBean.setNumber(num);
                        goodsParamBean.setGoods_img(dataBean.getCover());
                        goodsParamBean.setGoods_price(dataBean.getShop_price());
                        goodsParamBean.setMarket_price(dataBean.getMarket_price());
                        goodsParamBean.setGoods_name(dataBean.getGoods_name());
                        param.add(goodsParamBean);
                        Intent i = new Intent(GoodsDetailActivity.this, PaymentActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("param", (Serializable) param);
                        i.putExtras(bundle);
                        // Products loaded by id come from the same goods list as type 1 and are
                        // sent with payment type 1.
                        i.putExtra("type", 1);
                        startActivity(i);
                    }
                }else{
                    toTrolley();
                }
            }
        });

        //需要点击外面和返回键才消失
        pop = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The transparent background drawable, together with outside-touchable, lets a tap outside
        // the popup dismiss it.
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pop.setFocusable(true);
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        pop.setOutsideTouchable(true);
        pop.setTouchable(true);
        // Dims the page while the popup is open. The dismiss listener below undoes it.
        backgroundAlpha(0.5f);
        View parent = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        pop.showAtLocation(parent, Gravity.CENTER, 0, 0);
        // Restores full alpha however the popup closes: through the confirm button, a tap outside,
        // or the back key.
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //恢复背景透明度
                backgroundAlpha(1.0f);
            }
        });
    }

    /**
     * 设置外部灰色效果
     * @param bgAlpha 窗口透明度
     */
    public void backgroundAlpha(float bgAlpha){
        // Changes the alpha of the whole activity window. For example, 0.5 half-fades the page
        // behind the popup and 1.0 restores it.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha ;
        getWindow().setAttributes(lp);
    }

    private void toTrolley() {
        // The loading popup is removed in onSuccess or onError.
        showLoadPop();
        Map<String,Object> map = new HashMap<>();
        map.put("type","set");
        // user_id falls back to -1 when no id is stored. The token is read from the same shared
        // preferences.
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id",-1));
        map.put("token",MyApp.imp_mSharedPref.getSharePrefString("token"));
        // The goods id is sent rather than a bean, so the cart works for any type that shows the
        // cart entry.
        map.put("goods_id",id);
        map.put("number",num);
        JSONObject json = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v3/goodsCart")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(json.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // The loading popup is dismissed before parsing, so a decrypt or parse
                        // exception cannot leave it on screen.
                        dismissLoadPop();
                        try {
                            isSuccess(HumaUtils.toDecrypt(response.body()));
                        } catch (Exception e) {
                            // A decrypt or parse error gives the same failure toast as a non-zero
                            // code or a network error.
                            Toast.makeText(GoodsDetailActivity.this, "加入购物车失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        dismissLoadPop();
                        Toast.makeText(GoodsDetailActivity.this, "加入购物车失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void isSuccess(String decrypt) {
        BaseBean result = new Gson().fromJson(decrypt, BaseBean.class);
        int code = result.getCode();
        // Only code 0 counts as added. Any other code shows the failure toast.
        if(code==0){
            Toast.makeText(this, "加入购物车成功", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this, "加入购物车失败", Toast.LENGTH_SHORT).show();
        }
    }

    public void getMsg() {
        Map<String,Object> map = new HashMap<>();
        // Sends the same stored user id and token as the cart request. The key selects which
        // config entry is returned.
        map.put("user_id",MyApp.imp_mSharedPref.getSharePrefInteger("id",-1));
        map.put("token",MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("key","twobuy_msg");
        JSONObject json = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v3/getConfig")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(json.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            // Errors are caught and ignored, so the text view keeps its layout
                            // text when the reply cannot be read.
                            isGetMsg(HumaUtils.toDecrypt(response.body()));
                        } catch (Exception e) {
                        }
                    }

                });
    }

    private void isGetMsg(String decrypt) {
        BaseBean result = new Gson().fromJson(decrypt, BaseBean.class);
        int code = result.getCode();
        if(code==0){
            TextBean bean= new Gson().fromJson(decrypt,TextBean.class);
            // Concatenating with an empty string turns whatever getData returns into display text.
            tv.setText(""+bean.getData());
        }
    }
}
