/*
 * Tests the group-buy list and detail screens and the orders they create, checking both the UI and
 * the backend state behind it. The list test needs no login; the other two log in as the demo
 * user, open goods 301's detail through `detail`, and act on its three groups: one open, one
 * locked by a password, one full. `type` enters a password in the popup, and `checkout` takes the
 * payment Intent that follows. `group` reads the backend directly, so each action's effect is
 * checked on the server and not just on screen.
 */
package com.selmedor.selmedor.group;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.GroupActivity;
import com.selmedor.selmedor.activity.GroupDetailActivity;
import com.selmedor.selmedor.activity.PaymentActivity;
import com.selmedor.selmedor.bean.GroupBean;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupTest extends GroupJob {

    /** The detail of goods 301, opened from the group list as a user does. */
    private static GroupDetailActivity detail() {
        // Opens the list and taps its first row, so the detail screen gets the same Intent and
        // bean a user's tap produces.
        GroupActivity list = open(GroupActivity.class);
        return open(GroupDetailActivity.class, click(row(list.findViewById(R.id.rv_group_up), 0)));
    }

    /** The open group `id` of goods 301 as the backend lists it. */
    private JsonObject group(int id) {
        // Asks the backend for goods 301's groups as the logged-in user; returns null when `id` is
        // not among them.
        for (JsonElement e : call("/api/v3/getTeamGoodsRebate", json("id", 301)).getAsJsonArray("data")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** Types six digits into the password popup, one key at a time. */
    private static void type(String digits) {
        EditText et = popup().findViewById(R.id.et_pop);
        // Each setText replaces the whole field with one digit, so the popup receives six separate
        // changes, one per key, and the field never holds more than one character.
        for (char c : digits.toCharArray()) et.setText(String.valueOf(c));
    }

    private static String checkout() {
        // Waits for the payment screen the order flow starts on its own; no tap is involved here.
        Intent pay = started();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(3, pay.getIntExtra("type", 0));
        // The order number has the shape "3", thirteen digits, then "1", the same shape LuckTest
        // builds from "3", the millisecond clock and a user id.
        assertTrue(pay.getStringExtra("sn").matches("3\\d{13}1"));
        return pay.getStringExtra("sn");
    }

    @Test
    public void groupListPagesAndOpensDetail() {
        // No login: the group list shows without a user.
        GroupActivity a = open(GroupActivity.class);
        RecyclerView up = a.findViewById(R.id.rv_group_up), low = a.findViewById(R.id.rv_group);
        View first = row(up, 0);
        assertEquals(3, up.getAdapter().getItemCount());
        // The upper and lower lists are filled separately; the lower one starts with other goods.
        assertEquals("拼团 保温饭盒", text(row(low, 0), R.id.tv_item_name));
        assertEquals("拼团 电饭煲", text(first, R.id.tv_item_name));
        assertEquals("¥199.0", text(first, R.id.tv_item_price));
        assertEquals("3人成团1人拿商品，其余2人退款还能白拿钱", text(first, R.id.tv_item_introduce));
        // end_time is three days away: hours are not wrapped at 24
        assertTrue(text(first, R.id.tv_item_countdown).matches("倒计时：71:59:[0-5]\\d"));

        // The card and the advert load apart from the lists, so they are awaited together before
        // the advert is tapped.
        waitFor(() -> a.findViewById(R.id.cv_group).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.iv_group_advertisement).getVisibility() == View.VISIBLE);
        // Tapping the advert starts a screen with the advert's id, 103.
        assertEquals(103, click(a.findViewById(R.id.iv_group_advertisement)).getIntExtra("id", 0));

        ((SmartRefreshLayout) a.findViewById(R.id.srl_group)).autoLoadmore();
        waitFor(() -> "没有更多内容".equals(lastToast()));
        // Loading more brings the lower list from its first page up to 6 rows, then the second
        // request shows the no-more toast.
        assertEquals(6, low.getAdapter().getItemCount());
        // Pulled down once loading ends, half a second off the first timers' ticks: recycled rows
        // must keep their new goods' countdowns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Drags down at x = 100 from y = 100 to 550 in 150 px steps, enough to trigger a refresh.
        drag(a.findViewById(R.id.srl_group), new int[]{100, 100, 100, 100}, new int[]{100, 250, 400, 550});
        // The refresh answer arrives in real time, so this waits 800 ms of wall clock time and not
        // only main-looper time.
        settle();
        // Four reads 500 ms apart span two seconds of ticks; `row` re-lays out the list before
        // each read, so every read comes from a freshly bound row.
        for (int k = 0; k < 4; k++, shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)))
            assertTrue(text(row(low, 0), R.id.tv_item_countdown).startsWith("倒计时：00:59:"));

        // `first` was taken before the reload and is still bound to goods 301, so its tap opens
        // that detail.
        Intent detail = click(first);
        assertEquals(GroupDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(301, ((GroupBean.DataBean) detail.getSerializableExtra("goods")).getId());
    }

    @Test
    public void joinAnOpenGroupOrStartOneWithPassword() {
        loginDemo();
        GroupDetailActivity d = detail();
        RecyclerView rv = d.findViewById(R.id.rv_goods_group);
        // Rows 0, 1 and 2 are the open, locked and full groups in the backend's order.
        View open = row(rv, 0), locked = row(rv, 1), full = row(rv, 2);
        assertEquals("张三", text(open, R.id.tv_item_name));
        // The goods need 3 people, so an open group short by 2 has one member.
        assertEquals("差2人成团", text(open, R.id.tv_item_num));
        assertEquals(View.GONE, open.findViewById(R.id.iv_item).getVisibility());
        // Only a group with a password shows the lock icon.
        assertEquals(View.VISIBLE, locked.findViewById(R.id.iv_item).getVisibility());
        assertEquals("已开团", text(full, R.id.bt_item));
        // The full group keeps its space for the count but hides it.
        assertEquals(View.INVISIBLE, full.findViewById(R.id.tv_item_num).getVisibility());

        // The open group takes a join with no password and goes straight to payment.
        open.findViewById(R.id.bt_item).performClick();
        checkout();
        // The seat is held on the backend before payment: one member plus the demo user makes 2.
        assertEquals(2, group(1).get("team_count").getAsInt());

        // Starting a new group first asks whether to set a password; confirming opens the digit
        // popup.
        d.findViewById(R.id.tv_goods_group).performClick();
        assertEquals("是否需要开团密码？", text(popup(), R.id.tv_pop));
        popup().findViewById(R.id.bt_pop_true).performClick();
        type("654321");
        checkout();
        // The group created here is group 5, with the typed password as its code and the demo user
        // as its only member and owner.
        JsonObject mine = group(5);
        assertEquals(654321, mine.get("code").getAsInt());
        assertEquals(1, mine.get("team_count").getAsInt());
        assertEquals("演示用户", mine.getAsJsonObject("userinfo").get("name").getAsString());
    }

    @Test
    public void fullGroupWrongPasswordAndRefusedSeat() {
        loginDemo();
        GroupDetailActivity d = detail();
        RecyclerView rv = d.findViewById(R.id.rv_goods_group);

        // The full group's button starts nothing; `settle` gives a late answer time to arrive
        // before checking.
        row(rv, 2).findViewById(R.id.bt_item).performClick();
        settle();
        assertNull(nextStarted());

        row(rv, 1).findViewById(R.id.bt_item).performClick();
        type("654321");
        // A wrong password is refused locally with a toast, and the backend's member count stays
        // at 1.
        assertEquals("密码错误", lastToast());
        settle();
        assertNull(nextStarted());
        assertEquals(1, group(2).get("team_count").getAsInt());

        row(rv, 1).findViewById(R.id.bt_item).performClick();
        type("123456");
        // The right password goes through to payment and adds the demo user as the second member.
        checkout();
        assertEquals(2, group(2).get("team_count").getAsInt());

        // a second seat in the same group: the backend refuses it
        row(rv, 1).findViewById(R.id.bt_item).performClick();
        type("123456");
        // The refusal comes back from the backend, so the toast is awaited.
        waitFor(() -> "创建订单失败".equals(lastToast()));
        assertNull(nextStarted());

        d.findViewById(R.id.tv_goods_group).performClick();
        popup().findViewById(R.id.bt_pop_cancel).performClick();
        // Cancelling the password question still starts a group, with code 0 meaning no password.
        checkout();
        assertEquals(0, group(5).get("code").getAsInt());

        offline(); // no answer
        // Clears the earlier "创建订单失败" toast so the wait below can only be met by the toast from
        // this attempt.
        ShadowToast.reset();
        d.findViewById(R.id.tv_goods_group).performClick();
        popup().findViewById(R.id.bt_pop_cancel).performClick();
        waitForFailure("创建订单失败");
    }
}
