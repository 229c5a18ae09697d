/*
 * Callback that receives the prize string once a wheel animation stops.
 */
package com.selmedor.selmedor.utils;

public interface LuckPanAnimEndCallBack {

    // 转盘停止，prizeStr 为指针所指的奖项
    void onAnimEnd(String prizeStr);
}
