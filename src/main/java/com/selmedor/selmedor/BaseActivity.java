/*
 * Base screen that other activities extend. onCreate adds each instance to
 * ActivityUtils.activityList and sets up ImmersionBar, and onDestroy undoes both after dismissing
 * any loading popup, so the list holds only live activities. Subclasses also get a toast helper, a
 * login check that opens LoginActivity, resources locked to the default configuration, and a
 * loading popup that showLoadPop opens and dismissLoadPop closes through the shared loadPop field.
 */
package com.selmedor.selmedor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.gyf.barlibrary.ImmersionBar;
import com.selmedor.selmedor.activity.LoginActivity;
import com.selmedor.selmedor.utils.ActivityUtils;

public class BaseActivity extends AppCompatActivity{
    /**
     * Holds the last loading popup built, so dismissLoadPop can close it later.
     */
    public PopupWindow loadPop;
    /**
     * The application context is used for toasts, so a toast does not keep a reference to this
     * activity.
     */
    Context appContext;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext = this.getApplicationContext();
        ActivityUtils.activityList.add(this);
        ImmersionBar.with(this).init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The popup is closed before the activity is removed, so its window does not stay open
        // after the activity ends.
        dismissLoadPop();
        ActivityUtils.activityList.remove(this);
        ImmersionBar.with(this).destroy();
    }

    protected void initStatusBarDarkFont(){
        ImmersionBar.with(this)
                .statusBarDarkFont(true, 0.2f)
                .init();
    }
    protected void showToast(String msg) {
        Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // setToDefaults replaces the configuration on every call, so settings such as font scale
        // are not applied to this activity's resources.
        Configuration config=new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics() );
        return res;
    }

    public boolean isLogin(){
        // The preference value -1 means no user id is stored; a stored id of 5 returns true, and a
        // missing id opens the login screen.
        if(MyApp.imp_mSharedPref.getSharePrefInteger("id",-1) != -1){
            return true;
        }
        startActivity(new Intent(this, LoginActivity.class));
        return false;
    }

    public void showLoadPop() {
        // A popup that is still showing is left as it is, so repeated calls build only one popup.
        if (loadPop ==null || !loadPop.isShowing()) {
            View view = LayoutInflater.from(this).inflate(R.layout.pop_add, null, false);
            ImageView iv = (ImageView) view.findViewById(R.id.iv_pop);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.iv_anim_auction_coming);
            iv.startAnimation(anim);
            loadPop = new PopupWindow(view, ViewPager.LayoutParams.WRAP_CONTENT, ViewPager.LayoutParams.WRAP_CONTENT,true);
            loadPop.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // The transparent background with outside touch enabled lets a tap outside the popup
            // close it.
            loadPop.setOutsideTouchable(true);
            loadPop.setTouchable(true);
            View parent = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
            // The inflated activity_main view is used only as the anchor for centering the popup.
            loadPop.showAtLocation(parent,Gravity.CENTER, 0, 0);
            loadPop.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                }
            });
        }
    }
    public void dismissLoadPop(){
        if (loadPop !=null && loadPop.isShowing()) {
            loadPop.dismiss();
        }
    }
}
