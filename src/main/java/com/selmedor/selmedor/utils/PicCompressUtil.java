/*
 * Decodes an image file, re-encodes it as JPEG until the bytes fit a size limit, then writes them
 * to a target file and returns whether every step worked. The size is reduced by lowering quality
 * first and shrinking the bitmap only after that.
 */
package com.selmedor.selmedor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PicCompressUtil {

    /**
     * 把 source 压缩成不超过 kb KB 的 JPEG 写到 target（先降质量，最低后再缩小尺寸）。
     * source 读不出图片或写入失败时返回 false。
     */
    public static boolean imageCompress(String source, String target, int kb) {
        Bitmap bitmap;
        try (FileInputStream in = new FileInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return false;
        }
        if (bitmap == null) {
            return false;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // kb * 1024 turns the limit into bytes, so kb = 100 allows up to 102400 bytes.
        while (out.size() > kb * 1024) {
            // Quality goes 90, 80 and so on down to 10. At 10, each further pass shrinks both
            // sides to three quarters instead, so 1000x800 becomes 750x600.
            if (quality > 10) {
                quality -= 10;
            } else {
                // Math.max keeps each side at least one pixel wide.
                int w = Math.max(1, bitmap.getWidth() * 3 / 4);
                int h = Math.max(1, bitmap.getHeight() * 3 / 4);
                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
            }
            // reset drops the previous attempt so that size() measures only the new encoding.
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        File file = new File(target);
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
