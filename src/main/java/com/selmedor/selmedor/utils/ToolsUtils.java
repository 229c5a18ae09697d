/*
 * Checks phone format: null gives false, and the whole string must match.
 */
package com.selmedor.selmedor.utils;

public class ToolsUtils {

    // 大陆手机号：1 开头的 11 位数字
    public static boolean checkPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }
}
