package com.selmedor.selmedor.group;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selmedor.selmedor.JobBase;
import com.selmedor.selmedor.MyApp;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** What the group, wheel, bidding and promotion tests share. */
abstract class GroupJob extends JobBase {

    /** Row i of a list once the answer is in, laid out so its views exist (and its timers run). */
    static View row(RecyclerView rv, int i) {
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > i);
        rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 320, 4000);
        waitFor(() -> true);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The content of the popup shown last, once it shows. */
    static View popup() {
        waitFor(() -> {
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return p != null && p.isShowing();
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The next activity the app starts, once it does. */
    static Intent started() {
        Intent[] got = new Intent[1];
        waitFor(() -> (got[0] = nextStarted()) != null);
        return got[0];
    }

    /** Taps a view and returns what it starts (anything started before is dropped). */
    static Intent click(View v) {
        while (nextStarted() != null) { }
        v.performClick();
        return started();
    }

    /** Lets the answers of requests just sent arrive. */
    static void settle() {
        long end = System.currentTimeMillis() + 800;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** A JSON object of key/value pairs (numbers stay numbers). */
    static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            if (v instanceof Number) o.addProperty((String) kv[k], (Number) v);
            else if (v instanceof JsonElement) o.add((String) kv[k], (JsonElement) v);
            else o.addProperty((String) kv[k], (String) v);
        }
        return o;
    }

    /** Calls the backend directly, as the logged-in user when the request names no user. */
    JsonObject call(String path, JsonObject q) {
        if (!q.has("user_id")) {
            q.addProperty("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
            q.addProperty("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        }
        return backend.shop.call(path, q).getAsJsonObject();
    }
}
