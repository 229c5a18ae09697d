/* Stand-in for JPush's JPushInterface (cn.jpush.android.api), the push-message service, which no
 * registry serves and which is not rebuilt here: the calls the app makes do nothing, so the code
 * runs without a push service. */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    /** Would start the push service for the application; does nothing. */
    public static void init(Context context) {
    }

    /** Would tie this device to the user's alias on the push service; does nothing. */
    public static void setAlias(Context context, int sequence, String alias) {
    }

    /** Would remove the device's alias on the push service; does nothing. */
    public static void deleteAlias(Context context, int sequence) {
    }

    /** Would clear the notifications the push service showed; there are none. */
    public static void clearAllNotifications(Context context) {
    }
}
