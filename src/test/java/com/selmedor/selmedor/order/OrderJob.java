package com.selmedor.selmedor.order;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.google.gson.*;
import com.selmedor.selmedor.*;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.*;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the order jobs' tests share: list rows, texts, popups, gestures, the backend's state. */
abstract class OrderJob extends JobBase {

    /** Row i of a list once the answer is in, laid out so its views exist. */
    static View row(RecyclerView rv, int i) {
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > i);
        rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 320, 4000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Every view under root. */
    static List<View> views(View root) {
        List<View> out = new ArrayList<>(Collections.singletonList(root));
        for (int k = 0; k < out.size(); k++)
            for (int c = 0; out.get(k) instanceof ViewGroup && c < ((ViewGroup) out.get(k)).getChildCount(); c++)
                out.add(((ViewGroup) out.get(k)).getChildAt(c));
        return out;
    }

    /** Taps "yes" on the confirm popup last shown, after checking its question. */
    static void confirm(String question) {
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(question, text(pop.getContentView(), R.id.tv_pop));
        pop.getContentView().findViewById(R.id.bt_pop_true).performClick();
    }

    /** A user scrolling a pull-to-load view's content to its end, then dragging further up. */
    static void pullUp(View v) {
        View content = ((ViewGroup) v).getChildAt(0);
        content.scrollBy(0, 100000);
        waitFor(() -> !content.canScrollVertically(1));
        drag(v, new int[]{100, 100, 100, 100}, new int[]{300, 220, 140, 60});
    }

    /** Whether a pay request went to the WeChat SDK (which, with no WeChat here, sends nothing). */
    static boolean wechatAsked() {
        for (ShadowLog.LogItem l : ShadowLog.getLogs())
            if ("MicroMsg.SDK.WXApiImplV10".equals(l.tag) && l.msg.startsWith("sendReq, req type = 5")) return true;
        return false;
    }

    /** The backend's answer to a call as the logged-in user; kv: name, value, ... */
    JsonObject call(String path, Object... kv) {
        JsonObject q = new JsonObject();
        q.addProperty("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        q.addProperty("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        for (int k = 0; k < kv.length; k += 2) q.add((String) kv[k], new Gson().toJsonTree(kv[k + 1]));
        return backend.shop.call(path, q).getAsJsonObject();
    }

    /** The user's order with this sn (for "": the newest) as the backend holds it, or null. */
    JsonObject order(String sn) {
        JsonObject a = call("/api/v3/getOrderListV3", "order_status", 0, "limit", 100);
        for (JsonElement e : a.has("data") ? a.getAsJsonArray("data") : new JsonArray())
            if (sn.isEmpty() || e.getAsJsonObject().get("sn").getAsString().equals(sn)) return e.getAsJsonObject();
        return null;
    }
}
