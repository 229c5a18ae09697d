/*
 * Lets the user sign in with a phone number and password, or open the forgot-password and register
 * screens. A valid login runs onClick, then toLogin, then isGet. The request body is a JSON object
 * passed through HumaUtils.toEncrypt, and the reply goes through HumaUtils.toDecrypt before Gson
 * reads it. On success the user's token, id and other profile fields are written to
 * MyApp.imp_mSharedPref, and the activity closes itself. The list screens read the stored "id" and
 * "token" back for their own requests.
 */
package com.selmedor.selmedor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.LoginBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.selmedor.selmedor.utils.ToolsUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 此类描述的是：登录界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener{

    //手机号码输入框
    private EditText etPhone;
    //密码输入框
    private EditText etPassword;
    //登录按钮
    private Button btLogin;
    //忘记密码
    private TextView tvForget;
    //注册
    private TextView tvRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initView();
    }

    /**
     * Looks up the input fields and registers this activity as the click listener for the button
     * and both text links, so onClick must tell them apart by view id.
     */
    private void initView(){
        //手机号
        etPhone = (EditText)findViewById(R.id.et_login_phone);
        //密码
        etPassword = (EditText)findViewById(R.id.et_login_password);
        //登录按钮
        btLogin = (Button)findViewById(R.id.bt_login_login);
        btLogin.setOnClickListener(this);
        //忘记密码
        tvForget = (TextView)findViewById(R.id.tv_login_forget);
        tvForget.setOnClickListener(this);
        //注册
        tvRegister = (TextView)findViewById(R.id.tv_login_register);
        tvRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            /** 登录 **/
            case R.id.bt_login_login:
                // The phone check runs first, so a bad number gets its toast even when the
                // password is also empty. The password only has to be non-empty; its length is not
                // checked.
                if (!ToolsUtils.checkPhone(etPhone.getText().toString())){
                    showToast("请输入正确的手机号");
                }else if ( etPassword.getText().toString().equals("")){
                    showToast("请输入密码");
                }else{
                    // The keyboard is hidden with the clicked button's window token before the
                    // loading popup opens.
                    InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    toLogin();
                }
                break;
            /** 忘记密码 **/
            case R.id.tv_login_forget:
                startActivity(new Intent(this,ForgetActivity.class));
                break;
            /** 注册 **/
            case R.id.tv_login_register:
                startActivity(new Intent(this,RegisterActivity.class));
                break;
        }
    }

    /**
     * 登录
     */
    private void toLogin(){
        //开启动画
        showLoadPop();

        /**
         * 二次包装
         */
        HashMap<String, Object> map = new HashMap<String, Object>();
        // isGet reads both fields again when the reply arrives, so what gets stored is whatever
        // the fields hold at that moment.
        map.put("mobile",etPhone.getText().toString());
        map.put("password", etPassword.getText().toString());
        JSONObject jsonObject = new JSONObject(map);

        // The loading popup stays shown while the request runs, and each outcome path below ends
        // by calling dismissLoadPop.
        OkGo.<String>post("https://api.shop.example/api/v1/login")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            // Decryption and isGet share one try. A reply that fails to decrypt or
                            // parse shows the login-failed toast. If isGet had already dismissed
                            // the popup before failing, it is dismissed a second time here.
                            isGet(HumaUtils.toDecrypt(response.body()));
                        }catch (Exception e){
                            dismissLoadPop();
                            showToast("登陆失败");
                        }                    }

                    @Override
                    public void onError(Response<String> response) {
                        // A network or HTTP error gets the same toast as a rejected login.
                        super.onError(response);
                        dismissLoadPop();
                        showToast("登陆失败");
                    }
                });

    }

    /**
     * 登录请求的返回结果
     * @param result
     */
    private void isGet(String result){
        //关闭加载动画
        dismissLoadPop();
        // Only the code is read first. The full LoginBean is parsed only when the code is 0, and
        // any other code ends in the failure toast.
        int code = new Gson().fromJson(result,BaseBean.class).getCode();
        if (code == 0){
            //登录成功
            LoginBean loginBean = new Gson().fromJson(result,LoginBean.class);
            LoginBean.DataBean user = loginBean.getData();

            // The list screens later read "token" and "id", falling back to -1 when no id is
            // stored.
            MyApp.imp_mSharedPref.putSharePrefString("token",user.getToken());
            MyApp.imp_mSharedPref.putSharePrefInteger("id",user.getId());
            MyApp.imp_mSharedPref.putSharePrefString("nickname",user.getName());
            MyApp.imp_mSharedPref.putSharePrefString("head",user.getReal_img());
            MyApp.imp_mSharedPref.putSharePrefLong("create",user.getCreated());
            MyApp.imp_mSharedPref.putSharePrefString("invitation",user.getInvite());
            MyApp.imp_mSharedPref.putSharePrefInteger("type",user.getType());
            MyApp.imp_mSharedPref.putSharePrefInteger("new",user.getIs_new());
            // The typed password is stored under "key" and the typed phone number under "phone".
            MyApp.imp_mSharedPref.putSharePrefString("key",etPassword.getText().toString());
            MyApp.imp_mSharedPref.putSharePrefString("phone",etPhone.getText().toString());

            // The alias is the mobile number returned by the server, not the typed one, and 1 is
            // passed as the sequence number.
            JPushInterface.setAlias(this,1,user.getMobile());

            // Closing returns to whichever screen started the login.
            this.finish();
        }else{
            showToast("登陆失败");
        }
    }
}
