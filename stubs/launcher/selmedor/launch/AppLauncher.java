/*
 * The start command's device stand-in: runs the app under Robolectric the way a launcher does
 * (MyApp, then the manifest's MAIN/LAUNCHER activity, then each activity it starts), against the
 * replacement backend, printing each screen that comes to the top with its visible texts and
 * writing a PNG of it. Run by `mvn -B test -Dtest=AppLauncher` (see README); not a test.
 */
package selmedor.launch;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import selmedor.backend.Backend;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Backend backend = Backend.start(0);
        System.setProperty("okgo.baseUrl", backend.base());
        long end = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds", 20);
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
            List<ActivityController<? extends Activity>> stack = new ArrayList<>();
            stack.add(start(main.setClassName(info.activityInfo.packageName, info.activityInfo.name)));
            Activity shown = null;
            long since = 0;
            boolean captured = false;
            int n = 0;
            while (!stack.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) {
                    // Each started activity is built and taken at once through setup to resumed
                    // and visible. Unlike on a device, the activity beneath is neither paused nor
                    // stopped, and no result comes back to it when the new one finishes.
                    stack.add(start(next));
                }
                Activity top = stack.get(stack.size() - 1).get();
                if (top != shown) {
                    shown = top;
                    since = System.currentTimeMillis();
                    captured = false;
                }
                // A screen is shown once it has been on top for a second, even when it is closing.
                if (!captured && System.currentTimeMillis() - since > 1000) {
                    show(top, ++n);
                    captured = true;
                }
                for (int i = stack.size() - 1; i >= 0; i--) {
                    Activity a = stack.get(i).get();
                    if (a.isFinishing() && (a != top || captured)) {
                        System.out.println("== closed: " + a.getClass().getSimpleName());
                        // The finishing activity is torn down here without the one below it being
                        // resumed again, as a device would do.
                        stack.remove(i).pause().stop().destroy();
                    }
                }
            }
            System.out.println(stack.isEmpty() ? "== no activity left" : "== time is up");
        } finally {
            backend.stop();
        }
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private static void show(Activity activity, int n) throws Exception {
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(decor, texts);
        System.out.println("== screen: " + activity.getClass().getSimpleName() + " " + texts);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("launch.dir", "target/screens"), n + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file.getAbsolutePath());
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
