/*
 * Team screen that shows the earnings carried in the LoginBean.DataBean passed as the "data"
 * extra. It also shows one of several sections, chosen by the integer "type" stored in
 * MyApp.imp_mSharedPref. onCreate reads the extra before initView, because initView and the
 * withdraw handler both dereference it. Clicks open the team list, withdrawal or promotion
 * screens, while the back arrow and the advanced button close the screen.
 */
package com.selmedor.selmedor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.bean.LoginBean;

//团队页
public class TeamActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle;
    private ImageView ivBack;
    /**
     * Read from the intent in onCreate. It must be non-null, since initView reads it
     * unconditionally.
     */
    private LoginBean.DataBean data;
    private LinearLayout llTeam;
    private TextView tvTeam;
    private TextView tvMoney;
    private TextView tvGet;
    private TextView tvWait;
    private Button bt;
    private LinearLayout llPromote;
    private Button btPromote;
    private LinearLayout llAdvance;
    private TextView tvAdvance;
    private Button btAdvance;
    private TextView tvOutline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team);
        data = (LoginBean.DataBean) getIntent().getSerializableExtra("data");
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        tvTitle = findViewById(R.id.tv_title_title);
        tvTitle.setText("我的团队");
        ivBack = findViewById(R.id.iv_title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(this);
        llTeam = findViewById(R.id.ll_team_team);
        llTeam.setOnClickListener(this);
        tvTeam = findViewById(R.id.tv_team_team);
        tvMoney = findViewById(R.id.tv_team_money);
        // Amounts are divided by 100.0 for display, so 12345 shows as 123.45 and 1230 as 12.3,
        // with no fixed number of decimals.
        tvMoney.setText("我的总计收益：" + data.getMoney_total() / 100.0);
        tvGet = findViewById(R.id.tv_team_get);
        tvGet.setText("已提现金额：" + data.getMoney_expend() / 100.0);
        tvWait = findViewById(R.id.tv_team_wait);
        tvWait.setText("待提现金额：" + data.getMoney_remain() / 100.0);
        bt = findViewById(R.id.bt_team_withdraw);
        bt.setOnClickListener(this);
        llPromote = findViewById(R.id.ll_team_promote);
        btPromote = findViewById(R.id.bt_team_promote);
        btPromote.setOnClickListener(this);
        llAdvance = findViewById(R.id.ll_team_advanced);
        tvAdvance = findViewById(R.id.tv_team_advanced);
        btAdvance = findViewById(R.id.bt_team_advanced);
        btAdvance.setOnClickListener(this);
        tvOutline = findViewById(R.id.tv_team_outline);


        // Only types 1 to 4 reveal a section. Type 1 shows up_remain_count, types 2 and 3 show the
        // team count, type 3 also shows offline income when is_offline_admin is 1, and type 4
        // shows the promote section. Any other value leaves every section with the visibility the
        // layout gives it.
        if (MyApp.imp_mSharedPref.getSharePrefInteger("type") == 1) {
            llAdvance.setVisibility(View.VISIBLE);
            tvAdvance.setText("晋升代理需" + data.getUp_remain_count() + "人");
        } else if (MyApp.imp_mSharedPref.getSharePrefInteger("type") == 2) {
            llTeam.setVisibility(View.VISIBLE);
            tvTeam.setText(data.getTeam_count() + "");
        } else if (MyApp.imp_mSharedPref.getSharePrefInteger("type") == 3) {
            llTeam.setVisibility(View.VISIBLE);
            tvTeam.setText(data.getTeam_count() + "");
            if (data.getIs_offline_admin() == 1) {
                tvOutline.setVisibility(View.VISIBLE);
                // Uses the same divide-by-100 display as the other amounts.
                tvOutline.setText("线下收益：" + data.getArea_order_award() / 100.0);
            }
        } else if (MyApp.imp_mSharedPref.getSharePrefInteger("type") == 4) {
            llPromote.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.ll_team_team:
                Intent intent_team = new Intent(this, MyTeamActivity.class);
                startActivity(intent_team);
                break;
            case R.id.bt_team_withdraw://提现
                Intent intent = new Intent(this, WithdrawActivity.class);
                // Passes the raw money_remain value rather than the divided display value, so
                // WithdrawActivity receives 12345, not 123.45.
                intent.putExtra("money",data.getMoney_remain());
                startActivity(intent);
                break;
            case R.id.bt_team_promote://立即晋升
                Intent intent_pro = new Intent(this, PromoteActivity.class);
                startActivity(intent_pro);
                break;
            // The advanced button only closes this screen, the same as the back arrow.
            case R.id.bt_team_advanced:
                finish();
                break;
        }
    }
}
