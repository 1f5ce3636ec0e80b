/*
 * Base for the app's fragments. It logs each lifecycle callback, keeps the fragment registered
 * with the default EventBus from attach to detach, and builds the view from a layout id that the
 * subclass supplies. When the view is created it inflates that layout, reports the subclass's
 * screen to the tracker through App, and then passes the root to setupUI. findViewById reads that
 * stored root, so it only works from setupUI onward. It also holds one lazily created progress
 * dialog that showProgress and dismissProgress share.
 */
package me.openlight.shhy.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import me.openlight.shhy.App;
import me.openlight.shhy.common.CjEvent;
import me.openlight.shhy.common.util.LogUtil;
import me.openlight.shhy.ga.TrackerKeys;
import me.openlight.shhy.ui.internal.ProgressSpinnerDialog;

public abstract class BaseFragment extends DialogFragment {
    /**
     * Null until onCreateView runs, and it stays null when the subclass returns a layout id of
     * zero or less.
     */
    private View mRootView;

    protected ProgressSpinnerDialog mProgress;

    /**
     * Returns the layout resource id to inflate; returning 0 or less skips inflation.
     */
    protected abstract int onCreateView();

    protected abstract void setupUI(View root);

    protected abstract TrackerKeys.Screen getTrackerScreen();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(getClass().getSimpleName(), "=== onActivityResult ===");
        LogUtil.e(getClass().getSimpleName(), "onActivityResult[requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data + "]");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        LogUtil.d(getClass().getSimpleName(), "=== onResume ===");
        super.onResume();
    }

    @Override
    public void onPause() {
        LogUtil.d(getClass().getSimpleName(), "=== onPause ===");
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        LogUtil.d(getClass().getSimpleName(), "=== onAttach ===");
        super.onAttach(activity);
        // Checked first because onAttach can run again for the same instance, and EventBus rejects
        // a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.d(getClass().getSimpleName(), "=== onDestroy ===");
        super.onDestroy();
    }

    @Override
    public void onStart() {
        LogUtil.d(getClass().getSimpleName(), "=== onStart ===");
        super.onStart();
    }

    @Override
    public void onStop() {
        LogUtil.d(getClass().getSimpleName(), "=== onStop ===");
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LogUtil.d(getClass().getSimpleName(), "=== onActivityCreated ===");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d(getClass().getSimpleName(), "=== onCreate ===");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        LogUtil.d(getClass().getSimpleName(), "=== onDetach ===");
        super.onDetach();
        // Pairs with the registration in onAttach, so events stop arriving once the fragment is
        // detached.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        LogUtil.d(getClass().getSimpleName(), "=== onDestroyView ===");
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // For a value of 0 or less, mRootView stays null, and setupUI then receives null.
        if (onCreateView() > 0) {
            mRootView = inflater.inflate(onCreateView(), container, false);
        }

        App.get().sendTrackerScreen(getTrackerScreen());

        setupUI(mRootView);
        return mRootView;
    }

    protected boolean isFinishing() {
        // Treats a detached fragment as finishing, so callers can skip UI work with a single
        // check.
        return getActivity() == null || getActivity().isFinishing();
    }

    protected View findViewById(int resId) {
        return mRootView.findViewById(resId);
    }

    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    /**
     * By default this closes the whole host activity, not just this fragment; the toolbar back
     * arrow in SettingsHomeFragment reaches this method.
     */
    public boolean onBackPressed() {
        finish();
        return false;
    }

    public void finish() {
        getActivity().finish();
    }

    /**
     * An empty main-thread handler, so every subclass has an event method for EventBus to
     * register; subclasses override it to react to CjEvent posts.
     */
    public void onEventMainThread(CjEvent event) {
    }

    protected void showProgress() {
        // Built once and then reused; the cancelable, undimmed dialog is created only while an
        // activity is attached.
        if (mProgress == null && getActivity() != null) {
            mProgress = new ProgressSpinnerDialog(getActivity());
            mProgress.setCancelable(true);
            mProgress.setDimBehind(false);
        }
        // If no activity was attached, mProgress is still null, and this same check also skips
        // show.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mProgress.show();
        }
    }

    protected void dismissProgress() {
        // Nulling the field after dismiss makes the next showProgress build a new dialog; while
        // the activity is finishing, the dialog is left as it is.
        if (mProgress != null && mProgress.isShowing() && getActivity() != null) {
            if (!getActivity().isFinishing()) {
                mProgress.dismiss();
                mProgress = null;
            }
        }
    }
}
