/*
 * Binds a list of goods to RecyclerView rows and handles the taps on each row. A row shows the
 * cover, the name, the shop price and a struck-through market price. Tapping the row opens
 * GoodsDetailActivity with the item. The buy and cart buttons act only when MainActivity.isLogin()
 * returns true, and then open a quantity popup through showPop. Confirming the popup either starts
 * PaymentActivity with a one-entry GoodsParamBean list or posts an encrypted cart request through
 * toTrolley, whose decrypted reply is parsed by isSuccess. The popup and its quantity live in the
 * pop and num fields, which all rows share.
 */
package com.selmedor.selmedor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.selmedor.selmedor.MainActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.GoodsDetailActivity;
import com.selmedor.selmedor.activity.PaymentActivity;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.FirstGoodsBean;
import com.selmedor.selmedor.bean.GoodsParamBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FirstRvAdapter extends RecyclerView.Adapter<FirstRvAdapter.ViewHolder> {

    /**
     * The click handlers, toTrolley and backgroundAlpha cast this to MainActivity, so any other
     * Context fails with a ClassCastException at the first tap.
     */
    private Context mContext;
    /**
     * Indexed by adapter position and read by getItemCount. setList swaps the reference rather
     * than copying the list.
     */
    private List<FirstGoodsBean.DataBean> list;
    private LayoutInflater inflater;

    public FirstRvAdapter(Context context, List<FirstGoodsBean.DataBean> list) {
        mContext = context;
        this.list = list;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = inflater.inflate(R.layout.item_rv_first, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Final, so the listeners set below capture the goods at this position. Each bind replaces
        // all three listeners, so a recycled holder never keeps an old item.
        final FirstGoodsBean.DataBean item = list.get(position);

        Glide.with(mContext)
                .load(item.getCover())
                .into(holder.ivGoods);
        holder.tvName.setText(item.getGoods_name());
        // Prices are stored in hundredths and divided by 100.0 for display. A shop_price of 1990
        // shows as ¥19.9 and 2000 shows as ¥20.0, because a double is concatenated as it stands.
        holder.tvPrice.setText("¥" + item.getShop_price() / 100.0);
        holder.tvMark.setText("¥" + item.getMarket_price() / 100.0);
        // setFlags replaces every paint flag with strike-through plus anti-alias. It runs on each
        // bind because row views are reused.
        holder.tvMark.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        holder.btBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((MainActivity) mContext).isLogin()) {
                    // Passing true makes the popup's confirm button go straight to payment.
                    showPop(item, true);
                }
            }
        });

        holder.btShoppingTrolley.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((MainActivity) mContext).isLogin()) {
                    // Passing false makes the popup's confirm button add the chosen quantity to
                    // the cart instead.
                    showPop(item, false);
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, GoodsDetailActivity.class);
                Bundle bundle = new Bundle();
                // This call compiles only because DataBean is Serializable. The detail screen also
                // receives type 1 as an extra.
                bundle.putSerializable("goods", item);
                intent.putExtras(bundle);
                intent.putExtra("type", 1);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Swaps in the new list reference and redraws every row. Positions taken from the old list no
     * longer apply.
     */
    public void setList(List<FirstGoodsBean.DataBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivGoods;
        private TextView tvName;
        private TextView tvPrice;
        private TextView tvMark;
        private Button btBuy;
        private Button btShoppingTrolley;

        public ViewHolder(View itemView) {
            super(itemView);

            ivGoods = itemView.findViewById(R.id.iv_item_goods);
            tvName = itemView.findViewById(R.id.tv_item_name);
            tvPrice = itemView.findViewById(R.id.tv_item_price);
            tvMark = itemView.findViewById(R.id.tv_item_mark);
            btBuy = itemView.findViewById(R.id.bt_item_buy);
            btShoppingTrolley = itemView.findViewById(R.id.bt_item_trolley);
        }
    }

    /**
     * One popup shared by all rows. Each showPop call overwrites it, and the confirm button
     * dismisses whichever popup it currently refers to.
     */
    private PopupWindow pop;
    /**
     * The quantity chosen in the popup, shared across rows and reset to 1 by showPop. The minus
     * button keeps it at 1 or above; the plus button has no upper bound.
     */
    private int num = 1;

    /**
     * Shows the loading popup and builds a JSON body holding type "set", the stored user id (-1
     * when none is stored), the token, the goods id and the quantity. The body is encrypted and
     * posted, and both callbacks dismiss the loading popup before reporting.
     */
    private void toTrolley(int goodsId, int number) {
        ((MainActivity) mContext).showLoadPop();

        Map<String, Object> map = new HashMap<>();
        map.put("type", "set");
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("goods_id", goodsId);
        map.put("number", number);
        JSONObject object = new JSONObject(map);
        // tag(this) labels the request with this adapter, so OkGo can cancel it by that tag.
        OkGo.<String>post("https://api.shop.example/api/v3/goodsCart")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(object.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        ((MainActivity) mContext).dismissLoadPop();

                        try {
                            // A decryption failure, or any exception thrown inside isSuccess,
                            // lands in the catch and shows the same failure toast as a network
                            // error.
                            String data = HumaUtils.toDecrypt(response.body());
                            isSuccess(data);
                        } catch (Exception e) {
                            Toast.makeText(mContext, "加入购物车失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        ((MainActivity) mContext).dismissLoadPop();
                        Toast.makeText(mContext, "加入购物车失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void isSuccess(String json) {

        // An empty reply makes Gson return null. The NullPointerException that follows on getCode
        // is caught by toTrolley's onSuccess.
        BaseBean bean = new Gson().fromJson(json, BaseBean.class);

        // Code 0 broadcasts the trolley action and then shows the success toast; any other code
        // shows only the failure toast.
        if (bean.getCode() == 0) {
            mContext.sendBroadcast(new Intent("com.selmedor.selmedor.trolley"));
            Toast.makeText(mContext, "加入购物车成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, "加入购物车失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inflates the quantity popup, wires minus and plus to num and its label, and shows the popup
     * centred with the activity dimmed to half alpha until it is dismissed.
     */
    private void showPop(final FirstGoodsBean.DataBean goods, final boolean buyNow) {

        // Resets the quantity so every popup starts at 1 instead of keeping the previous row's
        // choice.
        num = 1;

        View view = LayoutInflater.from(mContext).inflate(R.layout.pop_add_num, null, false);

        TextView tvSub = view.findViewById(R.id.tv_pop_sub);
        final TextView tvNum = view.findViewById(R.id.tv_pop_num);
        tvNum.setText("" + num);
        TextView tvAdd = view.findViewById(R.id.tv_pop_add);
        Button button = view.findViewById(R.id.bt_pop);

        tvSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lower bound: 2 becomes 1, but 1 stays 1.
                if (num > 1) {
                    num--;
                    tvNum.setText("" + num);
                }
            }
        });

        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                num++;
                tvNum.setText("" + num);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first runs the dismiss listener, which restores full window alpha
                // before payment opens or the cart request starts.
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }

                if (buyNow) {
                    // Buy-now skips the cart. One GoodsParamBean carries the id, the chosen
                    // quantity, the cover, both prices and the name.
                    List<GoodsParamBean> paramBeans = new ArrayList<>();
                    GoodsParamBean bean = new GoodsParamBean();
                    bean.setId(goods.getId());
                    bean.setNumber(num);
                    bean.setGoods_img(goods.getCover());
                    bean.setGoods_price(goods.getShop_price());
                    bean.setMarket_price(goods.getMarket_price());
                    bean.setGoods_name(goods.getGoods_name());
                    paramBeans.add(bean);

                    Intent intent = new Intent(mContext, PaymentActivity.class);
                    Bundle bundle = new Bundle();
                    // The cast is needed because putSerializable takes a Serializable, and the
                    // list built above is an ArrayList, which is one.
                    bundle.putSerializable("param", (Serializable) paramBeans);
                    intent.putExtras(bundle);
                    intent.putExtra("type", 1);
                    mContext.startActivity(intent);
                } else {
                    toTrolley(goods.getId(), num);
                }
            }
        });

        // The final true makes the popup focusable, so it takes input from the activity while it
        // is shown.
        pop = new PopupWindow(view,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//这样设置才能点击屏幕外dismiss窗口
        pop.setFocusable(true);//设置弹出窗口可获取焦点
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        pop.setOutsideTouchable(true);//设置外部可点击
        pop.setTouchable(true);//设置窗口可点击
        // Dims the window before showing the popup. The dismiss listener set below restores alpha
        // 1, so any way of closing the popup, outside taps included, undoes the dim.
        backgroundAlpha(0.5f);
        pop.showAtLocation(LayoutInflater.from(mContext).inflate(R.layout.activity_main, null), Gravity.CENTER, 0, 0);
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha 透明度
     */
    public void backgroundAlpha(float bgAlpha) {
        // Changes the alpha of the whole activity window. The modified attributes must be written
        // back with setAttributes to take effect.
        WindowManager.LayoutParams lp = ((MainActivity) mContext).getWindow()
                .getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        ((MainActivity) mContext).getWindow().setAttributes(lp);
    }
}
