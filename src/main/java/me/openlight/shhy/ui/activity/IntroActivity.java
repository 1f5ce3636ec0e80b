/*
 * Shows the intro screen while a config request runs and a background task waits, then either
 * opens the recorder or stops. The response handler reads the maintenance, update and notice
 * messages and may show dialogs. It sets three shared flags: whether the request returned, whether
 * the app may continue, and whether the intro is done. The background loop polls these flags every
 * 100 ms. Once released, it moves to the main thread and checks storage and audio permissions,
 * plus phone state when CjUtil.isOneStore() is true, before starting HomeActivity with the
 * recorder fragment.
 */
package me.openlight.shhy.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import me.openlight.shhy.R;
import me.openlight.shhy.api.Api;
import me.openlight.shhy.api.HttpResponse;
import me.openlight.shhy.api.HttpResponseListener;
import me.openlight.shhy.common.util.AndroidUtil;
import me.openlight.shhy.common.util.CjUtil;
import me.openlight.shhy.common.util.LogUtil;
import me.openlight.shhy.common.util.PreferenceUtil;
import me.openlight.shhy.ui.fragment.RecorderFragment;

import org.json.JSONObject;

public class IntroActivity extends Activity {

    private static final String TAG = IntroActivity.class.getSimpleName();
    /**
     * Passed to Api.config, and also the cap of the wait loop, which counts it in 100 ms steps.
     */
    private static final int TIMEOUT = 3000;
    /**
     * Shortest time the wait loop holds once the request has returned.
     */
    private static final int WAIT_TIME = 1000;
    private static final int REQUEST_PERMISSION = 101;
    /**
     * Set once the response handler has run, on both the error and success paths.
     */
    private boolean mApiCalled;
    /**
     * When true after the loop ends, the recorder opens. Written by the handler and the dialog
     * callbacks, and read by the background loop.
     */
    private volatile boolean mServiceAvailable = false;
    /**
     * Completion gate for the wait loop. Only the handler's error path, showNotice and the dialog
     * callbacks set it.
     */
    private AtomicBoolean mIsCompleted = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsCompleted = new AtomicBoolean(false);

        setContentView(R.layout.activity_intro);
        // Runs the wait loop off the main thread. goHome blocks by sleeping and posts back to the
        // UI only when the app may continue.
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                goHome();
                return null;
            }
        }.execute();
        Api.config(TIMEOUT,
                AndroidUtil.getAndroidIdWithMD5(getApplicationContext()),
                PreferenceUtil.getAdvertisingId(),
                new HttpResponseListener() {
            @Override
            public void onResponse(final HttpResponse res) {
                // An error or a finishing activity still lets the app go on. With both flags set
                // at once, the loop ends as soon as 1000 ms have been counted.
                if (isFinishing() || res.hasError()) {
                    mApiCalled = true;
                    // Set before completion, which the wait loop reads first.
                    mServiceAvailable = true;
                    mIsCompleted.set(true);
                    return;
                }

                // On success, the latest version is stored before the messages are checked.
                // mApiCalled is set only after checkConfig has run.
                JSONObject data = res.getData();
                String latestVersion = data.optString("latest_version");
                PreferenceUtil.setLatestVersion(latestVersion);
                checkConfig(data);
                mApiCalled = true;
            }
        });
    }

    /**
     * Decides from the config whether the app may go on. A maintenance message blocks it and a
     * forced update ends the intro. An optional update shows at most once per show-off interval,
     * then the notice is checked. Every path ends by setting mIsCompleted, either at once or when
     * its dialog closes.
     */
    private void checkConfig(JSONObject data) {
        // A missing object reads as an empty one, with no message.
        final JSONObject pmObject = data.optJSONObject("pm") != null ? data.optJSONObject("pm") : new JSONObject();
        final JSONObject noticeObject = data.optJSONObject("notice") != null ? data.optJSONObject("notice") : new JSONObject();
        final JSONObject updateObject = data.optJSONObject("update") != null ? data.optJSONObject("update") : new JSONObject();
        // The ad flag is stored even when a maintenance message follows.
        boolean adRemoved = data.optBoolean("ad_removed");
        PreferenceUtil.setAdRemoved(adRemoved);
        final String pmMsg = pmObject.optString("message");

        if (!TextUtils.isEmpty(pmMsg)) {
            // Cleared before the dialog, so when dismissal releases the loop, the recorder is not
            // opened.
            mServiceAvailable = false;
            // 긴급 점검 공지가 작동하는 경우
            AlertDialog.Builder pmBuilder = new AlertDialog.Builder(IntroActivity.this);
            pmBuilder.setMessage(pmMsg);
            pmBuilder.setPositiveButton(R.string.confirm, null);
            pmBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mIsCompleted.set(true);
                    finish();
                }
            });
            pmBuilder.show();
            return;

        } else {
            final String updateMsg = updateObject.optString("message");
            final String noticeMsg = noticeObject.optString("message");
            final long updateShowOffTime = updateObject.optLong("show_off_time");
            final long noticeShowOffTime = noticeObject.optLong("show_off_time");
            final long curTime = System.currentTimeMillis();

            if (!TextUtils.isEmpty(updateMsg)) {
                boolean isForceUpdate = updateObject.optBoolean("force");
                if (isForceUpdate) {
                    // 강제 업데이트를 하는 경우 팝업을 보여주고 마켓으로 이동
                    AlertDialog.Builder updateBuilder = new AlertDialog.Builder(IntroActivity.this);
                    updateBuilder.setMessage(updateMsg);
                    updateBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mIsCompleted.set(true);
                            CjUtil.showAppDetails(IntroActivity.this);
                            finish();
                        }
                    });
                    // Cancel also dismisses the dialog, so the listener below still clears the
                    // flag and finishes the intro; a forced update cannot be skipped.
                    updateBuilder.setNegativeButton(R.string.cancel, null);
                    updateBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mIsCompleted.set(true);
                            mServiceAvailable = false;
                            finish();
                        }
                    });
                    updateBuilder.show();
                } else {
                    // 강제 업데이트가 아니면 show off time 이후에만 보여줌
                    long timeDelta = curTime - PreferenceUtil.getPreviousUpdateShowOffTime();
                    // Example: last shown at 1,000,000 ms, now 1,090,000 ms, show_off_time 60,000.
                    // The delta of 90,000 exceeds it, so the dialog shows. A missing show_off_time
                    // reads as 0, so any positive delta shows it.
                    if (timeDelta > updateShowOffTime) {
                        // The time is stored when the dialog is shown, not when it closes, so a
                        // cancelled update still waits a full interval.
                        PreferenceUtil.setPreviousUpdateShowOffTime(curTime);
                        AlertDialog.Builder updateBuilder = new AlertDialog.Builder(IntroActivity.this);
                        updateBuilder.setMessage(updateMsg);
                        updateBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Completion is set before finish so the loop ends.
                                // mServiceAvailable has not been set true on this path, so the
                                // recorder does not open.
                                mIsCompleted.set(true);
                                CjUtil.showAppDetails(IntroActivity.this);
                                finish();
                            }
                        });
                        updateBuilder.setNegativeButton(R.string.cancel, null);
                        updateBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Confirm has already sent the user to the store and closed the intro.
                                if (isFinishing()) {
                                    return;
                                }
                                // 업데이트 정보 dismiss 후 공지 정보 노출
                                mServiceAvailable = true;
                                showNotice(noticeMsg, noticeShowOffTime, curTime);
                            }
                        });
                        updateBuilder.show();
                    } else {
                        // Within the interval the update is skipped and the notice is checked at
                        // once.
                        mServiceAvailable = true;
                        showNotice(noticeMsg, noticeShowOffTime, curTime);
                    }
                }
            } else {
                // 업데이트 메시지가 없으면 공지 사항 확인
                mServiceAvailable = true;
                showNotice(noticeMsg, noticeShowOffTime, curTime);
            }
        }
    }

    /**
     * 공지 사항 정보를 보여줌
     */
    private void showNotice(final String noticeMsg, final long noticeShowOffTime, final long currentTime) {
        // Applies the same show-off rule as the optional update, but with its own stored time.
        // Every branch sets mIsCompleted, either at once or on dismissal.
        if (TextUtils.isEmpty(noticeMsg)) {
            // 공지 사항이 없으면 그냥 앱 진행
            mIsCompleted.set(true);
        } else {
            // 공지 사항이 있으면 show off time 이후에만 보여줌
            long timeDelta = currentTime- PreferenceUtil.getPreviousNoticeShowOffTime();
            if (timeDelta > noticeShowOffTime) {
                // Stored when shown, so a later launch within noticeShowOffTime goes straight on.
                PreferenceUtil.setPreviousNoticeShowOffTime(currentTime);
                AlertDialog.Builder noticeBuilder = new AlertDialog.Builder(IntroActivity.this);
                noticeBuilder.setMessage(noticeMsg);
                noticeBuilder.setPositiveButton(R.string.confirm, null);
                noticeBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mIsCompleted.set(true);
                    }
                });
                noticeBuilder.show();
            } else {
                // show off time 이내이면 그냥 앱 메인으로
                mIsCompleted.set(true);
            }
        }
    }

    /**
     * Polls in 100 ms sleeps and counts steps, not wall time. It leaves only when mIsCompleted is
     * set and either TIMEOUT steps have passed, or the request returned and WAIT_TIME has passed.
     * Example: a reply at 400 ms with no dialogs exits after the tenth sleep, at 1000. An open
     * dialog holds the loop for as long as it stays open.
     */
    private void goHome() {
        int passedTime = 0;
        do {
            passedTime += 100;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
        } while (!mIsCompleted.get() || (passedTime < TIMEOUT && (!mApiCalled || passedTime < WAIT_TIME)));

        // Checked only after the loop, so the last value written before completion decides whether
        // the recorder opens.
        if (mServiceAvailable) {
            // Permission checks and dialogs must run on the main thread, while this loop runs in
            // the AsyncTask.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showRecorder();
                }
            });
        }
    }

    /**
     * Collects only the permissions not yet granted; phone state is asked for only when
     * CjUtil.isOneStore() is true. With none missing, the recorder opens at once.
     */
    public void showRecorder() {
        final List<String> permissions = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(IntroActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(IntroActivity.this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (CjUtil.isOneStore() && ActivityCompat.checkSelfPermission(IntroActivity.this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (!permissions.isEmpty()) {
            requestMissingPermissions(permissions);
        } else {
            showRecorderDetail();
        }
    }

    private void showRecorderDetail() {
        LogUtil.d(TAG, "=== showRecorderDetail ===");
        // Starts HomeActivity with the recorder fragment, then closes the intro so back does not
        // return here.
        HomeActivity.startActivity(this, RecorderFragment.class);
        IntroActivity.this.finish();
    }

    /**
     * Requests all missing permissions in one call under REQUEST_PERMISSION. The answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestMissingPermissions(List<String> permissions) {
        boolean showRationale = false;
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showRationale = true;
                break;
            }
        }

        String[] permissionArray = permissions.toArray(new String[permissions.size()]);
        // Both branches request the permissions directly.
        if (showRationale) {
            ActivityCompat.requestPermissions(this, permissionArray, REQUEST_PERMISSION);
        } else {
            ActivityCompat.requestPermissions(this, permissionArray, REQUEST_PERMISSION);
        }
    }

    /**
     * Opens the recorder only when no requested permission was denied. The first denial stops the
     * check and shows an error message, which differs when CjUtil.isOneStore() is true. Dismissing
     * that message closes the intro.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode == REQUEST_PERMISSION) {
            boolean success = true;
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                LogUtil.d(TAG, "permisssion=" + permission + ", grantResult=" + grantResult);
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    success = false;
                    break;
                }
            }
            if (success) {
                showRecorderDetail();
            } else {
                int message = R.string.error_permission_not_granted;
                if (CjUtil.isOneStore()) {
                    message = R.string.error_permission_not_granted_for_one_store;
                }
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(IntroActivity.this);
                errorBuilder.setMessage(message);
                errorBuilder.setPositiveButton(R.string.confirm, null);
                errorBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                errorBuilder.show();
            }

        }
    }
}
