/*
 * Robolectric tests of what the app does with the start-up config that the server returns. serve
 * writes a JSON config to a temp file and starts an ApiServer on PORT that answers from it;
 * BillingTest uses the same helper. tearDown stops whichever server a test started and resets
 * Host. The tests cover a newer version shown in the drawer, maintenance and update dialogs,
 * dialogs limited to once per period, and a missing or unreadable server answer that must not stop
 * the recorder from opening.
 */
package me.openlight.shhy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import me.openlight.shhy.api.Api;
import me.openlight.shhy.api.Error;
import me.openlight.shhy.api.HttpResponse;
import me.openlight.shhy.common.util.PreferenceUtil;
import me.openlight.shhy.ui.activity.HomeActivity;
import me.openlight.shhy.ui.activity.IntroActivity;
import server.ApiServer;

/**
 * The config request at start, with the API stand-in on this machine: BuildConfig's host name
 * reaches loopback through build/hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigApiTest {
    /**
     * Fixed so that both the ApiServer and the plain HttpServer in the failure test listen where
     * the client connects.
     */
    static final int PORT = 9214;

    private ApiServer mServer;
    private HttpServer mOther;

    @Before
    public void setUp() {
        Host.grantPermissions();
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
        // Only the failure test starts this server; stop(0) closes it without waiting for open
        // exchanges.
        if (mOther != null) {
            mOther.stop(0);
        }
        Host.endProcess();
    }

    static ApiServer serve(String config) throws Exception {
        File file = File.createTempFile("config", ".json");
        Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
        ApiServer server = new ApiServer(PORT, file.getPath());
        server.start();
        return server;
    }

    @Test
    public void aNewerVersionIsStoredAndShownInTheDrawer() throws Exception {
        mServer = serve("{\"latest_version\": \"1.3.0\"}");
        HomeActivity home = Host.start();
        assertEquals("1.3.0", PreferenceUtil.getLatestVersion());
        ListView menu = home.findViewById(R.id.homeMenuListView);
        // Row 3 of the drawer is the version row, and its text pairs 1.2.1 with the stored latest
        // version.
        TextView version = menu.getAdapter().getView(3, null, menu).findViewById(R.id.name);
        assertEquals("1.2.1 → 1.3.0 (update)", version.getText().toString());
    }

    @Test
    public void maintenanceShowsItsMessageAndCloses() throws Exception {
        mServer = serve("{\"pm\": {\"message\": \"Back at noon\"}}");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        AlertDialog dialog = waitForDialog();
        assertEquals("Back at noon", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // Dismissing the maintenance dialog closes the intro screen.
        Host.waitUntil(intro::isFinishing);
        // Waits past any delayed start and then runs the queue; no next screen may have been
        // started.
        Thread.sleep(1500);
        Host.idle();
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void aForcedUpdateShowsAndClosesTowardsTheStore() throws Exception {
        mServer = serve("{\"update\": {\"message\": \"Update now\", \"force\": true}}");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        AlertDialog dialog = waitForDialog();
        assertEquals("Update now", shadowOf(dialog).getMessage().toString());
        // Confirming a forced update both closes the intro and opens the store page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(intro.isFinishing());
        Intent store = shadowOf(intro).getNextStartedActivity();
        assertEquals("market://details?id=me.openlight.shhy", store.getDataString());
    }

    @Test
    public void confirmingAnOptionalUpdateGoesToTheStoreAlone() throws Exception {
        mServer = serve("{\"update\": {\"message\": \"New version\"}}");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("market://details?id=me.openlight.shhy", shadowOf(intro).getNextStartedActivity().getDataString());
        // Same wait as in the maintenance test: confirming must not also start another activity
        // later.
        Thread.sleep(1500);
        Host.idle();
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void anOptionalUpdateAndANoticeShowOncePerShowOffTime() throws Exception {
        mServer = serve("{\"update\": {\"message\": \"New version\", \"show_off_time\": 600000},"
                + " \"notice\": {\"message\": \"Hello\", \"show_off_time\": 600000}}");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The update dialog comes first, and the notice appears only after the update dialog is
        // dismissed.
        AlertDialog update = waitForDialog();
        assertEquals("New version", shadowOf(update).getMessage().toString());
        update.dismiss();
        Host.idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello", shadowOf(notice).getMessage().toString());
        notice.dismiss();
        Intent[] next = new Intent[1];
        // After both dialogs the intro moves on to HomeActivity; the test waits for that start
        // rather than expecting it at once.
        Host.waitUntil(() -> (next[0] = shadowOf(intro).getNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());

        ShadowAlertDialog.reset();
        // A second start within 600000 ms shows neither dialog again.
        Host.start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutAServerOrWithAnUnreadableAnswerTheRecorderStillOpens() throws Exception {
        JSONObject[] error = new JSONObject[1];
        // Nothing listens on PORT yet, so the request cannot connect and the error JSON carries
        // NETWORK_NO_CONNECTION.
        Api.config(3000, "id", null, (HttpResponse response) -> error[0] = response.getError());
        Host.waitUntil(() -> error[0] != null);
        assertEquals(Error.NETWORK_NO_CONNECTION, error[0].getInt("error"));
        assertNotNull(Host.start());

        mOther = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        mOther.createContext("/", exchange -> {
            // Answers 200 with a body the client cannot read, which gives INVALID_JSON_DATA rather
            // than a network error.
            byte[] body = "not encrypted".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mOther.start();
        // Cleared so that the wait below sees only the second reply.
        error[0] = null;
        Api.config(3000, "id", null, (HttpResponse response) -> error[0] = response.getError());
        Host.waitUntil(() -> error[0] != null);
        assertEquals(Error.INVALID_JSON_DATA, error[0].getInt("error"));
        assertNotNull(Host.start());
    }

    private static AlertDialog waitForDialog() {
        // Also checks isShowing, so a dialog that was created but not yet shown is not taken.
        Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
