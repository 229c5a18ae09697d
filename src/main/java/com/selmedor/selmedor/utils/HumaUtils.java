/*
 * Thin wrappers that pass text to Aes with fixed key and IV constants; changing either constant
 * breaks exchange with the server's matching pair.
 */
package com.selmedor.selmedor.utils;

/**
 * 接口加解密：AES/CBC/PKCS5Padding + Base64（见 Aes），服务端使用同一 key/iv。
 */
public class HumaUtils {

    private static final String KEY = "S3lm3d0rShopKeyForApiRequest2026";
    private static final String IV = "S3lm3d0rIvVec016";

    public static String toEncrypt(String data) {
        return Aes.encrypt(data, KEY, IV);
    }

    // 解密失败返回 null
    public static String toDecrypt(String data) {
        return Aes.decrypt(data, KEY, IV);
    }
}
