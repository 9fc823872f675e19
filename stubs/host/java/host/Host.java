// Stand-in for the Android system around the app under Robolectric: sets the phone up, runs the
// services the app starts, opens the activities it starts, hands results back and idles the main
// looper. Used by the start (host.Start) and by the tests.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Host {
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT};
    public static Backend backend;
    /** Activities the host has opened, the top last. */
    public static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final List<Intent> startIntents = new ArrayList<>();
    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /** The media players the app has created, in order. */
    public static final List<ShadowMediaPlayer> players = new ArrayList<>();
    /** Real time of the last pump: the main looper's clock follows real time. */
    private static long clock;

    private Host() {
    }

    /** The phone as the app expects it: backend reachable, Bluetooth on, BLE, permissions, media. */
    public static Application setUp() throws Exception {
        if (backend == null) {
            backend = new Backend(0, new File("stubs/host/firmware"));
        }
        System.setProperty("tender.baseUrl", backend.baseUrl());
        backend.records.clear();
        backend.refuseStatus = false;
        backend.breakDownloads = false;
        backend.refuseDownloads = false;
        stack.clear();
        startIntents.clear();
        services.clear();
        players.clear();
        clock = System.currentTimeMillis();
        ReflectionHelpers.setStaticField(com.clj.fastble.BleManager.class, "instance", null);
        if (Boolean.getBoolean("host.log")) {
            ShadowLog.stream = System.out;
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return app;
    }

    /** The resource id of each tone the app has played, in order. */
    public static List<Integer> played() {
        List<Integer> ids = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            ids.add(player.getSourceResId());
        }
        return ids;
    }

    /** The user closes the app: requests in flight finish, then every screen is destroyed. */
    public static void tearDown() throws Exception {
        waitFor(services::isEmpty, 8000);
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i == stack.size() - 1) {
                stack.get(i).pause().stop();
            }
            stack.get(i).destroy();
        }
        stack.clear();
        startIntents.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app from the manifest's launcher entry. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(app, info.activityInfo.name);
        open(launcher);
        pump();
        return top();
    }

    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** One pass of the system's part; repeats until nothing more is started or finished. */
    public static void pump() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                runService(intent);
                changed = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                open(intent);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    close(i);
                    changed = true;
                }
            }
            for (int i = services.size() - 1; i >= 0; i--) {
                if (shadowOf(services.get(i).get()).isStoppedBySelf()) {
                    services.remove(i).destroy();
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    /** Pumps until the condition holds or the time is up; answers whether it holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** The user leaves the app: the top screen is paused and stopped. */
    public static void background() throws Exception {
        stack.get(stack.size() - 1).pause().stop();
        pump();
    }

    /** The user comes back: the top screen starts again. */
    public static void foreground() throws Exception {
        stack.get(stack.size() - 1).restart().resume();
        pump();
    }

    private static void runService(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        String name = info != null ? info.serviceInfo.name : intent.getComponent().getClassName();
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        services.add(controller);
        controller.startCommand(0, services.size());
    }

    /** The system opens a screen (the launcher, or a notification). */
    public static void open(Intent intent) throws Exception {
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null) {
            previous.pause();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        startIntents.add(intent);
        controller.setup();
        if (previous != null) {
            previous.stop();
        }
        System.out.println("screen: " + type.getName());
    }

    private static void close(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Intent intent = startIntents.remove(index);
        Activity finished = controller.get();
        if (index == stack.size() && !stack.isEmpty()) {
            controller.pause();
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            try {
                shadowOf(below.get()).receiveResult(intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started with startActivity: no result to hand back
            }
            below.restart().resume();
            controller.stop();
        } else if (index == stack.size()) {
            controller.pause().stop();
        }
        controller.destroy();
    }
}
