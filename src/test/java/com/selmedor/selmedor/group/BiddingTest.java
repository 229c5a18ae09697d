/*
 * Drives the bidding screens the way a user does and checks what reaches the payment screen.
 * `item` opens a fresh bidding list, selects a tab and waits for that tab's first row, storing the
 * screen in the shared `list`, which later steps read. `offer` taps +/- in the price popup and
 * checks the amount shown. `checkout` taps the popup's button and checks the extras of the payment
 * Intent. Each test logs in as the demo user first, and the backend's answers arrive
 * asynchronously, so every read of loaded content goes through `waitFor` or `row`.
 */
package com.selmedor.selmedor.group;

import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.BiddingActivity;
import com.selmedor.selmedor.activity.BiddingDetailActivity;
import com.selmedor.selmedor.activity.PaymentActivity;
import com.selmedor.selmedor.bean.BiddingBean;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BiddingTest extends GroupJob {

    /**
     * Set by each `item` call and read afterwards by the tests, so `item` must run before anything
     * reads `list`.
     */
    private static BiddingActivity list;

    /** Row i of the upper list of a tab (0 running, 1 upcoming) of a freshly opened bidding screen. */
    private static View item(int tab, String name) {
        // Every call opens a new BiddingActivity and replaces `list`, so rows taken from an
        // earlier screen no longer belong to it.
        list = open(BiddingActivity.class);
        RecyclerView up = list.findViewById(R.id.rv_bidding_up);
        ((TabLayout) list.findViewById(R.id.tl_bidding)).getTabAt(tab).select();
        // Selecting a tab reloads the list asynchronously, so the wait checks the first row's name
        // rather than the row count; a stale row from the other tab would not match. The returned
        // view is always row 0.
        waitFor(() -> name.equals(text(row(up, 0), R.id.tv_item_name)));
        return row(up, 0);
    }

    /** Taps +/- in the price popup and checks the offer shown; returns the popup. */
    private static View offer(int adds, int subs, String shown) {
        View pop = popup();
        // All adds come before all subs, and the popup keeps its value between calls: for a 5.00
        // step, offer(2, 1, ...) after 5.0 goes 5 → 10 → 15 → 10.
        for (int k = 0; k < adds; k++) pop.findViewById(R.id.tv_pop_add).performClick();
        for (int k = 0; k < subs; k++) pop.findViewById(R.id.tv_pop_sub).performClick();
        // The popup is left open so that the next `offer` or `checkout` acts on the same one.
        assertEquals(shown, text(pop, R.id.tv_pop_money));
        return pop;
    }

    private static void checkout(View pop, int money, int rate) {
        // `click` first drops any Intents already started, so `pay` is the one this tap started.
        Intent pay = click(pop.findViewById(R.id.bt_pop));
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        // The 0 defaults make a missing extra fail the assertion. Money goes out in hundredths: a
        // shown ¥30.0 must arrive as 3000.
        assertEquals(5, pay.getIntExtra("type", 0));
        assertEquals(money, pay.getIntExtra("money", 0));
        assertEquals(rate, pay.getIntExtra("rate", 0));
    }

    @Test
    public void runningAndUpcomingTabs() {
        loginDemo();
        View running = item(0, "竞拍 智能手表");
        RecyclerView up = list.findViewById(R.id.rv_bidding_up);
        // The running tab holds exactly two items, and `bidStepsAndCountdown` relies on the second
        // one.
        assertEquals(2, up.getAdapter().getItemCount());
        assertEquals("¥500.0", text(running, R.id.tv_item_price));
        assertEquals(View.VISIBLE, running.findViewById(R.id.ll_item).getVisibility());
        // On a running item the price block shows and the countdown is hidden; the upcoming tab
        // below checks the reverse.
        assertEquals(View.GONE, running.findViewById(R.id.tv_item_countdown).getVisibility());
        assertEquals(Color.WHITE, ((Button) running.findViewById(R.id.bt_item)).getCurrentTextColor());
        // The card and the advert load apart from the list, so they are awaited on their own.
        waitFor(() -> list.findViewById(R.id.cv_bidding).getVisibility() == View.VISIBLE
                && list.findViewById(R.id.iv_bidding_advertisement).getVisibility() == View.VISIBLE);
        Intent detail = click(running);
        assertEquals(BiddingDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the whole bean, not just an id.
        assertEquals(401, ((BiddingBean.DataBean) detail.getSerializableExtra("goods")).getId());

        ((TabLayout) list.findViewById(R.id.tl_bidding)).getTabAt(1).select();
        // Reuses `up`: the same RecyclerView is refilled when the tab changes.
        waitFor(() -> "竞拍 扫地机器人".equals(text(row(up, 0), R.id.tv_item_name)));
        View soon = row(up, 0);
        assertEquals(View.GONE, soon.findViewById(R.id.ll_item).getVisibility());
        // The seconds are matched loosely because the clock runs between loading and reading;
        // 01:59 means the start is a little under two hours away.
        assertTrue(text(soon, R.id.tv_item_countdown).matches("倒计时：01:59:[0-5]\\d"));
        assertEquals(Color.parseColor("#999999"), ((Button) soon.findViewById(R.id.bt_item)).getCurrentTextColor());
        soon.findViewById(R.id.bt_item).performClick();
        // On an upcoming item the bid button only shows a toast and starts nothing.
        assertEquals("还未开场", lastToast());

        ((SmartRefreshLayout) list.findViewById(R.id.srl_bidding)).autoLoadmore();
        // Loading more returns nothing new: the toast appears and the count stays at 2.
        waitFor(() -> "没有更多内容".equals(lastToast()));
        assertEquals(2, up.getAdapter().getItemCount());
    }

    @Test
    public void bidFromDetail() {
        loginDemo();
        // The Intent started by tapping the row is what opens the detail screen, as a user's tap
        // would.
        BiddingDetailActivity d = open(BiddingDetailActivity.class, click(item(0, "竞拍 智能手表")));
        assertEquals(View.VISIBLE, d.findViewById(R.id.banner).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.tv_goods_countdown).getVisibility());
        // The rules text comes from a separate answer, so it is awaited rather than read at once.
        waitFor(() -> ((TextView) d.findViewById(R.id.tv_goods_rate)).getText().toString().startsWith("竞拍说明："));
        d.findViewById(R.id.tv_goods_pay).performClick();
        // Starting from ¥10.0 with a 10.00 step, two adds give ¥30.0, which is sent as money 3000
        // with rate 10.
        checkout(offer(2, 0, "¥30.0"), 3000, 10);
    }

    @Test
    public void bidStepsAndCountdown() {
        loginDemo();
        item(0, "竞拍 智能手表");
        // the list's own bid button, on the second running item (step 5.00, deposit 20 %)
        row(list.findViewById(R.id.rv_bidding_up), 1).findViewById(R.id.bt_item).performClick();
        offer(0, 0, "¥5.0");
        offer(0, 1, "¥5.0"); // never below one step
        // Continuing on the same popup: ¥5.0 + 5 + 5 − 5 = ¥10.0, sent as 1000 with this item's
        // rate of 20.
        checkout(offer(2, 1, "¥10.0"), 1000, 20);

        // Opens the upcoming tab's first item in its detail screen, where the countdown replaces
        // buying.
        BiddingDetailActivity soon = open(BiddingDetailActivity.class, click(item(1, "竞拍 扫地机器人")));
        TextView countdown = soon.findViewById(R.id.tv_goods_countdown);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertTrue(countdown.getText().toString().matches("倒计时：01:59:[0-5]\\d"));
        // Until the start time, the pay button on the detail screen does not accept taps.
        assertFalse(soon.findViewById(R.id.tv_goods_pay).isClickable());
    }
}
