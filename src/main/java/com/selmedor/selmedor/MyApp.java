/*
 * Sets up app-wide state once per process: two preference stores kept in static fields for any
 * component to read, then the JPush client, all before any activity starts.
 */
package com.selmedor.selmedor;

import android.app.Application;

import com.selmedor.selmedor.utils.SharedPrefUtils;

import cn.jpush.android.api.JPushInterface;

public class MyApp extends Application {

    // 用户数据（登录信息），退出登录时清空
    public static SharedPrefUtils imp_mSharedPref;
    // 应用配置（是否首次启动），退出登录时保留
    public static SharedPrefUtils config_mSharedPref;

    @Override
    public void onCreate() {
        super.onCreate();
        imp_mSharedPref = new SharedPrefUtils(this, "imp");
        config_mSharedPref = new SharedPrefUtils(this, "config");
        JPushInterface.init(this);
    }
}
