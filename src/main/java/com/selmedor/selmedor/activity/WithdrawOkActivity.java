/*
 * Shows the confirmation page after a successful withdrawal. Its number and amount fields come
 * from the "number" and "money" string extras set by WithdrawActivity, and the back icon and the
 * bottom button both just finish the screen.
 */
package com.selmedor.selmedor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.R;

public class WithdrawOkActivity extends BaseActivity {

    private TextView tvTitle, tvNumber, tvMoney;
    private ImageView ivBack;
    private Button bt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_ok);
        initView();
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_title_title);
        tvTitle.setText("提现成功");
        ivBack = findViewById(R.id.iv_title_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ivBack.setVisibility(View.VISIBLE);

        tvNumber = findViewById(R.id.tv_withdraw_number);
        tvNumber.setText(getIntent().getStringExtra("number"));
        tvMoney = findViewById(R.id.tv_withdraw_money);
        // The amount is shown as received with only the ¥ sign added, so a typed 50 appears as
        // ¥50.
        tvMoney.setText("¥" + getIntent().getStringExtra("money"));

        bt = findViewById(R.id.bt_withdraw);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
