/*
 * AES in CBC mode with PKCS5 padding. The byte[] methods do the cipher work and return null on any
 * failure. The String methods add UTF-8 conversion and Base64 with DEFAULT flags. Key and IV are
 * passed in by the caller on every call, and no state is shared between calls.
 */
package com.selmedor.selmedor.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Aes {

    /**
     * Used in both directions; decrypt only succeeds with the same key and IV that encrypt used.
     */
    private static final String CipherMode = "AES/CBC/PKCS5Padding";

    //生成Key：不足32位补"0"，超出则截断
    private static SecretKeySpec createKey(String encryptKey) {
        String tempStr = encryptKey == null ? "" : encryptKey;
        StringBuffer tempStrBuff = new StringBuffer(32);
        tempStrBuff.append(tempStr);
        while (tempStrBuff.length() < 32) {
            tempStrBuff.append("0");
        }
        if (tempStrBuff.length() > 32) {
            tempStrBuff.setLength(32);
        }
        byte[] tempByte = null;
        try {
            tempByte = tempStrBuff.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return new SecretKeySpec(tempByte, "AES");
    }

    //// 加密:
    // 第一个参数为需要被加密的字节数组；
    // 第二个参数为AES密钥的字符串；
    // 第三个参数为IV的字符串；
    public static byte[] encrypt(byte[] data, String AES_KEY,String Iv) {
        byte[] dnData = null;
        try {
            // Key bytes use the platform default charset. AES needs 16, 24 or 32 key bytes and CBC
            // needs a 16-byte IV; any other length makes init throw, which the catch turns into a
            // null result.
            SecretKeySpec k = new SecretKeySpec(AES_KEY.getBytes(), "AES");
            Cipher cp = Cipher.getInstance(CipherMode);
            cp.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(Iv.getBytes()));
            // PKCS5 always adds padding, so 5 input bytes give 16 output bytes and exactly 16
            // input bytes give 32.
            dnData = cp.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dnData;
    }

    public static String encrypt(String data, String AES_KEY,String Iv) {
        byte[] bytes = null;
        try {
            bytes = data.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] encrypt = encrypt(bytes, AES_KEY,Iv);
        // Base64 DEFAULT wraps long output with line breaks, and the decode in decrypt uses the
        // same flags.
        return new String(Base64.encode(encrypt, 0));
    }

    //解密
    public static byte[] decrypt(byte[] data, String AES_KEY,String Iv) {
        byte[] dnData = null;
        try {
            SecretKeySpec k = new SecretKeySpec(AES_KEY.getBytes(), "AES");
            Cipher cp = Cipher.getInstance(CipherMode);
            cp.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(Iv.getBytes()));
            dnData = cp.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dnData;
    }

    public static String decrypt(String data, String AES_KEY,String Iv) {
        byte[] bytes = null;
        try {
            // If decoding fails, bytes stays null, the byte[] decrypt then returns null, and this
            // method returns null.
            bytes = Base64.decode(data, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] decrypt = decrypt(bytes, AES_KEY,Iv);
        // 以UTF-8将解密后的字节数组转换成字符串
        String s = null;
        // A null here means a wrong key, wrong IV or bad padding; callers get null rather than an
        // exception.
        if (decrypt != null) {
            try {
                s = new String(decrypt, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    /**
     * 将byte[]转为十六进制字符串
     */
    public static String byte2hex(byte[] bytes) {
        // Each byte becomes two characters, so the buffer is sized to twice the array length.
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        String tmp;
        for (int i = 0; i < bytes.length; i++) {

            // The mask maps signed bytes to 0 through 255, so -1 becomes "ff". A single digit is
            // padded, so 10 becomes "0a", and the whole string is upper-cased at the end to "0A".
            tmp = Integer.toHexString(bytes[i] & 0XFF);
            if (tmp.length() == 1) {
                sb.append("0");
            }
            sb.append(tmp);
        }
        return sb.toString().toUpperCase();
    }

    /**
     * 将十六进制String转为byte数组
     */
    private static byte[] hex2byte(String param) {

        byte[] result = null;
        if (param != null && param.length() >= 2) {
            String temp = param.toLowerCase();
            int len = temp.length() / 2;
            result = new byte[len];
            for (int i = 0; i < len; i++) {
                result[i] = (byte) (Integer.parseInt(temp.substring(i * 2, i * 2 + 2), 16) & 0xFF);
            }
        } else {
            result = new byte[0];
        }
        return result;
    }

}
