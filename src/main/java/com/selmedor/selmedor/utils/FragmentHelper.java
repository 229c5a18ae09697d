/*
 * Shows one fragment of a list in a container by hiding every other added one in the same
 * transaction; fragments stay attached once added, so their views and state persist between
 * switches.
 */
package com.selmedor.selmedor.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

/**
 * 在 containerId 中显示 list 的第 index 个 fragment，隐藏其余的；每个 fragment 只 add 一次。
 * 立即提交（commitNow），连续切换时 isAdded() 已是最新状态；允许状态丢失，因为切换也可能由后台广播触发。
 */
public class FragmentHelper {

    // 首次显示
    public static void replaceFragment(FragmentManager fm, List<Fragment> list, int index, int containerId,
                                       int enterAnim, int exitAnim) {
        // Same path as a switch: on the first call nothing is added yet, so the target is added
        // and nothing is hidden.
        switchFragment(fm, list, index, containerId, enterAnim, exitAnim);
    }

    public static void switchFragment(FragmentManager fm, List<Fragment> list, int index, int containerId,
                                      int enterAnim, int exitAnim) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(enterAnim, exitAnim);
        // An index outside 0 to size-1 throws here, before any transaction is committed.
        Fragment target = list.get(index);
        for (Fragment f : list) {
            if (f != target && f.isAdded()) {
                ft.hide(f);
            }
        }
        if (target.isAdded()) {
            ft.show(target);
        } else {
            ft.add(containerId, target);
        }
        ft.commitNowAllowingStateLoss();
    }
}
