/*
 * Collects a withdrawal request. onCreate wires the title bar, account rows, amount field and
 * buttons to the onClick switch, and shows the balance passed in the "money" extra. Picking an
 * account starts AddCardActivity for a result, and onActivityResult stores the returned number and
 * name and sets type. Submitting checks that an account and an amount are present. toWithdraw then
 * posts an encrypted JSON body, and isWithdraw uses the decrypted reply to decide whether to open
 * WithdrawOkActivity.
 */
package com.selmedor.selmedor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.util.HashMap;

import org.json.JSONObject;

public class WithdrawActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle, tvAli, tvCard, tvMoney, tvWithdraw, tvAdd;
    private ImageView ivBack, ivAli, ivCard;
    private LinearLayout llAli, llCard;
    private EditText et;
    private Button bt;

    /**
     * Account number and holder name returned by AddCardActivity. Both stay empty until a result
     * arrives and are sent as account and real_name.
     */
    private String number = "";
    private String name = "";
    /**
     * Withdrawal type sent to the server, set with the picked account: 2 for the Alipay row, 1 for
     * the card row, 0 when nothing was picked.
     */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        initView();
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_title_title);
        tvTitle.setText("提现");
        ivBack = findViewById(R.id.iv_title_back);
        ivBack.setOnClickListener(this);
        ivBack.setVisibility(View.VISIBLE);

        tvAdd = findViewById(R.id.tv_title_add);
        tvAdd.setVisibility(View.VISIBLE);
        tvAdd.setOnClickListener(this);
        tvAdd.setText("规则");

        llAli = findViewById(R.id.ll_withdraw_ali);
        llAli.setOnClickListener(this);
        tvAli = findViewById(R.id.tv_withdraw_ali);
        ivAli = findViewById(R.id.iv_withdraw_ali);
        llCard = findViewById(R.id.ll_withdraw_card);
        llCard.setOnClickListener(this);
        tvCard = findViewById(R.id.tv_withdraw_card);
        ivCard = findViewById(R.id.iv_withdraw_card);
        et = findViewById(R.id.et_withdraw);
        tvMoney = findViewById(R.id.tv_withdraw_money);
        tvWithdraw = findViewById(R.id.tv_withdraw_withdraw);
        tvWithdraw.setOnClickListener(this);
        bt = findViewById(R.id.bt_withdraw_withdraw);
        bt.setOnClickListener(this);

        // The extra is an integer divided by 100 as a double: 1234 shows 12.34, 1200 shows 12.0,
        // and a missing extra shows 0.0.
        tvMoney.setText("可提现金额￥" + (double) getIntent().getIntExtra("money", 0) / 100 + "，");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;

            case R.id.tv_title_add:
                // Opens the rules text page, which is picked by the "withdraw_rule" key.
                Intent intent1 = new Intent(WithdrawActivity.this, TextActivity.class);
                intent1.putExtra("key", "withdraw_rule");
                intent1.putExtra("title", "提现规则");
                startActivity(intent1);
                break;

            case R.id.ll_withdraw_ali:
                // The server type for this row is 2, while AddCardActivity receives 1 and request
                // code 1. The two numberings are opposite.
                Intent intent2 = new Intent(WithdrawActivity.this, AddCardActivity.class);
                intent2.putExtra("type", 1);
                startActivityForResult(intent2, 1);
                break;

            // The card row sends type 2 and request code 2, and onActivityResult maps that request
            // code to server type 1.
            case R.id.ll_withdraw_card:
                Intent intent3 = new Intent(WithdrawActivity.this, AddCardActivity.class);
                intent3.putExtra("type", 2);
                startActivityForResult(intent3, 2);
                break;

            case R.id.tv_withdraw_withdraw:
                // Fills the amount field with the whole balance, formatted as on the balance line:
                // 500 becomes 5.0.
                et.setText("" + (double) getIntent().getIntExtra("money", 0) / 100);
                break;

            case R.id.bt_withdraw_withdraw:
                // Checks the displayed account texts rather than type. onActivityResult fills
                // exactly one of them, so either being non-empty means an account was picked.
                if (tvAli.getText().toString().equals("") && tvCard.getText().toString().equals("")) {
                    showToast("请输入提现账号");
                    break;
                }

                // Only emptiness is checked here, and the text is sent exactly as typed.
                if (et.getText().toString().equals("")) {
                    showToast("请输入提现金额");
                    break;
                }

                toWithdraw();

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 1 signals that an account was chosen. The request code tells which field
        // shows it and which row is ticked, and the other field is cleared.
        if (requestCode == 1 && resultCode == 1) {
            type = 2;
            ivAli.setSelected(true);
            ivCard.setSelected(false);
            number = data.getStringExtra("number");
            name = data.getStringExtra("name");
            tvAli.setText(number);
            tvCard.setText("");
        } else if (requestCode == 2 && resultCode == 1) {
            type = 1;
            ivAli.setSelected(false);
            ivCard.setSelected(true);
            number = data.getStringExtra("number");
            name = data.getStringExtra("name");
            tvAli.setText("");
            tvCard.setText(number);
        }
    }

    private void toWithdraw() {
        // Both callbacks close this loading popup before doing anything else.
        showLoadPop();

        HashMap<String, Object> map = new HashMap<>();
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        // Falls back to -1 when no user id is stored.
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("type", type);
        map.put("money", et.getText().toString());
        map.put("account", number);
        map.put("real_name", name);
        JSONObject jsonObject = new JSONObject(map);

        PostRequest<String> post = OkGo.<String>post("https://api.example/api/v3/setWithdraw").tag(this);
        post.upJson(HumaUtils.toEncrypt(jsonObject.toString())).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                dismissLoadPop();
                // Decryption or parsing failures are swallowed. The popup is already closed and no
                // toast is shown.
                try {
                    String body = HumaUtils.toDecrypt(response.body());
                    isWithdraw(body);
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                dismissLoadPop();
                showToast("提现失败");
            }
        });
    }

    private void isWithdraw(String body) {
        BaseBean baseBean = new Gson().fromJson(body, BaseBean.class);
        // Code 0 means success. Any other code gets the same failure toast as a network error.
        if (baseBean.getCode() == 0) {
            showToast("提现成功");
            Intent intent = new Intent(this, WithdrawOkActivity.class);
            intent.putExtra("number", number);
            intent.putExtra("money", et.getText().toString());
            // The account number and the typed amount are passed on for display. Finishing keeps
            // back navigation from returning to the filled form.
            startActivity(intent);
            finish();
        } else {
            showToast("提现失败");
        }
    }
}
