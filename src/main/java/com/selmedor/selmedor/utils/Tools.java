/*
 * Hands a URL to whichever activity handles ACTION_VIEW for it.
 */
package com.selmedor.selmedor.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Tools {

    // 用系统浏览器打开链接
    public static void goBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Throws ActivityNotFoundException if no activity handles the URI.
        context.startActivity(intent);
    }
}
