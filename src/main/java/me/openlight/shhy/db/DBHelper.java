/*
 * A singleton SQLiteOpenHelper that keeps the database file in the app data directory instead of
 * the default databases directory. On first creation it asks each repository to build its table in
 * the new database. The transaction helpers forward to the writable database.
 */
package me.openlight.shhy.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import me.openlight.shhy.App;
import me.openlight.shhy.common.Constants;
import me.openlight.shhy.common.util.LogUtil;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "openlight_chajang_v1.db";

    private Context mContext;

    private static DBHelper mInstance;
    private static final String TAG = DBHelper.class.getSimpleName();

    private DBHelper(Context context) {
        // Passing an absolute path as the name places the file in the app data directory; the
        // schema version is 1.
        super(context, Constants.getAppDataDirectoryPath(context) + "/" + DB_NAME, null, 1);
        mContext = context;
    }

    /**
     * Forces the helper to be created early rather than on first query.
     */
    public static void init() {
        get();
    }

    public static synchronized DBHelper get() {
        if (mInstance == null) {
            // Built with the application object from App.get(), so it does not hold a
            // shorter-lived context.
            mInstance = new DBHelper(App.get());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.d(TAG, "onCreate");
        // create all table
        RecordRepo.get().onCreate(mContext, db);
        PresetRepo.get().onCreate(mContext, db);
        FolderRepo.get().onCreate(mContext, db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d(TAG, "onUpgrade[oldVersion=" + oldVersion + ", newVersion=" + newVersion + "]");
    }

    public void beginTransaction() {
        // Calls must be paired as begin, then setTransactionSuccessful, then endTransaction;
        // ending without marking success rolls back.
        getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        getWritableDatabase().endTransaction();
    }
}
