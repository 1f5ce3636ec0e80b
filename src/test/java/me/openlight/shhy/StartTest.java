/*
 * Checks the app's start under Robolectric. One test grants permissions, starts through Host to
 * HomeActivity and checks the recorder panel's default folder, quality and file name, then draws
 * the window to a PNG. The other answers IntroActivity's permission request with audio denied and
 * expects three things: the error dialog, a finishing activity and no HomeActivity launch.
 * Host.endProcess runs after every test.
 */
package me.openlight.shhy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import me.openlight.shhy.ui.activity.HomeActivity;
import me.openlight.shhy.ui.activity.IntroActivity;

/**
 * The start: IntroActivity as the launcher, the host granting (or denying) what a user grants.
 * Run alone, `mvn test -Dtest=StartTest#startsToRecorder` is the start command: it leaves
 * target/recorder.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @After
    public void tearDown() {
        Host.endProcess();
    }

    @Test
    public void startsToRecorder() throws Exception {
        Host.grantPermissions();
        HomeActivity home = Host.start();

        // The three labels are looked up under the drawer view, so they must be its descendants.
        // Otherwise findViewById returns null and the cast line fails with NullPointerException.
        View root = home.findViewById(R.id.drawer);
        assertEquals("Default", ((TextView) root.findViewById(R.id.folderName)).getText().toString());
        assertEquals("Normal quality : AAC 44100Hz 320kbps Mono",
                ((TextView) root.findViewById(R.id.recordingInfo)).getText().toString());
        assertEquals("Record (1)", ((TextView) root.findViewById(R.id.fileName)).getText().toString());

        View decor = home.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A width or height of 0 makes
        // Bitmap.createBitmap throw IllegalArgumentException, so the window must already be laid
        // out here.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class is what makes this draw put real pixels into the
        // bitmap.
        decor.draw(new android.graphics.Canvas(bitmap));
        // The relative path resolves against the working directory, which is the module root under
        // Maven. The target folder must already exist, or FileOutputStream throws
        // FileNotFoundException.
        File png = new File("target/recorder.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Proves only that some bytes were written, not what the image shows.
        assertTrue(png.length() > 0);
    }

    @Test
    public void deniedPermissionShowsErrorAndCloses() {
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        // Robolectric records the request only once IntroActivity asks. Without this wait, the
        // next line's getLastRequestedPermission() could be null and fail with
        // NullPointerException.
        Host.waitUntil(() -> shadowOf(intro.get()).getLastRequestedPermission() != null);
        // Reuses IntroActivity's own request code and grants storage but denies RECORD_AUDIO. One
        // denial of the two is what this test expects to lead to the error dialog.
        intro.get().onRequestPermissionsResult(
                shadowOf(intro.get()).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_permission_not_granted),
                shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        Host.idle();
        // The test expects the activity to be finishing only after the dialog is dismissed and the
        // main looper has run what was queued.
        assertTrue(intro.get().isFinishing());
        Intent next;
        // Drains every intent IntroActivity started, and none may name HomeActivity. An intent
        // with no component compares as null, so it passes.
        while ((next = shadowOf(intro.get()).getNextStartedActivity()) != null) {
            assertNotEquals(HomeActivity.class.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
        }
    }
}
