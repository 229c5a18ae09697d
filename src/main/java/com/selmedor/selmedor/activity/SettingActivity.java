/*
 * Settings screen: each row opens another activity, and the title back arrow closes this one.
 * initView registers this activity as the click listener for the back arrow and five rows, and
 * onClick dispatches on the clicked view id.
 */
package com.selmedor.selmedor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.R;

//设置页
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle;
    private ImageView ivBack;
    private LinearLayout llMul;
    private LinearLayout llMag;
    private LinearLayout llUs;
    private LinearLayout llGroup;
    private LinearLayout llBiding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        tvTitle = findViewById(R.id.tv_title_title);
        tvTitle.setText("设置");
        ivBack = findViewById(R.id.iv_title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(this);
        llMul = findViewById(R.id.ll_setting_mul);
        llMul.setOnClickListener(this);
        llMag = findViewById(R.id.ll_setting_mag);
        llMag.setOnClickListener(this);
        llUs = findViewById(R.id.ll_setting_us);
        llUs.setOnClickListener(this);
        llGroup = findViewById(R.id.ll_setting_group);
        llGroup.setOnClickListener(this);
        llBiding = findViewById(R.id.ll_setting_bidding);
        llBiding.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.ll_setting_mul://修改密码
                // Password change opens ForgetActivity with no extras.
                Intent intent = new Intent(this, ForgetActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_setting_mag:
                // Opens MessageActivity with no extras.
                Intent intent_message = new Intent(this, MessageActivity.class);
                startActivity(intent_message);
                break;
            case R.id.ll_setting_us:
                // Three rows open TextActivity and differ only in their extras: the keys about_us,
                // team_rule and bidding_rule, each paired with a title string.
                Intent intent_us = new Intent(this, TextActivity.class);
                intent_us.putExtra("key", "about_us");
                intent_us.putExtra("title", "关于我们");
                startActivity(intent_us);
                break;
            // Same pattern as the row above, with the team_rule key.
            case R.id.ll_setting_group://拼团规则
                Intent intent_group = new Intent(this, TextActivity.class);
                intent_group.putExtra("key", "team_rule");
                intent_group.putExtra("title", "拼团规则");
                startActivity(intent_group);
                break;
            // Same pattern again, with the bidding_rule key.
            case R.id.ll_setting_bidding://竞买规则
                Intent intent_bidding = new Intent(this, TextActivity.class);
                intent_bidding.putExtra("key", "bidding_rule");
                intent_bidding.putExtra("title", "竞买规则");
                startActivity(intent_bidding);
                break;
        }
    }
}
