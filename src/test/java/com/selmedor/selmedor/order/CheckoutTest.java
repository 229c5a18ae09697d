/*
 * Drives PaymentActivity and the WeChat result screen as a user would, checking both what the
 * screens show and what orders the backend records. The checkout helper opens the payment screen
 * with one goods line plus the extras a caller adds, and waits for the address only when the
 * backend has one; pay then picks a way and presses the pay button. The tests expect an Alipay
 * payment to end in the failure toast unless OrderTestBilling is switched to paid. They undo that
 * switch in a finally block. Prices are in cents: 2 × 5990 shows as ¥119.8.
 */
package com.selmedor.selmedor.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.alipay.sdk.app.OrderTestBilling;
import com.google.gson.JsonObject;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.*;
import com.selmedor.selmedor.bean.*;
import com.selmedor.selmedor.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CheckoutTest extends OrderJob {

    /** PaymentActivity as its callers open it: one line in "param", the type, their extras. */
    private PaymentActivity checkout(int type, int id, int number, int price, Intent extras) {
        // One bean carries the id, number and unit price in cents, and goes into the bundle as a
        // serializable list under "param".
        ArrayList<GoodsParamBean> param = new ArrayList<>();
        param.add(new GoodsParamBean());
        param.get(0).setId(id);
        param.get(0).setNumber(number);
        param.get(0).setGoods_price(price);
        Bundle b = new Bundle();
        b.putSerializable("param", param);
        // setClass changes the caller's own Intent, so any extras it already carries (sn, money,
        // rate) travel with the goods list and the type.
        PaymentActivity p = open(PaymentActivity.class, extras.setClass(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtras(b).putExtra("type", type));
        // The name field fills only when the backend lists an address for this user; an
        // unconditional wait could never be met for an account without one, as in the refusal
        // test.
        if (call("/api/v3/userAddress", "type", "get").get("code").getAsInt() == 0) {
            waitFor(() -> !text(p, R.id.tv_payment_name).isEmpty());
        }
        return p;
    }

    /**
     * The way is clicked before the pay button; pressing pay with no way chosen only gives a
     * toast, as the refusal test shows.
     */
    private static void pay(PaymentActivity p, int way) {
        p.findViewById(way).performClick();
        p.findViewById(R.id.bt_payment_pay).performClick();
    }

    @Test
    public void buyGoodsWithChosenAddressRemarkAndDeferThroughAlipay() {
        loginDemo();
        // Adds a second address, so the picker list has a row 1 to choose, while the demo user's
        // default still comes first on the screen.
        call("/api/v3/userAddress", "type", "set", "user_name", "李四", "mobile", "13900000002",
                "province", "浙江省", "city", "杭州市", "area", "西湖区", "address", "文三路 9 号");
        PaymentActivity p = checkout(1, 101, 1, 5990, new Intent()); // as GoodsDetailActivity opens it
        assertEquals("演示用户", text(p, R.id.tv_payment_name)); // the default address comes first
        assertEquals("广东省广州市天河区天河路 100 号", text(p, R.id.tv_payment_address));
        // Plus on the only row doubles it: 2 × 5990 = 11980 cents, shown as ¥119.8.
        row(p.findViewById(R.id.rv_payment), 0).findViewById(R.id.tv_item_add).performClick();
        assertEquals("¥119.8", text(p, R.id.tv_payment_total));

        // The address row starts the list for a result, which Robolectric does not deliver; the
        // test opens that intent, picks row 1 and hands the list's result code and intent back to
        // the payment screen.
        p.findViewById(R.id.ll_payment_send).performClick(); // another address, chosen from the list
        ShadowActivity.IntentForResult asked = shadowOf(p).getNextStartedActivityForResult();
        AddressActivity list = open(AddressActivity.class, asked.intent);
        row(list.findViewById(R.id.rv_address), 1).performClick();
        assertTrue(list.isFinishing());
        shadowOf(p).receiveResult(asked.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("李四", text(p, R.id.tv_payment_name));

        ((EditText) p.findViewById(R.id.et_payment_remark)).setText("请尽快");
        // Defer is tapped here, and the order read below records user_allow_delivery 0.
        p.findViewById(R.id.ll_payment_defer).performClick();
        pay(p, R.id.ll_payment_ali);
        // The payment fails but the order is already made: the screen stays open and the backend
        // holds it at status 1 with 11980, the chosen name and the remark.
        waitFor(() -> "支付失败".equals(lastToast()));
        assertFalse(p.isFinishing());
        JsonObject o = order(""); // made, unpaid
        assertEquals("1 11980 李四 请尽快 0", o.get("order_status") + " " + o.get("pay_amount") + " "
                + o.get("user_name").getAsString() + " " + o.get("remark").getAsString() + " " + o.get("user_allow_delivery"));
    }

    @Test
    public void promoteGroupAndDepositOrders() {
        loginDemo();
        PaymentActivity p = checkout(2, 203, 1, 19900, new Intent()); // PromoteRvAdapter
        pay(p, R.id.ll_payment_wx); // WeChat is asked, and sends nothing here
        waitFor(OrderJob::wechatAsked);
        // order("") returns the newest order, so both reads see the type 2 order just made, even
        // though WeChat sent nothing back.
        assertEquals("2 19900", order("").get("type") + " " + order("").get("pay_amount"));

        // group (GroupDetailActivity): the seat taken first gives the sn
        call("/api/v3/setTeamGoodsRebate", "team_id", 301, "sn", "3170000000999");
        pay(checkout(3, 301, 1, 19900, new Intent().putExtra("sn", "3170000000999")), R.id.ll_payment_ali);
        waitFor(() -> order("3170000000999") != null);

        // bidding deposit (BiddingRvAdapter): 10 % of spot price 500 + bid 10
        PaymentActivity d = checkout(5, 401, 1, 50000, new Intent().putExtra("money", 1000).putExtra("rate", 10));
        assertEquals("¥51.0", text(d, R.id.tv_payment_total));
        pay(d, R.id.ll_payment_ali);
        // Waiting on type 5 keeps the group order made just before from meeting the wait.
        waitFor(() -> order("").get("type").getAsInt() == 5);
        assertEquals(5100, order("").get("pay_amount").getAsInt());
    }

    @Test
    public void refusedWithoutAddressWayOrSeatAndClosedWhenPaid() {
        login("13800000001", "123456"); // no address yet
        pay(checkout(1, 102, 1, 8800, new Intent()), R.id.ll_payment_ali);
        assertEquals("请选择收货地址", lastToast());

        loginDemo();
        PaymentActivity p = checkout(1, 102, 1, 8800, new Intent());
        p.findViewById(R.id.bt_payment_pay).performClick();
        assertEquals("请选择支付方式", lastToast());
        // This sn has no seat set, unlike the one seeded in the group test.
        pay(checkout(3, 301, 1, 19900, new Intent().putExtra("sn", "3170000000998")), R.id.ll_payment_ali);
        waitFor(() -> "创建订单失败".equals(lastToast())); // no seat taken for that sn

        // The value paid() returns goes back to restore in the finally block, so the paid setting
        // lasts only for this payment even if the wait fails.
        String old = OrderTestBilling.paid();
        try {
            pay(p, R.id.ll_payment_ali);
            // Alipay is chosen again here because the last press on this screen had no way
            // selected; once paid, the screen finishes and starts the order list.
            waitFor(p::isFinishing);
        } finally {
            OrderTestBilling.restore(old);
        }
        assertEquals(OrderActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void wechatResultLeadsToOrdersAndItsGuessGridPagesAndOpensGoods() {
        // Opened with no extras, the result screen still fills its guess grid from the backend.
        WXPayEntryActivity w = open(WXPayEntryActivity.class);
        assertEquals("支付结果", text(w, R.id.tv_title_title));
        RecyclerView rv = w.findViewById(R.id.rv_favorite);
        assertEquals("蜂蜜 500g", text(row(rv, 1), R.id.tv_item_name));
        // All three goods fit on one page, so loading more ends in the no-more toast and the count
        // stays 3.
        pullUp(w.findViewById(R.id.srl_favorite)); // the three goods fill one page
        waitFor(() -> "没有更多内容".equals(lastToast()));
        assertEquals(3, rv.getAdapter().getItemCount());
        row(rv, 1).performClick();
        assertEquals(112, ((FirstGoodsBean.DataBean) nextStarted().getSerializableExtra("goods")).getId());

        // Each of the two buttons, on its own fresh screen, starts the order list and finishes the
        // result screen.
        for (int button : new int[]{R.id.bt_pay_check, R.id.bt_pay_continue}) {
            WXPayEntryActivity x = open(WXPayEntryActivity.class);
            x.findViewById(button).performClick();
            assertEquals(OrderActivity.class.getName(), nextStarted().getComponent().getClassName());
            assertTrue(x.isFinishing());
        }
    }
}
