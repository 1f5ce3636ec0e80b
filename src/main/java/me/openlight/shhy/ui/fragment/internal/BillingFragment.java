package me.openlight.shhy.ui.fragment.internal;

import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.view.View;

import me.openlight.shhy.App;
import me.openlight.shhy.R;
import me.openlight.shhy.ga.TrackerKeys;
import me.openlight.shhy.ui.fragment.BaseFragment;

/**
 * Offers the ad removal.
 */
public class BillingFragment extends BaseFragment {
    private static final String TAG = BillingFragment.class.getSimpleName();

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
    }
}
