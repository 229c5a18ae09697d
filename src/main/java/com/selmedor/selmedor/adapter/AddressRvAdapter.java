/*
 * Shows the user's saved addresses and lets each row set a default, delete, edit or, when flag is
 * true, be picked and sent back to the caller. Default and delete go through toChange, which posts
 * an encrypted JSON request and hands the decrypted reply to isSuccess. On code 0, isSuccess asks
 * the hosting AddressActivity to reload, and new data is expected back through setList. The casts
 * in isSuccess and in the row click require the Context to be an AddressActivity.
 */
package com.selmedor.selmedor.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.AddAddressActivity;
import com.selmedor.selmedor.activity.AddressActivity;
import com.selmedor.selmedor.activity.PaymentActivity;
import com.selmedor.selmedor.bean.AddressBean;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddressRvAdapter extends RecyclerView.Adapter<AddressRvAdapter.ViewHolder> {

    /**
     * Used for inflation, starting activities, toasts and the casts back to AddressActivity.
     */
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied; setList swaps it for another list.
     */
    private List<AddressBean.DataBean> list;
    /**
     * Only the row click reads this; when it is false, tapping a row does nothing.
     */
    private boolean flag;//true 为购买的时候进来

    public AddressRvAdapter(Context mContext, List<AddressBean.DataBean> list, boolean flag) {
        this.mContext = mContext;
        this.list = list;
        this.flag = flag;
        // Fetched once here and reused for every row in onCreateViewHolder.
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the root's layout params apply.
        View view = inflater.inflate(R.layout.item_rv_address, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int i) {
        // Captured as final so the listeners below act on this row. They are set again on every
        // bind, so a recycled holder never keeps an earlier row's id.
        final AddressBean.DataBean dataBean = list.get(i);
        holder.tvName.setText(dataBean.getUser_name());
        holder.tvPhone.setText(dataBean.getMobile());
        // The parts are joined with no separator: province "A", city "B", area "C" and address "D"
        // give "ABCD", and a null part prints as "null".
        holder.tvAddress.setText(dataBean.getProvince() + dataBean.getCity() + dataBean.getArea() + dataBean.getAddress());
        // Only 1 marks the default. Setting the state in both branches stops a recycled view from
        // keeping the previous row's state.
        if (dataBean.getIs_default() == 1) {
            holder.ivDefault.setSelected(true);
        } else {
            holder.ivDefault.setSelected(false);
        }
        holder.llDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same request as delete; only the type value sent to the server differs.
                toChange(dataBean.getId(), "default");
            }
        });
        holder.llDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toChange(dataBean.getId(), "del");
            }
        });
        holder.llEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddAddressActivity.class);
                Bundle bundle = new Bundle();
                // The whole bean is passed so the edit screen can fill its fields, which needs
                // DataBean to be Serializable.
                bundle.putSerializable("address", dataBean);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flag) {
                    // PaymentActivity is not started here; the intent only carries the chosen
                    // address back as result data with result code 1.
                    Intent intent = new Intent(mContext, PaymentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("address", dataBean);
                    intent.putExtras(bundle);
                    ((AddressActivity) mContext).setResult(1, intent);
                    ((AddressActivity) mContext).finish();
                }
            }
        });
    }

    /**
     * Redraws every row; no per-item change is reported.
     */
    public void setList(List<AddressBean.DataBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Throws if list is null, so callers must pass a list, even an empty one.
        return list.size();
    }

    private void toChange(int id, String type) {
        Map<String, Object> map = new HashMap<>();
        // Falls back to -1 when no user id is stored.
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("id", id);
        map.put("type", type);
        // The JSON string is encrypted by HumaUtils before upload, and the reply is decrypted the
        // same way in onSuccess.
        JSONObject jsonObject = new JSONObject(map);
        // Tagged with this adapter so OkGo can cancel the request by tag.
        OkGo.<String>post("https://api.shop.example/api/v3/userAddress").tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // An exception from decrypting or parsing ends here, so the list stays as
                        // it is and the failure toast shows.
                        try {
                            isSuccess(HumaUtils.toDecrypt(response.body()));
                        } catch (Exception e) {
                            Toast.makeText(mContext, "操作失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Any code other than 0 shows the failure toast. If Gson throws, or returns null for an empty
     * body, the exception reaches the catch in onSuccess and the same toast shows.
     */
    private void isSuccess(String json) {
        Gson gson = new Gson();
        BaseBean baseBean = gson.fromJson(json, BaseBean.class);
        switch (baseBean.getCode()) {
            case 0:
                ((AddressActivity) mContext).getData();
                break;
            default:
                Toast.makeText(mContext, "操作失败", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Looks up each child view once per inflated row, so binding only sets values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName, tvPhone, tvAddress;
        private LinearLayout llDefault, llEdit, llDelete;
        private ImageView ivDefault;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_item_name);
            tvPhone = (TextView) itemView.findViewById(R.id.tv_item_phone);
            tvAddress = (TextView) itemView.findViewById(R.id.tv_item_address);
            llDefault = (LinearLayout) itemView.findViewById(R.id.ll_item_default);
            ivDefault = (ImageView) itemView.findViewById(R.id.iv_item_default);
            llEdit = (LinearLayout) itemView.findViewById(R.id.ll_item_edit);
            llDelete = (LinearLayout) itemView.findViewById(R.id.ll_item_delete);
        }
    }
}
