/*
 * Drives the home tab, goods detail, comment list, picture viewer, cart, guess grid and web page
 * under Robolectric as a user would. Each test checks what the screens show, what they start and
 * what the backend ends up holding. row and page lay views out 320 px wide so their holders and
 * pages exist. pull, swipeDelete, inPopup and js stand in for a finger, popup taps and page
 * script. started and assertPays read the intents the app fires, while inCart and direct
 * backend.shop calls read or seed the backend. Tests switch the connection off with offline and
 * back by resetting okgo.baseUrl.
 */
package com.selmedor.selmedor.shopping;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selmedor.selmedor.JobBase;
import com.selmedor.selmedor.MainActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.*;
import com.selmedor.selmedor.bean.FirstGoodsBean;
import com.selmedor.selmedor.bean.GoodsParamBean;
import com.selmedor.selmedor.fragment.FirstFragment;
import com.selmedor.selmedor.fragment.TrolleyFragment;
import com.stx.xhb.xbanner.XBanner;
import com.sunfusheng.marqueeview.MarqueeView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The shopping jobs: home tab, goods detail, comments, cart, picture viewer, web page. */
public class ShoppingTest extends JobBase {

    @Test
    public void homeTabShowsMarqueeTilesAndPagedGoods() {
        MainActivity main = open(MainActivity.class);
        RecyclerView up = main.findViewById(R.id.rv_first_up), rv = main.findViewById(R.id.rv_first);
        MarqueeView mv = main.findViewById(R.id.mv_first);
        // Loaded, the marquee holds four messages, the tile list three rows and the paged list
        // two.
        waitFor(() -> up.getAdapter() != null && mv.getChildCount() == 4);
        assertEquals("恭喜 138****0001 拼团成功", ((TextView) mv.getChildAt(0)).getText().toString());
        assertEquals(3, up.getAdapter().getItemCount());
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("有机大米 5kg ¥59.9", text(row(up, 0), R.id.tv_item_name) + " " + text(row(up, 0), R.id.tv_item_price));
        assertEquals("纯棉毛巾 3条装", text(row(rv, 0), R.id.tv_item_name));

        // dy = -200 drags up at the list's end, which asks for the next page. Two pulls, with a
        // toast reset between, must each show the no-more toast. The last request must still ask
        // page 2, so an empty page does not move the page counter on.
        pull(main.findViewById(R.id.srl_first), -200);
        waitFor(() -> "没有更多内容".equals(lastToast()));
        ShadowToast.reset();
        pull(main.findViewById(R.id.srl_first), -200);
        waitFor(() -> "没有更多内容".equals(lastToast()));
        assertEquals(2, backend.lastRequest("/api/v3/getGoodsListV3").get("page").getAsInt());
        ShadowToast.reset();
        // reloads counts whole-list changes from here; the refresh pull must reach one reload and
        // show no toast.
        int[] reloads = reloads(rv);
        pull(main.findViewById(R.id.srl_first), 200);
        waitFor(() -> reloads[0] == 1);
        assertEquals(3, up.getAdapter().getItemCount());
        assertNull(lastToast());

        // Row 1 opens the detail with type 1.
        row(up, 1).performClick();
        assertEquals(1, started(GoodsDetailActivity.class).getIntExtra("type", 0));
        // Without a login, buy starts the login screen. Logged in, the number popup opens, plus
        // takes it from 1 to 2, and confirm starts payment for 2 × 5990.
        row(up, 0).findViewById(R.id.bt_item_buy).performClick();
        started(LoginActivity.class);
        loginDemo();
        row(up, 0).findViewById(R.id.bt_item_buy).performClick();
        inPopup(R.id.tv_pop_add);
        inPopup(R.id.bt_pop);
        assertPays(1, 101, 2, 5990);

        // Each of the three home tiles starts its own screen.
        main.findViewById(R.id.rl_first_bidding).performClick();
        started(BiddingActivity.class);
        main.findViewById(R.id.rl_first_group).performClick();
        started(GroupActivity.class);
        main.findViewById(R.id.rl_first_promote).performClick();
        started(PromoteActivity.class);

        // The banner's page count is read before the fragment's view is rebuilt and must match
        // after, so rebuilding does not add the pages a second time.
        int pages = banner(main).getAdapter().getCount();
        recreateView(main, FirstFragment.class);
        RecyclerView up2 = main.findViewById(R.id.rv_first_up);
        waitFor(() -> up2.getAdapter() != null && up2.getAdapter().getItemCount() == 3);
        assertEquals(pages, banner(main).getAdapter().getCount());
    }

    /** url holding "http" opens the web page, a number opens that product, "" does nothing. */
    @Test
    public void bannerAndAdvertFollowTheUrlRule() {
        MainActivity main = open(MainActivity.class);
        ViewPager pager = banner(main);
        ImageView advert = main.findViewById(R.id.iv_first_advertisement);
        waitFor(() -> advert.getDrawable() != null);
        assertEquals(3, pager.getAdapter().getCount());
        // Page 0's url is a number, so the detail opens with type 0 and id 101; page 1's url holds
        // http and opens the web page; page 2's empty url starts nothing.
        page(pager, 0).findViewById(R.id.iv_item).performClick();
        Intent goods = started(GoodsDetailActivity.class);
        assertEquals("0 101", goods.getIntExtra("type", -1) + " " + goods.getIntExtra("id", 0));
        page(pager, 1).findViewById(R.id.iv_item).performClick();
        assertEquals("https://www.shop.example/activity.html", started(WebActivity.class).getStringExtra("url"));
        page(pager, 2).findViewById(R.id.iv_item).performClick();
        assertNull(nextStarted());
        // The advert opens product 102.
        advert.performClick();
        assertEquals(102, started(GoodsDetailActivity.class).getIntExtra("id", 0));
    }

    /** Opened from a home row (a product of type 1). */
    @Test
    public void detailShowsTheProductAddsToCartBuysAndGoesHome() {
        loginDemo();
        GoodsDetailActivity a = detailFromHome(0);
        RecyclerView comments = a.findViewById(R.id.rv_goods_comment);
        // Waits until the comments have an adapter and the description text has arrived, since
        // both come from the backend.
        waitFor(() -> comments.getAdapter() != null && text(a, R.id.tv_goods).startsWith("复购说明"));
        // The XBanner's first child is its pager, here with two pictures.
        assertEquals(2, ((ViewPager) ((XBanner) a.findViewById(R.id.banner)).getChildAt(0)).getAdapter().getCount());
        assertEquals("有机大米 5kg ¥59.9 ¥79.9 已售：326件", text(a, R.id.tv_goods_name) + " " + text(a, R.id.tv_goods_price)
                + " " + text(a, R.id.tv_goods_mark) + " " + text(a, R.id.tv_goods_num));
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.rv_goods_detail)).getAdapter().getItemCount());
        assertEquals(2, comments.getAdapter().getItemCount());
        assertEquals("性价比高，推荐给家人了。", text(row(comments, 0), R.id.tv_item_content));

        // Cart popup: starting at 1, plus, plus, minus leaves 2, and the backend cart then holds 2
        // of goods 101.
        a.findViewById(R.id.ll_goods_trolley).performClick();
        inPopup(R.id.tv_pop_add);
        inPopup(R.id.tv_pop_add);
        inPopup(R.id.tv_pop_sub);
        inPopup(R.id.bt_pop);
        waitFor(() -> "加入购物车成功".equals(lastToast()));
        assertEquals(2, inCart(101));
        // Buying uses the same popup: 1 + 1 = 2 at 5990.
        a.findViewById(R.id.tv_goods_pay).performClick();
        inPopup(R.id.tv_pop_add);
        inPopup(R.id.bt_pop);
        assertPays(1, 101, 2, 5990);
        a.findViewById(R.id.ll_goods_first).performClick();
        // The home button restarts MainActivity; the mask picks FLAG_ACTIVITY_CLEAR_TOP out of any
        // other flags set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /** Opened with only an id (the advert "102"), and with a promotion product (type 2). */
    @Test
    public void detailByIdIsFetchedAndPromotionBuysAsType2() {
        loginDemo();
        ImageView advert = open(MainActivity.class).findViewById(R.id.iv_first_advertisement);
        // The advert is tapped only once visible, after the home data has arrived.
        waitFor(() -> advert.getVisibility() == View.VISIBLE);
        advert.performClick();
        // This detail gets only an id, so name and price come from a fetch. Confirming at the
        // default number adds one to the cart and buys 1 × 8800.
        GoodsDetailActivity byId = open(GoodsDetailActivity.class, started(GoodsDetailActivity.class));
        waitFor(() -> text(byId, R.id.tv_goods_name).equals("山茶油 1L"));
        assertEquals("¥88.0", text(byId, R.id.tv_goods_price));
        byId.findViewById(R.id.ll_goods_trolley).performClick();
        inPopup(R.id.bt_pop);
        waitFor(() -> inCart(102) == 1);
        byId.findViewById(R.id.tv_goods_pay).performClick();
        inPopup(R.id.bt_pop);
        assertPays(1, 102, 1, 8800);

        // A promotion product opened from the promotion list hides the cart button and pays as
        // type 2 at 39900.
        row(open(PromoteActivity.class).findViewById(R.id.rv_promote_up), 0).performClick();
        GoodsDetailActivity up = open(GoodsDetailActivity.class, started(GoodsDetailActivity.class));
        assertEquals("代理礼包 A ¥399.0", text(up, R.id.tv_goods_name) + " " + text(up, R.id.tv_goods_price));
        assertEquals(View.GONE, up.findViewById(R.id.ll_goods_trolley).getVisibility());
        up.findViewById(R.id.tv_goods_pay).performClick();
        inPopup(R.id.bt_pop);
        assertPays(2, 201, 1, 39900);

        // Offline, adding from the loaded page fails with a toast. A new detail for id 102 never
        // loads, so pay opens no popup.
        offline(); // no answer: adding fails, a product by id never loads
        byId.findViewById(R.id.ll_goods_trolley).performClick();
        inPopup(R.id.bt_pop);
        waitForFailure("加入购物车失败");
        GoodsDetailActivity none = open(GoodsDetailActivity.class, new Intent(byId, GoodsDetailActivity.class).putExtra("id", 102));
        none.findViewById(R.id.tv_goods_pay).performClick();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    /** The comment row of a product opened by id (banner "101") lists that product's comments, paged. */
    @Test
    public void commentListOfTheProductIsPaged() {
        // Banner page 0 opens product 101 by id; its comment row shows once loaded and opens the
        // full list.
        page(banner(open(MainActivity.class)), 0).findViewById(R.id.iv_item).performClick();
        GoodsDetailActivity detail = open(GoodsDetailActivity.class, started(GoodsDetailActivity.class));
        View commentRow = detail.findViewById(R.id.ll_goods_comment);
        waitFor(() -> commentRow.getVisibility() == View.VISIBLE);
        commentRow.performClick();
        CommentActivity a = open(CommentActivity.class, started(CommentActivity.class));
        RecyclerView rv = a.findViewById(R.id.rv_comment);
        waitFor(() -> rv.getAdapter() != null);
        // The list holds three comments, with row 2 as the last.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("性价比高，推荐给家人了。", text(row(rv, 0), R.id.tv_item_content));
        assertEquals("米很香，煮饭很好吃，会回购。", text(row(rv, 2), R.id.tv_item_content));

        // Loading more finds nothing; a refresh then reloads once and keeps the 3 rows.
        pull(a.findViewById(R.id.srl_comment), -200);
        waitFor(() -> "没有更多内容".equals(lastToast()));
        int[] reloads = reloads(rv);
        pull(a.findViewById(R.id.srl_comment), 200);
        waitFor(() -> reloads[0] == 1);
        assertEquals(3, rv.getAdapter().getItemCount());
    }

    /** A comment with four pictures: three shown, the count on the last opens the viewer. */
    @Test
    public void pictureCountOpensTheViewerWhoseDotsFollowThePage() {
        loginDemo();
        // Seeds a comment with four pictures straight through backend.shop with the session token;
        // the reply must be exactly {"code":0}.
        JsonObject q = JsonParser.parseString("{event:'set', user_id:1, sn:'117000000004001', type_id:102, content:'四张图',"
                + " img:['red.png', 'blue.png', 'green.png', 'pink.png']}").getAsJsonObject();
        q.addProperty("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        assertEquals("{\"code\":0}", backend.shop.call("/api/v3/commentTools", q).toString());

        GoodsDetailActivity detail = detailFromHome(1);
        // The first comment's picture grid shows three cells for four pictures. The third carries
        // the count overlay reading 4, and tapping it opens the viewer.
        RecyclerView pics = row(detail.findViewById(R.id.rv_goods_comment), 0).findViewById(R.id.rv_item);
        assertEquals(3, pics.getAdapter().getItemCount());
        View last = row(pics, 2).findViewById(R.id.ll_item);
        assertEquals(View.VISIBLE, last.getVisibility());
        assertEquals("4", text(last, R.id.tv_item_num));
        last.performClick();

        PictureActivity a = open(PictureActivity.class, started(PictureActivity.class));
        ViewPager vp = a.findViewById(R.id.vp_picture);
        RadioGroup dots = a.findViewById(R.id.rg_picture);
        // The viewer has four pages and four dots. Dot 0 starts checked, moving to page 2 checks
        // dot 2, and tapping dot 3 moves the pager to page 3.
        assertEquals(4, vp.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        assertEquals(dots.getChildAt(0).getId(), dots.getCheckedRadioButtonId());
        vp.setCurrentItem(2);
        assertEquals(dots.getChildAt(2).getId(), dots.getCheckedRadioButtonId());
        dots.getChildAt(3).performClick();
        assertEquals(3, vp.getCurrentItem());
    }

    /** Adding from home refreshes the cart; ticks, plus and minus make the total; checkout; swipe delete. */
    @Test
    public void cartRowsTotalsCheckoutAndDelete() {
        MainActivity main = cartTab();
        View empty = main.findViewById(R.id.ll_trolley_empty);
        // The cart starts empty and shows its empty view. Its home link selects the home tab,
        // showing the home list's container and hiding the guess grid's.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.tv_trolley_first).performClick();
        waitFor(() -> main.findViewById(R.id.ll_main_first).isSelected());
        assertEquals(View.VISIBLE, ((View) main.findViewById(R.id.srl_first).getParent()).getVisibility());
        assertEquals(View.GONE, ((View) main.findViewById(R.id.srl_favorite).getParent()).getVisibility());

        RecyclerView up = main.findViewById(R.id.rv_first_up), cart = main.findViewById(R.id.rv_trolley);
        // Goods 101 is added at number 2. With the connection off, the next add fails with a
        // toast. Once back, the add of the second tile succeeds, and the cart list reaches 2 rows
        // before its tab is shown again.
        row(up, 0).findViewById(R.id.bt_item_trolley).performClick();
        inPopup(R.id.tv_pop_add);
        inPopup(R.id.bt_pop);
        waitFor(() -> "加入购物车成功".equals(lastToast()));
        offline(); // the loading popup closes, the failure shows
        row(up, 1).findViewById(R.id.bt_item_trolley).performClick();
        inPopup(R.id.bt_pop);
        waitForFailure("加入购物车失败");
        System.setProperty("okgo.baseUrl", backend.base());
        row(up, 1).findViewById(R.id.bt_item_trolley).performClick();
        inPopup(R.id.bt_pop);
        waitFor(() -> cart.getAdapter() != null && cart.getAdapter().getItemCount() == 2);
        main.findViewById(R.id.ll_main_third).performClick();

        TextView money = main.findViewById(R.id.tv_trolley_money);
        View all = main.findViewById(R.id.iv_trolley_check);
        assertEquals("2", text(row(cart, 0), R.id.tv_item_num));
        // Nothing is ticked, so the total is ¥0.0 and checkout is refused with a toast.
        assertEquals("¥0.0", money.getText().toString());
        main.findViewById(R.id.tv_trolley_pay).performClick();
        assertEquals("请选择要结算的商品", lastToast());
        // Ticking row 0 gives 2 × 5990 = 11980, ¥119.8. Select-all stays off with one of two rows
        // ticked, and checkout sends one line.
        row(cart, 0).findViewById(R.id.iv_item_check).performClick();
        assertEquals("¥119.8", money.getText().toString());
        assertFalse(all.isSelected());
        main.findViewById(R.id.tv_trolley_pay).performClick();
        assertEquals(1, ((List<?>) started(PaymentActivity.class).getSerializableExtra("param")).size());
        // Plus on the unticked row 1 leaves the total as it is; minus on row 0 brings it to 1 ×
        // 5990 = ¥59.9.
        row(cart, 1).findViewById(R.id.tv_item_add).performClick();
        assertEquals("¥119.8", money.getText().toString());
        row(cart, 0).findViewById(R.id.tv_item_sub).performClick();
        assertEquals("¥59.9", money.getText().toString());
        // Select all: 5990 + 2 × 8800 = 23590, ¥235.9. The backend holds the new numbers 1 and 2,
        // and checkout sends both lines.
        main.findViewById(R.id.ll_trolley_check).performClick();
        assertEquals("¥235.9", money.getText().toString());
        assertTrue(all.isSelected());
        waitFor(() -> inCart(101) == 1 && inCart(102) == 2);
        main.findViewById(R.id.tv_trolley_pay).performClick();
        assertEquals(2, ((List<?>) started(PaymentActivity.class).getSerializableExtra("param")).size());

        // After the view is rebuilt the cart reloads its two rows. The first swipe deletes 101,
        // and the second leaves the empty view with the payment bar gone.
        recreateView(main, TrolleyFragment.class);
        RecyclerView cart2 = main.findViewById(R.id.rv_trolley);
        waitFor(() -> cart2.getAdapter() != null && cart2.getAdapter().getItemCount() == 2);
        swipeDelete(cart2);
        waitFor(() -> "删除成功".equals(lastToast()) && cart2.getAdapter().getItemCount() == 1);
        assertEquals(0, inCart(101));
        assertEquals("山茶油 1L", text(row(cart2, 0), R.id.tv_item_name));
        swipeDelete(cart2);
        waitFor(() -> main.findViewById(R.id.ll_trolley_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.ll_trolley_payment).getVisibility());
    }

    @Test
    public void guessGridPagesAndOpensAProduct() {
        // The guess grid on the cart tab holds three goods. Two load-more pulls each show the
        // no-more toast, the last request asks page 2, and the count stays 3.
        MainActivity main = cartTab();
        RecyclerView grid = main.findViewById(R.id.rv_favorite);
        assertEquals("坚果礼盒", text(row(grid, 0), R.id.tv_item_name));
        assertEquals(3, grid.getAdapter().getItemCount());
        pull(main.findViewById(R.id.srl_favorite), -200);
        waitFor(() -> "没有更多内容".equals(lastToast()));
        ShadowToast.reset();
        pull(main.findViewById(R.id.srl_favorite), -200);
        waitFor(() -> "没有更多内容".equals(lastToast()));
        assertEquals(2, backend.lastRequest("/api/v3/getGuessGoodsListV3").get("page").getAsInt());
        assertEquals(3, grid.getAdapter().getItemCount());
        // Row 2 opens the detail as type 1, carrying the whole goods bean for 113.
        row(grid, 2).performClick();
        Intent detail = started(GoodsDetailActivity.class);
        assertEquals(1, detail.getIntExtra("type", 0));
        assertEquals(113, ((FirstGoodsBean.DataBean) detail.getSerializableExtra("goods")).getId());

        // With its view rebuilt, the tab loads the grid again to three rows.
        recreateView(main, TrolleyFragment.class);
        RecyclerView grid2 = main.findViewById(R.id.rv_favorite);
        waitFor(() -> grid2.getAdapter() != null && grid2.getAdapter().getItemCount() == 3);
    }

    @Test
    public void webPageLoadsShowsTitleObeysItsBridgeAndGoesBack() throws Exception {
        String url = "https://www.shop.example/activity.html";
        page(banner(open(MainActivity.class)), 1).findViewById(R.id.iv_item).performClick();
        WebActivity a = open(WebActivity.class, started(WebActivity.class));
        WebView web = a.findViewById(R.id.web_web);
        ShadowWebView page = shadowOf(web);
        assertEquals(url, page.getLastLoadedUrl());
        // back below goes back once in this history and then finishes, so every page shown has to
        // be pushed.
        page.pushEntryToHistory(url); // the engine records each page it loads
        // A loading dialog is up from the start; the title the chrome client receives becomes the
        // screen's title text.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        page.getWebChromeClient().onReceivedTitle(web, "限时活动");
        assertEquals("限时活动", text(a, R.id.tv_web_name));

        // The bridge is registered as "SelmeDor". dissLoad closes the dialog, setBackgroundColor
        // paints the layout red, and setStatusBar sets the light status bar flag. Each check waits
        // because js runs the call off the main thread.
        Object bridge = page.getJavascriptInterface("SelmeDor");
        js(bridge, "dissLoad");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        js(bridge, "setBackgroundColor", "#FF0000");
        waitFor(() -> ((ColorDrawable) a.findViewById(R.id.ll_web).getBackground()).getColor() == Color.RED);
        js(bridge, "setStatusBar");
        waitFor(() -> (a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);

        // A link to an anchor on the same page is loaded in the view and recorded. The first back
        // returns to the page url and keeps the screen; the second finishes it.
        page.getWebViewClient().shouldOverrideUrlLoading(web, url + "#rules");
        page.pushEntryToHistory(url + "#rules");
        back(a);
        assertEquals(url, web.getOriginalUrl());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());

        // A fresh screen from the same intent is closed by the page's closeWeb call.
        WebActivity b = open(WebActivity.class, a.getIntent());
        js(shadowOf((WebView) b.findViewById(R.id.web_web)).getJavascriptInterface("SelmeDor"), "closeWeb");
        waitFor(b::isFinishing);
    }

    // ---------------------------------------------------------------- how the user gets there

    private static GoodsDetailActivity detailFromHome(int upRow) {
        // The home row's click only starts the detail, so the activity is built here from the
        // intent it fired.
        row(open(MainActivity.class).findViewById(R.id.rv_first_up), upRow).performClick();
        return open(GoodsDetailActivity.class, started(GoodsDetailActivity.class));
    }

    private static MainActivity cartTab() {
        // The activity opens before the demo login; the cart tab is selected only after it.
        MainActivity main = open(MainActivity.class);
        loginDemo();
        main.findViewById(R.id.ll_main_third).performClick();
        return main;
    }

    /** The tab's fragment stays while its view is destroyed and made again. */
    private static void recreateView(MainActivity main, Class<? extends Fragment> tab) {
        // The fragment is found by class; detach then attach, each committed at once, destroys its
        // view and builds it again on the same instance.
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment f = fm.getFragments().stream().filter(tab::isInstance).findFirst().get();
        fm.beginTransaction().detach(f).commitNow();
        fm.beginTransaction().attach(f).commitNow();
    }

    private static ViewPager banner(MainActivity main) {
        XBanner banner = main.findViewById(R.id.banner);
        // The pager is returned only once the banner is visible, that is, once its pictures have
        // arrived.
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        return (ViewPager) banner.getChildAt(0);
    }

    // ---------------------------------------------------------------- what a finger does, what a test reads

    /** The row at position i of a list, laid out. */
    private static View row(RecyclerView rv, int i) {
        // After waiting for i + 1 rows, a 320 × 3000 layout creates holders for the rows inside
        // that height; a row below 3000 px gets no holder and the call fails.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > i);
        layout(rv, 3000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The pager's page at position, laid out. */
    private static View page(ViewPager pager, int position) {
        // No animation, so the page is set at once. At width 320, page k lies at left k × 320,
        // page 2 at 640, and that is how its child is matched.
        pager.setCurrentItem(position, false);
        layout(pager, 160);
        for (int k = 0; k < pager.getChildCount(); k++) {
            if (pager.getChildAt(k).getLeft() == position * 320) {
                return pager.getChildAt(k);
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static void layout(View v, int height) {
        // Both sides are exact, so every call lays the view out at the same size.
        v.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 320, height);
    }

    /** A drag of dy pixels at the scroll end of a pull layout: down (dy > 0) refreshes, up loads more. */
    private static void pull(View layout, int dy) {
        // Idles the main looper 2100 ms so the last pull's indicator has closed before the next
        // drag starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100)); // the last pull's indicator closes
        ((ViewGroup) layout).getChildAt(0).scrollTo(0, dy > 0 ? 0 : 100000);
        // The content sits at its top for a refresh or far past its end for loading more. For dy =
        // -200 the drag goes through y 200, 134, 67, 0 by integer division, and for dy = 200
        // through 200, 266, 333, 400.
        drag(layout, new int[]{100, 100, 100, 100}, new int[]{200, 200 + dy / 3, 200 + 2 * dy / 3, 200 + dy});
    }

    /** Swipes the first row to the left, which opens its menu, and taps the menu's delete. */
    private static void swipeDelete(RecyclerView cart) {
        View r = row(cart, 0);
        // y is the row's middle; the drag moves left along it from x 300 to 40.
        int y = r.getTop() + r.getHeight() / 2;
        drag(cart, new int[]{300, 280, 200, 100, 40}, new int[]{y, y, y, y, y});
        ArrayList<View> found = new ArrayList<>();
        // The menu's delete item is found by its text, and the click goes to its parent.
        r.findViewsWithText(found, "删除", View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    private static void back(Activity a) {
        // Down and then up, so the activity gets a whole back press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Calls a bridge method as the page's script does: only an @JavascriptInterface one, on the bridge's own thread. */
    private static void js(Object bridge, String name, String... args) throws Exception {
        // Only public methods carrying @JavascriptInterface are looked at; a missing name fails at
        // get().
        Method m = Arrays.stream(bridge.getClass().getMethods())
                .filter(x -> x.getName().equals(name) && x.isAnnotationPresent(JavascriptInterface.class)).findFirst().get();
        m.setAccessible(true);
        // Runs on a thread named "JavaBridge", not the main thread; get() waits for the call and
        // rethrows any failure wrapped in an ExecutionException.
        FutureTask<Object> call = new FutureTask<>(() -> m.invoke(bridge, (Object[]) args));
        new Thread(call, "JavaBridge").start();
        call.get();
    }

    /** Taps a view of the number popup the screen shows now. */
    private static void inPopup(int id) {
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup must be showing and hold bt_pop, which marks it as the number popup rather
        // than some other.
        assertTrue("number popup", pop != null && pop.isShowing() && pop.getContentView().findViewById(R.id.bt_pop) != null);
        pop.getContentView().findViewById(id).performClick();
    }

    /** The next screen the app started, which must be cls. */
    private static Intent started(Class<?> cls) {
        Intent intent = nextStarted();
        // A null intent fails the assertion showing the expected name, not with a
        // NullPointerException.
        assertEquals(cls.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** The app opened PaymentActivity as order type with one line: that product, number and price. */
    private static void assertPays(int type, int id, int number, int price) {
        Intent pay = started(PaymentActivity.class);
        List<GoodsParamBean> lines = (List<GoodsParamBean>) pay.getSerializableExtra("param");
        GoodsParamBean g = lines.get(0);
        // One string holds every field, so a failure shows them all; " and more" makes the
        // assertion fail when more than one line was sent.
        assertEquals(type + ": " + id + " x" + number + " at " + price, pay.getIntExtra("type", 0) + ": " + g.getId()
                + " x" + g.getNumber() + " at " + g.getGoods_price() + (lines.size() > 1 ? " and more" : ""));
    }

    /** Counts the list's reloads (notifyDataSetChanged) from now on. */
    private static int[] reloads(RecyclerView rv) {
        // A one-element array lets the anonymous observer raise a count the caller keeps reading;
        // range notifications do not call onChanged, so only whole-list changes count.
        int[] n = {0};
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                n[0]++;
            }
        });
        return n;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The number of goodsId in the demo account's cart on the backend (0: not in it). */
    private int inCart(int goodsId) {
        // The query asks for user 1's cart with the current token. The number is read from the
        // reply's JSON text by a pattern that needs "goods_id" followed straight by "number"; no
        // match gives 0.
        JsonObject q = JsonParser.parseString("{type:'get', user_id:1}").getAsJsonObject();
        q.addProperty("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        Matcher m = Pattern.compile("\"goods_id\":" + goodsId + ",\"number\":(\\d+)").matcher(backend.shop.call("/api/v3/goodsCart", q).toString());
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }
}
