/*
 * Checks the order list screen and the screens it leads to: paying later, the detail and logistics
 * trace, and commenting with a picture. orders opens OrderActivity on one tab and returns its
 * list. rowOf finds a row by its type label and amount. buttons encodes which of six action
 * buttons a row shows as a string of 1s and 0s. Row actions go through a confirm popup and are
 * then checked against the backend with order and call. Tests drop the connection with offline and
 * return by pointing okgo.baseUrl back at backend.base().
 */
package com.selmedor.selmedor.order;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.alipay.sdk.app.OrderTestBilling;
import com.donkingliang.imageselector.ImageSelectorActivity;
import com.google.gson.JsonObject;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.*;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OrdersTest extends OrderJob {

    /** OrderActivity as MineFragment opens it, on one of its five tabs; its list. */
    static RecyclerView orders(int position) {
        // position picks the tab: 0 all, 1 to pay, 2 to ship, 3 to receive, 4 to review, as the
        // tests below use them.
        return open(OrderActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class)
                .putExtra("position", position)).findViewById(R.id.rv_order);
    }

    /** Which of cancel, pay, request delivery, logistics, confirm, delete a row shows. */
    static String buttons(View row) {
        // Digits follow the ids below in order, so "110000" means cancel and pay are visible and
        // the other four are not.
        StringBuilder b = new StringBuilder();
        for (int id : new int[]{R.id.bt_item_cancel, R.id.bt_item_pay, R.id.bt_item_send, R.id.bt_item_check,
                R.id.bt_item_true, R.id.bt_item_delete})
            b.append(row.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
        return b.toString();
    }

    /** The row whose type label and amount read "label ¥x". */
    static View rowOf(RecyclerView rv, String label) {
        // The loop has no bound of its own: it stops on a match, or when row's wait for i + 1 rows
        // is not met.
        for (int i = 0; ; i++)
            if (label.equals(text(row(rv, i), R.id.tv_item_which) + " " + text(row(rv, i), R.id.tv_item_money))) return row(rv, i);
    }

    @Test
    public void eachStatusShowsItsButtons() {
        loginDemo();
        RecyclerView rv = orders(0);
        // Each pair is a row's label and its expected status plus buttons. A to-pay order may be
        // cancelled or paid, and a deferred one may request delivery. One in transit shows
        // logistics and confirm. Finished and cancelled ones offer only delete, and a pending or
        // failed group order shows none.
        String[][] expected = {{"商城订单 ¥119.8", "待支付 110000"}, {"商城订单 ¥88.0", "待发货 001000"} /* deferred */,
                {"团购订单 ¥199.0", "待发货 000000"}, {"商城订单 ¥79.8", "待收货 000110"}, {"商城订单 ¥216.0", "已完成 000001"},
                {"晋升订单 ¥199.0", "已取消 000001"}, {"团购订单 ¥159.0", "未成团 000000"} /* group failed */};
        // The row label is the failure message, so a mismatch names the order that went wrong.
        for (String[] e : expected) assertEquals(e[0], e[1], text(rowOf(rv, e[0]), R.id.tv_item_status) + " " + buttons(rowOf(rv, e[0])));
        // The deposit row shows none of the six buttons.
        assertEquals("000000", buttons(rowOf(rv, "拍卖押金 ¥52.0")));
    }

    @Test
    public void tabsListTheirOrdersAndButtonsAct() {
        loginDemo();
        // The to-pay tab holds one order; cancelling it empties the tab and the backend sets
        // status 9.
        RecyclerView rv = orders(1); // to pay
        Activity a = (Activity) rv.getContext();
        TabLayout tabs = a.findViewById(R.id.tl_order);
        row(rv, 0).findViewById(R.id.bt_item_cancel).performClick();
        confirm("是否确认取消该订单？");
        waitFor(() -> a.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
        assertEquals(9, order("117000000001001").get("order_status").getAsInt());

        // The all tab now lists 8 rows: the seven in the table above plus the deposit.
        tabs.getTabAt(0).select(); // all
        waitFor(() -> rv.getVisibility() == View.VISIBLE && rv.getAdapter().getItemCount() == 8);
        // Deleting the cancelled promotion order drops the list to 7 and removes the order from
        // the backend.
        rowOf(rv, "晋升订单 ¥199.0").findViewById(R.id.bt_item_delete).performClick();
        confirm("是否确认删除该订单？");
        waitFor(() -> rv.getAdapter().getItemCount() == 7);
        assertNull(order("217000000005001"));

        // Three rows here; the deposit row's status text is empty.
        tabs.getTabAt(2).select(); // to ship: goods, the pending group order, the deposit
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals("", text(rowOf(rv, "拍卖押金 ¥52.0"), R.id.tv_item_status));
        // Requesting delivery hides all six buttons on that row, and the backend sets
        // user_allow_delivery to 1.
        rowOf(rv, "商城订单 ¥88.0").findViewById(R.id.bt_item_send).performClick();
        confirm("是否确认发货？");
        waitFor(() -> "000000".equals(buttons(rowOf(rv, "商城订单 ¥88.0"))));
        assertEquals(1, order("117000000002001").get("user_allow_delivery").getAsInt());

        tabs.getTabAt(3).select(); // to receive
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        // Confirming receipt of the only order in transit sets its status to 5 and empties this
        // tab.
        row(rv, 0).findViewById(R.id.bt_item_true).performClick();
        confirm("是否确认收货？");
        waitFor(() -> a.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
        assertEquals(5, order("117000000003001").get("order_status").getAsInt());

        // Two finished orders now: the one done before and the one just received.
        tabs.getTabAt(4).select(); // to review: now two done orders
        waitFor(() -> rv.getVisibility() == View.VISIBLE && rv.getAdapter().getItemCount() == 2);
        pullUp(a.findViewById(R.id.srl_order)); // at the end: one page holds them all
        waitFor(() -> "没有更多内容".equals(lastToast()));
        // Deleting on the backend and then resuming the activity makes the tab read its first page
        // again, which now holds 1 row.
        call("/api/v3/delOrder", "sn", "117000000003001"); // gone elsewhere; back here the tab reads its first page again
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
    }

    @Test
    public void payAToPayOrderLaterBothWaysThenPaid() {
        loginDemo();
        // Pay on the to-pay row starts PayActivity for the ¥119.8 order.
        row(orders(1), 0).findViewById(R.id.bt_item_pay).performClick();
        PayActivity p = open(PayActivity.class, nextStarted());
        assertEquals("¥119.8", text(p, R.id.tv_pay_total));
        // offline drops the connection. The property set below points the client back at the test
        // backend, and the toast reset keeps the old failure toast from meeting a later wait.
        offline(); // no connection: the popup goes, a toast says so
        p.findViewById(R.id.ll_pay_ali).performClick();
        p.findViewById(R.id.bt_pay_pay).performClick();
        waitForFailure("支付失败");
        System.setProperty("okgo.baseUrl", backend.base());
        ShadowToast.reset();
        p.findViewById(R.id.ll_pay_wx).performClick();
        p.findViewById(R.id.bt_pay_pay).performClick();
        // WeChat gets the request but sends nothing back, so the order stays unpaid.
        waitFor(OrderJob::wechatAsked);
        p.findViewById(R.id.ll_pay_ali).performClick();
        p.findViewById(R.id.bt_pay_pay).performClick();
        // Alipay fails too; the screen stays open and the order keeps status 1.
        waitFor(() -> "支付失败".equals(lastToast()));
        assertFalse(p.isFinishing());
        assertEquals(1, order("117000000001001").get("order_status").getAsInt());

        String old = OrderTestBilling.paid();
        try {
            // Alipay is still the chosen way, so only the button is pressed again; once paid, the
            // screen finishes.
            p.findViewById(R.id.bt_pay_pay).performClick();
            waitFor(p::isFinishing);
        } finally {
            OrderTestBilling.restore(old);
        }
    }

    @Test
    public void detailShowsNewestStepAndTraceNamesTheCourier() {
        loginDemo();
        // The to-receive tab's only row is the order in transit.
        View r = row(orders(3), 0);
        r.findViewById(R.id.bt_item_check).performClick();
        // The logistics button passes the order's sn under "number".
        assertEquals("117000000003001", nextStarted().getStringExtra("number")); // to CheckActivity

        r.performClick();
        OrderDetailActivity d = open(OrderDetailActivity.class, nextStarted());
        // The detail shows the newest trace step, the courier and the tracking number.
        waitFor(() -> "【广州市】快件已到达天河营业点，正在派送".equals(text(d, R.id.tv_detail_where)));
        assertEquals("物流公司：顺丰速运", text(d, R.id.tv_detail_company));
        assertEquals("快递单号：SF1234567890", text(d, R.id.tv_detail_number));

        d.findViewById(R.id.ll_detail_logistics).performClick();
        CheckActivity c = open(CheckActivity.class, nextStarted());
        waitFor(() -> "顺丰速运：SF1234567890".equals(text(c, R.id.tv_check_name)));
        RecyclerView steps = c.findViewById(R.id.rv_check);
        // Row 3 holds the earliest step, so the trace is listed newest first.
        assertEquals("【杭州市】顺丰速运已收取快件", text(row(steps, 3), R.id.tv_item));
        // scrolled, the first and last rows' holders come back for middle steps: plain marker, both lines
        RecyclerView.ViewHolder first = steps.getChildViewHolder(row(steps, 0)), last = steps.getChildViewHolder(row(steps, 3));
        ((RecyclerView.Adapter) steps.getAdapter()).bindViewHolder(first, 1);
        ((RecyclerView.Adapter) steps.getAdapter()).bindViewHolder(last, 2);
        // A null drawable is the plain marker. The asserts read the two holders just rebound, not
        // fresh ones.
        assertNull(((ImageView) first.itemView.findViewById(R.id.v_item)).getDrawable());
        assertEquals(View.VISIBLE, first.itemView.findViewById(R.id.v_item_up).getVisibility());
        assertEquals(View.VISIBLE, last.itemView.findViewById(R.id.v_item_down).getVisibility());
    }

    @Test
    public void commentWithPictureShowsInTheProductsComments() throws Exception {
        loginDemo();
        // The first order on the review tab has two goods lines; the second is already commented,
        // so its button is gone.
        RecyclerView items = row(orders(4), 0).findViewById(R.id.rv_item);
        assertEquals(View.GONE, row(items, 1).findViewById(R.id.bt_item_comment).getVisibility()); // commented
        row(items, 0).findViewById(R.id.bt_item_comment).performClick();
        ArgumentActivity a = open(ArgumentActivity.class, nextStarted());
        // Submitting with no text is refused with a toast and the screen stays open.
        a.findViewById(R.id.bt_argument).performClick();
        assertEquals("请收入您的评论", lastToast());

        // the add cell opens the picker over the device's pictures; its answer comes back
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // A 64 × 64 PNG written into DCIM gives the picker a picture to list; mkdirs makes the
        // folder if storage is new.
        dcim.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dcim, "oil.png"))) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RecyclerView grid = a.findViewById(R.id.rv_argument);
        row(grid, 0).findViewById(R.id.iv_item_picture).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // The picker opens from the intent the comment screen asked for. Its grid is found by
        // walking every view, item 0 is picked, and the picker's result is handed back by hand.
        ImageSelectorActivity picker = open(ImageSelectorActivity.class, asked.intent);
        for (View v : views(picker.getWindow().getDecorView()))
            if (v instanceof GridView) ((GridView) v).performItemClick(null, 0, 0);
        shadowOf(a).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> grid.getAdapter().getItemCount() == 2); // the uploaded picture, then the add cell

        ((EditText) a.findViewById(R.id.et_argument)).setText("油很清香");
        // With no connection the submit ends in the failure toast. Back online, the same text and
        // picture go through and the screen finishes.
        offline(); // no answer
        a.findViewById(R.id.bt_argument).performClick();
        waitForFailure("评论失败");
        System.setProperty("okgo.baseUrl", backend.base());
        a.findViewById(R.id.bt_argument).performClick();
        waitFor(a::isFinishing);
        assertEquals("评论成功", lastToast());
        // The first of the backend's comments for goods 102 is the new one, with its picture path
        // under the comment upload folder.
        JsonObject c = call("/api/v3/commentTools", "event", "get", "type", 1, "type_id", 102)
                .getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("油很清香", c.get("content").getAsString());
        assertTrue(c.getAsJsonArray("img").get(0).getAsString().contains("/uploads/android_comment/"));
    }
}
