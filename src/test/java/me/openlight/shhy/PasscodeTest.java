/*
 * Exercises the passcode lock through HomeActivity screens chosen with the "bdl.fragment.name"
 * extra, driving the lock library's password and unlock activities directly through Robolectric. A
 * list row is read or tapped by building its view from the adapter, which reflects the current
 * state with no layout pass needed. Results of activities started for a result are not delivered
 * on their own, so each test hands them back with receiveResult and then idles. started() drains
 * the application's record of started activities, so calling it once before an action makes the
 * next call show only what that action started.
 */
package me.openlight.shhy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.wordpress.passcodelock.AppLockManager;
import org.wordpress.passcodelock.PasscodeManagePasswordActivity;
import org.wordpress.passcodelock.PasscodeUnlockActivity;

import me.openlight.shhy.ui.activity.HomeActivity;
import me.openlight.shhy.ui.fragment.settings.SettingsInterfaceFragment;
import me.openlight.shhy.ui.fragment.settings.SettingsPasscodeLockFragment;

/**
 * The passcode lock from settings, Interface, Passcode lock, with the stand-in library's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    @Before
    public void setUp() {
        // Grants permissions before any screen opens.
        Host.grantPermissions();
    }

    @After
    public void tearDown() {
        // Ends the process so the lock manager and services do not carry into the next test.
        Host.endProcess();
    }

    @Test
    public void turningTheLockOnTakesTwoEqualPasscodes() {
        // Row 1 of the interface settings shows the lock's state, Off while no password is set.
        HomeActivity settings = open(SettingsInterfaceFragment.class);
        assertEquals(string(R.string.off), rowValue(settings, 1));
        click(settings, 1);
        // With no password, tapping row 1 opens the passcode screen directly rather than asking to
        // unlock.
        HomeActivity passcode = Host.open(shadowOf(settings).getNextStartedActivity());
        // Row 1 of the passcode screen stays disabled while no password is set.
        assertFalse(rowEnabled(passcode, 1));
        click(passcode, 0);

        ShadowActivity.IntentForResult request = shadowOf(passcode).getNextStartedActivityForResult();
        assertEquals(PasscodeManagePasswordActivity.class.getName(), request.intent.getComponent().getClassName());
        // Built outside Host.launch, so Host.idle never destroys it; it lives until the test ends.
        PasscodeManagePasswordActivity manage = Robolectric.buildActivity(
                PasscodeManagePasswordActivity.class, request.intent).setup().get();
        enter(manage, "1234");
        // A second entry that differs from the first must neither set a password nor finish the
        // screen.
        enter(manage, "9999");
        assertFalse(manage.isFinishing());
        assertFalse(AppLockManager.getInstance().getAppLock().isPasswordLocked());
        enter(manage, "1234");
        enter(manage, "1234");
        assertTrue(manage.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());

        // Hands the result back as the system would; the idle lets the passcode screen refresh its
        // rows.
        shadowOf(passcode).receiveResult(request.intent, Activity.RESULT_OK, null);
        Host.idle();
        assertTrue(AppLockManager.getInstance().getAppLock().isPasswordLocked());
        assertTrue(((CheckBox) row(passcode, 0).findViewById(R.id.value)).isChecked());
        assertTrue(rowEnabled(passcode, 1));
        // The settings screen still running behind now reads On, since row() rebuilds the row from
        // current data on each call.
        assertEquals(string(R.string.on), rowValue(settings, 1));
    }

    @Test
    public void withTheLockOnItsSettingsAskForThePasscodeFirst() {
        // Setting a password turns the lock on before any screen opens.
        AppLockManager.getInstance().getAppLock().setPassword("2468");
        HomeActivity settings = open(SettingsInterfaceFragment.class);
        click(settings, 1);
        // With a password set, the same tap asks for the passcode for a result instead of opening
        // the screen.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(PasscodeUnlockActivity.class.getName(), request.intent.getComponent().getClassName());

        PasscodeUnlockActivity unlock = Robolectric.buildActivity(PasscodeUnlockActivity.class, request.intent).setup().get();
        enter(unlock, "1111");
        assertFalse(unlock.isFinishing());
        enter(unlock, "2468");
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());

        // Drains earlier start records so the comparison below sees only what the result
        // triggered.
        started();
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, null);
        Host.idle();
        // The OK result opens the passcode settings fragment in HomeActivity.
        assertEquals(Arrays.asList(SettingsPasscodeLockFragment.class.getName()), started());
    }

    @Test
    public void comingBackToTheFrontAsksUntilTheLockIsTurnedOff() {
        AppLockManager.getInstance().getAppLock().setPassword("2468");
        // Built directly, not with Host.launch, so its pause, stop and restart below are driven by
        // hand.
        ActivityController<HomeActivity> recorder = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        recorder.setup();
        Host.idle();
        // Just starting the app with a password set asks for the passcode.
        assertEquals(Arrays.asList(PasscodeUnlockActivity.class.getName()), started());
        enter(Host.launch(PasscodeUnlockActivity.class, null).get(), "2468");
        // Stopping and restarting stands for leaving the app and coming back to the front, which
        // asks again.
        recorder.pause().stop();
        recorder.restart().start().resume();
        Intent ask = shadowOf(recorder.get()).getNextStartedActivity();
        assertEquals(PasscodeUnlockActivity.class.getName(), ask.getComponent().getClassName());
        PasscodeUnlockActivity unlock = Host.launch(PasscodeUnlockActivity.class, ask).get();
        enter(unlock, "2468");
        assertTrue(unlock.isFinishing());

        // Opened after unlocking, so no prompt stands in the way.
        HomeActivity passcode = open(SettingsPasscodeLockFragment.class);
        // Tapping row 0 while locked turns the lock off, clearing the password and the checkbox.
        click(passcode, 0);
        assertFalse(AppLockManager.getInstance().getAppLock().isPasswordLocked());
        assertFalse(((CheckBox) row(passcode, 0).findViewById(R.id.value)).isChecked());
        passcode.finish();
        Host.idle();
        // Drains the starts made so far, so only the next return to the front is checked.
        started();
        recorder.pause().stop();
        recorder.restart().start().resume();
        // With the lock off, coming back starts nothing.
        assertEquals(Arrays.asList(), started());
    }

    /**
     * What the app started since the last call: the fragment name for HomeActivity, else the
     * activity's class name.
     */
    private static List<String> started() {
        List<String> started = new ArrayList<>();
        Intent intent;
        // Loops until the queue returns null, so a second call right after returns an empty list.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // HomeActivity starts are told apart by this extra, which names the fragment to show;
            // other activities have none.
            String fragment = intent.getStringExtra("bdl.fragment.name");
            started.add(fragment != null ? fragment : intent.getComponent().getClassName());
        }
        return started;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static HomeActivity open(Class<?> fragment) {
        return Host.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("bdl.fragment.name", fragment.getName()));
    }

    /**
     * The lock library's screens hold the field at android.R.id.edit and the confirm button at
     * android.R.id.button1; idling lets the result of the check take effect.
     */
    private static void enter(Activity activity, String passcode) {
        ((EditText) activity.findViewById(android.R.id.edit)).setText(passcode);
        activity.findViewById(android.R.id.button1).performClick();
        Host.idle();
    }

    private static View row(HomeActivity home, int position) {
        ListView list = home.findViewById(android.R.id.list);
        // A null convertView makes the adapter inflate a new row, so the view shows the adapter's
        // current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowValue(HomeActivity home, int position) {
        return ((TextView) row(home, position).findViewById(R.id.value)).getText().toString();
    }

    private static boolean rowEnabled(HomeActivity home, int position) {
        return row(home, position).isEnabled();
    }

    private static void click(HomeActivity home, int position) {
        ListView list = home.findViewById(android.R.id.list);
        // Passes the row's position as both position and id, then idles so the tap's effects run.
        list.performItemClick(row(home, position), position, position);
        Host.idle();
    }
}
