/*
 * Lets a user reset their password by phone in two steps: request a verification code, then submit
 * the code with a new password. Clicks are routed through onClick. The code button checks the
 * phone and calls getCode, whose decrypted reply goes to isGet; on code 0, isGet starts a
 * 120-second TimeCount that locks and relabels the button. The update button runs isAdd's field
 * checks before toUpdate posts phone, code and password, and isSuccess handles that reply. Both
 * requests build a JSONObject from a HashMap, pass it through HumaUtils.toEncrypt, and run the
 * reply body through HumaUtils.toDecrypt before Gson parses it into a BaseBean.
 */
package com.selmedor.selmedor.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.selmedor.selmedor.utils.ToolsUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Description: 忘记密码
 */
public class ForgetActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvTitle;
    private ImageView ivBack;
    private EditText etPhone;
    private EditText etCode;
    /**
     * The code button is shared by onClick, both getCode callbacks, isGet and TimeCount, which all
     * change whether it is clickable, its label or its colours.
     */
    private Button btCode;
    private EditText etPassword;
    private EditText etPasswordAgain;
    private Button btUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);
        initView();
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title_title);
        tvTitle.setText("修改密码");
        ivBack = (ImageView) findViewById(R.id.iv_title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(this);
        etPhone = (EditText) findViewById(R.id.et_forget_phone);
        // Fills in the phone field only when the stored "phone" preference is not an empty string.
        if (!MyApp.imp_mSharedPref.getSharePrefString("phone").equals("")) {
            etPhone.setText(MyApp.imp_mSharedPref.getSharePrefString("phone"));
        }
        etCode = (EditText) findViewById(R.id.et_forget_code);
        btCode = (Button) findViewById(R.id.bt_forget_code);
        btCode.setOnClickListener(this);
        etPassword = (EditText) findViewById(R.id.et_forget_password);
        etPasswordAgain = (EditText) findViewById(R.id.et_forget_aiain);
        btUpdate = (Button) findViewById(R.id.bt_forget_update);
        btUpdate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back://返回
                finish();
                break;
            case R.id.bt_forget_code://验证码
                if (!ToolsUtils.checkPhone(etPhone.getText().toString())) {
                    showToast("请输入正确的手机号");
                } else {
                    // Disabled before the request so repeated taps cannot send a second request
                    // while one is pending; both getCode callbacks make it clickable again.
                    btCode.setClickable(false);
                    getCode();
                }
                break;
            case R.id.bt_forget_update://修改密码
                if (isAdd()) {
                    toUpdate();
                }
                break;
        }
    }

    //获取验证码
    private void getCode() {
        HashMap<String, String> map = new HashMap<>();
        map.put("mobile", etPhone.getText().toString());
        map.put("type", "reset");
        JSONObject jsonObject = new JSONObject(map);
        OkGo.<String>post("https://api.mall.example/api/v1/sendSms")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        btCode.setClickable(true);
                        // Any exception while decrypting or parsing the reply, including a null
                        // bean reaching getCode in isGet, is caught here and shows the send-failed
                        // toast.
                        try {
                            isGet(HumaUtils.toDecrypt(response.body()));
                        } catch (Exception e) {
                            showToast("发送失败");
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // No toast is shown on this path; the button only becomes clickable again
                        // so the user can retry.
                        super.onError(response);
                        btCode.setClickable(true);
                    }
                });
    }

    //判断验证码获取结果
    private void isGet(String string) {
        Gson gson = new Gson();
        BaseBean bean = gson.fromJson(string, BaseBean.class);
        // Code 0 is the only success value; any other code shows the failure toast and leaves the
        // button clickable, as onSuccess set it.
        if (bean.getCode() == 0) {
            showToast("发送成功");
            // Stays unclickable until the countdown's onFinish.
            btCode.setClickable(false);
            btCode.setText("重新发送（" + 120 + "）");
            btCode.setBackgroundResource(R.drawable.bt_background_gray);
            btCode.setTextColor(Color.parseColor("#666666"));
            // 120000 ms in total, ticking every 1000 ms; onTick updates the countdown text and
            // onFinish restores the button.
            TimeCount timeCount = new TimeCount(120000, 1000);
            timeCount.start();
        } else {
            showToast("发送失败");
        }

    }

    private class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 119400 ms remaining shows 119; the starting label of
            // 120 was already set by isGet before the timer started.
            btCode.setText("重新发送（" + millisUntilFinished / 1000 + "）");
        }

        @Override
        public void onFinish() {
            // Restores the white text and normal background that isGet replaced with the gray
            // style.
            btCode.setText("重新发送");
            btCode.setClickable(true);
            btCode.setTextColor(Color.parseColor("#ffffff"));
            btCode.setBackgroundResource(R.drawable.bt_background);
        }
    }

    //判断是否能提交
    private boolean isAdd() {
        // The checks run in order and stop at the first failure, so only one toast appears and b
        // stays false unless every check passes.
        boolean b = false;
        if (!ToolsUtils.checkPhone(etPhone.getText().toString())) {
            showToast("请输入正确的手机号");
        } else if (etCode.getText().toString().equals("")) {
            showToast("请输入验证码");
        } else if (etPassword.getText().toString().equals("")) {
            showToast("请输入密码(6位数字)");
        } else if (etPassword.getText().toString().length() < 6) {
            showToast("请输入6位密码");
        } else if (etPasswordAgain.getText().toString().equals("")) {
            showToast("请再次输入密码(6位数字)");
        } else if (etPasswordAgain.getText().toString().length() < 6) {
            showToast("请再次输入6位密码");
        } else if (!etPassword.getText().toString().equals(etPasswordAgain.getText().toString())) {
            showToast("两次输入的密码不一致");
        } else {
            b = true;
        }
        return b;
    }

    //修改密码
    private void toUpdate() {
        // The loading popup is dismissed in both the success and error callbacks.
        showLoadPop();
        HashMap<String, String> map = new HashMap<>();
        map.put("mobile", etPhone.getText().toString());
        map.put("code", etCode.getText().toString());
        map.put("password", etPassword.getText().toString());
        JSONObject jsonObject = new JSONObject(map);
        OkGo.<String>post("https://api.mall.example/api/v1/resetPassword")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        dismissLoadPop();
                        // A decrypt or parse failure, including a null bean, shows the same
                        // failure toast as a non-zero code.
                        try {
                            isSuccess(HumaUtils.toDecrypt(response.body()));
                        } catch (Exception e) {
                            showToast("修改失败");
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        dismissLoadPop();
                        showToast("修改失败");
                    }
                });
    }

    //判断修改结果
    private void isSuccess(String string) {
        Gson gson = new Gson();
        BaseBean bean = gson.fromJson(string, BaseBean.class);
        if (bean.getCode() == 0) {
            showToast("修改成功");
            // On success the new password is stored under the "key" preference before the activity
            // closes.
            MyApp.imp_mSharedPref.putSharePrefString("key", etPassword.getText().toString());
            finish();
        } else {
            showToast("修改失败");
        }
    }
}
