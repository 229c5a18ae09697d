/*
 * Drives the start-up screens and MainActivity through Robolectric as a user would, against the
 * per-test backend set up by the base class. Each test opens an activity, taps views or sends
 * touch events, then checks what was shown, stored or asked to start. The tests share two helpers.
 * assertShown checks that exactly one visible fragment sits in the main container. waitForPopup
 * waits for the update popup.
 */
package com.selmedor.selmedor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.selmedor.selmedor.activity.IntroduceActivity;
import com.selmedor.selmedor.activity.LoginActivity;
import com.selmedor.selmedor.activity.WelcomeActivity;
import com.selmedor.selmedor.fragment.FirstFragment;
import com.selmedor.selmedor.fragment.MineFragment;
import com.selmedor.selmedor.fragment.TrolleyFragment;
import com.selmedor.selmedor.fragment.WealthFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the intro and the main screen's own jobs. */
public class StartTest extends JobBase {

    @Test
    public void splashShowsTheAdvertAndClosesOnTheLicenceRefusal() {
        WelcomeActivity activity = open(WelcomeActivity.class);
        ImageView iv = activity.findViewById(R.id.iv_welcome);
        // The image is loaded before the activity finishes. assertNull then shows that finishing
        // started no other activity.
        waitFor(() -> iv.getDrawable() != null);
        waitFor(activity::isFinishing);
        assertNull(nextStarted());
    }

    @Test
    public void introShowsItsPagesThenOpensMain() {
        IntroduceActivity activity = open(IntroduceActivity.class);
        // Opening the intro is enough to store isfirst as false. If it had not been written, the
        // default true would come back.
        assertFalse(MyApp.config_mSharedPref.getSharePrefBoolean("isfirst", true));
        ViewPager vp = activity.findViewById(R.id.vp_introduce);
        View bt = activity.findViewById(R.id.bt_introduce);
        // There are three pages. The button stays GONE until the last page, index 2, is current.
        assertEquals(3, vp.getAdapter().getCount());
        assertEquals(View.GONE, bt.getVisibility());
        vp.setCurrentItem(2);
        assertEquals(View.VISIBLE, bt.getVisibility());
        bt.performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabsShowTheirFragmentsAndLogInAgainSilently() {
        MainActivity main = open(MainActivity.class);
        assertShown(main, FirstFragment.class);
        // Without a login, the second tab starts LoginActivity and leaves the first fragment
        // shown.
        main.findViewById(R.id.ll_main_second).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertShown(main, FirstFragment.class);

        loginDemo();
        // The token is blanked while the stored login stays. The wait below passes only once a
        // non-empty token is written back, so the app must get a new one on its own when the third
        // tab opens.
        MyApp.imp_mSharedPref.putSharePrefString("token", "");
        main.findViewById(R.id.ll_main_third).performClick();
        assertShown(main, TrolleyFragment.class);
        waitFor(() -> !MyApp.imp_mSharedPref.getSharePrefString("token").isEmpty());
        main.findViewById(R.id.ll_main_fourth).performClick();
        assertShown(main, MineFragment.class);
        // After logging in, the second tab shows WealthFragment instead of starting LoginActivity.
        main.findViewById(R.id.ll_main_second).performClick();
        assertShown(main, WealthFragment.class);
        main.findViewById(R.id.ll_main_first).performClick();
        assertShown(main, FirstFragment.class);
    }

    @Test
    public void serviceIconAsksForThePermissionThenDials() {
        MainActivity main = open(MainActivity.class);
        View service = main.findViewById(R.id.iv_main_service);
        // The icon becomes visible only some time after opening, hence the wait.
        waitFor(() -> service.getVisibility() == View.VISIBLE);
        service.performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not answer permission requests by itself. The grant is recorded and the
        // result is delivered by hand, using the request code the activity chose.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-800-1234", dial.getDataString());
    }

    @Test
    public void updatePopupOpensTheUrlOrClosesTheAppWhenForced() {
        // With the last argument false, the update is optional, and cancelling leaves the activity
        // running.
        backend.setNewestVersion(2, "http://127.0.0.1/selmedor.apk", false);
        MainActivity main = open(MainActivity.class);
        PopupWindow pop = waitForPopup();
        pop.getContentView().findViewById(R.id.tv_pop_ok).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/selmedor.apk", view.getDataString());

        // A fresh MainActivity is opened for each case because the popup appears after opening.
        main = open(MainActivity.class);
        waitForPopup().getContentView().findViewById(R.id.tv_pop_cancel).performClick();
        assertFalse(main.isFinishing());

        // With the last argument true, cancelling the popup finishes the activity.
        backend.setNewestVersion(2, "http://127.0.0.1/selmedor.apk", true);
        main = open(MainActivity.class);
        waitForPopup().getContentView().findViewById(R.id.tv_pop_cancel).performClick();
        assertTrue(main.isFinishing());
        main = open(MainActivity.class);
        // A tap outside the forced popup closes the app as its cancel does.
        waitForPopup().getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(main.isFinishing());
    }

    /**
     * The check for tv_pop_ok keeps any other popup that happens to be showing from being taken
     * for the update popup.
     */
    private static PopupWindow waitForPopup() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitFor(() -> app.getLatestPopupWindow() != null && app.getLatestPopupWindow().isShowing()
                && app.getLatestPopupWindow().getContentView().findViewById(R.id.tv_pop_ok) != null);
        return app.getLatestPopupWindow();
    }

    /**
     * Counts fragments in container R.id.fl that are not hidden, so fragments kept hidden after
     * earlier tab switches are ignored. Exactly one must be visible, and it must be of the
     * expected class.
     */
    private static void assertShown(MainActivity main, Class<? extends Fragment> shown) {
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        int visible = 0;
        for (Fragment f : fragments) {
            if (f.getId() == R.id.fl && !f.isHidden()) {
                visible++;
                assertEquals(shown, f.getClass());
            }
        }
        assertEquals(1, visible);
    }
}
