/*
 * Hosts a single fragment chosen by class name. The static starters put that name under the
 * "bdl.fragment.name" extra. onCreatePane then builds the class by reflection, falling back to the
 * recorder screen when no name arrives. The resume and new-intent hooks only log the requested
 * name.
 */
package me.openlight.shhy.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.logs.Logger;

import me.openlight.shhy.common.util.LogUtil;
import me.openlight.shhy.ui.fragment.RecorderFragment;

public class HomeActivity extends SingleFragmentActivity {

    @Override
    protected Fragment onCreatePane(String fragmentName) {
        // A null name means no fragment was requested, so the recorder opens by default.
        if(fragmentName == null)
            fragmentName = RecorderFragment.class.getName();
        Fragment fragment = null;
        try {
            // The class needs a public no-argument constructor. If the class is missing or cannot
            // be built, the trace is printed and null is returned.
            fragment = (Fragment)Class.forName(fragmentName).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragment;
    }

    public static void startActivity(Activity activity, Class c) {
        startActivity(activity, c, null);
    }

    public static void startActivity(Activity activity, Class c, Bundle params) {
        Intent intent = new Intent(activity, HomeActivity.class);
        // The fragment name is put first, so a params bundle holding the same key would replace
        // it.
        intent.putExtra("bdl.fragment.name", c.getName());
        if(params != null)
            intent.putExtras(params);
        activity.startActivity(intent);
    }
    /**
     * Same as the two-argument starter with params, but adds the caller's intent flags before
     * starting.
     */
    public static void startActivity(Activity activity, Class c, Bundle params, int flags) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra("bdl.fragment.name", c.getName());
        intent.addFlags(flags);
        if(params != null)
            intent.putExtras(params);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.c(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getIntent still returns the launching intent unless setIntent is called. After
        // onNewIntent, this therefore logs the first fragment name, not the new one.
        LogUtil.e("onResume", getIntent().getStringExtra("bdl.fragment.name"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        LogUtil.e("onNewIntent", intent.getStringExtra("bdl.fragment.name"));
    }
}
