/*
 * Tests the Wealth tab, the team and team-member screens, and withdrawal under Robolectric, using
 * helpers inherited from JobBase (login, open, nextStarted, waitFor, lastToast) and its backend,
 * whose shop endpoints the tests also call directly. Each test logs in as a seeded account, opens
 * screens, clicks views and waits for the asynchronous answers. It then checks view texts, started
 * intents, toasts, broadcasts with the REFRESH action, and account fields read back from the
 * backend. The helpers at the end read view texts, filter broadcasts, decode the invite QR code
 * and complete the AddCardActivity round trip.
 */
package com.selmedor.selmedor.wealth;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.selmedor.selmedor.JobBase;
import com.selmedor.selmedor.MainActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.AddCardActivity;
import com.selmedor.selmedor.activity.LoginActivity;
import com.selmedor.selmedor.activity.MyTeamActivity;
import com.selmedor.selmedor.activity.PromoteActivity;
import com.selmedor.selmedor.activity.TeamActivity;
import com.selmedor.selmedor.activity.TeamDetailActivity;
import com.selmedor.selmedor.activity.TextActivity;
import com.selmedor.selmedor.activity.WithdrawActivity;
import com.selmedor.selmedor.activity.WithdrawOkActivity;
import com.selmedor.selmedor.fragment.WealthFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Wealth tab, the team screens and withdrawal, against the replacement backend. */
public class WealthTest extends JobBase {
    /**
     * Prefix of the invite link. The tab's QR code and its share text are both expected to be this
     * prefix plus the account's invite code.
     */
    static final String LINK = "https://shop.example/Tools/register.html?code=";
    /**
     * Broadcast action collected by refreshes(). A new one shows that the tab's own login request
     * has answered.
     */
    static final String REFRESH = "com.selmedor.selmedor.refresh.type";

    @Test
    public void wealthTabShowsRoleAndInviteCodeCopiesAndShares() throws Exception {
        loginDemo();
        // With type 4 stored, the tab first shows the "user" label. Once the refresh broadcast
        // arrives carrying type 1, the label becomes "member".
        MyApp.imp_mSharedPref.putSharePrefInteger("type", 4); // a stale role: the tab's own login refreshes it
        MainActivity main = wealthTab();
        View tab = wealthView(main);
        assertEquals("当前身份：用户", text(tab, R.id.tv_wealth_what));
        waitFor(() -> refreshes().size() == 1);
        assertEquals(1, refreshes().get(0).getIntExtra("type", 0));
        assertEquals("当前身份：会员", text(tab, R.id.tv_wealth_what));
        assertEquals("DEMO01", text(tab, R.id.tv_wealth_code));
        // Reads back the bitmap set on the ImageView. The cast assumes the tab sets a
        // BitmapDrawable.
        Bitmap qr = ((BitmapDrawable) ((ImageView) tab.findViewById(R.id.iv_wealth_code)).getDrawable()).getBitmap();
        assertEquals(LINK + "DEMO01", decode(qr));

        // Copying puts the bare code, not the link, on the clipboard and shows the "copied" toast.
        tab.findViewById(R.id.bt_wealth_copy).performClick();
        assertEquals("DEMO01", ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("复制成功", lastToast());

        tab.findViewById(R.id.bt_wealth_share).performClick();
        // Sharing first asks for permissions. The test grants them all by answering with an
        // all-zero result array, because PERMISSION_GRANTED is 0.
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[ask.requestedPermissions.length]);
        // The share starts as a chooser that wraps an ACTION_SEND intent carrying the full invite
        // link.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(LINK + "DEMO01", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void wealthTabWantsALoginWhenLoggedOutOrRefused() {
        // With no one logged in, opening the tab goes straight to LoginActivity.
        wealthTab();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        loginDemo();
        // the password was changed elsewhere: the stored one is refused now
        backend.shop.call("/api/v1/sendSms", json("mobile", "13800000000", "type", "reset"));
        // Completes the SMS reset flow with the code the backend recorded for this number, so the
        // login the tab sends next is refused.
        backend.shop.call("/api/v1/resetPassword", json("mobile", "13800000000", "code", backend.lastSmsCode("13800000000"), "password", "654321"));
        wealthTab();
        // The refusal must clear the stored session: id reads as -1 and the token as empty, and
        // the login screen is started again.
        waitFor(() -> MyApp.imp_mSharedPref.getSharePrefInteger("id", -1) == -1);
        assertEquals("", MyApp.imp_mSharedPref.getSharePrefString("token"));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void teamShowsTheTotalsAndOpensItsRows() {
        login("13700000010", "123456");
        TeamActivity team = teamFromWealthTab("运营");
        // Expected totals: 526.0 earned and 100.0 withdrawn, leaving 526.0 - 100.0 = 426.0
        // pending.
        assertEquals("我的总计收益：526.0", text(team, R.id.tv_team_money));
        assertEquals("已提现金额：100.0", text(team, R.id.tv_team_get));
        assertEquals("待提现金额：426.0", text(team, R.id.tv_team_wait));
        assertEquals("3", text(team, R.id.tv_team_team));
        assertEquals("线下收益：66.0", text(team, R.id.tv_team_outline));
        team.findViewById(R.id.ll_team_team).performClick();
        assertEquals(MyTeamActivity.class.getName(), nextStarted().getComponent().getClassName());
        team.findViewById(R.id.bt_team_withdraw).performClick();
        Intent withdraw = nextStarted();
        assertEquals(WithdrawActivity.class.getName(), withdraw.getComponent().getClassName());
        // The withdraw intent started from the team screen carries the pending 426.0, which the
        // withdraw screen shows as available.
        assertEquals("可提现金额￥426.0，", text(open(WithdrawActivity.class, withdraw), R.id.tv_withdraw_money));
    }

    @Test
    public void eachRoleHasItsLabelAndTeamSection() {
        // Each row holds the phone number, the role label the tab should show ("member", "agent"
        // or "user"), and the only team section that should be visible for that role.
        Object[][] roles = {{"13800000000", "会员", R.id.ll_team_advanced}, {"13800000002", "代理", R.id.ll_team_team},
                {"13800000003", "用户", R.id.ll_team_promote}};
        TeamActivity[] teams = new TeamActivity[roles.length];
        for (int r = 0; r < roles.length; r++) {
            login((String) roles[r][0], "123456");
            teams[r] = teamFromWealthTab((String) roles[r][1]);
            for (int id : new int[]{R.id.ll_team_advanced, R.id.ll_team_team, R.id.ll_team_promote, R.id.tv_team_outline}) {
                // For each section id, the view is visible exactly when it is the role's section.
                // tv_team_outline is never the expected section, so it must be hidden for all
                // three roles.
                assertEquals(roles[r][1] + " " + id, id == (int) roles[r][2], teams[r].findViewById(id).getVisibility() == View.VISIBLE);
            }
        }
        assertEquals("晋升代理需6人", text(teams[0], R.id.tv_team_advanced)); // 4 of the 10 direct members
        // The agent account has no team, so the count reads 0.
        assertEquals("0", text(teams[1], R.id.tv_team_team));
        teams[2].findViewById(R.id.bt_team_promote).performClick();
        assertEquals(PromoteActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void myTeamListsMembersByTabAndTheirEarnings() {
        login("13700000010", "123456");
        MyTeamActivity my = open(MyTeamActivity.class);
        RecyclerView rv = my.findViewById(R.id.rv_team);
        // Waits until the rows appear in this exact order, as the first page returns them.
        waitFor(() -> texts(rv, R.id.tv_item_name).equals(Arrays.asList("郑十", "吴九", "周八")));
        assertEquals(Arrays.asList("+0.0", "+99.9", "+31.6"), texts(rv, R.id.tv_item_money));
        // Tab three, labelled "agent", narrows the list to one member. Tab two, labelled "member",
        // narrows it to another.
        my.findViewById(R.id.ll_team_three).performClick();
        waitFor(() -> texts(rv, R.id.tv_item_name).equals(Collections.singletonList("吴九")));
        assertEquals("代理", ((TextView) ((ViewGroup) my.findViewById(R.id.ll_team_three)).getChildAt(0)).getText().toString());
        my.findViewById(R.id.ll_team_two).performClick();
        waitFor(() -> texts(rv, R.id.tv_item_name).equals(Collections.singletonList("周八")));
        assertEquals("会员", ((TextView) ((ViewGroup) my.findViewById(R.id.ll_team_two)).getChildAt(0)).getText().toString());

        rv.getChildAt(0).performClick(); // the row now shown, not the one first in that place
        Intent toDetail = nextStarted();
        // Id 7 belongs to the member now shown on the second tab, which proves the click used the
        // current data.
        assertEquals(7, toDetail.getIntExtra("id", -1));
        TeamDetailActivity detail = open(TeamDetailActivity.class, toDetail);
        RecyclerView drv = detail.findViewById(R.id.rv_team);
        // Each detail row is one order of the member: product name, earning, price and quantity,
        // all in the same row order.
        waitFor(() -> texts(drv, R.id.tv_item_name).equals(Arrays.asList("高山绿茶 250g", "有机大米 5kg", "山茶油 1L")));
        assertEquals(Arrays.asList("+12.8", "+18.8", "+18.8"), texts(drv, R.id.tv_item_money));
        assertEquals(Arrays.asList("¥128.0", "¥59.9", "¥88.0"), texts(drv, R.id.tv_item_price));
        assertEquals(Arrays.asList("x1", "x2", "x1"), texts(drv, R.id.tv_item_num));
    }

    @Test
    public void teamListsEndAfterTheLastPageAndAMemberWithoutEarningsShowsEmpty() {
        login("13700000010", "123456");
        MyTeamActivity my = open(MyTeamActivity.class);
        RecyclerView rv = my.findViewById(R.id.rv_team);
        // Waits for the first page of three rows before asking for more.
        waitFor(() -> texts(rv, R.id.tv_item_name).size() == 3);
        ((SmartRefreshLayout) my.findViewById(R.id.srl_team)).autoLoadmore();
        waitFor(() -> "没有更多内容".equals(lastToast()));
        assertEquals(3, texts(rv, R.id.tv_item_name).size());

        TeamDetailActivity detail = open(TeamDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), TeamDetailActivity.class).putExtra("id", 7));
        RecyclerView drv = detail.findViewById(R.id.rv_team);
        waitFor(() -> texts(drv, R.id.tv_item_name).size() == 3);
        // Clears toasts so the same toast left by the team list cannot satisfy the next wait.
        ShadowToast.reset();
        ((SmartRefreshLayout) detail.findViewById(R.id.srl_team)).autoLoadmore();
        waitFor(() -> "没有更多内容".equals(lastToast()));
        assertEquals(3, texts(drv, R.id.tv_item_name).size());

        rv.getChildAt(0).performClick(); // 郑十 has brought no earnings
        TeamDetailActivity none = open(TeamDetailActivity.class, nextStarted());
        // A member without earnings gets the empty view, and the list is hidden.
        waitFor(() -> none.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.findViewById(R.id.rv_team).getVisibility());
    }

    @Test
    public void withdrawToAlipayIsRecordedAndShown() {
        loginDemo();
        // The money extra is in hundredths: 98800 / 100 = 988.0, the amount shown below.
        WithdrawActivity w = open(WithdrawActivity.class, new Intent(RuntimeEnvironment.getApplication(), WithdrawActivity.class).putExtra("money", 98800));
        // The title button opens TextActivity, which loads the withdrawal rules text
        // asynchronously.
        w.findViewById(R.id.tv_title_add).performClick();
        TextActivity rule = open(TextActivity.class, nextStarted());
        assertEquals("提现规则", text(rule, R.id.tv_title_title));
        waitFor(() -> text(rule, R.id.tv_text).startsWith("提现规则：单次提现金额不超过账户待提现金额"));

        // With no account chosen, the toast asks for a withdrawal account.
        w.findViewById(R.id.bt_withdraw_withdraw).performClick();
        assertEquals("请输入提现账号", lastToast());
        w.findViewById(R.id.ll_withdraw_ali).performClick();
        pickAccount(w, "demo@alipay.example");
        assertEquals("demo@alipay.example", text(w, R.id.tv_withdraw_ali));
        // A cancelled card picker must keep the Alipay account selected.
        w.findViewById(R.id.ll_withdraw_card).performClick(); // then backs out of the card picker
        shadowOf(w).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        assertTrue(w.findViewById(R.id.iv_withdraw_ali).isSelected());
        // The account is set but the amount is empty, so the toast now asks for an amount.
        w.findViewById(R.id.bt_withdraw_withdraw).performClick();
        assertEquals("请输入提现金额", lastToast());
        // Tapping this text fills in the whole available amount.
        w.findViewById(R.id.tv_withdraw_withdraw).performClick();
        assertEquals("988.0", text(w, R.id.et_withdraw));
        offline(); // no connection: the popup goes, a toast says so
        w.findViewById(R.id.bt_withdraw_withdraw).performClick();
        waitForFailure("提现失败");
        // Pointing okgo.baseUrl back at the backend's address lets the retry reach it.
        System.setProperty("okgo.baseUrl", backend.base());
        w.findViewById(R.id.bt_withdraw_withdraw).performClick();
        // Success finishes the screen and starts WithdrawOkActivity with the account and amount.
        waitFor(w::isFinishing);
        WithdrawOkActivity ok = open(WithdrawOkActivity.class, nextStarted());
        assertEquals("demo@alipay.example", text(ok, R.id.tv_withdraw_number));
        assertEquals("¥988.0", text(ok, R.id.tv_withdraw_money));
        JsonObject me = account("13800000000");
        // The backend keeps amounts in hundredths too: withdrawing 988.0 takes 98800 off the
        // remaining balance, leaving 0.
        assertEquals(0, me.get("money_remain").getAsInt());
        assertEquals(128800, me.get("money_expend").getAsInt());
    }

    @Test
    public void withdrawOverTheBalanceIsRefused() {
        loginDemo();
        WithdrawActivity w = open(WithdrawActivity.class, new Intent(RuntimeEnvironment.getApplication(), WithdrawActivity.class).putExtra("money", 98800));
        w.findViewById(R.id.ll_withdraw_card).performClick();
        pickAccount(w, "6222020000000000");
        assertEquals("6222020000000000", text(w, R.id.tv_withdraw_card));
        ((EditText) w.findViewById(R.id.et_withdraw)).setText("988.01");
        w.findViewById(R.id.bt_withdraw_withdraw).performClick();
        // A refused withdrawal shows the failure toast, keeps the screen open, starts nothing and
        // leaves the balance at 98800.
        waitFor(() -> "提现失败".equals(lastToast()));
        assertFalse(w.isFinishing());
        assertNull(nextStarted());
        assertEquals(98800, account("13800000000").get("money_remain").getAsInt());
    }

    // ------------------------------------------------------------ helpers

    /** Opens MainActivity and taps the Wealth tab. */
    private static MainActivity wealthTab() {
        MainActivity main = open(MainActivity.class);
        // ll_main_second is the view that switches MainActivity to the Wealth tab.
        main.findViewById(R.id.ll_main_second).performClick();
        return main;
    }

    /**
     * Finds the tab by fragment type among the activity's fragments. The test fails if the tab was
     * never added.
     */
    private static View wealthView(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WealthFragment) return f.getView();
        }
        throw new AssertionError("no Wealth tab");
    }

    /** The Wealth tab, once its own login has answered, then its team button. */
    private static TeamActivity teamFromWealthTab(String role) {
        // Counting beforehand means a refresh left by an earlier login in the same test (the role
        // test logs in three times) is not taken for this one.
        int before = refreshes().size();
        View tab = wealthView(wealthTab());
        waitFor(() -> refreshes().size() > before);
        assertEquals("当前身份：" + role, text(tab, R.id.tv_wealth_what));
        // The tab's title button starts TeamActivity. The started intent is then used to open it.
        tab.findViewById(R.id.tv_title_add).performClick();
        return open(TeamActivity.class, nextStarted());
    }

    /** Fills in the AddCardActivity just started for a result (empty first: refused) and hands its answer back. */
    private static void pickAccount(WithdrawActivity w, String number) {
        // Must be called right after the click that started AddCardActivity, because it takes the
        // next started intent.
        Intent toCard = nextStarted();
        AddCardActivity card = open(AddCardActivity.class, toCard);
        // The first click with empty fields must be refused with the "enter an account" toast.
        card.findViewById(R.id.bt_card).performClick();
        assertEquals("请输入账号", lastToast());
        ((EditText) card.findViewById(R.id.et_card_number)).setText(number);
        ((EditText) card.findViewById(R.id.et_card_name)).setText("演示用户");
        card.findViewById(R.id.bt_card).performClick();
        // Hands the card screen's result code and intent to the withdraw screen, as the system
        // would deliver an activity result.
        shadowOf(w).receiveResult(toCard, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
    }

    private static List<Intent> refreshes() {
        List<Intent> out = new ArrayList<>();
        // Robolectric keeps every broadcast the application sent. The list grows through a test
        // and is not cleared here, so callers compare counts.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (REFRESH.equals(i.getAction())) out.add(i);
        }
        return out;
    }

    private static String text(Activity a, int id) {
        // Searches from the decor view, so a view anywhere in the activity's window is found.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The given text of each row that the list shows. */
    private static List<String> texts(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        // Forces a measure and layout at 320 by 2000 pixels so the RecyclerView binds its rows.
        // Without this it may have no children. Only rows that fit within 2000 pixels are read.
        rv.measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(2000, EXACTLY));
        rv.layout(0, 0, 320, 2000);
        for (int i = 0; i < rv.getChildCount(); i++) out.add(text(rv.getChildAt(i), id));
        return out;
    }

    private static String decode(Bitmap bm) throws Exception {
        int w = bm.getWidth(), h = bm.getHeight();
        int[] px = new int[w * h];
        bm.getPixels(px, 0, w, 0, 0, w, h);
        // ZXing turns the ARGB pixels into luminance, HybridBinarizer thresholds them to black and
        // white, and the reader throws if no QR code is found.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    private JsonObject account(String phone) {
        // Reads an account's current fields by logging in with password 123456. The data object
        // carries money_remain and money_expend.
        return backend.shop.call("/api/v1/login", json("mobile", phone, "password", "123456")).getAsJsonObject().getAsJsonObject("data");
    }

    private static JsonObject json(String... kv) {
        JsonObject o = new JsonObject();
        // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }
}
