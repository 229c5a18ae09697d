/*
 * Checks the promotion screen end to end: its list, the sections loaded beside it, the marquee,
 * paging, the goods detail it opens, and the order line handed to payment. It logs in as the demo
 * user, then both opens the detail screen from a row and buys from the same row's button through
 * the quantity popup.
 */
package com.selmedor.selmedor.group;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.GoodsDetailActivity;
import com.selmedor.selmedor.activity.PaymentActivity;
import com.selmedor.selmedor.activity.PromoteActivity;
import com.selmedor.selmedor.bean.GoodsParamBean;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class PromoteTest extends GroupJob {

    @Test
    public void promoteGoodsOpenDetailAndCheckout() {
        loginDemo();
        // The test logs in first, so the promotion screen loads for the demo user.
        PromoteActivity a = open(PromoteActivity.class);
        RecyclerView up = a.findViewById(R.id.rv_promote_up);
        View first = row(up, 0);
        assertEquals(3, up.getAdapter().getItemCount());
        assertEquals("代理礼包 A", text(first, R.id.tv_item_name));
        // The card, member area and advert arrive in separate answers, so all three are awaited
        // before the marquee is read.
        waitFor(() -> a.findViewById(R.id.cv_promote).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.ll_promote_member).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.iv_promote_advertisement).getVisibility() == View.VISIBLE);
        ViewFlipper marquee = a.findViewById(R.id.mv_promote);
        // The marquee shows a phone number with its middle digits masked.
        assertEquals("恭喜 138****0001 拼团成功", ((TextView) marquee.getCurrentView()).getText().toString());
        ((SmartRefreshLayout) a.findViewById(R.id.srl_promote)).autoLoadmore();
        waitFor(() -> "没有更多内容".equals(lastToast()));

        Intent detail = click(first);
        assertEquals(GoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Promotion goods open the shared goods detail screen with type 2.
        assertEquals(2, detail.getIntExtra("type", 0));
        GoodsDetailActivity g = open(GoodsDetailActivity.class, detail);
        // The detail screen's name is read from its decor view, once its content is set.
        assertEquals("代理礼包 A", text(g.getWindow().getDecorView(), R.id.tv_goods_name));

        // The row's buy button opens a quantity popup starting at 1; one add makes 2.
        first.findViewById(R.id.bt_item).performClick();
        View pop = popup();
        pop.findViewById(R.id.tv_pop_add).performClick();
        assertEquals("2", text(pop, R.id.tv_pop_num));
        Intent pay = click(pop.findViewById(R.id.bt_pop));
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(2, pay.getIntExtra("type", 0));
        // The payment screen gets a list of order lines; its first line carries goods 201 with the
        // quantity chosen.
        GoodsParamBean line = ((List<GoodsParamBean>) pay.getSerializableExtra("param")).get(0);
        assertEquals(201, line.getId());
        assertEquals(2, line.getNumber());
    }
}
