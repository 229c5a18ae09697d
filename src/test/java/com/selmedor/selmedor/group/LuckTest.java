/*
 * Tests the prize wheel that MainActivity shows for a settled group order, reading the result from
 * the pixels the wheel draws. `wheel` waits for the dialog, `spin` taps it, runs the main looper
 * until it stops and samples the colour under the pointer. `joinAndPay` fills group 1 of goods 301
 * through backend calls alone, so the wheel has a result to show. Each test then follows the popup
 * after the wheel and checks both the screen it starts and the order or balance the backend now
 * holds.
 */
package com.selmedor.selmedor.group;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selmedor.selmedor.MainActivity;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.GroupActivity;
import com.selmedor.selmedor.activity.OrderActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics are needed so that `draw` fills the bitmap with real colours; without them the
 * sampled pixel would not show the sector.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LuckTest extends GroupJob {

    /** Waits for the wheel, taps it, lets it stop; returns the colour of the sector under the pointer. */
    private static int spin(Dialog wheel) {
        View pan = wheel.findViewById(R.id.lp_pop), ok = wheel.findViewById(R.id.bt_pop);
        // The confirm button stays hidden until the wheel has stopped.
        assertEquals(View.GONE, ok.getVisibility());
        wheel.findViewById(R.id.ll_pop).performClick();
        // Five seconds of main-looper time is enough for the spin animation to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, ok.getVisibility());
        Bitmap b = Bitmap.createBitmap(pan.getWidth(), pan.getHeight(), Bitmap.Config.ARGB_8888);
        pan.draw(new Canvas(b));
        // For a 400 × 400 view, r = 180, and the sample point is 81 px above the centre.
        int r = Math.min(pan.getWidth(), pan.getHeight()) * 9 / 20; // the wheel's radius
        return b.getPixel(pan.getWidth() / 2, pan.getHeight() / 2 - r * 45 / 100); // below the pointer and the labels
    }

    private static Dialog wheel() {
        // The wheel is shown as a dialog after an answer arrives, so the test waits until it is
        // both created and showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** A member takes a seat in the open group 1 of goods 301 and pays for it. */
    private void joinAndPay(String phone) {
        // Logs in through the backend alone, so the app's own login is untouched.
        JsonObject me = call("/api/v1/login", json("mobile", phone, "password", "123456")).getAsJsonObject("data");
        int id = me.get("id").getAsInt();
        // The order number is "3", the millisecond clock, then the user id, the same shape the
        // app's group orders carry.
        String token = me.get("token").getAsString(), sn = "3" + System.currentTimeMillis() + id;
        // Takes the seat in group 1 before the order exists, as the app does.
        call("/api/v3/setTeamGoodsRebate", json("user_id", id, "token", token, "team_id", 301, "sn", sn, "rebate_id", 1));
        JsonArray goods = new JsonArray();
        // 19900 is the ¥199.0 list price in hundredths.
        goods.add(json("id", 301, "number", 1, "price", 19900));
        call("/api/v1/createOrder", json("user_id", id, "token", token, "type", 3, "sn", sn, "user_name", "李四",
                "user_phone", phone, "address", "中山路 1 号", "goods", goods));
        // Marks the order as paid straight in the backend, with no payment screen.
        backend.markPaid(sn, 1);
    }

    @Test
    public void pendingGroupOrderSpinsToGoods() {
        loginDemo();
        open(MainActivity.class);
        Dialog wheel = wheel();
        assertEquals(0xFFFFD54F, spin(wheel)); // sector 2, "奖品"
        // Confirming the wheel opens a follow-up popup whose button depends on the result.
        wheel.findViewById(R.id.bt_pop).performClick();
        View pop = popup();
        assertEquals("查看订单", text(pop, R.id.bt_pop));
        assertEquals(OrderActivity.class.getName(), click(pop.findViewById(R.id.bt_pop)).getComponent().getClassName());
        // settled: the order goes on to shipping, nothing is pending any more
        assertEquals(10000, call("/api/v3/getPendingTeamOrder", json()).get("code").getAsInt());
        JsonObject won = null;
        // Looks for the demo order among the user's status 2 orders; if it is missing, `won` stays
        // null and the test fails.
        for (JsonElement e : call("/api/v3/getOrderListV3", json("order_status", 2, "page", 1, "limit", 10)).getAsJsonArray("data")) {
            if (e.getAsJsonObject().get("sn").getAsString().equals("31700000000301")) won = e.getAsJsonObject();
        }
        assertEquals(2, won.get("status").getAsInt());
    }

    @Test
    public void otherResultPaysMoneyThenNothingShows() {
        joinAndPay("13800000002");
        joinAndPay("13800000003"); // the group is full: the first member gets the goods, the others money
        // Logs the app in as the first of the two joiners, who gets the money result.
        login("13800000002", "123456");
        MainActivity main = open(MainActivity.class);
        Dialog wheel = wheel();
        assertEquals(0xFFFF8A65, spin(wheel)); // sector 1, "奖励"
        wheel.findViewById(R.id.bt_pop).performClick();
        View pop = popup();
        assertEquals("继续拼团", text(pop, R.id.bt_pop));
        assertEquals(GroupActivity.class.getName(), click(pop.findViewById(R.id.bt_pop)).getComponent().getClassName());
        // The balance is expected to be the 19900 paid plus 300 on top, both in hundredths.
        assertEquals(19900 + 300, call("/api/v1/login", json("mobile", "13800000002", "password", "123456"))
                .getAsJsonObject("data").get("money_remain").getAsInt());

        // After switching tabs, the latest dialog is still the old wheel, so no new wheel was
        // shown once the result was taken.
        main.findViewById(R.id.ll_main_third).performClick();
        settle();
        assertSame(wheel, ShadowDialog.getLatestDialog());
    }
}
