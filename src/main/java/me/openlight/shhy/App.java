/*
 * Application subclass that, on process start, stores itself as a static instance, measures the
 * default display, starts Crashlytics through Fabric, initializes the database helper and the
 * shared image loader, and writes defaults for any recording settings not yet stored. Other
 * classes reach it through get(); the HTTP layer, for example, uses it when it builds its request
 * queue and reads the app version. initializeApp wipes stored data and preferences on request, and
 * the tracker methods forward analytics screens and events.
 */
package me.openlight.shhy;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import io.fabric.sdk.android.Fabric;

import me.openlight.shhy.common.Constants;
import me.openlight.shhy.common.util.LogUtil;
import me.openlight.shhy.common.util.PreferenceUtil;
import me.openlight.shhy.common.util.Util;
import me.openlight.shhy.db.DBHelper;
import me.openlight.shhy.db.FolderRepo;
import me.openlight.shhy.ga.TrackerKeys;
import me.openlight.shhy.ga.TrackerUtil;

import org.wordpress.passcodelock.AppLockManager;

public class App extends Application {
    private static final String TAG = App.class.getSimpleName();

    /**
     * Set only in onCreate, so get() returns null until the framework has created the application
     * object.
     */
    private static App mInstance;
    public static App get() {
        return mInstance;
    }

    /**
     * Pixel size of the default display, captured when init runs and not updated afterwards, for
     * example on rotation.
     */
    public int windowWidth;
    public int windowHeight;

    public static final String APP_ID = "YOUR_APP_ID";

    @Override
    public void onCreate() {
        LogUtil.d(TAG, "=== onCreate ===");
        super.onCreate();

        // Assigned before init so that anything init reaches through App.get() already sees this
        // instance.
        mInstance = this;

        init();
    }

    public void init() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        windowWidth = d.getWidth();
        windowHeight = d.getHeight();

        Fabric.with(this, new Crashlytics());

        DBHelper.init();

        initImageLoader(getApplicationContext());

        setupSettingsPreference();
    }

    private void setupFolder() {
        FolderRepo repo = FolderRepo.get();
        int count = repo.count();
        if(count == 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("name", "Default");
            contentValues.put("selected", 1);
            contentValues.put("created_at", System.currentTimeMillis());
            repo.insert(contentValues);
        }
    }

    /**
     * Each default is written only when the stored value is missing, so a user's saved choice
     * survives restarts.
     */
    private void setupSettingsPreference() {
        // Passcode Lock
        AppLockManager.getInstance().enableDefaultAppLockIfAvailable(this);

        // Noise suppressor
        Boolean noiseSuppressor = PreferenceUtil.getNoiseSuppressor();
        // A null Boolean means the key has never been written; a stored false is a real choice and
        // is kept.
        if(noiseSuppressor == null) {
            PreferenceUtil.setNoiseSuppressor(false);
        }

        // Recording file name preference
        Boolean fileNameConfigureEnabled = PreferenceUtil.getRecordingFilenameWriteDirectlyEnabled();
        if(fileNameConfigureEnabled == null) {
            PreferenceUtil.setRecordingFilenameWriteDirectlyEnabled(false);
        }

        String recordingFileNamePrefix = PreferenceUtil.getFileNamePrefix();
        // TextUtils.isEmpty treats both null and "" as unset, so an empty prefix is also replaced
        // by the default string resource.
        if(TextUtils.isEmpty(recordingFileNamePrefix)) {
            PreferenceUtil.setFileNamePrefix(getString(R.string.settings_file_name_prefix_default_value));
        }

        String saveStorage = PreferenceUtil.getSaveStorage();
        if(TextUtils.isEmpty(saveStorage)) {
            // The default save location is the root of primary external storage.
            PreferenceUtil.setSaveStorage(Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        // Screen Always On
        boolean keepScreenOnInitialized = PreferenceUtil.getKeepScreenOnInitialized();
        if(!keepScreenOnInitialized) {
            PreferenceUtil.setKeepScreenOnInitialized(true);
            PreferenceUtil.setKeepScreenOnEnabled(true);
        }

        // Show notification
        boolean showNotificationInitialized = PreferenceUtil.getShowNotificationInitialized();
        if(!showNotificationInitialized) {
            PreferenceUtil.setShowNotificationInitialized(true);
            PreferenceUtil.setShowNotificationEnabled(true);
        }

        // Recording Auto Stop Minutes
        String autoStopMinutes = PreferenceUtil.getRecordingAutoStopMinutes();
        // Stored as a string; only null triggers the default of "1", so an empty string is left as
        // it is.
        if(autoStopMinutes == null) {
            PreferenceUtil.setRecordingAutoStopMinutes("1");
        }

        // Silent Threshold
        String silentThreshold = PreferenceUtil.getSilentThreshold();
        if(silentThreshold == null) {
            PreferenceUtil.setSilentThreshold(Constants.DEFAULT_SILENT_THRESHOLD);
        }
    }

    private static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // Newest image requests load first because of LIFO order; disk cache file names are MD5
        // hashes, and the cache is capped at 50 MB in total.
        config.threadPriority(3);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 Mb
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Deletes the app data directory and clears every preference; the defaults above are written
     * again only the next time init runs.
     */
    public void initializeApp() {
        Util.deleteDirectory(Constants.getAppDataDirectoryPath(get()));
        PreferenceUtil.clear();
        Toast.makeText(get(), R.string.toast_app_initialize_content, Toast.LENGTH_SHORT).show();
    }


    /**
     * Thin forwarders to TrackerUtil, with this application as the context.
     */
    public void sendTrackerScreen(TrackerKeys.Screen screen) {
        TrackerUtil.sendScreen(this, screen);
    }

    public void sendTrackerEvent(TrackerKeys.Event event) {
        TrackerUtil.sendEvent(this, event);
    }
}
