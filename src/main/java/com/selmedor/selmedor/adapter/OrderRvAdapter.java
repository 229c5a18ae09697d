/*
 * Binds each order row: a type label, a status label with the action buttons that status allows,
 * the paid amount, and an inner list of the order's items. Cancel, confirm receipt, delete and
 * shipping request each open a centered confirmation popup through showPop, and its confirm button
 * calls one of four request methods. Each of those methods posts the user id, token and order sn
 * as encrypted JSON and hands the decrypted reply to isSuccess, which asks the hosting
 * OrderActivity to reload on code 0. The popup dims the activity window while it shows, and the
 * dismiss listener restores it, so the host Context must be an OrderActivity. Pay, logistics and
 * the row tap open other activities directly.
 */
package com.selmedor.selmedor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.CheckActivity;
import com.selmedor.selmedor.activity.OrderActivity;
import com.selmedor.selmedor.activity.OrderDetailActivity;
import com.selmedor.selmedor.activity.PayActivity;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.OrderBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OrderRvAdapter extends RecyclerView.Adapter<OrderRvAdapter.ViewHolder> {

    /**
     * Used to start activities and, by cast, as an OrderActivity for window dimming and refresh; a
     * Context of any other class makes those casts throw ClassCastException.
     */
    private Context mContext;
    /**
     * Orders to show, one row each; replaced whole by setList, and it must not be null, since
     * getItemCount reads its size.
     */
    private List<OrderBean.DataBean> list;
    private LayoutInflater inflater;

    public OrderRvAdapter(Context mContext, List<OrderBean.DataBean> list) {
        this.mContext = mContext;
        this.list = list;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public OrderRvAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_rv_order, parent, false);
        return new OrderRvAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final OrderRvAdapter.ViewHolder holder, final int position) {
        // Every listener set below captures this order, so a click acts on the order most recently
        // bound to the holder.
        final OrderBean.DataBean order = list.get(position);
        // Type only picks the row label; a type outside 1 to 5 leaves tvWhich untouched, so a
        // recycled row keeps the label it showed before.
        int type = order.getType();
        if (type == 1) {
            //商城订单
            holder.tvWhich.setText("商城订单");
        } else if (type == 2) {
            //晋升订单
            holder.tvWhich.setText("晋升订单");
        } else if (type == 3) {
            //团购订单
            holder.tvWhich.setText("团购订单");
        } else if (type == 4) {
            //拍卖订单
            holder.tvWhich.setText("拍卖订单");
        } else if (type == 5) {
            //拍卖保证金订单
            holder.tvWhich.setText("拍卖押金");
        }

        // Clear the status and hide every action button first. Holders are recycled, and the
        // branches below only set them, so without this a row would keep a previous order's.
        holder.tvStatus.setText("");
        holder.btCancel.setVisibility(View.GONE);
        holder.btPay.setVisibility(View.GONE);
        holder.btSend.setVisibility(View.GONE);
        holder.btCheck.setVisibility(View.GONE);
        holder.btTrue.setVisibility(View.GONE);
        holder.btDelete.setVisibility(View.GONE);


        int order_status = order.getOrder_status();
        // Each status branch also requires type != 5, so deposit orders match none of them and
        // keep the cleared status and all buttons hidden. Status 1 shows cancel and pay.
        if (order_status == 1 && type != 5) {
            //待支付
            holder.tvStatus.setText("待支付");
            //取消订单 支付
            holder.btCancel.setVisibility(View.VISIBLE);
            holder.btPay.setVisibility(View.VISIBLE);
        } else if (order_status == 2 && type != 5) {
            //待发货
            holder.tvStatus.setText("待发货");
            // The shipping-request button appears only while getUser_allow_delivery() is 0; any
            // other value leaves just the status text.
            if (order.getUser_allow_delivery() == 0) {
                //可以申请发货
                holder.btSend.setVisibility(View.VISIBLE);
            }
        } else if (order_status == 3 && type != 5) {
            //待收货
            holder.tvStatus.setText("待收货");
            //查看物流 确认收货
            holder.btCheck.setVisibility(View.VISIBLE);
            holder.btTrue.setVisibility(View.VISIBLE);
        } else if (order_status == 5 && type != 5) {
            //已完成
            //删除订单
            holder.tvStatus.setText("已完成");
            holder.btDelete.setVisibility(View.VISIBLE);
        } else if (order_status == 9 && type != 5) {
            //已取消
            //删除订单
            holder.btDelete.setVisibility(View.VISIBLE);
            holder.tvStatus.setText("已取消");
        }

        // Runs after the status block so it overrides it: a type 3 order whose getStatus() is 3
        // loses every button and shows its own label, whatever order_status is. Placed above the
        // status block, it would let those branches show buttons again. Status 4 and any unlisted
        // code reach here with the cleared state.
        if (order.getType() == 3 && order.getStatus() == 3) {
            //拼团失败
            holder.btCancel.setVisibility(View.GONE);
            holder.btPay.setVisibility(View.GONE);
            holder.btSend.setVisibility(View.GONE);
            holder.btCheck.setVisibility(View.GONE);
            holder.btTrue.setVisibility(View.GONE);
            holder.btDelete.setVisibility(View.GONE);
            holder.tvStatus.setText("未成团");
        }

        // Amounts are held in cents and the double is appended as is: 1999 shows as ¥19.99 and
        // 2000 as ¥20.0.
        holder.tvMoney.setText("¥" + order.getPay_amount() / 100.0);

        // The inner list sits inside a row of a scrolling list, so nested scrolling is turned off
        // to leave scrolling to the outer list. A fresh layout manager and OrderItemRvAdapter are
        // built on every bind and fed the whole order.
        holder.rv.setNestedScrollingEnabled(false);
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        holder.rv.setLayoutManager(manager);
        OrderItemRvAdapter adapter = new OrderItemRvAdapter(mContext, order);
        holder.rv.setAdapter(adapter);

        // Listeners are replaced on every bind. Cancel, send, confirm and delete go through
        // showPop with codes 1, 4, 2 and 3, and nothing is posted until the popup's confirm button
        // is pressed.
        holder.btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //取消订单
                showPop(1, order.getSn());
            }
        });

        holder.btPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //支付
                Intent intent = new Intent(mContext, PayActivity.class);
                // PayActivity reads the sn under "number" and the order amount under "money".
                intent.putExtra("number", order.getSn());
                intent.putExtra("money", order.getOrder_amount());
                mContext.startActivity(intent);
            }
        });

        holder.btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //发货
                showPop(4, order.getSn());
            }
        });

        holder.btCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //查看物流
                Intent intent = new Intent(mContext, CheckActivity.class);
                intent.putExtra("number", order.getSn());
                mContext.startActivity(intent);
            }
        });

        holder.btTrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //确认收货
                showPop(2, order.getSn());

            }
        });

        holder.btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //删除订单
                showPop(3, order.getSn());
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere else on the row serializes the whole DataBean under "data" for
                // OrderDetailActivity, so DataBean must stay Serializable.
                Intent intent = new Intent(mContext, OrderDetailActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("data", order);
                intent.putExtras(b);
                mContext.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Keeps the caller's list reference without copying it and rebinds every row.
     */
    public void setList(List<OrderBean.DataBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * Posts user id (-1 when none is stored), token and sn as encrypted JSON. The request is
     * tagged with this adapter so OkGo can cancel it by tag. The reply is decrypted and then
     * checked by isSuccess. If decrypting or parsing throws, the exception is caught and the same
     * failure toast shows.
     */
    private void toClose(String sn) {
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        params.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        params.put("sn", sn);
        JSONObject json = new JSONObject(params);

        OkGo.<String>post("https://api.shop.example/api/v1/closeOrder").tag(this).upJson(HumaUtils.toEncrypt(json.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        String body = null;
                        try {
                            body = HumaUtils.toDecrypt(response.body());
                            isSuccess(body);
                        } catch (Exception e) {
                            Toast.makeText(mContext, "操作失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Parses the decrypted reply as BaseBean and branches on its code. Code 0 makes the
     * OrderActivity reload its orders, so rows update from the server; any other code shows the
     * failure toast. A body that Gson reads as null, such as an empty string, makes getCode throw,
     * and that exception lands in the caller's catch, which shows the same toast.
     */
    private void isSuccess(String body) {
        Gson gson = new Gson();
        BaseBean bean = gson.fromJson(body, BaseBean.class);
        int code = bean.getCode();
        if (code == 0) {
            //操作成功
            ((OrderActivity) mContext).RefreshData();
        } else {
            //操作失败
            Toast.makeText(mContext, "操作失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same request, reply handling and failure toast as toClose, on the endpoint that records the
     * user's shipping request; reached from confirm code 4.
     */
    private void toSend(String sn) {
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        params.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        params.put("sn", sn);
        JSONObject json = new JSONObject(params);

        OkGo.<String>post("https://api.shop.example/api/v3/setOrderAllowDelivery").tag(this).upJson(HumaUtils.toEncrypt(json.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        String body = null;
                        try {
                            body = HumaUtils.toDecrypt(response.body());
                            isSuccess(body);
                        } catch (Exception e) {
                            Toast.makeText(mContext, "操作失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Same as toClose, on the endpoint that records receipt of the goods; reached from confirm
     * code 2.
     */
    private void toTrue(String sn) {
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        params.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        params.put("sn", sn);
        JSONObject json = new JSONObject(params);

        OkGo.<String>post("https://api.shop.example/api/v3/setOrderDelivery").tag(this).upJson(HumaUtils.toEncrypt(json.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        String body = null;
                        try {
                            body = HumaUtils.toDecrypt(response.body());
                            isSuccess(body);
                        } catch (Exception e) {
                            Toast.makeText(mContext, "操作失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Same as toClose, on the endpoint that deletes the order; reached from confirm code 3.
     */
    private void toDelete(String sn) {
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        params.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        params.put("sn", sn);
        JSONObject json = new JSONObject(params);

        OkGo.<String>post("https://api.shop.example/api/v3/delOrder").tag(this).upJson(HumaUtils.toEncrypt(json.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        String body = null;
                        try {
                            body = HumaUtils.toDecrypt(response.body());
                            isSuccess(body);
                        } catch (Exception e) {
                            Toast.makeText(mContext, "操作失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    /**
     * Latest popup opened by showPop; each call overwrites it, and the dialog buttons dismiss
     * whatever it points to when pressed.
     */
    private PopupWindow pop;

    /**
     * The code picks both the prompt and, on confirm, the request that runs: 1 close, 2 confirm
     * receipt, 3 delete, 4 shipping request. A code outside 1 to 4 gives an empty prompt and a
     * confirm button that only closes the popup.
     */
    private void showPop(final int type, final String sn) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.pop, null, false);
        TextView tvPop = (TextView) view.findViewById(R.id.tv_pop);
        Button btPopCancel = (Button) view.findViewById(R.id.bt_pop_cancel);
        Button btPopTrue = (Button) view.findViewById(R.id.bt_pop_true);

        if (type == 1) {
            tvPop.setText("是否确认取消该订单？");
        } else if (type == 2) {
            tvPop.setText("是否确认收货？");
        } else if (type == 3) {
            tvPop.setText("是否确认删除该订单？");
        } else if (type == 4) {
            tvPop.setText("是否确认发货？");
        }

        btPopCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
            }
        });

        btPopTrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first fires the dismiss listener, which restores the window alpha
                // before the request is sent.
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                if (type == 1) {
                    //取消订单
                    toClose(sn);
                } else if (type == 2) {
                    //收货
                    toTrue(sn);
                } else if (type == 3) {
                    //删除
                    toDelete(sn);
                } else if (type == 4) {
                    //发货
                    toSend(sn);
                }
            }
        });

        // The popup is focusable and accepts outside touches, with a transparent background
        // drawable set, so it can be closed without either button; any close runs the dismiss
        // listener.
        pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pop.setFocusable(true);
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        pop.setOutsideTouchable(true);
        pop.setTouchable(true);
        // Dims the host window to half opacity; the dismiss listener below sets it back to 1
        // however the popup closes.
        backgroundAlpha(0.5f);
        View rootview = LayoutInflater.from(mContext).inflate(R.layout.activity_main, null);
        pop.showAtLocation(rootview, Gravity.CENTER, 0, 0);
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            //在dismiss中恢复透明度
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
    }

    /**
     * 设置添加屏幕的背景透明度
     */
    public void backgroundAlpha(float bgAlpha) {
        // Changes the alpha of the whole activity window, not of the popup; the cast requires
        // mContext to be an OrderActivity.
        WindowManager.LayoutParams lp = ((OrderActivity) mContext).getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        ((OrderActivity) mContext).getWindow().setAttributes(lp);
    }


    /**
     * Looks up the row's views once per inflated layout, so binding does no view lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvWhich, tvStatus, tvMoney;
        private RecyclerView rv;
        private Button btCancel, btPay, btSend, btCheck, btTrue, btDelete;

        public ViewHolder(View view) {
            super(view);
            tvWhich = (TextView) view.findViewById(R.id.tv_item_which);
            tvStatus = (TextView) view.findViewById(R.id.tv_item_status);
            rv = (RecyclerView) view.findViewById(R.id.rv_item);
            tvMoney = (TextView) view.findViewById(R.id.tv_item_money);
            btCancel = (Button) view.findViewById(R.id.bt_item_cancel);
            btPay = (Button) view.findViewById(R.id.bt_item_pay);
            btSend = (Button) view.findViewById(R.id.bt_item_send);
            btCheck = (Button) view.findViewById(R.id.bt_item_check);
            btTrue = (Button) view.findViewById(R.id.bt_item_true);
            btDelete = (Button) view.findViewById(R.id.bt_item_delete);
        }

    }

}
