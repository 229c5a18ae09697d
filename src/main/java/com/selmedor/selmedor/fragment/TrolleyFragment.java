/*
 * Shows a shopping cart and, below it, a paged list of suggested goods, both fetched by JSON POSTs
 * whose bodies pass through HumaUtils.toEncrypt and whose replies pass through
 * HumaUtils.toDecrypt. The cart is rebuilt into the shared list on every resume, on a broadcast
 * and after a delete. The inner adapter, the swipe-delete handler, the select-all toggle and the
 * pay button all read that same list, and changeMoney recomputes the selected total and the header
 * check from it after each change. Quantity edits change the local row first and are sent to the
 * server without waiting for a reply. The suggested list grows one page at a time as the scroll
 * view reaches its bottom.
 */
package com.selmedor.selmedor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.selmedor.selmedor.BaseFragment;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.PaymentActivity;
import com.selmedor.selmedor.adapter.FavoriteRvAdapter;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.FirstGoodsBean;
import com.selmedor.selmedor.bean.GoodsParamBean;
import com.selmedor.selmedor.bean.TrolleyBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Requests are tagged with this fragment, so OkGo can find them by that tag.
 */
public class TrolleyFragment extends BaseFragment implements View.OnClickListener {
    private TextView tvTitle;
    private LinearLayout llEmpty;
    private TextView tvFirst;
    private SwipeMenuRecyclerView rvTrolley;
    private TrolleyReceiver receiver;
    private LinearLayout llPayment;
    private LinearLayout llCheck;
    private ImageView ivCheck;
    private TextView tvMoney;
    private TextView tvPay;
    /**
     * Selected total in hundredths of the shown unit, rebuilt from scratch by changeMoney; the pay
     * button treats 0 as nothing to pay for.
     */
    private int money = 0;
    /**
     * True when no cart row is unselected; changeMoney copies it to the header check.
     */
    private boolean isAll = true;
    private TrolleyRvAdapter adapter;
    /**
     * Cart rows shared by TrolleyRvAdapter, the swipe-delete listener, changeMoney and the pay
     * button; isGetData clears and refills it in place, so the adapter always sees the current
     * rows.
     */
    private List<GoodsParamBean> list = new ArrayList<>();
    private RecyclerView rvFavorite;
    private FavoriteRvAdapter favoriteRvAdapter;
    private NestedScrollView nsv;
    /**
     * Last page of suggested goods asked for; it is raised before a load-more request and lowered
     * again when that page fails or comes back empty.
     */
    private int page = 1;
    private int limit = 8;
    /**
     * Backing list of the suggested goods adapter; page 1 replaces its contents and later pages
     * append to it.
     */
    private List<FirstGoodsBean.DataBean> favouriteList = new ArrayList<>();
    private SmartRefreshLayout srl;

    /**
     * Arguments are an empty bundle; the fragment reads nothing from them.
     */
    public static TrolleyFragment newInstance() {
        TrolleyFragment fragment = new TrolleyFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the activity for the fragment's whole life, from onCreate to onDestroy, so
        // a cart-change broadcast reloads the cart even while the view is not shown.
        receiver = new TrolleyReceiver();
        IntentFilter filter = new IntentFilter("com.selmedor.selmedor.trolley");
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must pair with the registration in onCreate on the same activity.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trolley, container, false);
        initView(view);
        // Favourites load from page 1 on each view creation, replacing what an earlier view held.
        page = 1;
        getFavoriteData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the cart every time the fragment comes back to the front, so changes made on
        // other screens appear.
        getData();
    }

    private void initView(View view) {
        tvTitle = view.findViewById(R.id.tv_title_title);
        tvTitle.setText("购物车");
        llEmpty = view.findViewById(R.id.ll_trolley_empty);
        tvFirst = view.findViewById(R.id.tv_trolley_first);
        tvFirst.setOnClickListener(this);
        rvTrolley = view.findViewById(R.id.rv_trolley);
        rvTrolley.setNestedScrollingEnabled(false);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        rvTrolley.setLayoutManager(manager);
        rvTrolley.setSwipeMenuCreator(new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
                // MATCH_PARENT makes the delete button fill the row's height.
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity()).setBackgroundColor(Color.parseColor("#DF3A00")).setText("删除").setTextColor(Color.WHITE).setTextSize(16).setWidth(144).setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                rightMenu.addMenuItem(deleteItem);
            }
        });
        rvTrolley.setSwipeMenuItemClickListener(new SwipeMenuItemClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge) {
                menuBridge.closeMenu();
                int position = menuBridge.getAdapterPosition();
                // The adapter position indexes list directly, because the adapter draws from that
                // same list. The row stays until the delete reply arrives and isSuccess reloads
                // the cart.
                toDelete(list.get(position).getId());
            }
        });
        // After the swipe menu's creator and listener, which the list takes only before an adapter.
        rvTrolley.setAdapter(adapter);
        rvFavorite = view.findViewById(R.id.rv_favorite);
        rvFavorite.setNestedScrollingEnabled(false);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        rvFavorite.setLayoutManager(layoutManager);
        rvFavorite.setAdapter(favoriteRvAdapter);
        srl = view.findViewById(R.id.srl_favorite);
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Pull-to-refresh only closes its header after 2000 ms; it requests no data.
                srl.finishRefresh(2000);
            }
        });
        srl.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // Raising page before the request is what getFavoriteData's stale-reply check and
                // error rollback compare against.
                page++;
                getFavoriteData();
                // The footer closes after 2000 ms whatever the request's outcome.
                srl.finishLoadmore(2000);
            }
        });
        nsv = view.findViewById(R.id.nsv_trolley);
        nsv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Largest possible scroll offset: content height minus the visible height. For
                // example, content of 3000 px in a 1200 px view gives 1800, and reaching scrollY
                // 1800 starts a load-more.
                int height = v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight();
                if (scrollY == height) {
                    srl.autoLoadmore();
                }
            }
        });
        llPayment = view.findViewById(R.id.ll_trolley_payment);
        llCheck = view.findViewById(R.id.ll_trolley_check);
        llCheck.setOnClickListener(this);
        ivCheck = view.findViewById(R.id.iv_trolley_check);
        // Starts checked; changeMoney overwrites this once cart data arrives.
        ivCheck.setSelected(true);
        tvMoney = view.findViewById(R.id.tv_trolley_money);
        tvPay = view.findViewById(R.id.tv_trolley_pay);
        tvPay.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_trolley_first:
                // Sends a broadcast with position 1 for whichever receiver listens on this action.
                Intent intent = new Intent("com.selmedor.selmedor.main.switch");
                intent.putExtra("position", 1);
                getActivity().sendBroadcast(intent);
                break;
            case R.id.ll_trolley_check:
                for (int i = 0; i < list.size(); i++) {
                    // Every row takes the opposite of the header's current state; changeMoney then
                    // sets the header from the rows. With an empty cart no row changes, isAll
                    // stays true and the header stays checked.
                    list.get(i).setSelect(!ivCheck.isSelected());
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                changeMoney();
                break;
            case R.id.tv_trolley_pay:
                // A total of 0 also covers an empty cart or no selected rows. Only the selected
                // rows are passed on.
                if (money == 0) {
                    showToast("请选择要结算的商品");
                } else {
                    ArrayList<GoodsParamBean> selected = new ArrayList<>();
                    for (GoodsParamBean bean : list) {
                        if (bean.isSelect()) {
                            selected.add(bean);
                        }
                    }
                    Intent intent1 = new Intent(getActivity(), PaymentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("param", selected);
                    intent1.putExtras(bundle);
                    // Type 1 goes with the selected rows to PaymentActivity.
                    intent1.putExtra("type", 1);
                    startActivity(intent1);
                }
                break;
            default:
                break;
        }
    }

    private void getFavoriteData() {
        // A reply to a page that is no longer the current one is dropped.
        final int asked = page;
        Map<String, Object> map = new HashMap<>();
        map.put("page", page);
        map.put("limit", limit);
        JSONObject object = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v3/getGuessGoodsListV3").tag(this).upJson(HumaUtils.toEncrypt(object.toString())).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    String decrypt = HumaUtils.toDecrypt(response.body());
                    // Decryption and parsing errors are swallowed, leaving the list as it was.
                    if (asked == page) {
                        isFavoriteData(decrypt);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onError(Response<String> response) {
                // A failed load-more takes page back, so the next one asks for it again.
                if (asked == page && page > 1) {
                    page--;
                }
            }
        });
    }

    private void isFavoriteData(String decrypt) {
        BaseBean bean = new Gson().fromJson(decrypt, BaseBean.class);
        // Code 0 carries a page of goods; code 10000 is handled as "no goods": an empty first
        // page, or the end of the list on later pages. Any other code changes nothing.
        if (bean.getCode() == 0) {
            FirstGoodsBean goodsBean = new Gson().fromJson(decrypt, FirstGoodsBean.class);
            List<FirstGoodsBean.DataBean> data = goodsBean.getData();
            if (page == 1) {
                favouriteList.clear();
            }
            favouriteList.addAll(data);
            // The adapter is made on the first successful reply; before that initView attached a
            // null adapter to rvFavorite.
            if (favoriteRvAdapter == null) {
                favoriteRvAdapter = new FavoriteRvAdapter(getActivity(), favouriteList);
                rvFavorite.setAdapter(favoriteRvAdapter);
            } else {
                favoriteRvAdapter.setList(favouriteList);
            }
        } else if (bean.getCode() == 10000) {
            if (page == 1) {
                favouriteList.clear();
                if (favoriteRvAdapter == null) {
                    favoriteRvAdapter = new FavoriteRvAdapter(getActivity(), favouriteList);
                    rvFavorite.setAdapter(favoriteRvAdapter);
                } else {
                    favoriteRvAdapter.setList(favouriteList);
                }
            } else {
                // Takes page back so the next load-more asks for the same page again rather than
                // skipping one.
                page--;
                showToast("没有更多内容");
            }
        }
    }

    private void getData() {
        Map<String, Object> map = new HashMap<>();
        // A user id of -1 is sent when none has been stored.
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("type", "get");
        // A single page of up to 200 rows; any cart rows beyond that are not fetched.
        map.put("page", 1);
        map.put("limit", 200);
        JSONObject object = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v3/goodsCart").tag(this).upJson(HumaUtils.toEncrypt(object.toString())).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    String decrypt = HumaUtils.toDecrypt(response.body());
                    isGetData(decrypt);
                } catch (Exception e) {

                }
            }
        });
    }

    private void isGetData(String decrypt) {
        BaseBean bean = new Gson().fromJson(decrypt, BaseBean.class);
        // Any code other than 0 hides the cart and payment bar and shows the empty view.
        if (bean.getCode() == 0) {
            rvTrolley.setVisibility(View.VISIBLE);
            llPayment.setVisibility(View.VISIBLE);
            llEmpty.setVisibility(View.GONE);
            ivCheck.setSelected(true);
            TrolleyBean trolleyBean = new Gson().fromJson(decrypt, TrolleyBean.class);
            List<TrolleyBean.DataBean> data = trolleyBean.getData();
            // Rows are rebuilt from the server reply, so the select flags set in the previous list
            // are lost; the goods id, not the cart row id, becomes the row id used by toChange and
            // toDelete.
            list.clear();
            for (int i = 0; i < data.size(); i++) {
                TrolleyBean.DataBean dataBean = data.get(i);
                GoodsParamBean paramBean = new GoodsParamBean();
                paramBean.setNumber(dataBean.getNumber());
                paramBean.setId(dataBean.getGoods_id());
                paramBean.setGoods_name(dataBean.getGoods_name());
                paramBean.setGoods_img(dataBean.getCover());
                paramBean.setGoods_price(dataBean.getShop_price());
                paramBean.setMarket_price(dataBean.getMarket_price());
                list.add(paramBean);
            }
            if (adapter == null) {
                // Created on the first successful load, since initView attached a null adapter
                // when none existed yet.
                adapter = new TrolleyRvAdapter();
                rvTrolley.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            // Recomputes the total and header check for the new rows.
            changeMoney();
        } else {
            rvTrolley.setVisibility(View.GONE);
            llPayment.setVisibility(View.GONE);
            llEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the new quantity for one goods id; the reply is ignored, so the local row keeps the
     * new number even if the server rejects it.
     */
    private void toChange(int id, int number) {
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("type", "set");
        map.put("goods_id", id);
        map.put("number", number);
        JSONObject object = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v3/goodsCart").tag(this).upJson(HumaUtils.toEncrypt(object.toString())).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {

            }
        });
    }

    /**
     * Asks the server to remove the goods id from the cart; on success isSuccess reloads the whole
     * cart rather than removing the row locally.
     */
    private void toDelete(int id) {
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("type", "del");
        map.put("goods_id", id);
        JSONObject object = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v3/goodsCart").tag(this).upJson(HumaUtils.toEncrypt(object.toString())).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    String decrypt = HumaUtils.toDecrypt(response.body());
                    isSuccess(decrypt);
                } catch (Exception e) {

                }
            }
        });
    }

    private void isSuccess(String decrypt) {
        BaseBean bean = new Gson().fromJson(decrypt, BaseBean.class);
        if (bean.getCode() == 0) {
            showToast("删除成功");
            // Reloading brings list, adapter and total back in line with the server after the
            // delete.
            getData();
        } else {
            showToast("删除失败");
        }
    }
    //商品列表
    public class TrolleyRvAdapter extends RecyclerView.Adapter<TrolleyRvAdapter.ViewHolder> {
        /**
         * Uses the fragment's activity, so the adapter must be built while the fragment is
         * attached.
         */
        private LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_rv_trolley, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The listeners below capture this bean and holder, so a click edits the row that is
            // bound when the click happens.
            final GoodsParamBean goods = list.get(position);
            Glide.with(getActivity()).load(goods.getGoods_img()).into(holder.ivGoods);
            holder.tvName.setText(goods.getGoods_name());
            // Prices are stored in hundredths; 1250 shows as ¥12.5.
            holder.tvPrice.setText("¥" + goods.getGoods_price() / 100.0);
            holder.tvMark.setText("¥" + goods.getMarket_price() / 100.0);
            // setFlags replaces the paint's flags with strike-through and anti-aliasing.
            holder.tvMark.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            holder.tvNum.setText(goods.getNumber() + "");
            if (goods.isSelect()) {
                holder.ivCheck.setSelected(true);
            } else {
                holder.ivCheck.setSelected(false);
            }
            holder.ivCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bean takes the opposite of the check's current state and the view then
                    // flips to match, keeping the two in step.
                    goods.setSelect(!holder.ivCheck.isSelected());
                    holder.ivCheck.setSelected(!holder.ivCheck.isSelected());
                    changeMoney();
                }
            });
            holder.tvSub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int number = goods.getNumber();
                    // The quantity never goes below 1 from this button; at 1 nothing is sent, but
                    // the total is still recomputed.
                    if (number > 1) {
                        number--;
                        holder.tvNum.setText(number + "");
                        goods.setNumber(number);
                        toChange(goods.getId(), number);
                    }
                    changeMoney();
                }
            });
            holder.tvAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int number = goods.getNumber();
                    // No upper bound is applied here; each tap sends the new number to the server.
                    number++;
                    holder.tvNum.setText(number + "");
                    goods.setNumber(number);
                    toChange(goods.getId(), number);
                    changeMoney();
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView ivCheck;
            private ImageView ivGoods;
            private TextView tvName;
            private TextView tvPrice;
            private TextView tvMark;
            private TextView tvSub;
            private TextView tvNum;
            private TextView tvAdd;

            public ViewHolder(View itemView) {
                super(itemView);
                ivCheck = itemView.findViewById(R.id.iv_item_check);
                ivGoods = itemView.findViewById(R.id.iv_item_goods);
                tvName = itemView.findViewById(R.id.tv_item_name);
                tvPrice = itemView.findViewById(R.id.tv_item_price);
                tvMark = itemView.findViewById(R.id.tv_item_mark);
                tvSub = itemView.findViewById(R.id.tv_item_sub);
                tvNum = itemView.findViewById(R.id.tv_item_num);
                tvAdd = itemView.findViewById(R.id.tv_item_add);
            }
        }
    }

    /**
     * Sums quantity times price over the selected rows and notes whether any row is unselected.
     * For example, rows (2 × 500, selected) and (1 × 300, unselected) give money 1000, shown as
     * ¥10.0, and leave the header unchecked.
     */
    private void changeMoney() {
        money = 0;
        isAll = true;
        for (int i = 0; i < list.size(); i++) {
            GoodsParamBean bean = list.get(i);
            if (bean.isSelect()) {
                money = money + bean.getNumber() * bean.getGoods_price();
            } else {
                isAll = false;
            }
        }
        // Dividing by 100.0 turns the hundredths into a decimal amount for display.
        tvMoney.setText("¥" + money / 100.0);
        ivCheck.setSelected(isAll);
    }

    /**
     * Any broadcast with the action registered in onCreate reloads the cart from the server.
     */
    public class TrolleyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            getData();
        }
    }
}
