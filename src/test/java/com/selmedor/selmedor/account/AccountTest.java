/*
 * Exercises login, registration and password reset through their activities. Each form refusal is
 * checked by its toast, and each success by what reaches SharedPreferences or the backend. Small
 * helpers type into fields, tap buttons and read the latest toast. failsAt points requests at
 * another base URL to force network or decoding failures. pickRegion and clickText drive the
 * region picker dialog by its visible text. The backend's shop endpoint and lastSmsCode are used
 * to read SMS codes and to check passwords directly, apart from the app.
 */
package com.selmedor.selmedor.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selmedor.selmedor.JobBase;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.ForgetActivity;
import com.selmedor.selmedor.activity.LoginActivity;
import com.selmedor.selmedor.activity.RegisterActivity;
import com.selmedor.selmedor.activity.SettingActivity;
import com.selmedor.selmedor.activity.TextsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, register and password reset, with the form checks and refusals they rest on. */
public class AccountTest extends JobBase {

    /**
     * Casts to EditText, so an id of any other view type throws ClassCastException.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the button and returns the toast it gives (null-safe: "" when none). */
    static String tap(Activity a, int id) {
        a.findViewById(id).performClick();
        // This reads the latest toast of the run, so a tap that shows no toast returns an earlier
        // one. With no toast at all, String.valueOf gives the text "null".
        return String.valueOf(lastToast());
    }

    /** Taps the button with requests going to base, and waits for the toast and the loading popup's end. */
    static void failsAt(String base, Activity a, int id, String toast) {
        // The property stays changed after this call. Callers point it back at backend.base()
        // themselves, as the login test does afterwards.
        System.setProperty("okgo.baseUrl", base);
        // Clearing toasts first stops a matching toast from an earlier step from satisfying the
        // wait.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        waitForFailure(toast);
    }

    /** Clicks the first view under root that shows this text. */
    static boolean clickText(View root, String s) {
        // Searches depth-first in child order. A match whose performClick returns false lets the
        // search go on to later children.
        if (root instanceof TextView && s.equals(((TextView) root).getText().toString())) return root.performClick();
        if (root instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) root).getChildCount(); k++)
                if (clickText(((ViewGroup) root).getChildAt(k), s)) return true;
        return false;
    }

    /** Opens the region field's picker (once getArea has answered) and confirms its first entries. */
    static void pickRegion(RegisterActivity a) {
        // The click is repeated on every poll until a dialog exists, since a click before the area
        // data has arrived may open nothing.
        waitFor(() -> { a.findViewById(R.id.tv_register_address).performClick(); return ShadowDialog.getLatestDialog() != null; });
        Dialog d = ShadowDialog.getLatestDialog();
        // Confirming without scrolling keeps the first entry of each column, which the register
        // test expects to read 广东省广州市越秀区.
        assertTrue(clickText(d.getWindow().getDecorView(), "确定"));
    }

    @Test
    public void login() throws Exception {
        LoginActivity a = open(LoginActivity.class);
        // Ten digits fail the phone check before the password is looked at.
        type(a, R.id.et_login_phone, "1380000000");
        assertEquals("请输入正确的手机号", tap(a, R.id.bt_login_login));
        type(a, R.id.et_login_phone, "13800000000");
        assertEquals("请输入密码", tap(a, R.id.bt_login_login));
        type(a, R.id.et_login_password, "654321");
        a.findViewById(R.id.bt_login_login).performClick();
        waitFor(() -> "登陆失败".equals(lastToast()));
        // A wrong password leaves no id stored, and -1 is the default passed in.
        assertEquals(-1, MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        type(a, R.id.et_login_password, "123456");
        HttpServer junk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // answers what can't be decrypted
        // Every path answers 200 with the two-byte body "{}". The length given to
        // sendResponseHeaders matches that body.
        junk.createContext("/", x -> { x.sendResponseHeaders(200, 2); x.getResponseBody().write("{}".getBytes()); x.close(); });
        junk.start();
        // A body that cannot be decoded and a port that never answers must both end in the same
        // toast with the loading popup closed.
        failsAt("http://127.0.0.1:" + junk.getAddress().getPort(), a, R.id.bt_login_login, "登陆失败");
        junk.stop(0);
        failsAt("http://127.0.0.1:1", a, R.id.bt_login_login, "登陆失败"); // no answer
        // Points requests back at the test backend so the correct password can succeed.
        System.setProperty("okgo.baseUrl", backend.base());
        a.findViewById(R.id.bt_login_login).performClick();
        waitFor(a::isFinishing);
        // A successful login stores the id, nickname, type, phone, the typed password under key,
        // and a non-empty token.
        assertEquals(1, MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        assertEquals("演示用户", MyApp.imp_mSharedPref.getSharePrefString("nickname"));
        assertEquals(1, MyApp.imp_mSharedPref.getSharePrefInteger("type"));
        assertEquals("13800000000", MyApp.imp_mSharedPref.getSharePrefString("phone"));
        assertEquals("123456", MyApp.imp_mSharedPref.getSharePrefString("key"));
        assertFalse(MyApp.imp_mSharedPref.getSharePrefString("token").isEmpty());
    }

    @Test
    public void register() {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.tv_login_register).performClick();
        // Robolectric only records the intent LoginActivity asked for, so it is opened here by
        // hand.
        RegisterActivity a = open(RegisterActivity.class, nextStarted());
        a.findViewById(R.id.ll_register_agreement).performClick();
        Intent t = nextStarted();
        assertEquals(TextsActivity.class.getName(), t.getComponent().getClassName());
        // The agreement row and the privacy row both open TextsActivity, each showing a different
        // string resource.
        assertEquals(a.getString(R.string.text1), text(open(TextsActivity.class, t), R.id.tv_texts));
        a.findViewById(R.id.ll_register_privacy).performClick();
        TextsActivity privacy = open(TextsActivity.class, nextStarted());
        assertEquals(a.getString(R.string.text2), text(privacy, R.id.tv_texts));
        assertEquals("隐私政策", text(privacy, R.id.tv_title_title));

        type(a, R.id.et_register_phone, "13900000009");
        a.findViewById(R.id.bt_register_code).performClick();
        waitFor(() -> "发送成功".equals(lastToast()));
        String counting = text(a, R.id.bt_register_code);
        // Right after sending, the label reads 重新发送（N） with N from 110 to 129, as the regex
        // 1[12][0-9] allows. The button stays unclickable while it counts.
        assertTrue(counting.matches("重新发送（1[12][0-9]）"));
        assertFalse(a.findViewById(R.id.bt_register_code).isClickable());
        // Advancing the main looper's clock three seconds must change the label, which shows the
        // countdown ticking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals(counting, text(a, R.id.bt_register_code));

        pickRegion(a);
        assertEquals("广东省广州市越秀区", text(a, R.id.tv_register_address));
        a.findViewById(R.id.tv_register_address).performClick(); // then a city with no districts
        Dialog d = ShadowDialog.getLatestDialog();
        ((ListView) ((ViewGroup) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)).getChildAt(1)).performItemClick(null, 2, 2);
        assertTrue(clickText(d.getWindow().getDecorView(), "确定"));
        assertEquals("广东省东莞市", text(a, R.id.tv_register_address));
        // Uses the code the backend recorded for this phone.
        type(a, R.id.et_register_code, backend.lastSmsCode("13900000009"));
        type(a, R.id.et_register_password, "abc123");
        type(a, R.id.et_register_name, "新用户");
        type(a, R.id.et_register_address, "中山路1号");
        type(a, R.id.et_register_share, "DEMO01");
        // Ticks the agreement box. Registering without it is refused, as the refusals test shows.
        a.findViewById(R.id.ll_register_check).performClick();
        a.findViewById(R.id.bt_register_register).performClick();
        waitFor(a::isFinishing);
        assertEquals("注册成功", lastToast());
        // Logging in as the new user gives the entered name and type 4, where the demo user has
        // type 1.
        login("13900000009", "abc123");
        assertEquals("新用户", MyApp.imp_mSharedPref.getSharePrefString("nickname"));
        assertEquals(4, MyApp.imp_mSharedPref.getSharePrefInteger("type"));
    }

    @Test
    public void registerAndResetRefusals() {
        RegisterActivity a = open(RegisterActivity.class);
        int reg = R.id.bt_register_register;
        // Refusals come in form order. Each tap stops at the first empty or bad field, so each
        // field is filled just before the next check.
        assertEquals("请输入正确的手机号", tap(a, reg));
        type(a, R.id.et_register_phone, "13800000000");
        a.findViewById(R.id.bt_register_code).performClick(); // a registered phone gets no code
        waitFor(() -> "发送失败".equals(lastToast()));
        type(a, R.id.et_register_phone, "13900000008");
        assertEquals("请输入验证码", tap(a, reg));
        type(a, R.id.et_register_code, "000000");
        // An empty password and a five-character one give different toasts. Six characters pass.
        assertEquals("请输入密码(6位数字)", tap(a, reg));
        type(a, R.id.et_register_password, "12345");
        assertEquals("请输入6位密码", tap(a, reg));
        type(a, R.id.et_register_password, "123456");
        assertEquals("请输入真实姓名", tap(a, reg));
        type(a, R.id.et_register_name, "甲");
        assertEquals("请选择省份", tap(a, reg));
        pickRegion(a);
        assertEquals("请输入详细地址", tap(a, reg));
        type(a, R.id.et_register_address, "一号");
        assertEquals("请输入邀请码", tap(a, reg));
        type(a, R.id.et_register_share, "DEMO01");
        assertEquals("请阅读协议和政策", tap(a, reg));
        a.findViewById(R.id.ll_register_check).performClick();

        a.findViewById(R.id.bt_register_code).performClick();
        waitFor(() -> "发送成功".equals(lastToast()));
        String code = backend.lastSmsCode("13900000008");
        // Picks a code that surely differs from the one sent: 111111 if the sent code is 000000,
        // and 000000 otherwise.
        type(a, R.id.et_register_code, code.equals("000000") ? "111111" : "000000");
        a.findViewById(reg).performClick();
        waitFor(() -> "注册失败".equals(lastToast()));
        type(a, R.id.et_register_code, code);
        // The right code with an unknown invite must also be refused.
        type(a, R.id.et_register_share, "NOSUCH");
        // Clearing toasts makes the wait see the second 注册失败 rather than the first.
        ShadowToast.reset();
        a.findViewById(reg).performClick();
        waitFor(() -> "注册失败".equals(lastToast()));
        assertFalse(a.isFinishing());
        // A direct backend login answers code 1, so no account exists for this phone after both
        // refusals.
        assertEquals(1, backend.shop.call("/api/v1/login", MineTest.creds("13900000008")).getAsJsonObject().get("code").getAsInt());

        ForgetActivity f = open(ForgetActivity.class);
        type(f, R.id.et_forget_phone, "13800000000");
        type(f, R.id.et_forget_code, "000000");
        type(f, R.id.et_forget_password, "654321");
        type(f, R.id.et_forget_aiain, "654320");
        // A mismatch between the two password fields is refused before any request is made.
        assertEquals("两次输入的密码不一致", tap(f, R.id.bt_forget_update));
        type(f, R.id.et_forget_aiain, "654321");
        f.findViewById(R.id.bt_forget_update).performClick(); // no code was sent
        waitFor(() -> "修改失败".equals(lastToast()));
        // The old password 123456 still logs in with code 0, so the refused reset changed nothing.
        assertEquals(0, backend.shop.call("/api/v1/login", MineTest.creds("13800000000")).getAsJsonObject().get("code").getAsInt());
        failsAt("http://127.0.0.1:1", f, R.id.bt_forget_update, "修改失败"); // no answer
    }

    @Test
    public void passwordReset() {
        loginDemo();
        // Opened from settings while logged in, the reset screen comes prefilled with the stored
        // phone.
        open(SettingActivity.class).findViewById(R.id.ll_setting_mul).performClick();
        ForgetActivity a = open(ForgetActivity.class, nextStarted());
        assertEquals("13800000000", text(a, R.id.et_forget_phone));
        a.findViewById(R.id.bt_forget_code).performClick();
        waitFor(() -> "发送成功".equals(lastToast()));
        assertFalse("no second code before the countdown ends", a.findViewById(R.id.bt_forget_code).isClickable());
        type(a, R.id.et_forget_code, backend.lastSmsCode("13800000000"));
        type(a, R.id.et_forget_password, "654321");
        type(a, R.id.et_forget_aiain, "654321");
        a.findViewById(R.id.bt_forget_update).performClick();
        waitFor(a::isFinishing);
        // A successful reset also replaces the stored key with the new password.
        assertEquals("654321", MyApp.imp_mSharedPref.getSharePrefString("key"));
        // Clearing preferences logs out, so the old password can be tried against the backend.
        MyApp.imp_mSharedPref.clear();
        LoginActivity l = open(LoginActivity.class);
        type(l, R.id.et_login_phone, "13800000000");
        type(l, R.id.et_login_password, "123456");
        l.findViewById(R.id.bt_login_login).performClick();
        waitFor(() -> "登陆失败".equals(lastToast()));
        // The new password logs in and stores id 1 again.
        login("13800000000", "654321");
        assertEquals(1, MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
    }
}
