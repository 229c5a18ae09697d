package com.selmedor.selmedor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.selmedor.selmedor.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import selmedor.backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/** Base of the jobs' tests: a fresh replacement backend for each test, and the waits a user makes. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobBase {
    protected Backend backend;

    @Before
    public void startBackend() {
        backend = Backend.start(0);
        System.setProperty("okgo.baseUrl", backend.base());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next activity that the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A finger pressed at the first point, moved through the others and lifted at the last. */
    public static void drag(View v, int[] xs, int[] ys) {
        long t = SystemClock.uptimeMillis();
        for (int k = 0; k < xs.length; k++) {
            int action = k == 0 ? MotionEvent.ACTION_DOWN : k == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, action, xs[k], ys[k], 0));
        }
    }

    /** Sends the app's requests to a port where nothing answers; the backend stays up. */
    public static void offline() {
        System.setProperty("okgo.baseUrl", "http://127.0.0.1:1");
    }

    /** Waits until the toast shows and the loading popup has closed. */
    public static void waitForFailure(String toast) {
        waitFor(() -> toast.equals(lastToast()) && !shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in through LoginActivity as a user does, and waits for it to close. */
    public static void login(String phone, String password) {
        LoginActivity activity = open(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.et_login_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_login_password)).setText(password);
        activity.findViewById(R.id.bt_login_login).performClick();
        waitFor(activity::isFinishing);
    }

    public static void loginDemo() {
        login("13800000000", "123456");
    }
}
