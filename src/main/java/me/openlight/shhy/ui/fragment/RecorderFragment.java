/*
 * Drives the main recording screen. It reads the selected folder, preset, gain and silence
 * settings from the repositories and PreferenceUtil, starts RecorderService with them in an intent
 * bundle, and forwards pause, resume, stop and cancel taps to the instance returned by
 * RecorderService.get(). While a take runs, a background thread polls that service for duration,
 * size and amplitude and posts the values to the UI thread. Settings and recorder changes arrive
 * through onEvent and recorderStateChanged, and each completed, canceled or failed state ends in
 * init(), which resets the screen for the next take. The class also hosts the side drawer menu, an
 * interstitial ad shown on back, and a remote config fetch saved to preferences.
 */
package me.openlight.shhy.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.List;

import me.openlight.shhy.App;
import me.openlight.shhy.BuildConfig;
import me.openlight.shhy.R;
import me.openlight.shhy.api.Api;
import me.openlight.shhy.api.HttpResponse;
import me.openlight.shhy.api.HttpResponseListener;
import me.openlight.shhy.audio.BaseRecorder;
import me.openlight.shhy.audio.util.AudioUtil;
import me.openlight.shhy.billing.BillingManager;
import me.openlight.shhy.common.CjEvent;
import me.openlight.shhy.common.Constants;
import me.openlight.shhy.common.util.AndroidUtil;
import me.openlight.shhy.common.util.CjUtil;
import me.openlight.shhy.common.util.DateUtil;
import me.openlight.shhy.common.util.LogUtil;
import me.openlight.shhy.common.util.PreferenceUtil;
import me.openlight.shhy.common.util.Util;
import me.openlight.shhy.component.RecorderService;
import me.openlight.shhy.db.FolderRepo;
import me.openlight.shhy.db.PresetRepo;
import me.openlight.shhy.db.RecordRepo;
import me.openlight.shhy.db.data.FolderDTO;
import me.openlight.shhy.db.data.PresetDTO;
import me.openlight.shhy.db.data.RecordDTO;
import me.openlight.shhy.ga.TrackerKeys;
import me.openlight.shhy.ui.DialogManager;
import me.openlight.shhy.ui.activity.HomeActivity;
import me.openlight.shhy.ui.internal.AudioAmplitudeView;

import org.json.JSONObject;

/**
 * Each clickable view registered in setupUI routes to the single onClick below, which dispatches
 * on the view id.
 */
public class RecorderFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = RecorderFragment.class.getSimpleName();

    /**
     * The drawer holding the home menu. It is locked closed while a take runs, so the menu can't
     * be opened mid-recording.
     */
    private DrawerLayout mDrawer;
    private ImageButton mSettingsBtn;
    /**
     * The file and folder text views double as the source of the title and folder sent to the
     * service, so whatever they show is what gets recorded.
     */
    private TextView mFileNameTxt;
    private TextView mFolderNameTxt;
    private TextView mRecordingInfoTxt;

    /**
     * Only one of these two areas is visible at a time: the start area when idle, and the
     * stop/pause/cancel area while recording.
     */
    private View mStartRecordingArea, mStopRecordingArea;

    private View mHomeMenuArea;
    private ListView mHomeMenuListView;

    private View mRecordingSettingArea;

    private ImageButton mStartBtn, mStopBtn;
    private ImageButton mShowRecordsBtn;
    private TextView mGainTxt, mSilentTxt;
    private ImageButton mPauseBtn, mResumeBtn;

    private TextView mRecordingDurationTxt;
    private TextView mRecordingStateTxt;
    private TextView mRecordingSizeTxt;

    private AudioAmplitudeView mAudioAmplitudeView;

    /**
     * The current polling thread. It is written on the UI thread and read inside the polling loop,
     * which is why it is volatile: a thread keeps polling only while this field still points to
     * it.
     */
    private volatile Thread mRecordingThread;
    /**
     * Set at the end of setupUI and cleared on the first onResume, so record-on-start can fire
     * only once per view setup.
     */
    private boolean mFirstStarted;

    /**
     * Readable free external storage. It is shown after the slash in the size label and refreshed
     * in init and onResume.
     */
    private String mTotalAvailableStorageSize;

    /**
     * Last silence threshold chosen on the amplitude view. makeSilentThreshold sends it to the
     * service only while silent mode is on.
     */
    private short mSilentThreshold;

    /**
     * Created and loaded in initAdmob. onBackPressed shows it only once it has finished loading.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected TrackerKeys.Screen getTrackerScreen() {
        return TrackerKeys.Screen.RECORDER;
    }

    @Override
    protected int onCreateView() {
        // Layout inflated for this fragment; all the view ids looked up in setupUI come from it.
        return R.layout.fragment_recorder;
    }

    /**
     * Looks up the advertising id off the main thread, because
     * AdvertisingIdClient.getAdvertisingIdInfo blocks on Play services and must not run on the UI
     * thread.
     */
    private void initAdvertisingId() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String id = null;
                // Any failure, such as Play services being unavailable, is logged and leaves the
                // id null, so nothing is stored.
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(App.get());
                    id = adInfo.getId();
                } catch (Exception e) {
                    LogUtil.e(TAG, e);
                }
                return id;
            }

            @Override
            protected void onPostExecute(String adId) {
                // The id is saved only if it is non-empty and the hosting activity still exists
                // and isn't finishing by the time the lookup returns.
                if ( !TextUtils.isEmpty(adId)
                        && getActivity() != null
                        && getActivity().isFinishing() == false ) {
                    PreferenceUtil.setAdvertisingId(adId);

                }
            }
        }.execute();
    }

    @Override
    protected void setupUI(View view) {
        // The remote config, advertising id lookup and ad load start before any view is bound, so
        // they run in parallel with the rest of setup.
        initConfig();
        initAdvertisingId();
        initAdmob();

        CjUtil.checkRecordingDataValidation();

        mDrawer = (DrawerLayout) findViewById(R.id.drawer);
        // Starts with the drawer shut, whatever state it was restored in.
        mDrawer.closeDrawers();

        mSettingsBtn = (ImageButton) findViewById(R.id.settings);
        mSettingsBtn.setOnClickListener(this);

        mFileNameTxt = (TextView) findViewById(R.id.fileName);
        mFileNameTxt.setOnClickListener(this);

        mFolderNameTxt = (TextView) findViewById(R.id.folderName);
        mFolderNameTxt.setOnClickListener(this);

        mRecordingInfoTxt = (TextView) findViewById(R.id.recordingInfo);
        mRecordingInfoTxt.setOnClickListener(this);

        mRecordingDurationTxt = (TextView) findViewById(R.id.recordingDurationTxt);

        mRecordingStateTxt = (TextView) findViewById(R.id.recordingStateTxt);

        mRecordingSizeTxt = (TextView) findViewById(R.id.recordingSizeTxt);

        mStartBtn = (ImageButton) findViewById(R.id.startRecording);
        mStartBtn.setOnClickListener(this);

        mGainTxt = (TextView) findViewById(R.id.gain);
        mGainTxt.setOnClickListener(this);

        mSilentTxt = (TextView) findViewById(R.id.silent);
        mSilentTxt.setOnClickListener(this);

        mShowRecordsBtn = (ImageButton) findViewById(R.id.showRecords);
        mShowRecordsBtn.setOnClickListener(this);

        mStopBtn = (ImageButton) findViewById(R.id.stopRecording);
        mStopBtn.setOnClickListener(this);

        findViewById(R.id.cancelRecording).setOnClickListener(this);

        mPauseBtn = (ImageButton) findViewById(R.id.pauseRecording);
        mPauseBtn.setOnClickListener(this);

        mResumeBtn = (ImageButton) findViewById(R.id.resumeRecording);
        mResumeBtn.setOnClickListener(this);

        mStartRecordingArea = findViewById(R.id.startRecordingArea);
        mStopRecordingArea = findViewById(R.id.stopRecordingArea);

        mHomeMenuArea = findViewById(R.id.homeMenuArea);
        mHomeMenuArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawer.closeDrawers();
            }
        });
        mHomeMenuListView = (ListView) findViewById(R.id.homeMenuListView);

        mRecordingSettingArea = findViewById(R.id.recordingSettingArea);

        mAudioAmplitudeView = (AudioAmplitudeView) findViewById(R.id.audioAmplitudeView);
        // Dragging the silence marker on the amplitude view saves the new threshold and pushes it
        // at once to a running service through notifySilentChanged.
        mAudioAmplitudeView.setOnSilentPositionChangeListener(new AudioAmplitudeView.OnSilentPositionChangeListener() {
            @Override
            public void onSilentPositionChange(short value) {
                mSilentThreshold = value;
                PreferenceUtil.setSilentThreshold(value);
                notifySilentChanged();
            }
        });

        // menuList is built from resources and must have at least four entries, since slot 3 is
        // overwritten with version text and matched by case 3 in the click handler.
        String[] menuList = getResources().getStringArray(R.array.home_menu_name);
        // Application version
        String latestVersion = PreferenceUtil.getLatestVersion();
        // The latest version comes from whatever initConfig last saved. When it compares greater
        // than the installed version, slot 3 shows both versions; otherwise it shows only the
        // installed one.
        if ( !TextUtils.isEmpty(latestVersion)
                && (Util.compareVersion(latestVersion, AndroidUtil.getAppVersion(App.get())) > 0) ) {
            menuList[3] = getString(R.string.version_info, AndroidUtil.getAppVersion(App.get()), latestVersion);
        } else {
            menuList[3] = AndroidUtil.getAppVersion(App.get());
        }
        mHomeMenuListView.setAdapter(new MenuAdapter(menuList, getResources().getStringArray(R.array.home_menu_icon)));
        mHomeMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions match the order of R.array.home_menu_name: 0 settings, 1 purchase, 2
                // suggestion email, 3 version/app details.
                switch ( i ) {
                    case 0:
                        mDrawer.closeDrawers();
                        HomeActivity.startActivity(getActivity(), SettingsHomeFragment.class);
                        break;
                    case 1:
                        // The purchase row depends on the store flavour: the Play build opens
                        // billing only when Play services are present, the ONE store build only
                        // shows a toast, and any other store type just closes the drawer.
                        if ( TextUtils.equals(BuildConfig.STORE_TYPE, Constants.STORE_PLAY) ) {
                            if ( AndroidUtil.isGooglePlayServicesAvailable(getActivity()) ) {
                                BillingManager.purchase(getActivity());
                            }
                        } else if ( TextUtils.equals(BuildConfig.STORE_TYPE, Constants.STORE_ONE) ) {
                            Toast.makeText(getApplicationContext(), R.string.msg_onestore_coming_soon, Toast.LENGTH_LONG).show();
                        }
                        mDrawer.closeDrawers();
                        break;
                    case 2:
                        AndroidUtil.sendEmail(
                                getActivity(),
                                getString(R.string.suggest_email_title, getString(R.string.app_name)),
                                getString(R.string.suggest_email_content, AndroidUtil.getDeviceInfo(getApplicationContext())));
                        break;
                    case 3:
                        CjUtil.showAppDetails(getActivity());
                        break;
                }
            }
        });

        // init and leftHandler both use the views bound above, so they must run after every
        // findViewById in this method.
        init();
        leftHandler();

        // Setting this last lets the upcoming onResume decide whether to auto-start recording.
        mFirstStarted = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Free storage is read again on each resume, since it may have changed while the screen
        // was away.
        mTotalAvailableStorageSize = Util.readableFileSize(AndroidUtil.getAvailableExternalMemorySize());

        FolderDTO folderDTO = FolderRepo.get().getSelectedFolder();
        // getSelectedFolder's result is dereferenced without a null check, so a selected folder is
        // expected to exist here.
        setFolderName(folderDTO.getName());

        PresetDTO presetDTO = PresetRepo.get().getSelectedPreset();
        mRecordingInfoTxt.setText(AudioUtil.displayPresetRecordingInfo(App.get(), presetDTO));

        // If the service is still mid-take (recording, paused or silent) when the screen comes
        // back, the recording layout is restored and a new polling thread attached.
        if ( RecorderService.get() != null
                && (RecorderService.get().isRecording()
                || RecorderService.get().isPaused()
                || RecorderService.get().isSilent()) ) {
            // recording is in progress
            setupUiOnChangedRecordingState(true);
            onRecording();
        }

        applySilentState();
        applyGainState();

        // Record-on-start fires only on the first resume after setupUI, and only when no service
        // exists or the existing one reports stopped, so returning to a running take doesn't start
        // a second one.
        if ( mFirstStarted ) {
            mFirstStarted = false;
            if ( PreferenceUtil.getRecordOnStartEnabled()
                    && (RecorderService.get() == null || (RecorderService.get() != null && RecorderService.get().isStopped()) ) ) {
                startRecording();
            }
        }
    }

    private void setFolderName(String folderName) {
        mFolderNameTxt.setText(folderName);
    }

    private void setFileName(String fileName) {
        mFileNameTxt.setText(fileName);
    }

    private String getFolderName() {
        return mFolderNameTxt.getText().toString();
    }

    private String getFileName() {
        return mFileNameTxt.getText().toString();
    }

    /**
     * Resets the screen to the idle state. It runs at setup and after every completed, canceled or
     * failed take, and it also builds a fresh title for the next file.
     */
    private void init() {
        // The threshold is stored as a string; parseShort throws NumberFormatException if that
        // value isn't a valid short.
        mSilentThreshold = Short.parseShort(PreferenceUtil.getSilentThreshold());
        mAudioAmplitudeView.setSilentValue(mSilentThreshold, PreferenceUtil.isSilentMode());
        // Zero amplitude clears any bar left over from the previous take.
        mAudioAmplitudeView.setValue(0);

        mTotalAvailableStorageSize = Util.readableFileSize(AndroidUtil.getAvailableExternalMemorySize());

        setupUiOnChangedRecordingState(false);

        setRecordingDurationText(0);
        mRecordingStateTxt.setText("");
        mRecordingSizeTxt.setText(makeSize(0));

        setFileName(makeTitle());
    }

    /**
     * Picks the text size from the length of the formatted time. Any eight-character string such
     * as 01:02:03 gets the hours dimension, and a shorter one such as 02:03 gets the minutes
     * dimension.
     */
    private void setRecordingDurationText(long duration) {
        String recordingDuration = Util.readableTimeSeconds(duration);
        if ( recordingDuration.length() == "00:00:00".length() ) {
            // hours:minutes:seconds
            mRecordingDurationTxt.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.recorder_recording_00_00_00_duration_text));
        } else {
            // minutes:seconds
            mRecordingDurationTxt.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.recorder_recording_00_00_duration_text));
        }
        mRecordingDurationTxt.setText(recordingDuration);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Switches the control layout between recording (true) and idle (false), with slide animations
     * on the settings area and the settings button.
     */
    private void setupUiOnChangedRecordingState(boolean started) {
        if ( started ) {
            Animation slidingDownAnim = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.anim_sliding_down_start);
            Animation slidingUpAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_sliding_up_start);

            mRecordingSettingArea.startAnimation(slidingDownAnim);
            mStartRecordingArea.setVisibility(View.GONE);
            mStopRecordingArea.setVisibility(View.VISIBLE);
            mRecordingSettingArea.setVisibility(View.GONE);
            mStartBtn.setEnabled(false);
            mStopBtn.setEnabled(true);
            mSettingsBtn.startAnimation(slidingUpAnim);
            mSettingsBtn.setVisibility(View.GONE);
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            // When re-attached to a paused take, the resume button shows instead of pause, so the
            // controls match the service state.
            if ( RecorderService.get() != null && RecorderService.get().isPaused() ) {
                mPauseBtn.setVisibility(View.GONE);
                mResumeBtn.setVisibility(View.VISIBLE);
            } else {
                mPauseBtn.setVisibility(View.VISIBLE);
                mResumeBtn.setVisibility(View.GONE);
            }
        } else {
            Animation slidingDownAnim = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.anim_sliding_down_end);
            Animation slidingUpAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_sliding_up_end);

            mRecordingSettingArea.startAnimation(slidingUpAnim);
            mStartRecordingArea.setVisibility(View.VISIBLE);
            mStopRecordingArea.setVisibility(View.GONE);
            mRecordingSettingArea.setVisibility(View.VISIBLE);
            mStartBtn.setEnabled(true);
            mStopBtn.setEnabled(false);
            mSettingsBtn.startAnimation(slidingDownAnim);
            mSettingsBtn.setVisibility(View.VISIBLE);

            mPauseBtn.setVisibility(View.GONE);
            mResumeBtn.setVisibility(View.GONE);

            // Unlocking here is what lets the drawer be opened again after a take ends.
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Without a selected preset nothing starts: a toast appears and the preset picker opens.
     * Otherwise the layout switches to recording first, then the service is started with the
     * preset, gain, title, folder and silence settings.
     */
    private void startRecording() {
        PresetDTO presetDTO = PresetRepo.get().getSelectedPreset();
        if ( presetDTO == null ) {
            Toast.makeText(getApplicationContext(), R.string.error_preset_not_selected, Toast.LENGTH_LONG).show();
            DialogManager.showPresetSelectDialog(getActivity());
        } else {
            setupUiOnChangedRecordingState(true);

            // The keep-screen-on flag is added only if the preference is on. stopRecording, the
            // cancel dialog and the KEEP_SCREEN_ON event clear it.
            if ( PreferenceUtil.getKeepScreenOnEnabled() ) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            Intent intent = new Intent(App.get(), RecorderService.class);
            Bundle params = new Bundle();
            // Preset
            params.putString("BDL.RECORDING_FORMAT", presetDTO.getRecordingFormat());
            params.putInt("BDL.SAMPLING_RATE", presetDTO.getSamplingRate());
            params.putInt("BDL.BIT_RATE", presetDTO.getBitRate());
            params.putInt("BDL.CHANNEL", presetDTO.getChannel());
            // Gain 처리
            params.putFloat("BDL.GAIN", PreferenceUtil.getGain());

            params.putString("BDL.TITLE", getFileName());
            params.putString("BDL.FOLDER", getFolderName());
            // The value is -1 when silent mode is off; see makeSilentThreshold.
            params.putInt("BDL.SILENT_THRESHOLD", makeSilentThreshold());

            intent.putExtras(params);

            // Starting through the application context ties the service to the app rather than to
            // this activity.
            App.get().startService(intent);
        }
    }

    /**
     * Clears the screen flag and asks the service to stop. It does not reset the layout itself;
     * that happens when the completion reaches onEvent or recorderStateChanged and calls init.
     */
    private void stopRecording() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        RecorderService recorderService = RecorderService.get();
        if ( recorderService != null ) {
            recorderService.stopRecording();
        }
    }

    /**
     * Asks for confirmation first. No dismisses the dialog with no action, and Yes clears the
     * screen flag and cancels through the service.
     */
    private void cancelRecording () {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.cancel)
                .setMessage(R.string.dialog_reconrding_cancel_content)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        RecorderService recorderService = RecorderService.get();
                        if ( recorderService != null ) {
                            recorderService.cancelRecording();
                        }
                    }
                }).show();
    }

    /**
     * Swaps the pause button for resume before telling the service. If no service instance exists,
     * neither the buttons nor the service change.
     */
    private void pauseRecording() {
        RecorderService recorderService = RecorderService.get();
        if ( recorderService != null ) {
            mPauseBtn.setVisibility(View.GONE);
            mResumeBtn.setVisibility(View.VISIBLE);

            recorderService.pauseRecording();
        }
    }

    /**
     * Mirror of pauseRecording: shows pause again and resumes the service, and does nothing when
     * no service instance exists.
     */
    private void resumeRecording() {
        RecorderService recorderService = RecorderService.get();
        if ( recorderService != null ) {
            mPauseBtn.setVisibility(View.VISIBLE);
            mResumeBtn.setVisibility(View.GONE);

            recorderService.resumeRecording();
        }
    }

    /**
     * Receives app events posted elsewhere. Several branches hop to the UI thread with
     * runOnUiThread, so this may be called off the main thread.
     */
    public void onEvent(final CjEvent event) {
        switch ( event.getAction() ) {
            case CjEvent.ACTION_FILE_NAME_PREFIX_CHANGED:
            case CjEvent.ACTION_FILE_NAME_DATETIME_SUFFIX_CHANGED:
                setFileName(makeTitle());
                break;
            case CjEvent.ACTION_GAIN_CHANGED:
                applyGainState();
                break;
            case CjEvent.ACTION_RECORDING_COMPLETE:
                // Event data is the row id of the saved record. With direct naming enabled, the
                // rename dialog opens for that record.
                if ( PreferenceUtil.getRecordingFilenameWriteDirectlyEnabled() ) {
                    long rowId = (long) event.getData();
                    final RecordDTO recordDTO = RecordRepo.get().get(rowId);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogManager.showRecordNameChangeDialog(getActivity(), recordDTO);
                        }
                    });
                }

                // The service is stopped explicitly after completion and after cancel, and the
                // screen is reset on the UI thread.
                App.get().stopService(new Intent(App.get(), RecorderService.class));
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        init();
                    }
                });
                break;
            case CjEvent.ACTION_RECORDING_CANCEL:
                App.get().stopService(new Intent(App.get(), RecorderService.class));
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        init();
                    }
                });
                break;
            // Data is the new title string from the title dialog, shown as the next file name.
            case CjEvent.ACTION_CHANGE_TITLE:
                setFileName((String) event.getData());
                break;
            case CjEvent.ACTION_RECORDING_STATUS_INFO: {
                String[] data = (String[]) event.getData();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            break;
            case CjEvent.ACTION_FOLDER_SELECTED:
                FolderDTO folderDTO = FolderRepo.get().getSelectedFolder();
                setFolderName(folderDTO.getName());
                break;
            case CjEvent.ACTION_PRESET_DELETED:
            case CjEvent.ACTION_PRESET_SELECTED:
                PresetDTO presetDTO = PresetRepo.get().getSelectedPreset();
                // After a delete there may be no selected preset. The label then keeps its
                // previous text rather than being cleared.
                if ( presetDTO != null ) {
                    mRecordingInfoTxt.setText(AudioUtil.displayPresetRecordingInfo(App.get(), presetDTO));
                }
                break;
            case CjEvent.ACTION_RECORDER_STATE_CHANGED:
                recorderStateChanged(event.getData());
                break;
            case CjEvent.ACTION_KEEP_SCREEN_ON_CHANGED:
                // With no service the flag is always cleared. With a service it stays on only
                // while the preference is enabled and the service is actively recording, so pause
                // or silence also clears it.
                if ( RecorderService.get() == null ) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    if ( PreferenceUtil.getKeepScreenOnEnabled() && RecorderService.get().isRecording() ) {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
                break;
            case CjEvent.ACTION_LEFT_HANDER_CHANGED:
                leftHandler();
                break;
            default:
                break;
        }
    }

    /**
     * Moves the settings button, the recording settings area and the drawer to the left side when
     * left-hand mode is on, and to the right otherwise.
     */
    private void leftHandler() {
        int alignParent = RelativeLayout.ALIGN_PARENT_RIGHT;
        int gravity = Gravity.END;

        if ( PreferenceUtil.getLeftHanderEnabled() ) {
            alignParent = RelativeLayout.ALIGN_PARENT_LEFT;
            gravity = Gravity.START;
        }

        // Fresh LayoutParams replace the layout file's rules for these views, so only the
        // alignment rules added here apply.
        RelativeLayout.LayoutParams settingBtnLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        settingBtnLayoutParams.addRule(alignParent);
        mSettingsBtn.setLayoutParams(settingBtnLayoutParams);

        RelativeLayout.LayoutParams recordingSettingAreaLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        recordingSettingAreaLayoutParams.addRule(alignParent);
        recordingSettingAreaLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mRecordingSettingArea.setLayoutParams(recordingSettingAreaLayoutParams);

        DrawerLayout.LayoutParams homeMenuAreaLayoutParams = (DrawerLayout.LayoutParams) mHomeMenuArea.getLayoutParams();
        // Drawer gravity START or END makes the menu slide in from the same side as the settings
        // button.
        homeMenuAreaLayoutParams.gravity = gravity;
        mHomeMenuArea.setLayoutParams(homeMenuAreaLayoutParams);
    }

    /**
     * State seen on the previous polling pass (1 recording, 2 silent, 3 paused). The paused branch
     * uses it to blink only once a pause is already under way.
     */
    int previousState;

    /**
     * params is an Object[] whose first element is the RecorderService state. COMPLETED carries
     * the new row id as a long at index 1, and FAILED may carry a failure code at index 1.
     */
    private void recorderStateChanged(Object params) {
        Object[] tmpParams = (Object[]) params;
        int state = (int) tmpParams[0];

        LogUtil.e(TAG, "Recorder : state=" + state);

        switch ( state ) {
            case RecorderService.RECORDER_STATE_STARTED:
                onRecording();
                break;

            case RecorderService.RECORDER_STATE_COMPLETED:
                // Dropping the reference ends the polling thread at its next pass.
                mRecordingThread = null;

                if ( PreferenceUtil.getRecordingFilenameWriteDirectlyEnabled() ) {
                    long newRowId = (long) tmpParams[1];
                    // A negative row id skips the rename dialog, and a record that can't be loaded
                    // is also skipped inside the runnable.
                    if (newRowId >= 0) {
                        final RecordDTO recordDTO = RecordRepo.get().get(newRowId);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ( recordDTO != null ) {
                                    DialogManager.showRecordNameChangeDialog(getActivity(), recordDTO);
                                }
                            }
                        });
                    }
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        init();
                    }
                });
                break;
            case RecorderService.RECORDER_STATE_CANCELED:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(App.get(), R.string.msg_recording_canceled, Toast.LENGTH_LONG).show();
                        init();
                    }
                });
                break;

            case RecorderService.RECORDER_STATE_FAILED:
                // Without a code the generic failure message is used. Only
                // BaseRecorder.FAILED_NO_SPACE gets the no-space message.
                int failCode = -1;
                if ( tmpParams.length > 1 ) {
                    failCode = (int) tmpParams[1];
                }

                final int failMessageResId = failCode == BaseRecorder.FAILED_NO_SPACE ? R.string.error_recording_failed_cause_no_space
                        : R.string.error_recording_failed;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(App.get(), failMessageResId, Toast.LENGTH_LONG).show();
                        init();
                    }
                });
                break;
        }
    }
    /**
     * Starts a new polling thread for the current service. Clearing mRecordingThread first makes
     * any older thread fail its loop check and exit, so only one thread polls at a time.
     */
    private void onRecording() {
        final RecorderService recorderService = RecorderService.get();
        if ( recorderService != null ) {
            if ( mRecordingThread != null ) {
                mRecordingThread = null;
            }

            mRecordingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A thread that is no longer mRecordingThread stops, so one polls at a time.
                    while ( mRecordingThread == Thread.currentThread() ) {
                        // The loop also ends when the service reports stopped, canceled or failed,
                        // or when the activity is gone. It keeps polling the service instance
                        // captured above, not whatever RecorderService.get() returns later.
                        if ( recorderService.isStopped()
                                || recorderService.isCanceled()
                                || recorderService.isFailed() ) {
                            // recording end
                            return ;
                        }

                        // Each pass reads the three values on this thread, posts one UI update,
                        // then sleeps 100 ms, so the screen refreshes about ten times a second.
                        try {
                            final int currentDuration = recorderService.getCurrentDuration();
                            final int maxAmplitude = recorderService.getMaxAmplitude();
                            final long currentSize = recorderService.getCurrentSize();

                            // A missing or finishing activity ends the loop, so the thread doesn't
                            // outlive the screen.
                            Activity activity = getActivity();
                            if ( activity == null || activity.isFinishing() ) {
                                break;
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // previousState: 1 recording, 2 silent, 3 paused
                                    if ( recorderService.isRecording() ) {
                                        mRecordingStateTxt.setVisibility(View.VISIBLE);
                                        mRecordingStateTxt.setText(R.string.is_recording);
                                        mAudioAmplitudeView.setSilent(false);

                                        previousState = 1;
                                    } else if ( recorderService.isSilent() ) {
                                        mRecordingStateTxt.setVisibility(View.VISIBLE);
                                        mRecordingStateTxt.setText(R.string.is_silent);
                                        mAudioAmplitudeView.setSilent(true);

                                        previousState = 2;
                                    } else if ( recorderService.isPaused() ) {
                                        // While paused, previousCount rises by one each pass. Once
                                        // the pause has lasted past its first pass, the label is
                                        // hidden when the count is a multiple of 10, so at 100 ms
                                        // a pass it disappears for one pass roughly every second.
                                        if ( previousState == 3 ) {
                                            // 정면 목적으로 1초에 한번 깜빡이도록 함
                                            if ( previousCount % 10 == 0 ) {
                                                mRecordingStateTxt.setVisibility(View.GONE);
                                            } else {
                                                mRecordingStateTxt.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        previousCount++;

                                        mRecordingStateTxt.setText(R.string.is_paused);

                                        previousState = 3;
                                    }

                                    // Text and amplitude are set only while the fragment is
                                    // attached, because a post can arrive after it is detached and
                                    // getResources in setRecordingDurationText needs an attached
                                    // fragment.
                                    if ( isAdded() ) {
                                        setRecordingDurationText(currentDuration);
                                        mRecordingSizeTxt.setText(makeSize(currentSize));
                                        mAudioAmplitudeView.setValue(maxAmplitude);
                                    }
                                }
                            });

                            Thread.sleep(100);
                        } catch (Exception e) {
                            LogUtil.e(TAG, e);
                        }
                    }
                }
            });
            mRecordingThread.start();
        }
    }

    /**
     * Pass counter used only for the paused blink; it keeps counting across pauses.
     */
    int previousCount;

    @Override
    public void onClick(View v) {
        switch ( v.getId() ) {
            case R.id.settings:
                mDrawer.openDrawer(mHomeMenuArea);
                break;
            case R.id.gain:
                DialogManager.showGainChangeDialog(getActivity());
                break;
            // Toggles silent mode, saves it, sends the service the new threshold (or -1 when
            // turned off) and updates the button background.
            case R.id.silent:
                boolean isSilentMode = !mAudioAmplitudeView.isEnabledSilent();

                mAudioAmplitudeView.setEnabledSilent(isSilentMode);

                PreferenceUtil.setSilentMode(isSilentMode);

                notifySilentChanged();

                applySilentState();
                break;
            // Folder, title and preset changes are refused while the service is recording, paused
            // or silent, since those values were already handed to the service at start.
            case R.id.folderName: {
                RecorderService recorderService = RecorderService.get();
                if ( recorderService != null
                        && (recorderService.isPaused() || recorderService.isRecording() || recorderService.isSilent()) ) {
                    Toast.makeText(App.get(), R.string.error_cannot_name_change_on_recording, Toast.LENGTH_SHORT).show();
                } else {
                    DialogManager.showFolderSelectDialog(getActivity());
                }
            }
            break;
            case R.id.fileName: {
                RecorderService recorderService = RecorderService.get();
                if ( recorderService != null
                        && (recorderService.isPaused() || recorderService.isRecording() || recorderService.isSilent()) ) {
                    Toast.makeText(App.get(), R.string.error_cannot_name_change_on_recording, Toast.LENGTH_SHORT).show();
                } else {
                    String title = getFileName();
                    DialogManager.showTitleChangeDialog(getActivity(), title);
                }
            }
            break;
            case R.id.recordingInfo: {
                RecorderService recorderService = RecorderService.get();
                if ( recorderService != null
                        && (recorderService.isPaused() || recorderService.isRecording() || recorderService.isSilent()) ) {
                    Toast.makeText(App.get(), R.string.error_cannot_name_change_on_recording, Toast.LENGTH_SHORT).show();
                } else {
                    DialogManager.showPresetSelectDialog(getActivity());
                }
            }
            break;
            case R.id.showRecords:
                HomeActivity.startActivity(getActivity(), RecordsFragment.class);
                break;
            case R.id.startRecording:
                startRecording();
                break;
            case R.id.cancelRecording:
                cancelRecording();
                break;
            case R.id.stopRecording:
                stopRecording();
                break;
            case R.id.pauseRecording:
                pauseRecording();
                break;
            case R.id.resumeRecording:
                resumeRecording();
                break;
        }
    }

    /**
     * Pushes the current effective threshold to a running service. With no service the change only
     * lives in preferences and fields until the next start.
     */
    private void notifySilentChanged() {
        RecorderService recorderService = RecorderService.get();
        if ( recorderService != null ) {
            recorderService.setSilentThreshold(makeSilentThreshold());
        }
    }

    /**
     * -1 is the value used for silent mode off. Otherwise the chosen threshold is sent.
     */
    private short makeSilentThreshold() {
        return PreferenceUtil.isSilentMode() ? mSilentThreshold : -1;
    }

    /**
     * With the datetime suffix on, the title is the prefix, a space, and the current time as
     * yyyy-MM-dd HH:mm:ss. Otherwise it numbers past the highest existing file: if "Memo (4)" is
     * the largest, the result is "Memo (5)", and with none it is "Memo (1)".
     */
    private String makeTitle() {
        String fileNamePrefix = PreferenceUtil.getFileNamePrefix();

        String fileName;
        if ( PreferenceUtil.getFileNameDatetimeSuffixEnabled() ) {
            fileName = String.format("%s %s", fileNamePrefix, DateUtil.displayDateTime("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
        } else {
            int fileNo = getLastFileNo() + 1;
            fileName = String.format("%s (%d)", fileNamePrefix, fileNo);
        }

        LogUtil.d(TAG, "fileName=" + fileName);
        return fileName;
    }

    /**
     * Builds the size label as "written / free", for example the readable size of the bytes so far
     * followed by the free-storage string.
     */
    private String makeSize(long size) {
        return Util.readableFileSize(size) + " / " + mTotalAvailableStorageSize;
    }

    /**
     * Scans records whose name starts with the prefix and returns the largest number written as
     * "prefix (n)", or 0 if there is none.
     */
    private int getLastFileNo() {
        int lastFileNo = 0;

        String selection = "name LIKE ?";
        String prefix = PreferenceUtil.getFileNamePrefix();
        String[] selectionArgs = new String[] { prefix + "%" };

        List<RecordDTO> recordDTOList = RecordRepo.get().getList(selection, selectionArgs);

        for ( RecordDTO recordDTO : recordDTOList ) {
            String name = recordDTO.getName();
            try {
                // Skips the prefix and the following space. For "Memo (12)" this leaves "(12)",
                // and the digits between the brackets parse to 12.
                String numberWithBracket = name.substring(prefix.length() + 1, name.length());
                int noLength = numberWithBracket.length();
                if ( numberWithBracket.charAt(0) == '('
                        && numberWithBracket.charAt(noLength - 1) == ')' ) {
                    int fileNo = Integer.parseInt(numberWithBracket.substring(1, noLength - 1));
                    if ( fileNo > lastFileNo ) {
                        lastFileNo = fileNo;
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "Exception", e);
            }
        }

        return lastFileNo;
    }

    /**
     * Back first closes an open drawer and consumes the event. Otherwise it shows a loaded
     * interstitial unless ads were removed, and still lets the base class handle back.
     */
    @Override
    public boolean onBackPressed() {

        if ( mDrawer.isDrawerOpen(mHomeMenuArea) ) {
            mDrawer.closeDrawers();
            return true;
        }

        // 광고제거나 광고로드실패한 상태면 광고 안보여지게 한다
        if ( !PreferenceUtil.isAdRemoved() && mInterstitialAd != null ) {
            if ( mInterstitialAd.isLoaded() ) {
                mInterstitialAd.show();
            }
        }
        return super.onBackPressed();
    }

    /**
     * Adapter for the drawer menu. Each row pairs a name with an icon, the icon given as a
     * drawable resource name.
     */
    class MenuAdapter extends BaseAdapter {

        private String[] mNames;
        private String[]mIcons;
        public MenuAdapter(String[] names, String[] icons) {
            mNames = names;
            mIcons = icons;
        }
        /**
         * How many items are in the data set represented by this Adapter.
         *
         * @return Count of items.
         */
        @Override
        public int getCount() {
            return mNames.length;
        }

        /**
         * Get the data item associated with the specified position in the data set.
         *
         * @param position Position of the item whose data we want within the adapter's
         *                 data set.
         * @return The data at the specified position.
         */
        @Override
        public Object getItem(int position) {
            return mNames[position];
        }

        /**
         * Get the row id associated with the specified position in the list.
         *
         * @param position The position of the item within the adapter's data set whose row id we want.
         * @return The id of the item at the specified position.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Get a View that displays the data at the specified position in the data set.
         *
         * @param position    The position of the item within the adapter's data set of the item whose view
         *                    we want.
         * @param convertView The old view to reuse, if possible. Note: You should check that this view
         *                    is non-null and of an appropriate type before using. If it is not possible to convert
         *                    this view to display the correct data, this method can create a new view.
         * @param parent      The parent that this view will eventually be attached to.
         * @return A View corresponding to the data at the specified position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if ( view == null ) {
                // A row view is inflated only when the list has none to recycle. A recycled view
                // is reused and its text and icon overwritten.
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_recorder_menu, null);
            }

            TextView nameTxt = (TextView) view.findViewById(R.id.name);
            ImageView iconImg = (ImageView) view.findViewById(R.id.icon);

            nameTxt.setText(mNames[position]);
            // The icon name is resolved to a drawable id at runtime, so icons must hold at least
            // as many entries as names and each must match a drawable in this package.
            iconImg.setImageResource(
                    getResources().getIdentifier(mIcons[position], "drawable", App.get().getPackageName()));

            return view;
        }
    }

    /**
     * Fetches the remote config (latest version, ad removal state)
     */
    private void initConfig() {
        // Sends the hashed Android id and the stored advertising id. On an error-free response
        // while the activity is alive, it saves the latest version and the ad-removed flag, which
        // setupUI and onBackPressed read later.
        Api.config(
                30 * 1000,
                AndroidUtil.getAndroidIdWithMD5(getApplicationContext()),
                PreferenceUtil.getAdvertisingId(),
                new HttpResponseListener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (isFinishing() == false && response.hasError() == false) {
                            JSONObject data = response.getData();
                            // optString and optBoolean fall back to an empty string and false when
                            // a key is missing, so a partial response still saves defined values.
                            String latestVersion = data.optString("latest_version");
                            PreferenceUtil.setLatestVersion(latestVersion);

                            boolean adRemoved = data.optBoolean("ad_removed");
                            PreferenceUtil.setAdRemoved(adRemoved);
                        }
                    }
                });
    }

    private void initAdmob() {
        // The ad starts loading right away so it has time to be ready before the user presses
        // back.
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(getString(R.string.google_interstitial_ad_unit_id));

        AdListener adListener = new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
            }
        };

        mInterstitialAd.setAdListener(adListener);

        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Sets the silent button's on/off background. Padding is set again afterwards because setting
     * a background drawable can replace the view's padding.
     */
    private void applySilentState() {
        boolean isSilentMode = PreferenceUtil.isSilentMode();
        if ( isSilentMode ) {
            mSilentTxt.setBackgroundResource(R.drawable.shape_rounded_corner_on);
        } else {
            mSilentTxt.setBackgroundResource(R.drawable.shape_rounded_corner_off);
        }
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_6);
        mSilentTxt.setPadding(padding, padding, padding, padding);
    }

    private void applyGainState() {
        // Gain counts as on for any nonzero value, negative included. Exactly 0.0 is off.
        if ( PreferenceUtil.getGain() != 0.0F ) {
            mGainTxt.setBackgroundResource(R.drawable.shape_rounded_corner_on);
        } else {
            mGainTxt.setBackgroundResource(R.drawable.shape_rounded_corner_off);
        }
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_6);
        mGainTxt.setPadding(padding, padding, padding, padding);
    }
}
