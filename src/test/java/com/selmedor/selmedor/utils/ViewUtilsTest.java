/*
 * Tests two view helpers under Robolectric by driving the main looper by hand. The LuckPan test
 * spins the wheel four times, each time to a chosen index. It advances virtual time and checks
 * that the end callback reports the matching item after at least three seconds. The FragmentHelper
 * test shows the first of four fragments in one container and then switches between them. After
 * each switch it checks that only the requested fragment is visible, and at the end that fragments
 * were added only when first shown.
 */
package com.selmedor.selmedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

    @Test
    public void luckPanStopsOnChosenItem() {
        String[] items = {"a", "b", "c", "d", "e", "f", "g", "h"};
        LuckPan pan = new LuckPan(RuntimeEnvironment.getApplication());
        pan.setItems(items);
        // Single-element arrays let the anonymous callback store results that the test reads
        // afterwards, because locals captured by an inner class must be effectively final.
        final String[] got = new String[1];
        final long[] endedAt = new long[1];
        pan.setLuckPanAnimEndCallBack(new LuckPanAnimEndCallBack() {
            @Override
            public void onAnimEnd(String prizeStr) {
                got[0] = prizeStr;
                // Records Robolectric's virtual uptime, which moves only as idleFor advances the
                // looper.
                endedAt[0] = SystemClock.uptimeMillis();
            }
        });
        // later spins start from where the previous one stopped
        for (int n : new int[]{2, 5, 1, 7}) {
            // Cleared on each spin so the previous spin's result cannot satisfy this spin's
            // assertion.
            got[0] = null;
            pan.setLuckNumber(n);
            long start = SystemClock.uptimeMillis();
            pan.startAnim();
            // The callback must not fire inside startAnim itself. The spin has to run on the
            // looper.
            assertNull(got[0]);
            // Advances virtual time by 6 seconds and runs every task due in that time. Together
            // with the 3000 ms check below, each spin must end between 3 and 6 seconds after it
            // starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            // The index given to setLuckNumber selects the item in the array. For example, n = 5
            // must report "f".
            assertEquals(items[n], got[0]);
            assertTrue("spins for a while", endedAt[0] - start >= 3000);
        }
    }

    /**
     * A minimal fragment whose plain View becomes one child of the container once it is added. The
     * final child count relies on this.
     */
    public static class F extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new View(getContext());
        }
    }

    @Test
    public void fragmentHelperShowsExactlyOne() {
        // setup() takes the activity through create, start and resume, so fragment transactions
        // can commit against it.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // A generated id lets the fragment manager find this container in the activity's view
        // tree.
        container.setId(View.generateViewId());
        activity.setContentView(container);
        List<Fragment> list = new ArrayList<Fragment>(Arrays.asList(new F(), new F(), new F(), new F()));

        // Shows index 0 first. The last two arguments are 0 in every call here.
        FragmentHelper.replaceFragment(activity.getSupportFragmentManager(), list, 0, container.getId(), 0, 0);
        // The sequence repeats 2 to check switching to the fragment already shown, and goes back
        // to 0 to check showing again a fragment that was added earlier.
        for (int index : new int[]{2, 2, 0, 3, 2}) {
            FragmentHelper.switchFragment(activity.getSupportFragmentManager(), list, index, container.getId(), 0, 0);
            // Runs the work posted to the main looper, so queued fragment transactions have
            // committed before visibility is checked.
            shadowOf(Looper.getMainLooper()).idle();
            int shown = 0;
            for (Fragment f : list) {
                // isVisible is true only for a fragment that is added, not hidden, and has an
                // attached, shown view. Hidden fragments still in the container do not count.
                if (f.isVisible()) {
                    shown++;
                    assertEquals(list.get(index), f);
                }
            }
            assertEquals(1, shown);
        }
        // 0, 2 and 3 were each added once, 1 never
        assertEquals(3, container.getChildCount());
        assertEquals(3, activity.getSupportFragmentManager().getFragments().size());
    }
}
