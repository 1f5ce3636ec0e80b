/*
 * purchase does nothing but open HomeActivity showing BillingFragment, through HomeActivity's
 * static starter.
 */
package me.openlight.shhy.billing;

import android.app.Activity;

import me.openlight.shhy.ui.activity.HomeActivity;
import me.openlight.shhy.ui.fragment.internal.BillingFragment;

public class BillingManager {
    private static final String TAG = BillingManager.class.getSimpleName();

    public static void purchase(Activity activity) {
        HomeActivity.startActivity(activity, BillingFragment.class);
    }
}
