/*
 * Drives the Mine tab, the settings text screens and the message list against the per-test
 * backend, both logged out and logged in. Extra accounts are created straight through the
 * backend's shop endpoints with newUser. Results are checked in the UI and, where useful, by
 * calling the backend directly. Native graphics mode gives bitmaps real pixels, which the avatar
 * test reads.
 */
package com.selmedor.selmedor.account;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.donkingliang.imageselector.ImageSelectorActivity;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.selmedor.selmedor.JobBase;
import com.selmedor.selmedor.MainActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.AddressActivity;
import com.selmedor.selmedor.activity.LoginActivity;
import com.selmedor.selmedor.activity.MessageActivity;
import com.selmedor.selmedor.activity.OrderActivity;
import com.selmedor.selmedor.activity.SettingActivity;
import com.selmedor.selmedor.activity.TextActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import selmedor.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Mine tab (login row, profile, order entries, address, logout, avatar), settings' texts and messages. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineTest extends JobBase {

    /**
     * Switches MainActivity to the fourth tab and waits until the tab's login row is in the view
     * hierarchy.
     */
    static MainActivity openMine() {
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.ll_main_fourth).performClick();
        waitFor(() -> main.findViewById(R.id.tv_mine_login) != null);
        return main;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void mineTab() {
        MainActivity main = openMine();
        // Drains the activity starts queued while opening, so the next nextStarted() returns only
        // the tap's intent.
        while (nextStarted() != null) { }
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_mine_login).getVisibility());
        // Before any logout the button is INVISIBLE. After logging out below it is GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.bt_mine_logout).getVisibility());
        main.findViewById(R.id.ll_mine_pay).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        main.findViewById(R.id.rl_mine_login).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        loginDemo();
        main = openMine();
        while (nextStarted() != null) { }
        assertEquals("演示用户(会员)", text(main, R.id.tv_mine_name));
        // Only the "20" prefix of the registration year is checked.
        assertTrue(text(main, R.id.tv_mine_create).startsWith("注册时间：20"));
        assertEquals(View.GONE, main.findViewById(R.id.tv_mine_login).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_mine_logout).getVisibility());
        // The five entries open OrderActivity with position extras 0 to 4 in array order, so
        // ll_mine_pay gives 1.
        int[] entries = {R.id.ll_mine_order, R.id.ll_mine_pay, R.id.ll_mine_send, R.id.ll_mine_get, R.id.ll_mine_comment};
        for (int k = 0; k < entries.length; k++) {
            main.findViewById(entries[k]).performClick();
            Intent i = nextStarted();
            assertEquals(OrderActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(k, i.getIntExtra("position", -1));
        }
        main.findViewById(R.id.ll_mine_address).performClick();
        assertEquals(AddressActivity.class.getName(), nextStarted().getComponent().getClassName());

        main.findViewById(R.id.bt_mine_logout).performClick();
        // Logging out first asks for confirmation in a popup.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.bt_pop_true).performClick();
        assertEquals(-1, MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        assertEquals("", MyApp.imp_mSharedPref.getSharePrefString("token"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_mine_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bt_mine_logout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.iv_title_add).getVisibility());
    }

    /** A new account made through the backend's own endpoints (register with invite DEMO01). */
    static void newUser(Backend b, String phone) {
        // One JSON object is reused: mobile and type go to sendSms, then code, password, invite
        // and name are added for register.
        JsonObject q = new JsonObject();
        q.addProperty("mobile", phone);
        q.addProperty("type", "register");
        b.shop.call("/api/v1/sendSms", q);
        q.addProperty("code", b.lastSmsCode(phone));
        q.addProperty("password", "123456");
        q.addProperty("invite", "DEMO01");
        // substring(9) keeps the last two digits, so 13900000001 gives the name 新人01.
        q.addProperty("name", "新人" + phone.substring(9));
        assertEquals(0, b.shop.call("/api/v1/register", q).getAsJsonObject().get("code").getAsInt());
    }

    @Test
    public void avatar() throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        // A 40x30 image in DCIM gives the picker one picture. Its colour has blue 0xcc, which is
        // 204.
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "me.png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        newUser(backend, "13900000001");
        login("13900000001", "123456");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = openMine();
        // A freshly registered user is labelled (用户), where the demo user is labelled (会员).
        assertEquals("新人01(用户)", text(main, R.id.tv_mine_name));
        main.findViewById(R.id.iv_mine_head).performClick();
        // The picker is started for a result. The test opens it, taps the first grid item, and
        // hands its result back to MainActivity by hand.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        ImageSelectorActivity picker = open(ImageSelectorActivity.class, pick);
        findGrid(picker.getWindow().getDecorView()).performItemClick(null, 0, 0);
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Waits on the backend: this user's login answer must contain the uploaded avatar path.
        waitFor(() -> backend.shop.call("/api/v1/login", creds("13900000001")).toString().contains("/uploads/android_head/"));
        String head = MyApp.imp_mSharedPref.getSharePrefString("head");
        assertTrue(head.contains("/uploads/android_head/"));
        ImageView iv = main.findViewById(R.id.iv_mine_head);
        waitFor(() -> iv.getDrawable() instanceof BitmapDrawable
                && Color.blue(((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(20, 20)) > 150);
        login("13900000001", "123456");
        // A fresh login must bring back the same head URL from the server.
        assertEquals(head, MyApp.imp_mSharedPref.getSharePrefString("head"));
    }

    /**
     * Login body for direct backend calls. Every account this class creates uses password 123456.
     */
    static JsonObject creds(String phone) {
        JsonObject q = new JsonObject();
        q.addProperty("mobile", phone);
        q.addProperty("password", "123456");
        return q;
    }

    @Test
    public void settingsTexts() {
        SettingActivity s = open(SettingActivity.class);
        int[] rows = {R.id.ll_setting_us, R.id.ll_setting_group, R.id.ll_setting_bidding};
        // Keys match rows by index.
        String[] keys = {"about_us", "team_rule", "bidding_rule"};
        for (int k = 0; k < rows.length; k++) {
            s.findViewById(rows[k]).performClick();
            TextActivity t = open(TextActivity.class, nextStarted());
            JsonObject q = new JsonObject();
            q.addProperty("key", keys[k]);
            // The expected text is read from the backend config with the same key, so the test
            // does not depend on its wording.
            String want = backend.shop.call("/api/v3/getConfig", q).getAsJsonObject().get("data").getAsString();
            waitFor(() -> want.equals(text(t, R.id.tv_text)));
        }
        // The title comes from the intent's title extra.
        assertEquals("竞买规则", text(open(TextActivity.class, new Intent().putExtra("title", "竞买规则")), R.id.tv_title_title));
    }

    @Test
    public void messages() {
        // Creates eight users with invite DEMO01, on phones 13900000011 to 13900000018.
        for (int k = 1; k <= 8; k++) newUser(backend, "1390000001" + k);
        loginDemo();
        SettingActivity s = open(SettingActivity.class);
        s.findViewById(R.id.ll_setting_mag).performClick();
        MessageActivity m = open(MessageActivity.class, nextStarted());
        RecyclerView rv = m.findViewById(R.id.rv_message);
        // The first page holds 10 messages. One load-more brings the count to 11, and a second one
        // reports 没有更多数据.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10);
        SmartRefreshLayout srl = m.findViewById(R.id.srl_message);
        srl.autoLoadmore();
        waitFor(() -> rv.getAdapter().getItemCount() == 11);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        srl.autoLoadmore();
        waitFor(() -> "没有更多数据".equals(lastToast()));
        // The list is measured and laid out by hand, 2000 px tall, so that all 11 rows get child
        // views. The message naming 新人18 comes first and a 欢迎加入 message comes eleventh.
        rv.measure(0, 0);
        rv.layout(0, 0, 320, 2000);
        assertTrue(((TextView) rv.getChildAt(0).findViewById(R.id.tv_item_content)).getText().toString().contains("新人18"));
        assertTrue(((TextView) rv.getChildAt(10).findViewById(R.id.tv_item_content)).getText().toString().contains("欢迎加入"));

        // An account with no messages shows the empty view instead of the list.
        login("13800000003", "123456");
        MessageActivity empty = open(MessageActivity.class);
        waitFor(() -> empty.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.rv_message).getVisibility());
    }

    /**
     * Returns the first GridView found depth-first in child order, or null if there is none.
     */
    static GridView findGrid(View v) {
        if (v instanceof GridView) return (GridView) v;
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                GridView g = findGrid(((ViewGroup) v).getChildAt(k));
                if (g != null) return g;
            }
        return null;
    }
}
