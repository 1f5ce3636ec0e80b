/*
 * Hosts a single fragment under the tag "pane". The subclass picks the fragment once, on first
 * creation, and the activity then passes back presses and activity results to it.
 */
package me.openlight.shhy.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import me.openlight.shhy.ui.fragment.BaseFragment;

/**
 * Shows one fragment full screen: the one onCreatePane gives for the "bdl.fragment.name" extra,
 * with the intent's extras as its arguments.
 */
public abstract class SingleFragmentActivity extends FragmentActivity {

    private static final String TAG_PANE = "pane";

    private Fragment mFragment;

    protected abstract Fragment onCreatePane(String fragmentName);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a restore the fragment manager has already re-added the old fragment, so it is
        // looked up by tag; creating one here again would stack a second pane.
        if (savedInstanceState == null) {
            mFragment = onCreatePane(getIntent().getStringExtra("bdl.fragment.name"));
            Bundle arguments = getIntent().getExtras();
            // An empty Bundle stands in when there are no extras, so the fragment always has
            // arguments.
            mFragment.setArguments(arguments == null ? new Bundle() : arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, mFragment, TAG_PANE)
                    .commit();
        } else {
            mFragment = getSupportFragmentManager().findFragmentByTag(TAG_PANE);
        }
    }

    @Override
    public void onBackPressed() {
        // A BaseFragment handles back itself and super is not called, so the activity closes only
        // if the fragment closes it.
        if (mFragment instanceof BaseFragment) {
            ((BaseFragment) mFragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A request the fragment made itself carries its index in the upper bits and has already
        // been handed to it by FragmentActivity.
        if (mFragment != null && (requestCode & 0xffff0000) == 0) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
