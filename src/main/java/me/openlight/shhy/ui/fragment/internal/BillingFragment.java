/*
 * Runs the three-step ad removal purchase, with a progress indicator shown from the tap until the
 * flow ends. buy asks the server for a payment id and stores it in preferences, and purchase hands
 * that id to BillingService. completePayment then reads the id back from preferences and sends it
 * with the purchase details for the server to confirm. Only after that confirmation are ads marked
 * removed and the stored id dropped. Every server reply goes through ServerAnswer, and each
 * callback does nothing once the screen is finishing.
 */
package me.openlight.shhy.ui.fragment.internal;

import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import billing.BillingService;

import me.openlight.shhy.App;
import me.openlight.shhy.R;
import me.openlight.shhy.api.Api;
import me.openlight.shhy.api.HttpResponse;
import me.openlight.shhy.api.HttpResponseListener;
import me.openlight.shhy.common.CjEvent;
import me.openlight.shhy.common.util.AndroidUtil;
import me.openlight.shhy.common.util.LogUtil;
import me.openlight.shhy.common.util.PreferenceUtil;
import me.openlight.shhy.ga.TrackerKeys;
import me.openlight.shhy.ui.fragment.BaseFragment;

import org.json.JSONObject;

/**
 * Offers the ad removal: the server issues a payment id, the billing service takes the purchase,
 * and the server confirms it before ads are turned off.
 */
public class BillingFragment extends BaseFragment {
    private static final String TAG = BillingFragment.class.getSimpleName();

    /**
     * The same item name goes to the server as two separate fields and also serves as the billing
     * product id.
     */
    private static final String ITEM_REMOVE_ADS = "remove_ads";
    private static final int ITEM_TYPE_IN_APP = 1;
    private static final long ITEM_PRICE = 1100;
    private static final String CURRENCY = "KRW";

    @Override
    protected TrackerKeys.Screen getTrackerScreen() {
        return TrackerKeys.Screen.BILLING;
    }

    @Override
    protected int onCreateView() {
        return R.layout.fragment_billing;
    }

    @Override
    protected void setupUI(View root) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.billing_remove_ads);
        toolbar.setBackgroundColor(App.get().getResources().getColor(R.color.primary));
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy();
            }
        });
    }

    private void buy() {
        // The progress stays up through the server call and the purchase. Every ending path
        // dismisses it, except replies that arrive after the screen has started finishing.
        showProgress();
        Api.payment(ITEM_REMOVE_ADS, ITEM_REMOVE_ADS, ITEM_TYPE_IN_APP, getString(R.string.billing_remove_ads),
                ITEM_PRICE, CURRENCY,
                AndroidUtil.getDeviceInfo(getApplicationContext()),
                AndroidUtil.getAndroidIdWithMD5(getApplicationContext()),
                PreferenceUtil.getAdvertisingId(),
                new ServerAnswer() {
                    @Override
                    void onSuccess(JSONObject data) {
                        // optString gives an empty string when the field is missing, and that
                        // value is still stored and passed on to the purchase.
                        String paymentId = data.optString("payment_id");
                        // Stored before purchasing so that completePayment can read it later from
                        // preferences rather than from this object.
                        PreferenceUtil.setPaymentTransactionId(paymentId);
                        purchase(paymentId);
                    }
                });
    }

    private void purchase(String paymentId) {
        BillingService.get().purchase(getActivity(), ITEM_REMOVE_ADS, paymentId, new BillingService.PurchaseListener() {
            @Override
            public void onPurchased(BillingService.Purchase purchase) {
                // The purchase may end after the user has left the screen; in that case the result
                // is not sent to the server here, and the stored payment id stays in preferences.
                if (!isFinishing()) {
                    completePayment(purchase);
                }
            }

            @Override
            public void onNotPurchased() {
                if (!isFinishing()) {
                    dismissProgress();
                    Toast.makeText(App.get(), R.string.billing_not_purchased, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void completePayment(BillingService.Purchase purchase) {
        Api.paymentComplete(purchase.getPackageName(), PreferenceUtil.getPaymentTransactionId(),
                purchase.getOrderId(), purchase.getPurchaseToken(), purchase.getPurchaseTime(),
                purchase.getPurchaseState(), ITEM_REMOVE_ADS,
                AndroidUtil.getDeviceInfo(getApplicationContext()),
                AndroidUtil.getAndroidIdWithMD5(getApplicationContext()),
                PreferenceUtil.getAdvertisingId(),
                new ServerAnswer() {
                    @Override
                    void onSuccess(JSONObject data) {
                        // The flag is set before the event is posted, so anything that reads the
                        // preference on that event sees ads as removed.
                        PreferenceUtil.setAdRemoved(true);
                        PreferenceUtil.removePaymentTransactionId();
                        CjEvent.post(CjEvent.ACTION_AD_CHANGED);
                        dismissProgress();
                        Toast.makeText(App.get(), R.string.billing_ads_removed, Toast.LENGTH_LONG).show();
                        // The screen closes only on confirmed success; failures leave it open for
                        // another try.
                        finish();
                    }
                });
    }

    /**
     * Passes a success on while the screen is open; an error answer shows the failure message.
     */
    private abstract class ServerAnswer implements HttpResponseListener {
        abstract void onSuccess(JSONObject data);

        @Override
        public void onResponse(HttpResponse response) {
            // Once the screen is closing there are no toasts and no follow-up calls, and the
            // progress is not dismissed either.
            if (isFinishing()) {
                return;
            }
            if (response.hasError()) {
                LogUtil.e(TAG, "payment failed: " + response.getError());
                dismissProgress();
                Toast.makeText(App.get(), R.string.billing_failed, Toast.LENGTH_LONG).show();
            } else {
                onSuccess(response.getData());
            }
        }
    }
}
