/*
 * A shared static list; every activity added to it stays reachable until it is removed.
 */
package com.selmedor.selmedor.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityUtils {

    // 当前未销毁的 Activity（BaseActivity 维护）
    public static List<Activity> activityList = new ArrayList<>();
}
