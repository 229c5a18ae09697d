/*
 * Shows the outcome of a WeChat payment and, below it, a paged two-column grid of suggested goods.
 * The WeChat SDK delivers the payment response to onResp, which passes the error code through
 * mHandler so the status texts change on the main thread. Both buttons lead back to OrderActivity
 * and close this screen. The goods are fetched page by page from an encrypted endpoint. The fields
 * page and limit are shared state: a load-more or a scroll to the bottom raises page before each
 * request, and isFavoriteData or the error callbacks lower it again when a page brings nothing.
 */
package com.selmedor.selmedor.wxapi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.OrderActivity;
import com.selmedor.selmedor.adapter.FavoriteRvAdapter;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.FirstGoodsBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private IWXAPI api;
    private ImageView ivBack;
    private TextView tvName;
    private TextView tvStatus;
    private TextView tvContent;
    private Button btCheck;
    private Button btContinue;
    private NestedScrollView nsv;
    private RecyclerView rvFavorite;
    private SmartRefreshLayout srl;
    private FavoriteRvAdapter favoriteRvAdapter;

    /**
     * Maps the WeChat BaseResp error codes to screen text: 0 is success, -1 is a failure and -2 is
     * a user cancel. Any other code leaves the texts as the layout set them.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    tvStatus.setText("支付成功");
                    tvContent.setText("我们将尽快给您发货");
                    btCheck.setText("查看订单");
                    break;
                case -1:
                    tvStatus.setText("支付失败");
                    tvContent.setText("是否继续支付？");
                    btCheck.setText("继续支付");
                    break;
                case -2:
                    tvStatus.setText("取消支付");
                    tvContent.setText("是否继续支付？");
                    btCheck.setText("继续支付");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxpay_entry);

        // handleIntent reads the payment result from the launching intent and calls onResp or
        // onReq on this activity.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
        // Sends a broadcast with the finish action for any receiver registered for it.
        sendBroadcast(new Intent("com.selmedor.selmedor.activity.finish"));

        // The views are looked up after handleIntent. This works because onResp only queues a
        // message, so handleMessage runs after onCreate has returned and the text views are set.
        initView();
        getFavoriteData();
    }

    /**
     * Binds the views and listeners. It must run before any handler message or network reply
     * touches tvStatus, btCheck or rvFavorite.
     */
    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_title_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvName = (TextView) findViewById(R.id.tv_title_title);
        tvName.setText("支付结果");
        tvStatus = (TextView) findViewById(R.id.tv_pay_status);
        tvContent = (TextView) findViewById(R.id.tv_pay_content);
        btCheck = (Button) findViewById(R.id.bt_pay_check);
        btCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WXPayEntryActivity.this, OrderActivity.class);
                // CLEAR_TOP removes every activity above an existing OrderActivity in the task, so
                // going back does not return to this result screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        btContinue = (Button) findViewById(R.id.bt_pay_continue);
        // Does the same as btCheck: it goes back to OrderActivity and closes this screen.
        btContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WXPayEntryActivity.this, OrderActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        rvFavorite = (RecyclerView) findViewById(R.id.rv_favorite);
        // The outer NestedScrollView does all the scrolling, so the grid takes its full height and
        // the bottom check in onScrollChange measures the whole page.
        rvFavorite.setNestedScrollingEnabled(false);
        // Lays the goods out in two vertical columns of uneven height.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        rvFavorite.setLayoutManager(layoutManager);

        srl = (SmartRefreshLayout) findViewById(R.id.srl_favorite);
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshLayout) {
                // Only closes the pull-to-refresh header after 2000 ms; the list is not reloaded.
                srl.finishRefresh(2000);
            }
        });
        srl.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(final RefreshLayout refreshLayout) {
                // page rises before the request so that getFavoriteData sends the next page
                // number. The callbacks lower it again if that page fails or comes back empty.
                page++;
                getFavoriteData();
                // Ends the footer animation after 2000 ms, whether or not the reply has arrived.
                srl.finishLoadmore(2000);
            }
        });

        nsv = (NestedScrollView) findViewById(R.id.nsv_pay);
        nsv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener(){
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Scrolled to the bottom: load the next page
                if(scrollY == ((v.getChildAt(0).getMeasuredHeight()-v.getMeasuredHeight()))) {
                    // The bottom is reached when scrollY equals the child height minus the view
                    // height. For example, 3000 - 1800 gives 1200. autoLoadmore then fires the
                    // load-more listener above.
                    srl.autoLoadmore();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the latest result when WeChat delivers it to this
        // already running activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // The handler shows the result for the WeChat error code
        Message message = new Message();
        message.what = resp.errCode;
        mHandler.sendMessage(message);
    }

    /**
     * page starts at 1 and is shared by the load-more listener and both request callbacks. limit
     * is the number of items asked for in each request.
     */
    private int page = 1;
    private int limit = 8;
    /**
     * Holds every page loaded so far; the adapter is given this same list instance.
     */
    private List<FirstGoodsBean.DataBean> favouriteList = new ArrayList<>();

    /**
     * Sends page and limit as a JSON object, encrypted by HumaUtils.toEncrypt, and hands the
     * decrypted reply to isFavoriteData.
     */
    private void getFavoriteData() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("page", page);
        map.put("limit", limit);
        JSONObject jsonObject = new JSONObject(map);

        // The request is tagged with this activity so OkGo can cancel it by that tag.
        OkGo.<String>post("https://api.shop.example/api/v3/getGuessGoodsListV3").tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // A decrypt or parse exception leaves the list as it was and steps the page
                        // back, so the next load asks for the same page again.
                        try {
                            // A null data list makes addAll throw inside isFavoriteData, so it
                            // also takes the catch path below.
                            isFavoriteData(HumaUtils.toDecrypt(response.body()));
                        } catch (Exception e) {
                            if (page > 1) {
                                page--;
                            }
                            showToast("加载失败");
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

    /**
     * Reads the reply twice: first as a BaseBean to get the code, then, only on code 0, as a
     * FirstGoodsBean to get the goods. Any other code except 10000 changes nothing.
     */
    private void isFavoriteData(String s) {
        BaseBean baseBean = new Gson().fromJson(s, BaseBean.class);
        if (baseBean.getCode() == 0) {
            Gson gson = new Gson();
            FirstGoodsBean favouriteBean = gson.fromJson(s, FirstGoodsBean.class);
            List<FirstGoodsBean.DataBean> dataBeanList = favouriteBean.getData();

            // Page 1 replaces the list; each later page appends to it.
            if (page == 1) {
                favouriteList.clear();
            }
            favouriteList.addAll(dataBeanList);
            // The adapter is created on the first reply that has data and gets setList after that.
            if (favoriteRvAdapter == null) {
                favoriteRvAdapter = new FavoriteRvAdapter(this, favouriteList);
                rvFavorite.setAdapter(favoriteRvAdapter);
            } else {
                favoriteRvAdapter.setList(favouriteList);
            }
        } else if (baseBean.getCode() == 10000) {
            if (page == 1) {
                favouriteList.clear();
                if (favoriteRvAdapter == null) {
                    favoriteRvAdapter = new FavoriteRvAdapter(this, favouriteList);
                    rvFavorite.setAdapter(favoriteRvAdapter);
                } else {
                    favoriteRvAdapter.setList(favouriteList);
                }
            } else {
                page--;
                showToast("没有更多内容");
            }
        }
    }
}
