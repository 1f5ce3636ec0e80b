/*
 * Stand-in for the store's in-app billing service (a billing service, not served here), with
 * only what BillingFragment calls. It answers every purchase as not purchased; only a test's own
 * call to answerNextPurchaseAsPaid() makes the next purchase come back paid. Answers arrive on the
 * main thread, as the service's callbacks do.
 */
package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class BillingService {
    public static final int PURCHASE_STATE_PURCHASED = 0;

    private static final BillingService sInstance = new BillingService();
    private static boolean sNextPurchasePaid;

    public interface PurchaseListener {
        void onPurchased(Purchase purchase);

        void onNotPurchased();
    }

    public static class Purchase {
        private final String mPackageName;
        private final String mOrderId;
        private final String mPurchaseToken;
        private final long mPurchaseTime;

        Purchase(String packageName) {
            mPackageName = packageName;
            mOrderId = "order." + UUID.randomUUID();
            mPurchaseToken = UUID.randomUUID().toString();
            mPurchaseTime = System.currentTimeMillis();
        }

        public String getPackageName() {
            return mPackageName;
        }

        public String getOrderId() {
            return mOrderId;
        }

        public String getPurchaseToken() {
            return mPurchaseToken;
        }

        public long getPurchaseTime() {
            return mPurchaseTime;
        }

        public int getPurchaseState() {
            return PURCHASE_STATE_PURCHASED;
        }
    }

    public static BillingService get() {
        return sInstance;
    }

    /**
     * For tests only: the next purchase is answered as paid.
     */
    public static synchronized void answerNextPurchaseAsPaid() {
        sNextPurchasePaid = true;
    }

    public void purchase(final Activity activity, String productId, String payload, final PurchaseListener listener) {
        final boolean paid;
        synchronized (BillingService.class) {
            paid = sNextPurchasePaid;
            sNextPurchasePaid = false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    listener.onPurchased(new Purchase(activity.getPackageName()));
                } else {
                    listener.onNotPurchased();
                }
            }
        });
    }
}
