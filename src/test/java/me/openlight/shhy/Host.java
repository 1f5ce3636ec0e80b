/*
 * Gives Robolectric tests what a device and its user would supply: granted permissions, a main
 * looper that advances while the app's own threads run in real time, the system's part in starting
 * requested services and destroying finished activities and self-stopped services, and a reset of
 * process-wide singletons between tests. Controllers made by launch and startRequestedService are
 * kept in two static lists. idle and reapStoppedServices check those lists and drop what has
 * ended, and endProcess destroys what is left and empties both. Tests call endProcess in tearDown
 * so the next test finds no service, bus, database or lock from the previous one.
 */
package me.openlight.shhy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import me.openlight.shhy.component.PlayerService;
import me.openlight.shhy.component.RecorderService;
import me.openlight.shhy.db.DBHelper;
import me.openlight.shhy.ui.activity.HomeActivity;
import me.openlight.shhy.ui.activity.IntroActivity;

/**
 * The host's part that Robolectric leaves to a test: granting what a user grants, running the
 * main looper while the app's threads work, starting the activities and services the app asks
 * for, and ending the process between tests.
 */
public final class Host {
    /**
     * Services created by startRequestedService and not yet destroyed; reapStoppedServices and
     * endProcess are the only places that remove them.
     */
    private static final List<ServiceController<?>> sServices = new ArrayList<>();
    /**
     * Activities created by launch; idle removes each one once it is finishing, and endProcess
     * forgets the rest without running their lifecycle.
     */
    private static final List<ActivityController<?>> sActivities = new ArrayList<>();

    private Host() {
    }

    public static void grantPermissions() {
        // Grants storage writing and audio recording up front, so the app's permission checks pass
        // with no prompt to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Destroys the services that stopped themselves and the activities that finished, runs what is due on the main looper and
     * lets one frame's time pass, so layout and drawing follow as on a device.
     */
    public static void idle() {
        reapStoppedServices();
        // Iterates over a copy because finished controllers are removed from sActivities inside
        // the loop.
        for (ActivityController<?> controller : new ArrayList<>(sActivities)) {
            if (controller.get().isFinishing()) {
                // Runs the lifecycle a device runs after finish(); without it onPause, onStop and
                // onDestroy of a finished screen would never be called.
                controller.pause().stop().destroy();
                sActivities.remove(controller);
            }
        }
        // Advances the main looper's clock by 17 ms and runs every message due by then, delayed
        // ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // The limit is wall-clock time, not looper time, because the app's worker threads run in
        // real time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before each check lets main-thread work posted by those threads take effect
            // before the condition is read.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Gives the app's other threads real time to progress before the next round.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Where a take of the selected folder is kept.
     */
    public static java.io.File take(String name, String format) {
        // Follows FolderRepo's current selection; for example take("Take", "wav") with a selected
        // folder named F gives <app data dir>/F/Take.wav.
        return new java.io.File(me.openlight.shhy.common.Constants.getAppDataDirectoryPath(RuntimeEnvironment.getApplication())
                + "/" + me.openlight.shhy.db.FolderRepo.get().getSelectedFolder().getName() + "/" + name + "." + format);
    }

    public static void click(android.app.Activity activity, int id) {
        // Idles afterwards so handlers posted by the click have run before the test checks the
        // screen.
        activity.findViewById(id).performClick();
        idle();
    }

    public static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a button of the dialog shown last (android.app or support AlertDialog).
     */
    public static void clickDialogButton(int which) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The support AlertDialog does not extend android.app.AlertDialog, so each kind needs its
        // own cast; which is a DialogInterface.BUTTON_* constant.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /**
     * Taps a row of the list dialog shown last.
     */
    public static void clickDialogItem(int position) {
        android.widget.ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Builds a fresh row view from the adapter and passes the position as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    public static String latestToast() {
        // Idles first so a toast posted to the main looper has been shown before its text is read.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Launches IntroActivity and follows it to the HomeActivity it opens.
     */
    public static HomeActivity start() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // A one-element array, because the lambda cannot assign a local variable; it carries the
        // found intent out of waitUntil.
        Intent[] next = new Intent[1];
        // Polls because IntroActivity's start request may not exist right after setup; reading it
        // also consumes it.
        waitUntil(() -> (next[0] = shadowOf(intro).getNextStartedActivity()) != null);
        return open(next[0]);
    }

    public static HomeActivity open(Intent intent) {
        return launch(HomeActivity.class, intent).get();
    }

    /**
     * Creates, starts and resumes an activity; once it finishes, idle() stops and destroys it.
     */
    public static <T extends android.app.Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        sActivities.add(controller);
        // Lets work posted during the activity's start run before the controller is handed back.
        idle();
        return controller;
    }

    /**
     * Creates and starts the service that the app last asked to start, as the system would.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T startRequestedService(Class<T> type) {
        // Takes the oldest start request from the application's queue, so each call consumes one;
        // a request for another class fails the test instead of being skipped.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("no start of " + type.getSimpleName() + " but " + intent);
        }
        // Calls onCreate, then onStartCommand with flags 0 and start id 1.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        sServices.add(controller);
        return controller.get();
    }

    /**
     * Destroys the services that stopped themselves, as the system would.
     */
    public static void reapStoppedServices() {
        for (ServiceController<?> controller : new ArrayList<>(sServices)) {
            // Only services that called stopSelf are destroyed; a service still running stays in
            // the list.
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                sServices.remove(controller);
            }
        }
    }

    /**
     * Ends the app's process: what a new process would not have (services, the event bus, the
     * open database, the lock) is dropped.
     */
    public static void endProcess() {
        // Recording is cancelled while RecorderService still exists, before its controller is
        // destroyed below.
        if (RecorderService.get() != null) {
            RecorderService.get().cancelRecording();
        }
        for (ServiceController<?> controller : sServices) {
            controller.destroy();
        }
        sServices.clear();
        sActivities.clear();
        // Clears the static instances by reflection so the next test does not see this test's
        // objects.
        ReflectionHelpers.setStaticField(RecorderService.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PlayerService.class, "mInstance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // The database is closed before its instance is dropped so its connection is not left
        // open.
        DBHelper db = ReflectionHelpers.getStaticField(DBHelper.class, "mInstance");
        if (db != null) {
            db.close();
            ReflectionHelpers.setStaticField(DBHelper.class, "mInstance", null);
        }
        // Drops the lock manager's instance along with the lock state it holds in memory.
        ReflectionHelpers.setStaticField(org.wordpress.passcodelock.AppLockManager.class, "sInstance", null);
    }
}
