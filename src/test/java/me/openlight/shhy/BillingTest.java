/*
 * Robolectric tests that drive the home screen's drawer menu and the billing screen against a
 * local ApiServer and the billing package's test hooks. Each test starts with Play services
 * installed in the shadow package manager, a server config naming latest version 1.2.1, and
 * HomeActivity open. tearDown stops the server and ends the process state that Host keeps. The ad
 * checks swap the recorder fragment's interstitial for a counting subclass and then check how a
 * back press uses it.
 */
package me.openlight.shhy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import billing.BillingService;
import me.openlight.shhy.api.Api;
import me.openlight.shhy.api.HttpResponse;
import me.openlight.shhy.common.Constants;
import me.openlight.shhy.common.util.AndroidUtil;
import me.openlight.shhy.common.util.PreferenceUtil;
import me.openlight.shhy.ui.activity.HomeActivity;
import me.openlight.shhy.ui.fragment.RecorderFragment;
import me.openlight.shhy.ui.fragment.internal.BillingFragment;
import server.ApiServer;

/**
 * The recorder's drawer menu and the ad removal, with the billing and API stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private ApiServer mServer;
    private HomeActivity mRecorder;

    @Before
    public void setUp() throws Exception {
        Host.grantPermissions();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Lets the Play services check in AndroidUtil find the package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        mServer = ConfigApiTest.serve("{\"latest_version\": \"1.2.1\"}");
        mRecorder = Host.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    @After
    public void tearDown() {
        mServer.stop();
        Host.endProcess();
    }

    @Test
    public void buyingEndsUnpaidAsTheServiceComes() {
        HomeActivity billing = openBilling();
        // Without answerNextPurchaseAsPaid the billing service reports no purchase, so the flow
        // ends in onNotPurchased with its toast.
        billing.findViewById(R.id.buy).performClick();
        String unpaid = RuntimeEnvironment.getApplication().getString(R.string.billing_not_purchased);
        Host.waitUntil(() -> unpaid.equals(Host.latestToast()));
        assertFalse(PreferenceUtil.isAdRemoved());
        assertFalse(billing.isFinishing());
    }

    @Test
    public void aPaidPurchaseRemovesAdsAndTheConfigSaysSo() throws Exception {
        BillingService.answerNextPurchaseAsPaid();
        HomeActivity billing = openBilling();
        billing.findViewById(R.id.buy).performClick();
        // The billing screen finishes only after the server has confirmed the payment.
        Host.waitUntil(billing::isFinishing);
        assertTrue(PreferenceUtil.isAdRemoved());
        assertNull(PreferenceUtil.getPaymentTransactionId());

        JSONObject[] config = new JSONObject[1];
        // Asks the server's config for this device's hashed ID, to show the payment was recorded
        // there as well as in preferences.
        Api.config(3000, AndroidUtil.getAndroidIdWithMD5(RuntimeEnvironment.getApplication()), null,
                (HttpResponse response) -> config[0] = response.getData());
        Host.waitUntil(() -> config[0] != null);
        assertTrue(config[0].getBoolean("ad_removed"));

        CountingAd ad = spyAd();
        // With ads removed, a back press must not even ask whether the ad has loaded.
        mRecorder.onBackPressed();
        assertEquals(0, ad.loadedChecks);
        assertEquals(0, ad.shows);
    }

    @Test
    public void withAdsBackAsksTheAdOnlyWhetherItLoaded() {
        CountingAd ad = spyAd();
        // With ads on, back asks the ad once, shows nothing, and still closes the home screen.
        mRecorder.onBackPressed();
        assertEquals(1, ad.loadedChecks);
        assertEquals(0, ad.shows);
        assertTrue(mRecorder.isFinishing());
    }

    @Test
    public void suggestionAndVersionRowsSendTheirIntents() {
        menu(2);
        Intent mail = shadowOf(mRecorder).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + Constants.ADMIN_EMAIL, mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(AndroidUtil.getDeviceInfo(RuntimeEnvironment.getApplication())));
        menu(3);
        Intent store = shadowOf(mRecorder).getNextStartedActivity();
        assertEquals("market://details?id=me.openlight.shhy", store.getDataString());
    }

    private void menu(int row) {
        ListView menu = mRecorder.findViewById(R.id.homeMenuListView);
        // No row view is passed; position and id both take the row index.
        menu.performItemClick(null, row, row);
        Host.idle();
    }

    private HomeActivity openBilling() {
        menu(1);
        Intent intent = shadowOf(mRecorder).getNextStartedActivity();
        assertEquals(BillingFragment.class.getName(), intent.getStringExtra("bdl.fragment.name"));
        // The started intent is launched as an activity of its own, which gives the billing
        // screen.
        return Host.open(intent);
    }

    /**
     * Puts a counting ad in the recorder screen's place of its interstitial ad.
     */
    private CountingAd spyAd() {
        CountingAd ad = new CountingAd();
        // The recorder fragment sits under the "pane" tag that SingleFragmentActivity uses.
        RecorderFragment fragment = (RecorderFragment) mRecorder.getSupportFragmentManager().findFragmentByTag("pane");
        // Set by reflection on the private field, so renaming mInterstitialAd breaks this test
        // without a compile error.
        ReflectionHelpers.setField(fragment, "mInterstitialAd", ad);
        return ad;
    }

    static class CountingAd extends InterstitialAd {
        int loadedChecks;
        int shows;

        CountingAd() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public boolean isLoaded() {
            loadedChecks++;
            return super.isLoaded();
        }

        @Override
        public void show() {
            // Counts without calling super, so no ad is ever displayed.
            shows++;
        }
    }
}
