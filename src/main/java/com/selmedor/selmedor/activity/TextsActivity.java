/*
 * Shows one of two bundled texts from string resources, chosen by the integer type extra, with a
 * back arrow that closes the screen; no network request is made.
 */
package com.selmedor.selmedor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.R;

/**
 * 注册：用户协议、隐私政策
 */
public class TextsActivity extends BaseActivity {

    private TextView tvTitle;
    private ImageView ivBack;
    private TextView tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_texts);
        initView();
    }

    //初始化控件
    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title_title);
        ivBack = (ImageView) findViewById(R.id.iv_title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv = (TextView) findViewById(R.id.tv_texts);
        // The extra defaults to 1, so a caller that omits it gets the registration agreement; any
        // other value, not just 2, shows the privacy policy.
        int type = getIntent().getIntExtra("type", 1);
        if (type == 1) {
            tvTitle.setText("用户注册协议");
            tv.setText(R.string.text1);
        } else {
            tvTitle.setText("隐私政策");
            tv.setText(R.string.text2);
        }
    }
}
