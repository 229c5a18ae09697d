/*
 * Runs the launch screen. onCreate starts two independent POST requests whose JSON bodies go
 * through HumaUtils.toEncrypt. The advert request decrypts its reply and either loads the first
 * banner into the image view with Glide or falls back to a bundled drawable. The status request
 * moves on through toNext when the reply's code is 1, closes the screen otherwise, and reissues
 * itself after every network error. showAgreementDialog builds a dimmed consent dialog whose OK
 * button leads into the same toNext path and whose cancel button closes the screen.
 */
package com.selmedor.selmedor.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.MainActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.bean.BannerBean;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {

    /**
     * Holds both the loaded banner and the fallback background. It is set in onCreate before
     * either request starts, so the callbacks can use it.
     */
    private ImageView iv;
    public AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        initStatusBarDarkFont();
        iv = findViewById(R.id.iv_welcome);
        // Navigation depends only on getNext, so the advert may still be loading when toNext's
        // two-second timer fires.
        getAdvertisement();
        getNext();
    }

    /**
     * 同意政策
     */
    public void showAgreementDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_agreement, null, false);

        TextView tvDialog = v.findViewById(R.id.tv_dialog);
        String text = "感谢您对哆排一直以来的信任！我们更新了";

        // The prefix is 19 characters and the link text 4, so the link covers indices 19 to 23 and
        // the grey tail covers 23 to 29, the full string length.
        SpannableString sp = new SpannableString(text + "隐私协议" + "，请您悉知：");
        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {

            }

            // Only the underline is set here, so the red colour comes from the foreground span
            // applied to the same range below.
            @Override
            public void updateDrawState(TextPaint ds) {
                // 显示下划线
                ds.setUnderlineText(true);
            }
        }, text.length(), text.length() + "隐私协议".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sp.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(Color.parseColor("#E94E44")), text.length(), text.length() + "隐私协议".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), text.length() + "隐私协议".length(), sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvDialog.setText(sp);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        tvDialog.setMovementMethod(LinkMovementMethod.getInstance());
        Button btCancel = v.findViewById(R.id.bt_dialog_cancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                finish();
            }
        });

        Button btOk = v.findViewById(R.id.bt_dialog_ok);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                // Accepting goes through the same two-second delayed navigation as a successful
                // status check.
                toNext();
            }
        });

        builder.setView(v);
        //设置背景颜色变暗 0.5f
        backgroundAlpha(0.5f);

        // The dismiss listener undoes the 0.5 dimming, and both buttons dismiss before acting, so
        // the window returns to full opacity.
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //设置阴影（变亮）
                backgroundAlpha(1f);
            }
        });
        dialog.show();
    }

    /**
     * 设置阴影大小
     */
    public void backgroundAlpha(float alpha) {
        // Changes the alpha of this activity's whole window, not of the dialog: 0.5 halves its
        // opacity and 1 restores it.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    public void getNext() {
        HashMap<String, Object> map = new HashMap<>();
        JSONObject jsonObject = new JSONObject(map);

        PostRequest<String> post = OkGo.<String>post("http://status.example/tmpFlag.php").tag(this);
        post.upJson(HumaUtils.toEncrypt(jsonObject.toString())).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    // Unlike the advert reply, this body is parsed without toDecrypt. A missing
                    // code or bad JSON throws, and the empty catch leaves the screen where it is.
                    int code = JSON.parseObject(response.body()).getInteger("code");
                    if (code == 1) {
                        toNext();
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // Each network error issues a fresh request with no limit or delay, so the screen
                // stays until one request succeeds.
                getNext();
            }
        });
    }

    private void toNext() {
        // Navigation is posted as a message 2000 ms later, on a Handler tied to the calling
        // thread's looper.
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The "isfirst" flag defaults to true, so IntroduceActivity opens until something
                // stores false. This file never writes the flag.
                if (MyApp.config_mSharedPref.getSharePrefBoolean("isfirst", true)) {
                    startActivity(new Intent(WelcomeActivity.this, IntroduceActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                    finish();
                }
                return false;
            }
        }).sendEmptyMessageDelayed(0, 2000);
    }

    /**
     * 获取广告位
     */
    private void getAdvertisement() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", "open_app");
        JSONObject jsonObject = new JSONObject(map);

        PostRequest<String> post = OkGo.<String>post("https://api.example/api/v3/getAdvert").tag(this);
        post.upJson(HumaUtils.toEncrypt(jsonObject.toString())).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    String body = HumaUtils.toDecrypt(response.body());
                    // Exceptions from decryption or from isGetAdvertisement are swallowed here,
                    // and the image view stays blank.
                    isGetAdvertisement(body);
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                iv.setBackgroundResource(R.drawable.welcome);
            }
        });
    }

    /**
     * Parses the same body twice: first as BaseBean to read code, then as BannerBean for the data
     * list when code is 0.
     */
    private void isGetAdvertisement(String body) {
        BaseBean baseBean = new Gson().fromJson(body, BaseBean.class);
        if (baseBean.getCode() == 0) {
            BannerBean bannerBean = new Gson().fromJson(body, BannerBean.class);
            List<BannerBean.DataBean> data = bannerBean.getData();
            // Only the first banner is shown. An empty list throws, and the caller's catch leaves
            // the view blank.
            Glide.with(this).load(data.get(0).getBanner()).into(iv);
        } else {
            iv.setBackgroundResource(R.drawable.welcome);
        }
    }
}
