/*
 * Hosts the app's four bottom tabs and swaps their fragments through FragmentHelper when a tab
 * view is clicked or a switch broadcast arrives. On creation it clears push notifications, builds
 * the fragments and tab views, and registers the broadcast receiver. It then fires three
 * asynchronous OkGo POST requests: a pending group-order check, the service phone number and the
 * app version. Each request sends a JSON body passed through HumaUtils.toEncrypt, and each reply
 * is decrypted before Gson parses it. The group-order check can chain into a second request, a
 * spinning prize-wheel dialog and then a result popup, while tab clicks also repeat a silent
 * re-login that refreshes the user fields kept in MyApp's shared preferences.
 */
package com.selmedor.selmedor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.selmedor.selmedor.activity.GroupActivity;
import com.selmedor.selmedor.activity.OrderActivity;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.IsLuckBean;
import com.selmedor.selmedor.bean.LoginBean;
import com.selmedor.selmedor.bean.LuckBean;
import com.selmedor.selmedor.bean.TextBean;
import com.selmedor.selmedor.bean.VersionBean;
import com.selmedor.selmedor.fragment.FirstFragment;
import com.selmedor.selmedor.fragment.MineFragment;
import com.selmedor.selmedor.fragment.TrolleyFragment;
import com.selmedor.selmedor.fragment.WealthFragment;
import com.selmedor.selmedor.utils.FragmentHelper;
import com.selmedor.selmedor.utils.HumaUtils;
import com.selmedor.selmedor.utils.LuckPan;
import com.selmedor.selmedor.utils.LuckPanAnimEndCallBack;
import com.selmedor.selmedor.utils.Tools;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tab containers whose selected state mirrors the shown fragment; every switch path sets
     * exactly one of them selected.
     */
    private LinearLayout llFirst, llSecond, llThird, llFourth;
    private ImageView ivService;

    private FragmentManager fragmentManager;
    /**
     * Order matters: index 0 is FirstFragment, 1 WealthFragment, 2 TrolleyFragment and 3
     * MineFragment, and the indexes passed to FragmentHelper rely on this order.
     */
    private List<Fragment> fragmentList = new ArrayList<>();

    /**
     * Version popup, kept in a field so its button handlers can dismiss it.
     */
    private PopupWindow pop;
    /**
     * False while a pending group-order check is in flight and true once it ends, whether it
     * succeeded or failed; tab clicks start a new check only when it is true, so at most one check
     * runs at a time.
     */
    private boolean isGetLuck = false;

    /**
     * Stays null until getPhone succeeds; isGetData makes the service icon visible only after
     * filling it.
     */
    private String phone;
    /**
     * Identifies the call-permission request so onRequestPermissionsResult can match its answer.
     */
    private final int REQUEST_CODE_ASK_CALL_PHONE = 110;

    private AlertDialog luckDialog;
    private PopupWindow successPop;
    /**
     * Eight wheel segments handed to LuckPan, alternating between two labels.
     */
    private String[] mItemStrs = {"奖品", "奖励", "奖品", "奖励", "奖品", "奖励", "奖品", "奖励"};//存储各种奖品

    /**
     * True until the wheel's spin animation ends, and reset for each new dialog; taps on the
     * dialog start the spin only while it is true.
     */
    private boolean isNotStart = true;

    private SwitchFragmentReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Clears the notifications JPush has posted once the main screen opens.
        JPushInterface.clearAllNotifications(MainActivity.this);
        initFragment();
        initView();

        receiver = new SwitchFragmentReceiver();
        IntentFilter intentFilter = new IntentFilter("com.selmedor.selmedor.main.switch");
        // The action string must match the one senders broadcast; the registration is undone in
        // onDestroy.
        registerReceiver(receiver, intentFilter);

        // These three requests run asynchronously, so their replies may arrive in any order.
        getIsLuck();
        getPhone();
        getVersion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(receiver);
    }

    /**
     * 初始化fragment
     */
    private void initFragment() {
        fragmentManager = getSupportFragmentManager();
        fragmentList.add(FirstFragment.newInstance());
        fragmentList.add(WealthFragment.newInstance());
        fragmentList.add(TrolleyFragment.newInstance());
        fragmentList.add(MineFragment.newInstance());
        // Shows fragment index 0 at start, matching llFirst being marked selected in initView.
        FragmentHelper.replaceFragment(fragmentManager, fragmentList, 0, R.id.fl, 0, 0);
    }

    /**
     * 初始化View
     */
    private void initView() {
        llFirst = (LinearLayout) findViewById(R.id.ll_main_first);
        llFirst.setOnClickListener(this);
        llFirst.setSelected(true);
        llSecond = (LinearLayout) findViewById(R.id.ll_main_second);
        llSecond.setOnClickListener(this);
        llSecond.setSelected(false);
        llThird = (LinearLayout) findViewById(R.id.ll_main_third);
        llThird.setOnClickListener(this);
        llThird.setSelected(false);
        llFourth = (LinearLayout) findViewById(R.id.ll_main_fourth);
        llFourth.setOnClickListener(this);
        llFourth.setSelected(false);
        ivService = (ImageView) findViewById(R.id.iv_main_service);
        ivService.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Every tab branch follows the same steps: re-check pending group orders if no check is
        // running, refresh the login, update the selection and switch to the fragment at that
        // tab's index.
        switch (view.getId()) {
            case R.id.iv_main_service:
                requestPhonePermission();
                break;
            case R.id.ll_main_first:
                if (isGetLuck) {
                    getIsLuck();
                }
                getData();
                llFirst.setSelected(true);
                llSecond.setSelected(false);
                llThird.setSelected(false);
                llFourth.setSelected(false);
                FragmentHelper.switchFragment(fragmentManager, fragmentList, 0, R.id.fl, 0, 0);
                break;
            case R.id.ll_main_second:
                // The second tab opens only when isLogin() returns true; otherwise the click
                // changes nothing here.
                if (isLogin()) {
                    if (isGetLuck) {
                        getIsLuck();
                    }
                    getData();
                    llFirst.setSelected(false);
                    llSecond.setSelected(true);
                    llThird.setSelected(false);
                    llFourth.setSelected(false);
                    FragmentHelper.switchFragment(fragmentManager, fragmentList, 1, R.id.fl, 0, 0);
                }
                break;
            case R.id.ll_main_third:
                if (isGetLuck) {
                    getIsLuck();
                }
                getData();
                llFirst.setSelected(false);
                llSecond.setSelected(false);
                llThird.setSelected(true);
                llFourth.setSelected(false);
                FragmentHelper.switchFragment(fragmentManager, fragmentList, 2, R.id.fl, 0, 0);
                break;
            case R.id.ll_main_fourth:
                if (isGetLuck) {
                    getIsLuck();
                }
                getData();
                llFirst.setSelected(false);
                llSecond.setSelected(false);
                llThird.setSelected(false);
                llFourth.setSelected(true);
                FragmentHelper.switchFragment(fragmentManager, fragmentList, 3, R.id.fl, 0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * 获取客服电话
     */
    public void getPhone() {
        Map<String, Object> map = new HashMap<>();
        // A user id of -1 is sent when no id is stored.
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("key", "online_phone");
        JSONObject object = new JSONObject(map);
        // Any decrypt or parse exception is swallowed, so a failed reply leaves phone null and the
        // icon unchanged.
        OkGo.<String>post("https://api.shop.example/api/v3/getConfig").tag(this).upJson(HumaUtils.toEncrypt(object.toString())).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    isGetData(HumaUtils.toDecrypt(response.body()));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 判断是否请求电话数据成功
     */
    private void isGetData(String body) {
        // Code 0 marks success; the same body is then parsed a second time as TextBean to read the
        // number.
        BaseBean baseBean = new Gson().fromJson(body, BaseBean.class);
        if (baseBean.getCode() == 0) {
            phone = new Gson().fromJson(body, TextBean.class).getData();
            ivService.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 请求拨打电话权限
     */
    public void requestPhonePermission() {
        // From API 23 CALL_PHONE is a runtime permission, so a missing grant asks the user first
        // and the call happens in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            int check = ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CALL_PHONE);
            if (check != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.CALL_PHONE}, REQUEST_CODE_ASK_CALL_PHONE);
            } else {
                call();
            }
        } else {
            call();
        }
    }

    /**
     * 呼叫
     */
    private void call() {
        // ACTION_DIAL opens the dialer with the number filled in, and the user still presses call
        // there.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_CALL_PHONE:
                //如果用户同意授予这个权限，那么就去拨打电话
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    call();
                } else {
                    Toast.makeText(MainActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * 判断是否有更新
     */
    private void getVersion() {
        Map<String, Object> map = new HashMap<>();
        // An empty map serializes to {} before encryption, so the update check carries no user
        // data.
        JSONObject object = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v3/appUpdate").tag(this).upJson(HumaUtils.toEncrypt(object.toString())).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    isGetVersion(HumaUtils.toDecrypt(response.body()));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 判断是否有新版本
     */
    private void isGetVersion(String body) {
        BaseBean baseBean = new Gson().fromJson(body, BaseBean.class);
        if (baseBean.getCode() == 0) {
            VersionBean.DataBean data = new Gson().fromJson(body, VersionBean.class).getData();
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(getPackageName(), 0);
                int versionCode = packageInfo.versionCode;
                // For example, an installed versionCode of 5 against a server value of 6 shows the
                // popup, while an equal or higher installed value shows nothing.
                if (versionCode < data.getVersionCode()) {
                    showPop(data.getUrl(), data.getIs_coerce());
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示版本更新弹窗
     */
    private void showPop(String url, int coerce) {
        // A coerce value of 1 marks a forced update: cancelling or any other dismissal finishes
        // the activity, while OK always opens the download URL in a browser and finishes.
        View popView = LayoutInflater.from(this).inflate(R.layout.pop_version, null, false);
        TextView tvContent = (TextView) popView.findViewById(R.id.tv_pop_content);
        tvContent.setText("发现新的版本，立即更新");
        TextView cancel = (TextView) popView.findViewById(R.id.tv_pop_cancel);
        TextView ok = (TextView) popView.findViewById(R.id.tv_pop_ok);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop != null) {
                    pop.dismiss();
                }
                if (coerce == 1) {
                    finish();
                }
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop != null) {
                    pop.dismiss();
                }
                Tools.goBrowser(MainActivity.this, url);
                finish();
            }
        });
        // The focusable flag lets the popup take input, and the transparent background drawable
        // lets touches outside it dismiss it.
        pop = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pop.setOutsideTouchable(true);
        pop.setTouchable(true);
        // Dims the activity behind the popup; the dismiss listener restores full opacity.
        backgroundAlpha(0.5f);
        View parent = LayoutInflater.from(MainActivity.this).inflate(R.layout.activity_main, null);
        pop.showAtLocation(parent, Gravity.CENTER, 0, 0);
        // Runs on every dismissal, including outside touches, so a forced update cannot be skipped
        // by tapping away.
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1);
                if (coerce == 1) {
                    finish();
                }
            }
        });
    }

    /**
     * Sets the whole window's alpha, where 1 is fully opaque; every caller that dims pairs the
     * call with a restore to 1 in a dismiss listener.
     */
    public void backgroundAlpha(float f) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = f;
        getWindow().setAttributes(lp);
    }

    /**
     * 判断是否有待处理的拼团订单
     */
    private void getIsLuck() {
        // Cleared before sending so that tab clicks made during this request do not start a second
        // check.
        isGetLuck = false;
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        JSONObject object = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v3/getPendingTeamOrder").tag(this).upJson(HumaUtils.toEncrypt(object.toString())).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    isGetLuck(HumaUtils.toDecrypt(response.body()));
                } catch (Exception e) {
                    // Decrypt or parse failures and network errors both re-enable the flag, so a
                    // later tab click retries the check.
                    isGetLuck = true;
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                isGetLuck = true;
            }
        });
    }

    /**
     * 是否获取到待处理的拼团订单
     */
    private void isGetLuck(String body) {
        // Set first so that every path after a reply arrives re-enables later checks.
        isGetLuck = true;
        BaseBean baseBean = new Gson().fromJson(body, BaseBean.class);
        if (baseBean.getCode() == 0) {
            IsLuckBean bean = new Gson().fromJson(body, IsLuckBean.class);
            List<IsLuckBean.DataBean> dataList = bean.getData();
            // Only the first pending order is used; an empty list makes get(0) throw, and that
            // exception is absorbed by the caller's catch.
            IsLuckBean.DataBean isLuckBean = dataList.get(0);
            int id = isLuckBean.getId();
            getLuck(id);
        }
    }

    /**
     * 设置是否中奖
     */
    private void getLuck(int id) {
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("id", id);
        JSONObject object = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v3/setPendingTeamOrder").tag(this).upJson(HumaUtils.toEncrypt(object.toString())).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    isLuck(HumaUtils.toDecrypt(response.body()));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 是否设置成功，中奖
     */
    private void isLuck(String body) {
        BaseBean baseBean = new Gson().fromJson(body, BaseBean.class);
        if (baseBean.getCode() == 0) {
            LuckBean luckBean = new Gson().fromJson(body, LuckBean.class);
            int luckNumber = luckBean.getData();
            // A data value of 2 maps to 2 and any other value maps to 1, so the dialog and the
            // result popup only ever see these two values.
            if (luckNumber == 2) {
                showLuckDialog(2);
            } else {
                showLuckDialog(1);
            }
        }
    }

    /**
     * 展示抽奖弹窗
     *
     * @param luckNumber 中奖类型
     */
    private void showLuckDialog(final int luckNumber) {
        // Re-armed for each new dialog so its wheel can be spun once.
        isNotStart = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.pop_luck, null, false);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.ll_pop);
        final ImageView ivLuck = (ImageView) view.findViewById(R.id.iv_pop_luck);
        // The layout must give this view an AnimationDrawable background, or the cast fails.
        final AnimationDrawable bgAnim = (AnimationDrawable) ivLuck.getBackground();
        final LuckPan luckPan = (LuckPan) view.findViewById(R.id.lp_pop);
        final Button button = (Button) view.findViewById(R.id.bt_pop);
        luckPan.setItems(mItemStrs);
        luckPan.setLuckNumber(luckNumber);
        // At the end of the spin, the background animation stops, the close button appears and
        // further taps stop restarting the wheel.
        luckPan.setLuckPanAnimEndCallBack(new LuckPanAnimEndCallBack() {
            @Override
            public void onAnimEnd(String prizeStr) {
                bgAnim.stop();
                button.setVisibility(View.VISIBLE);
                isNotStart = false;
            }
        });
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNotStart) {
                    luckPan.startAnim();
                    bgAnim.start();
                }
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With cancel and outside-touch dismissal disabled, this button is the only way
                // out, and it only appears after the spin; dismissing then opens the result popup.
                if (luckDialog != null && luckDialog.isShowing()) {
                    luckDialog.dismiss();
                }
            }
        });
        builder.setView(view);
        luckDialog = builder.create();
        backgroundAlpha(0.3f);
        luckDialog.setCancelable(false);
        luckDialog.setCanceledOnTouchOutside(false);
        // Restores full opacity and passes the same luckNumber on, so the result popup matches the
        // wheel's outcome.
        luckDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                backgroundAlpha(1);
                showSuccessPop(luckNumber);
            }
        });
        luckDialog.show();
    }

    /**
     * 抽奖后显示弹窗
     *
     * @param luckNumber 中奖类型
     */
    private void showSuccessPop(int luckNumber) {
        View popView;
        // A value of 2 shows the goods result, which leads to OrderActivity; any other value shows
        // the money result, which leads to GroupActivity.
        if (luckNumber == 2) {
            popView = LayoutInflater.from(this).inflate(R.layout.pop_success_goods, null, false);
            ImageView ivCar = (ImageView) popView.findViewById(R.id.iv_pop_car);
            // The car slides from 100 px left to 100 px right of its laid-out position, each pass
            // lasting 1000 ms and restarting without end.
            Animation animation = new TranslateAnimation(-100, 100, 0, 0);
            animation.setDuration(1000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.RESTART);
            animation.setFillAfter(true);
            ivCar.setAnimation(animation);
            Button buttonUse = (Button) popView.findViewById(R.id.bt_pop);
            buttonUse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (successPop != null && successPop.isShowing()) {
                        successPop.dismiss();
                    }
                    Intent intent = new Intent(MainActivity.this, OrderActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            popView = LayoutInflater.from(this).inflate(R.layout.pop_success_money, null, false);
            Button buttonUse = (Button) popView.findViewById(R.id.bt_pop);
            buttonUse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (successPop != null && successPop.isShowing()) {
                        successPop.dismiss();
                    }
                    Intent intent = new Intent(MainActivity.this, GroupActivity.class);
                    startActivity(intent);
                }
            });
        }
        ImageView cancel = (ImageView) popView.findViewById(R.id.iv_pop_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (successPop != null && successPop.isShowing()) {
                    successPop.dismiss();
                }
            }
        });

        // Set up the same way as the version popup: focusable, transparent background and
        // dismissible by an outside touch.
        successPop = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        successPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        successPop.setOutsideTouchable(true);
        successPop.setTouchable(true);
        backgroundAlpha(0.5f);
        View parent = LayoutInflater.from(MainActivity.this).inflate(R.layout.activity_main, null);
        successPop.showAtLocation(parent, Gravity.CENTER, 0, 0);
        successPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1);
            }
        });
    }

    /**
     * 热登录
     */
    private void getData() {
        // Logs in again with the stored phone and key on every tab click so the stored token and
        // profile stay current; failures are silently ignored.
        Map<String, Object> map = new HashMap<>();
        map.put("mobile", MyApp.imp_mSharedPref.getSharePrefString("phone"));
        map.put("password", MyApp.imp_mSharedPref.getSharePrefString("key"));
        JSONObject object = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v1/login").tag(this).upJson(HumaUtils.toEncrypt(object.toString())).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    isGet(HumaUtils.toDecrypt(response.body()));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 是否登录成功
     */
    private void isGet(String body) {
        BaseBean baseBean = new Gson().fromJson(body, BaseBean.class);
        // Only code 0 overwrites the stored token, id, name, avatar, creation time, invite code,
        // type and new-user flag; any other code leaves them as they were.
        if (baseBean.getCode() == 0) {
            LoginBean.DataBean bean = new Gson().fromJson(body, LoginBean.class).getData();
            MyApp.imp_mSharedPref.putSharePrefString("token", bean.getToken());
            MyApp.imp_mSharedPref.putSharePrefInteger("id", bean.getId());
            MyApp.imp_mSharedPref.putSharePrefString("nickname", bean.getName());
            MyApp.imp_mSharedPref.putSharePrefString("head", bean.getReal_img());
            MyApp.imp_mSharedPref.putSharePrefLong("create", bean.getCreated());
            MyApp.imp_mSharedPref.putSharePrefString("invitation", bean.getInvite());
            MyApp.imp_mSharedPref.putSharePrefInteger("type", bean.getType());
            MyApp.imp_mSharedPref.putSharePrefInteger("new", bean.getIs_new());
        }
    }

    /**
     * Lets other screens bring the main activity back to a tab by broadcasting the action
     * registered in onCreate.
     */
    public class SwitchFragmentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The position extra defaults to 1, so a broadcast without it also selects the first
            // tab; position 1 maps to fragment index 0, and other values are ignored.
            switch (intent.getIntExtra("position", 1)) {
                case 1:
                    llFirst.setSelected(true);
                    llSecond.setSelected(false);
                    llThird.setSelected(false);
                    llFourth.setSelected(false);
                    FragmentHelper.switchFragment(fragmentManager, fragmentList, 0, R.id.fl, 0, 0);
                    break;
            }
        }
    }
}
