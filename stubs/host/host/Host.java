/*
 * Stand-in for Android's host side (the launcher, the activity manager and the window system),
 * whose part Robolectric leaves to the caller: it launches an activity by its intent, launches
 * in turn each activity that the running one starts (Robolectric only records startActivity),
 * brings a running singleTask activity forward with onNewIntent, ends finished activities, gives
 * each SurfaceView its surface once the window is shown, sends remote keys, and draws the window
 * into a PNG. It also starts the portal stand-in from stubs/portal and points the app at it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import xtream.PortalServer;

public final class Host {
    /** The setting that points the app at its portal. */
    public static final String PORTAL_PROPERTY = "capyguide.portal";
    private static final int STEP_MS = 20;

    private static final Path SAMPLE = Paths.get("stubs/portal/sample.json");

    private static PortalServer portal;
    private static Path portalData;

    /** Running activities, the one in front last. */
    private final List<ActivityController<? extends Activity>> tasks = new ArrayList<>();
    private final Set<SurfaceView> surfaced = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Starts the portal stand-in with the sample data on this machine, once, and points the app
     * at it. The app reads the setting when its portal classes first load, so call this first.
     */
    public static String portal() throws Exception {
        return portal(SAMPLE);
    }

    /** The same with other data: a running portal on other data is restarted on its port. */
    public static synchronized String portal(Path data) throws Exception {
        if (portal != null && data.equals(portalData)) return portal.url();
        String url = System.getProperty(PORTAL_PROPERTY);
        int port = url == null ? 0 : Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
        portalDown();
        portal = PortalServer.start(port, data);
        portalData = data;
        System.setProperty(PORTAL_PROPERTY, portal.url());
        return portal.url();
    }

    /** Takes the portal off the network; the next portal() brings it back on the same port. */
    public static synchronized void portalDown() {
        if (portal != null) portal.stop();
        portal = null;
    }

    /** Launches the activity that the intent names, as the launcher or another app does. */
    public Activity start(Intent intent) throws Exception {
        launch(intent);
        return settle(0);
    }

    public Activity front() {
        return tasks.isEmpty() ? null : tasks.get(tasks.size() - 1).get();
    }

    /**
     * Runs what is due on the main looper and does the host's part for it, until the condition
     * holds; the app's own threads run meanwhile. Fails after about 20 seconds.
     */
    public Activity waitUntil(BooleanSupplier condition) throws Exception {
        return waitUntil(0, condition);
    }

    /** The same, letting passMs of the app's time pass at each look, as a user who waits. */
    public Activity waitUntil(long passMs, BooleanSupplier condition) throws Exception {
        for (int step = 0; step < 20_000 / STEP_MS; step++) {
            if (passMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passMs));
            settle(0);
            if (condition.getAsBoolean()) return front();
            Thread.sleep(STEP_MS);
        }
        throw new AssertionError("The app did not get there in time; in front: " + front());
    }

    /**
     * Does the host's part until nothing has happened for quietMs (0: only what is due now).
     * Returns the activity in front.
     */
    public Activity settle(int quietMs) throws Exception {
        int quiet = 0;
        for (int step = 0; step < 30_000 / STEP_MS; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = follow();
            if (changed || !shadowOf(Looper.getMainLooper()).isIdle()) quiet = 0;
            else if ((quiet += STEP_MS) > quietMs) break;
            Thread.sleep(STEP_MS);
        }
        return front();
    }

    /** Lets time pass on the app's clock, as a user who waits, and does the host's part. */
    public Activity pass(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return settle(0);
    }

    /**
     * A remote key, pressed and released on the activity in front. An arrow key that the app
     * leaves unhandled moves focus, as the window does.
     */
    public void press(int keyCode) throws Exception {
        Activity activity = front();
        View decor = activity.getWindow().getDecorView();
        // Robolectric's activity reports no focused view unless told; the window knows it.
        shadowOf(activity).setCurrentFocus(decor.findFocus());
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        int direction = direction(keyCode);
        View focused = decor.findFocus();
        if (!handled && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        settle(0);
    }

    private static int direction(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return View.FOCUS_RIGHT;
            default: return 0;
        }
    }

    /** Draws the window of the activity in front into a PNG file. */
    public File picture(File file) throws Exception {
        // A frame passes first, so the window is laid out as it is now.
        pass(50);
        View decor = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }

    /** Ends every activity, as when the process goes. */
    public void close() {
        for (int i = tasks.size() - 1; i >= 0; i--) end(tasks.get(i));
        tasks.clear();
    }

    /** Launches what the app started and ends what it finished; true when anything changed. */
    private boolean follow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean changed = false;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            launch(next);
            changed = true;
        }
        for (ActivityController<? extends Activity> task : new ArrayList<>(tasks)) {
            if (task.get().isFinishing()) {
                boolean wasFront = task.get() == front();
                tasks.remove(task);
                end(task);
                if (wasFront && !tasks.isEmpty()) tasks.get(tasks.size() - 1).restart().start().resume();
                changed = true;
            }
        }
        Activity front = front();
        if (front != null) changed |= giveSurfaces(front.getWindow().getDecorView());
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        ActivityController<? extends Activity> previous = tasks.isEmpty() ? null : tasks.get(tasks.size() - 1);
        if (component == null) {
            // Another app, such as the home screen, comes to front: this one goes to the background.
            if (previous != null && !previous.get().isFinishing()) previous.pause().stop();
            return;
        }
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0);
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (int i = 0; i < tasks.size(); i++) {
                ActivityController<? extends Activity> task = tasks.get(i);
                if (!task.get().getClass().getName().equals(component.getClassName())) continue;
                // The running instance comes forward with the new intent; what stood above it goes.
                while (tasks.size() > i + 1) end(tasks.remove(tasks.size() - 1));
                task.newIntent(intent);
                if (task != previous) task.restart().start().resume();
                return;
            }
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        // A TV has no touchscreen: its windows start out of touch mode.
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(false);
        if (previous != null && !previous.get().isFinishing()) previous.pause();
        tasks.add(Robolectric.buildActivity(type, intent).setup());
        if (previous != null && !previous.get().isFinishing()) previous.stop();
    }

    private static void end(ActivityController<? extends Activity> task) {
        if (task.get().isDestroyed()) return;
        task.pause().stop().destroy();
    }

    /** Calls surfaceCreated on each SurfaceView's callbacks once its window is shown. */
    private boolean giveSurfaces(View view) {
        boolean given = false;
        if (view instanceof SurfaceView && surfaced.add((SurfaceView) view)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            given = true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) given |= giveSurfaces(group.getChildAt(i));
        }
        return given;
    }
}
