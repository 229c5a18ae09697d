/*
 * Hosts a WebView that loads the URL passed in the url extra and lets the page drive the native
 * screen. onCreate reads isHint before initView so the toolbar can be hidden, then initWeb shows a
 * loading dialog and starts the load. The dialog is closed when progress reaches 100, when the
 * page calls dissLoad, or on destroy. Page JavaScript reaches the activity through the SelmeDor
 * bridge, and a broadcast with the finish action closes the screen from elsewhere in the app. Both
 * the back icon and the hardware Back key walk the web history before finishing.
 */
package com.selmedor.selmedor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.R;

public class WebActivity extends BaseActivity implements View.OnClickListener {

    private WebView web;
    private android.support.v7.widget.Toolbar tb;
    private ImageView ivBack;
    private TextView tvName;
    private ProgressBar pb;
    /**
     * Holds only the most recently created loading dialog; dismissProgress acts on this reference
     * alone.
     */
    public AlertDialog dialog;
    private LinearLayout ll;
    private boolean isHint = false;
    private FinishReceiver finishReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        isHint = getIntent().getBooleanExtra("isHint", false);
        initView();
        initWeb();

        //注册广播（准备阶段）
        finishReceiver = new FinishReceiver();
        //创建IntentFilter
        IntentFilter filter = new IntentFilter("com.selmedor.selmedor.activity.finish");
        //注册广播
        registerReceiver(finishReceiver, filter);

    }

    //初始化控件
    private void initView() {
        ll = (LinearLayout) findViewById(R.id.ll_web);
        tb = (android.support.v7.widget.Toolbar) findViewById(R.id.tb_web);
        if (isHint) {
            tb.setVisibility(View.GONE);
        }
        ivBack = (ImageView) findViewById(R.id.iv_web_back);
        ivBack.setOnClickListener(this);
        tvName = (TextView) findViewById(R.id.tv_web_name);
        pb = (ProgressBar) findViewById(R.id.pb_web);
        web = (WebView) findViewById(R.id.web_web);
    }

    //点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_web_back://返回
                if (web.canGoBack()) {
                    web.goBack();
                } else {
                    finish();
                }
                break;
        }
    }

    //初始化网页
    private void initWeb() {
        showProgress();
        WebSettings webSettings = web.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);// 隐藏缩放按钮
        webSettings.setUseWideViewPort(true);
        // JavaScript has to be on for the page scripts and the SelmeDor bridge to work at all.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        web.setWebChromeClient(new WebChromeClient() {
            //加载网页标题
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page's title becomes the toolbar label each time the WebView reports one.
                tvName.setText(title);
            }

            //web警告提示框
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Alerts become toasts. Confirming the result at once lets the page script
                // continue, and returning true stops the WebView from showing its own dialog.
                Toast.makeText(WebActivity.this, message, Toast.LENGTH_SHORT).show();
                result.confirm();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Below 100 the bar tracks progress. At 100 the bar is set to GONE and the dialog
                // dismissed, and since nothing makes the bar visible again, later loads show no
                // bar.
                if (newProgress < 100) {
                    pb.setProgress(newProgress);
                } else {
                    pb.setVisibility(View.GONE);
                    dismissProgress();
                }
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded inside this same WebView instead of being handed to another
                // app, so it joins the history that Back walks.
                view.loadUrl(url);
                return true;
            }

        });
        // Public methods of AndroidToJs marked @JavascriptInterface become callable from page
        // scripts as SelmeDor.methodName.
        web.addJavascriptInterface(new AndroidToJs(), "SelmeDor");
        web.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pauseTimers and resumeTimers act on all WebViews in the process, pausing page timers
        // while this screen is in the background.
        web.resumeTimers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        web.pauseTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //在销毁的时候销毁广播
        unregisterReceiver(finishReceiver);
        // Dismissing here keeps the dialog from still being attached when the activity's window
        // goes away.
        dismissProgress();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the WebView was never set, the key is reported as unhandled.
        if (web == null) return false;
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
            web.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to
        // the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    public void showProgress() {
        // Each call builds a new dialog with an animated image and stores it in dialog, replacing
        // the earlier reference.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.pop_add, null, false);
        ImageView iv = (ImageView) view.findViewById(R.id.iv_pop);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.iv_anim_auction_coming);
        iv.startAnimation(animation);
        builder.setView(view);
        dialog = builder.create();
        // Outside touches do not close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.show();
    }

    public void dismissProgress() {
        // The guard lets this run repeatedly, from progress 100, dissLoad and onDestroy, without
        // acting on a dialog that is already gone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 与JS交互
     */
    class AndroidToJs {
        /**
         * 关闭当前页面
         */
        @JavascriptInterface
        public void closeWeb() {
            finish();
        }

        /**
         * 设置背景颜色
         *
         * @param color
         */
        @JavascriptInterface
        public void setBackgroundColor(String color) {
            // Bridge methods run on a WebView background thread, so the color is parsed here and
            // the view change is posted to the UI thread. A string such as #FF0000 parses to
            // opaque red, while an unrecognised string makes parseColor throw.
            final int c = Color.parseColor(color);
            runOnUiThread(() -> ll.setBackgroundColor(c));
        }

        /**
         * 设置黑色状态栏
         */
        @JavascriptInterface
        public void setStatusBar() {
            // The status bar change is posted to the UI thread for the same reason as the
            // background color.
            runOnUiThread(() -> initStatusBarDarkFont());
        }

        /**
         * 关闭加载
         */
        @JavascriptInterface
        public void dissLoad() {
            dismissProgress();
        }
    }

    /**
     * The receiver is registered in onCreate and unregistered in onDestroy, so every open
     * WebActivity closes when the finish action is broadcast.
     */
    public class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //收到广播关闭页面
            finish();
        }
    }
}
