/*
 * Builds and shows the app's modal dialogs for recording settings, folders, records and presets as
 * static helpers over AlertDialog.Builder. List pickers fill one of two private BaseAdapter
 * subclasses and go through showListDialog. Text prompts go through showEditTextDialog, which
 * keeps the dialog open until an OnClickDismissListener returns true. A confirmed choice either
 * writes a preference or repository row here and then posts a CjEvent action, or only posts the
 * action with the chosen value. Callers pass an Activity context, and the record move casts it to
 * Activity.
 */
package me.openlight.shhy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.openlight.shhy.App;
import me.openlight.shhy.R;
import me.openlight.shhy.audio.RecordManager;
import me.openlight.shhy.audio.util.AudioUtil;
import me.openlight.shhy.common.CjEvent;
import me.openlight.shhy.common.Constants;
import me.openlight.shhy.common.util.DateUtil;
import me.openlight.shhy.common.util.LogUtil;
import me.openlight.shhy.common.util.PreferenceUtil;
import me.openlight.shhy.common.util.Util;
import me.openlight.shhy.db.DBHelper;
import me.openlight.shhy.db.FolderRepo;
import me.openlight.shhy.db.PresetRepo;
import me.openlight.shhy.db.RecordRepo;
import me.openlight.shhy.db.data.FolderDTO;
import me.openlight.shhy.db.data.PresetDTO;
import me.openlight.shhy.db.data.RecordDTO;
import me.openlight.shhy.ui.internal.ProgressSpinnerDialog;

public class DialogManager {
    /**
     * Log tag passed to LogUtil for exceptions caught in the folder and auto-stop handlers.
     */
    private static final String TAG = DialogManager.class.getSimpleName();

    /**
     * Lists the recording formats from three parallel string arrays and checks the row whose value
     * equals value. Titles, values and descriptions are matched by index, so the title and
     * description arrays must be at least as long as the value array. Clicking a row only posts
     * ACTION_RECORDING_FORMAT_CHANGED with the chosen value; nothing is saved here.
     */
    public static void showSettingsRecordingFormatDialog(Context activityContext, String value) {
        List<String> titleList = Arrays.asList(App.get().getResources()
                .getStringArray(R.array.pref_recording_format_titles));
        List<String> valueList = Arrays.asList(App.get().getResources()
                .getStringArray(R.array.pref_recording_format_values));
        List<String> descList = Arrays.asList(App.get().getResources()
                .getStringArray(R.array.pref_recording_format_descriptions));

        final TitleValueAdapter<String> adapter = new TitleValueAdapter<String>(activityContext, titleList, valueList, descList, value) {
            public View getView(int position, View convertView, ViewGroup parent) {

                // A fresh row is inflated for each position and convertView is ignored, so no
                // state from a recycled row carries over.
                View view = LayoutInflater.from(activityContext).inflate(R.layout.item_settings_dialog_radio, null);

                TextView nameTxt = (TextView) view.findViewById(R.id.name);
                TextView descTxt = (TextView) view.findViewById(R.id.desc);
                RadioButton valueChk = (RadioButton) view.findViewById(R.id.value);

                nameTxt.setText(mTitleList.get(position));
                // The radio is checked by string equality with the current value; if no entry
                // matches, no row is checked.
                valueChk.setChecked(mValueList.get(position).equals(mDefaultValue));

                // desc 표시
                if (mDescList != null) {
                    // An empty entry in the descriptions array hides the line for that row only,
                    // so values can go without a description.
                    String desc = mDescList.get(position);
                    if (TextUtils.isEmpty(desc)) {
                        descTxt.setVisibility(View.GONE);
                    } else {
                        descTxt.setVisibility(View.VISIBLE);
                        descTxt.setText(desc);
                    }
                } else {
                    descTxt.setVisibility(View.GONE);
                }

                return view;
            }
        };

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the clicked row position, and getItem reads mValueList, so this is the
                // value string rather than its display title.
                String value = adapter.getItem(which);

                CjEvent.post(CjEvent.ACTION_RECORDING_FORMAT_CHANGED, value);
            }
        };

        String title = activityContext.getResources().getString(R.string.pref_title_recording_format);
        showListDialog(activityContext, title, adapter, onClickListener);
    }



    /**
     * Works like the recording format dialog, with the sampling rate arrays and
     * ACTION_SAMPLING_RATE_CHANGED.
     */
    public static void showSettingsSamplingRateDialog(Context activityContext, String value) {
        List<String> titleList = Arrays.asList(App.get().getResources()
                .getStringArray(R.array.pref_sampling_rate_titles));
        List<String> valueList = Arrays.asList(App.get().getResources()
                .getStringArray(R.array.pref_sampling_rate_values));
        List<String> descList = Arrays.asList(App.get().getResources()
                .getStringArray(R.array.pref_sampling_rate_descriptions));

        // Same row layout and description handling as the recording format picker, built from the
        // sampling rate arrays.
        final TitleValueAdapter<String> adapter = new TitleValueAdapter<String>(activityContext, titleList, valueList, descList, value) {
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = LayoutInflater.from(activityContext).inflate(R.layout.item_settings_dialog_radio, null);

                TextView nameTxt = (TextView) view.findViewById(R.id.name);
                TextView descTxt = (TextView) view.findViewById(R.id.desc);
                RadioButton valueChk = (RadioButton) view.findViewById(R.id.value);

                nameTxt.setText(mTitleList.get(position));
                valueChk.setChecked(mValueList.get(position).equals(mDefaultValue));

                // desc 표시
                if (mDescList != null) {
                    String desc = mDescList.get(position);
                    if (TextUtils.isEmpty(desc)) {
                        descTxt.setVisibility(View.GONE);
                    } else {
                        descTxt.setVisibility(View.VISIBLE);
                        descTxt.setText(desc);
                    }
                } else {
                    descTxt.setVisibility(View.GONE);
                }

                return view;
            }
        };

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = adapter.getItem(which);

                // The posted value is the entry from pref_sampling_rate_values at the clicked
                // position, not its display title.
                CjEvent.post(CjEvent.ACTION_SAMPLING_RATE_CHANGED, value);
            }
        };

        String title = activityContext.getResources().getString(R.string.pref_title_sampling_rate);
        showListDialog(activityContext, title, adapter, onClickListener);
    }

    /**
     * Works like the other settings pickers but is built from titles and values only. Null is
     * passed for the descriptions, so getView always takes the else branch and hides the
     * description line. Clicking posts ACTION_BIT_RATE_CHANGED with the chosen value and saves
     * nothing.
     */
    public static void showSettingsBitRateDialog(Context activityContext, String value) {
        List<String> titleList = Arrays.asList(App.get().getResources().getStringArray(R.array.pref_bit_rate_titles));
        List<String> valueList = Arrays.asList(App.get().getResources().getStringArray(R.array.pref_bit_rate_values));

        final TitleValueAdapter<String> adapter = new TitleValueAdapter<String>(activityContext, titleList, valueList, null, value) {
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = LayoutInflater.from(activityContext).inflate(R.layout.item_settings_dialog_radio, null);

                TextView nameTxt = (TextView) view.findViewById(R.id.name);
                TextView descTxt = (TextView) view.findViewById(R.id.desc);
                RadioButton valueChk = (RadioButton) view.findViewById(R.id.value);

                nameTxt.setText(mTitleList.get(position));
                valueChk.setChecked(mValueList.get(position).equals(mDefaultValue));

                // desc 표시
                if (mDescList != null) {
                    String desc = mDescList.get(position);
                    if (TextUtils.isEmpty(desc)) {
                        descTxt.setVisibility(View.GONE);
                    } else {
                        descTxt.setVisibility(View.VISIBLE);
                        descTxt.setText(desc);
                    }
                } else {
                    descTxt.setVisibility(View.GONE);
                }

                return view;
            }
        };

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = adapter.getItem(which);

                CjEvent.post(CjEvent.ACTION_BIT_RATE_CHANGED, value);
            }
        };

        String title = activityContext.getResources().getString(R.string.pref_title_bit_rate);
        showListDialog(activityContext, title, adapter, onClickListener);
    }

    /**
     * There are no descriptions, so the description line is always hidden. Clicking a row posts
     * ACTION_CHANNEL_CHANGED with the channel value.
     */
    public static void showSettingsChannelDialog(Context activityContext, String value) {
        List<String> titleList = Arrays.asList(App.get().getResources().getStringArray(R.array.pref_channel_titles));
        List<String> valueList = Arrays.asList(App.get().getResources().getStringArray(R.array.pref_channel_values));

        final TitleValueAdapter<String> adapter = new TitleValueAdapter<String>(activityContext, titleList, valueList, null, value) {
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = LayoutInflater.from(activityContext).inflate(R.layout.item_settings_dialog_radio, null);

                TextView nameTxt = (TextView) view.findViewById(R.id.name);
                TextView descTxt = (TextView) view.findViewById(R.id.desc);
                RadioButton valueChk = (RadioButton) view.findViewById(R.id.value);

                nameTxt.setText(mTitleList.get(position));
                // The current channel value is matched against pref_channel_values to decide which
                // radio is checked.
                valueChk.setChecked(mValueList.get(position).equals(mDefaultValue));

                // desc 표시
                if (mDescList != null) {
                    String desc = mDescList.get(position);
                    if (TextUtils.isEmpty(desc)) {
                        descTxt.setVisibility(View.GONE);
                    } else {
                        descTxt.setVisibility(View.VISIBLE);
                        descTxt.setText(desc);
                    }
                } else {
                    descTxt.setVisibility(View.GONE);
                }

                return view;
            }
        };

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = adapter.getItem(which);

                CjEvent.post(CjEvent.ACTION_CHANNEL_CHANGED, value);
            }
        };

        String title = activityContext.getResources().getString(R.string.pref_title_channel);
        showListDialog(activityContext, title, adapter, onClickListener);
    }

    /**
     * Prompts for the file name prefix, prefilled with the stored one. An empty entry keeps the
     * dialog open with a toast. Any other text is saved as typed, since it is not trimmed, so a
     * prefix of only spaces is accepted. It is stored through PreferenceUtil before
     * ACTION_FILE_NAME_PREFIX_CHANGED is posted, so listeners read the new value.
     */
    public static void showSettingsFileNamePrefix(final Context activityContext) {
        final EditText editText = new EditText(activityContext);
        String value = PreferenceUtil.getFileNamePrefix();
        String title = App.get().getString(R.string.pref_title_file_name_prefix);
        showEditTextDialog(activityContext, editText, title, value, new OnClickDismissListener() {
            @Override
            public boolean onClick() {
                boolean shouldDismiss = false;

                String value = editText.getText().toString();
                if (TextUtils.isEmpty(value)) {
                    Toast.makeText(activityContext, R.string.error_prefix_empty, Toast.LENGTH_SHORT).show();
                } else {
                    PreferenceUtil.setFileNamePrefix(value);

                    CjEvent.post(CjEvent.ACTION_FILE_NAME_PREFIX_CHANGED);

                    shouldDismiss = true;
                }

                return shouldDismiss;
            }
        });
    }

    /**
     * Creates a folder from the typed name. The name must be non-empty, absent from the folder
     * table and accepted by Util.isValidFolderName for the app data directory. These checks run in
     * that order, and each failure keeps the dialog open with its own toast. An accepted name gets
     * its table row and its directory inside one database transaction.
     */
    public static void showFolderCreateDialog(final Context activityContext) {
        final EditText editText = new EditText(activityContext);
        String title = App.get().getString(R.string.settings_folder_create);
        showEditTextDialog(activityContext, editText, title, "", new OnClickDismissListener() {
            @Override
            public boolean onClick() {
                boolean shouldDismiss = false;

                String value = editText.getText().toString();

                if (TextUtils.isEmpty(value)) {
                    Toast.makeText(activityContext, R.string.error_folder_name_empty, Toast.LENGTH_SHORT).show();
                    return shouldDismiss;
                }

                // Folder DB 조회
                FolderDTO folderDb = FolderRepo.get().get(value);
                // The lookup is by name, so a name already in the table is refused even if its
                // directory is not on disk.
                if (folderDb != null) {
                    Toast.makeText(activityContext, R.string.error_folder_name_exist, Toast.LENGTH_SHORT).show();
                    return shouldDismiss;
                }
                if (!Util.isValidFolderName(Constants.getAppDataDirectoryPath(activityContext.getApplicationContext()), value)) {
                    Toast.makeText(activityContext, R.string.error_folder_name_invalid, Toast.LENGTH_SHORT).show();
                    return shouldDismiss;
                }

                // 정상값 입력
                DBHelper.get().beginTransaction();

                // Folder DB Insert
                ContentValues cv = new ContentValues();
                // The row stores the raw typed name and the creation time in milliseconds. It is
                // written before the directory is made, so both steps fall under the transaction
                // begun above.
                cv.put("name", value);
                cv.put("created_at", System.currentTimeMillis());
                FolderRepo.get().insert(cv);

                // Folder 생성
                File folderFile = null;
                try {
                    folderFile = new File(Constants.getAppDataDirectoryPath(activityContext) + "/" + value);
                    // An existing directory of that name is reused rather than treated as an
                    // error, so only a failed mkdirs aborts.
                    if (!folderFile.exists()) {
                        if (!folderFile.mkdirs()) {
                            throw new IOException();
                        }
                    }

                    // Marked successful only once the directory exists. A thrown IOException skips
                    // this line, so endTransaction in finally closes the transaction without
                    // marking it successful.
                    DBHelper.get().setTransactionSuccessful();

                    // Update UI
                    CjEvent.post(CjEvent.ACTION_FOLDER_CREATED);
                } catch (Exception e) {
                    // 실패 시 디렉토리 삭제, 실패해도 그냥 놔둠
                    LogUtil.e(TAG, e);
                    // folderFile stays null only if the exception came before it was assigned;
                    // otherwise a delete is attempted, and its result and any error are ignored.
                    if (folderFile != null) {
                        try {
                            folderFile.delete();
                        } catch (Exception e2) {
                        }
                    }
                } finally {
                    // Runs on both paths, so the transaction begun before the insert is always
                    // closed.
                    DBHelper.get().endTransaction();
                }

                // The dialog closes after a failed creation as well; that path only logs through
                // LogUtil and shows no toast.
                shouldDismiss = true;

                return shouldDismiss;
            }
        });
    }

    /**
     * Asks to confirm deleting a folder. The checks run only when Confirm is pressed: the selected
     * folder and a folder with records are refused with a toast. recordCount is taken as the
     * caller passed it, with no fresh count here. Otherwise the table row is deleted first and the
     * directory second.
     */
    public static void showFolderDeleteDialog(Context activityContext, final FolderDTO folderDto, final int recordCount) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                activityContext);

        dialogBuilder.setTitle(activityContext.getString(R.string.delete));

        FrameLayout container = new FrameLayout(activityContext);
        final TextView messageTxt = new TextView(activityContext);
        messageTxt.setTextColor(Color.BLACK);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        int pixel = activityContext.getResources().getDimensionPixelOffset(R.dimen.margin_16);
        params.setMargins(pixel, pixel, pixel, 0);
        messageTxt.setLayoutParams(params);
        // Html.fromHtml renders the markup in the string resource, with the folder name as its
        // first format argument.
        messageTxt.setText(Html.fromHtml(activityContext.getString(R.string.dialog_folder_delete_content, folderDto.getName())));
        container.addView(messageTxt);

        dialogBuilder.setView(container);
        dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A selected flag of 1 marks the current folder, which cannot be deleted from this
                // dialog.
                if (folderDto.getSelected() == 1) {
                    Toast.makeText(App.get(), R.string.error_cant_delete_selected_folder, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (recordCount != 0) {
                    Toast.makeText(App.get(), App.get().getString(R.string.error_cant_delete_folder_record_exist, folderDto.getName(), recordCount), Toast.LENGTH_LONG).show();
                    return;
                }
                // The row goes first, and a later failure removing the directory is only logged
                // and does not bring the row back.
                FolderRepo.get().delete(folderDto.get_id());
                try {
                    File file = new File(String.format("%s/%s", Constants.getAppDataDirectoryPath(activityContext.getApplicationContext()), folderDto.getName()));
                    if (file.exists()) {
                        // java.io.File.delete removes a directory only when it is empty and
                        // returns false otherwise; the result is not checked.
                        file.delete();
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e);
                }

                Toast.makeText(App.get(), App.get().getString(R.string.msg_folder_deleted, folderDto.getName()), Toast.LENGTH_SHORT).show();
                CjEvent.post(CjEvent.ACTION_FOLDER_DELETED);
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel, null);

        // create alert dialog
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Renames a folder both in the table and on disk. The typed name is trimmed. An empty result
     * keeps the dialog open, an unchanged name just closes it, and a name in use or refused by
     * Util.isValidFolderName keeps it open with a toast.
     */
    public static void showFolderNameChangeDialog(Context activityContext, final FolderDTO folderDTO) {
        final EditText editText = new EditText(activityContext);
        final String value = folderDTO.getName();
        String title = App.get().getString(R.string.change_name);
        showEditTextDialog(activityContext, editText, title, value, new OnClickDismissListener() {
            @Override
            public boolean onClick() {
                boolean shouldDismiss = false;

                String oldValue = folderDTO.getName();
                String newValue = editText.getText().toString().trim();

                if (TextUtils.isEmpty(newValue)) {
                    Toast.makeText(activityContext, R.string.error_folder_name_empty, Toast.LENGTH_SHORT).show();
                    return shouldDismiss;
                }

                // The comparison runs on the trimmed text, so " Music " typed for a folder named
                // "Music" counts as unchanged and closes with no write.
                if (TextUtils.equals(oldValue, newValue)) {
                    shouldDismiss = true;
                    return shouldDismiss;
                }

                FolderDTO folderDb = FolderRepo.get().get(newValue);
                if (folderDb != null) {
                    Toast.makeText(activityContext, R.string.error_folder_name_exist, Toast.LENGTH_SHORT).show();
                    return shouldDismiss;
                }

                if (!Util.isValidFolderName(Constants.getAppDataDirectoryPath(activityContext.getApplicationContext()), newValue)) {
                    Toast.makeText(activityContext, R.string.error_folder_name_invalid, Toast.LENGTH_SHORT).show();
                    return shouldDismiss;
                }

                // The DTO is renamed before the update because the object itself is passed to
                // FolderRepo.update; the catch block restores the old name if a later step fails.
                folderDTO.setName(newValue);

                try {
                    DBHelper.get().beginTransaction();

                    // DB 업데이트
                    int affectedRows = FolderRepo.get().update(folderDTO);
                    // Zero affected rows means no row matched the DTO; this goes through the catch
                    // block like a failed directory rename.
                    if (affectedRows == 0) {
                        throw new Exception("Failed : Folder db update");
                    }

                    // Directory 이름 변경
                    File folderFile = new File(Constants.getAppDataDirectoryPath(activityContext) + "/" + oldValue);
                    // The directory is renamed after the row update while the transaction is still
                    // open. A false from renameTo throws before setTransactionSuccessful, so the
                    // row update is not marked successful.
                    boolean renameResult = folderFile.renameTo(new File(Constants.getAppDataDirectoryPath(activityContext) + "/" + newValue));
                    if (!renameResult) {
                        throw new Exception("Failed : Directory rename");
                    }

                    DBHelper.get().setTransactionSuccessful();

                    Toast.makeText(activityContext, R.string.msg_folder_name_changed, Toast.LENGTH_SHORT).show();

                    CjEvent.post(CjEvent.ACTION_FOLDER_NAME_CHANGED);

                    shouldDismiss = true;
                } catch (Exception e) {
                    LogUtil.e(TAG, "Exception", e);
                    // The object goes back to the name that the database and the disk keep.
                    folderDTO.setName(oldValue);
                    Toast.makeText(activityContext, R.string.error_folder_name_change, Toast.LENGTH_SHORT).show();
                } finally {
                    DBHelper.get().endTransaction();
                }

                return shouldDismiss;
            }
        });
    }

    /**
     * Edits the auto-stop time in minutes as text. The field uses the number input class, and the
     * text is parsed as an int and stored back through String.valueOf, so "007" is saved as "7".
     * Zero is refused with a toast. Text that does not parse, such as "3000000000", which is above
     * Integer.MAX_VALUE, throws NumberFormatException and keeps the dialog open with a toast.
     */
    public static void showSettingsAutoStopMinutes(final Context activityContext) {
        final EditText editText = new EditText(activityContext);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        String value = PreferenceUtil.getRecordingAutoStopMinutes();
        String title = App.get().getString(R.string.pref_title_recording_auto_stop_minutes);
        showEditTextDialog(activityContext, editText, title, value, new OnClickDismissListener() {
            @Override
            public boolean onClick() {
                boolean shouldDismiss = false;

                String value = editText.getText().toString();
                if (TextUtils.isEmpty(value)) {
                    Toast.makeText(activityContext, R.string.error_auto_stop_minutes_empty, Toast.LENGTH_SHORT).show();
                } else {
                    int parsedInt = 0;
                    try {
                        parsedInt = Integer.parseInt(value);
                        // Only zero is refused here; any other parsed value is saved as it is.
                        if (parsedInt == 0) {
                            Toast.makeText(activityContext, R.string.error_enter_value_greater_than_0, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            PreferenceUtil.setRecordingAutoStopMinutes(String.valueOf(parsedInt));

                            CjEvent.post(CjEvent.ACTION_AUTO_STOP_MINUTES);

                            shouldDismiss = true;
                        }

                    } catch (NumberFormatException e) {
                        Toast.makeText(activityContext, R.string.error_should_only_type_number, Toast.LENGTH_SHORT).show();
                        LogUtil.e(TAG, e);
                    }
                }

                return shouldDismiss;
            }
        });
    }

    /**
     * Shows a read-only list of a record's properties as label and value rows. Each label goes
     * into keyList and its value into valueList at the same index. getCount and getItem read
     * valueList, so both lists must grow together. No click listener is passed.
     */
    public static void showDetailRecordingInfo(Context activityContext, RecordDTO recordDTO) {
        List<String> keyList = new ArrayList<>();
        List<String> valueList = new ArrayList<>();

        keyList.add(App.get().getString(R.string.name));
        valueList.add(recordDTO.getName());

        keyList.add(App.get().getString(R.string.recording_format));
        valueList.add(recordDTO.getRecordingFormat());

        keyList.add(App.get().getString(R.string.sampling_rate));
        valueList.add(Util.getSettingPairKeyValue(activityContext, R.array.pref_sampling_rate_values, R.array.pref_sampling_rate_titles, String.valueOf(recordDTO.getSampleRate())));

        keyList.add(App.get().getString(R.string.channel));
        valueList.add(Util.getSettingPairKeyValue(activityContext, R.array.pref_channel_values, R.array.pref_channel_titles, String.valueOf(recordDTO.getChannel())));

        // The bit rate row appears only when a bit rate is stored and the format is not WAV. A WAV
        // record, or one with bit rate 0, shows one row fewer.
        if (recordDTO.getBitRate() != 0 && (!TextUtils.equals(recordDTO.getRecordingFormat(), Constants.RECORDING_FORMAT_WAV))) {
            keyList.add(App.get().getString(R.string.bit_rate));
            valueList.add(Util.getSettingPairKeyValue(activityContext, R.array.pref_bit_rate_values, R.array.pref_bit_rate_titles, String.valueOf(recordDTO.getBitRate())));
        }

        keyList.add(App.get().getString(R.string.duration));
        valueList.add(DateUtil.displaySimpleTime(recordDTO.getDuration()));

        keyList.add(App.get().getString(R.string.size));
        valueList.add(Util.readableFileSize(recordDTO.getSize()));

        keyList.add(App.get().getString(R.string.path));
        // The folder is looked up by the record's folder id, and getName is called on the result,
        // so the record's folder row has to exist.
        FolderDTO folderDTO = FolderRepo.get().get(recordDTO.getFolderId());
        valueList.add(Util.formatPath(Constants.getAppDataDirectoryPath(activityContext), folderDTO.getName()));

        keyList.add(App.get().getString(R.string.created_at));
        valueList.add(DateUtil.displayDateTime(recordDTO.getCreatedAt()));

        final TitleValueAdapter<String> adapter = new TitleValueAdapter<String>(activityContext, keyList, valueList, null, null) {

            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                // This adapter reuses convertView. That works because every row uses the same
                // layout, and both texts are set on each call.
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(mContext).inflate(R.layout.item_detail_recording_info, null);
                }

                TextView nameText = (TextView) view.findViewById(R.id.name);
                TextView descText = (TextView) view.findViewById(R.id.desc);

                nameText.setText(mTitleList.get(position));
                descText.setText(mValueList.get(position));

                return view;
            }
        };

        String title = activityContext.getResources().getString(R.string.detail_info);
        showListDialog(activityContext, title, adapter, null);
    }

    /**
     * Edits the input gain in decibels with a SeekBar from 0 to 80. Progress p maps to (p - 40) /
     * 2, so 0 is -20 dB, 40 is 0 dB and 80 is +20 dB, in half-decibel steps. The label and the
     * linear factor 10^(gain/20) follow the bar as it moves. Only Confirm stores the gain and
     * posts ACTION_GAIN_CHANGED.
     */
    public static void showGainChangeDialog(final Context activityContext) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                activityContext);

        dialogBuilder.setTitle(activityContext.getString(R.string.gain));

        View rootView = LayoutInflater.from(activityContext).inflate(R.layout.dialog_gain_change, null);

        final TextView valueTxt = (TextView) rootView.findViewById(R.id.textValue);
        float currentGain = PreferenceUtil.getGain();
        valueTxt.setText(currentGain + activityContext.getString(R.string.decibel));
        final TextView multiplierTxt = (TextView) rootView.findViewById(R.id.multiplier);
        // Linear factor for the stored gain: 6 dB gives 10^0.3 ≈ 1.995, which is shown with one
        // decimal as 2.0.
        double multiplier = Math.pow(10, currentGain / 20.0);
        multiplierTxt.setText(String.format("(%.1f배)", multiplier));
        final SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        seekBar.setMax(80);
        // Inverse of the mapping in onProgressChanged: 3.5 dB gives 2 * 3.5 + 40 = 47. The
        // listener is attached after this call, so the initial progress does not run it.
        seekBar.setProgress((int) (2 * currentGain + 40));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean input) {
                // The float cast before dividing keeps the half step: progress 47 gives 7 / 2 =
                // 3.5 rather than 3.
                float gain = (float) (progress - 40) / 2;

                valueTxt.setText(gain + activityContext.getString(R.string.decibel));
                double multiplier = Math.pow(10, gain / 20.0);
                multiplierTxt.setText(String.format("(%.1f배)", multiplier));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        rootView.findViewById(R.id.plusBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = seekBar.getProgress();
                // Stops at 80, the bar's maximum. Each press moves the gain by 0.5 dB, and
                // setProgress runs onProgressChanged, so the labels update too.
                if (value != 80) {
                    seekBar.setProgress(++value);
                }
            }
        });
        rootView.findViewById(R.id.minusBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = seekBar.getProgress();
                // Same guard at the lower end, where progress 0 is -20 dB.
                if (value != 0) {
                    seekBar.setProgress(--value);
                }
            }
        });

        dialogBuilder.setView(rootView);
        dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The gain is read back from the label, not from the SeekBar. The last two
                // characters, the length of "dB", are cut off and the rest is parsed as a float.
                // This expects the label to be the float's text followed by a two-character unit
                // string.
                String gainStr = valueTxt.getText().toString();
                float gain = Float.parseFloat(gainStr.substring(0, gainStr.length() - "dB".length()));
                PreferenceUtil.setGain(gain);
                CjEvent.post(CjEvent.ACTION_GAIN_CHANGED);
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Changes playback speed with a SeekBar from 0 to 24, mapped to (progress + 1) / 10, which is
     * x0.1 to x2.5 in steps of 0.1. Each change posts ACTION_SPEED_CHANGED at once, so listeners
     * get every new speed while the dialog is open. Confirm only closes the dialog, and there is
     * no Cancel button.
     */
    public static void showSpeedChangeDialog(final Context activityContext, float speed) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                activityContext);

        dialogBuilder.setTitle(activityContext.getString(R.string.speed));

        View rootView = LayoutInflater.from(activityContext).inflate(R.layout.dialog_speed_change, null);

        final TextView valueTxt = (TextView) rootView.findViewById(R.id.textValue);
        valueTxt.setText("x" + speed);
        final SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        seekBar.setMax(24);
        // Inverse mapping: speed 1.0 gives 10 * 1.0 - 1 = progress 9. It is set before the
        // listener is attached, so opening the dialog posts no event.
        seekBar.setProgress((int) (10 * speed - 1));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean input) {
                // Progress 9 gives 10 / 10 = 1.0, and the float cast keeps the fraction, so
                // progress 4 gives 0.5.
                float speed = (float) (progress + 1) / 10;

                valueTxt.setText("x" + speed);

                CjEvent.post(CjEvent.ACTION_SPEED_CHANGED, speed);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        dialogBuilder.setView(rootView);
        // The empty listener still gives the dialog a Confirm button; AlertDialog closes itself
        // after any of its buttons is pressed.
        dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Renames a record. The typed name is trimmed. An empty result keeps the dialog open, and the
     * unchanged name closes it with no write. A name that RecordRepo.getByName finds, or one
     * refused by Util.isValidFileName, keeps it open with a toast. The rename itself is handed to
     * RecordManager.changeName before ACTION_CHANGE_NAME is posted.
     */
    public static void showRecordNameChangeDialog(Context activityContext,
                                                  final RecordDTO recordDTO) {
        final EditText editText = new EditText(activityContext);
        final String value = recordDTO.getName();
        String title = App.get().getString(R.string.change_name);
        showEditTextDialog(activityContext, editText, title, value, new OnClickDismissListener() {
            @Override
            public boolean onClick() {
                boolean shouldDismiss = false;

                String newValue = editText.getText().toString().trim();

                if (TextUtils.isEmpty(newValue)) {
                    Toast.makeText(activityContext, R.string.error_file_name_empty, Toast.LENGTH_SHORT).show();
                    return shouldDismiss;
                }

                // value was captured when the dialog opened, so the comparison is against the name
                // at that moment.
                if (newValue.equals(value)) {
                    shouldDismiss = true;
                    return shouldDismiss;
                }

                RecordDTO record = RecordRepo.get().getByName(newValue);
                if (record != null) {
                    Toast.makeText(activityContext, R.string.error_file_name_exist, Toast.LENGTH_SHORT).show();
                } else if (!Util.isValidFileName(Constants.getAppDataDirectoryPath(activityContext.getApplicationContext()), newValue)) {
                    Toast.makeText(activityContext, R.string.error_file_name_invalid, Toast.LENGTH_SHORT).show();
                } else {
                    RecordManager.get().changeName(recordDTO, newValue);

                    CjEvent.post(CjEvent.ACTION_CHANGE_NAME);

                    shouldDismiss = true;
                }

                return shouldDismiss;
            }
        });
    }

    /**
     * Validates like the record rename, but does not trim and renames nothing. An accepted name is
     * only posted with ACTION_CHANGE_TITLE.
     */
    public static void showTitleChangeDialog(final Context activityContext, final String value) {
        final EditText editText = new EditText(activityContext);
        showEditTextDialog(activityContext, editText, activityContext.getString(R.string.change_name), value, new OnClickDismissListener() {
            @Override
            public boolean onClick() {
                boolean shouldDismiss = false;

                // Not trimmed, so trailing spaces make a name that differs from value and go on to
                // the duplicate and validity checks.
                String newValue = editText.getText().toString();

                if (TextUtils.isEmpty(newValue)) {
                    Toast.makeText(activityContext, R.string.error_file_name_empty, Toast.LENGTH_SHORT).show();
                    return shouldDismiss;
                }

                if (newValue.equals(value)) {
                    shouldDismiss = true;
                    return shouldDismiss;
                }

                RecordDTO record = RecordRepo.get().getByName(newValue);
                if (record != null) {
                    Toast.makeText(activityContext, R.string.error_file_name_exist, Toast.LENGTH_SHORT).show();
                } else if (!Util.isValidFileName(Constants.getAppDataDirectoryPath(activityContext.getApplicationContext()), newValue)) {
                    Toast.makeText(activityContext, R.string.error_file_name_invalid, Toast.LENGTH_SHORT).show();
                } else {
                    CjEvent.post(CjEvent.ACTION_CHANGE_TITLE, newValue);

                    shouldDismiss = true;
                }

                return shouldDismiss;
            }
        });
    }

    /**
     * Asks to confirm deleting a list of records and, on Confirm, hands the whole list to
     * RecordManager.deleteRecords. The list must not be empty, because both the message and the
     * toast read element 0. With several records the text names the first and gives the count of
     * the others, so five records show the first name and 4.
     */
    public static void showRecordDeleteDialog(Context activityContext, final List<RecordDTO> recordDTOList) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                activityContext);

        dialogBuilder.setTitle(activityContext.getString(R.string.delete));

        FrameLayout container = new FrameLayout(activityContext);
        final TextView messageTxt = new TextView(activityContext);
        messageTxt.setTextColor(Color.BLACK);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        int pixel = activityContext.getResources().getDimensionPixelOffset(R.dimen.margin_16);
        params.setMargins(pixel, pixel, pixel, 0);
        messageTxt.setLayoutParams(params);

        if (recordDTOList.size() == 1) {
            messageTxt.setText(Html.fromHtml(activityContext.getString(R.string.dialog_a_record_file_delete_content, recordDTOList.get(0).getName())));
        } else {
            messageTxt.setText(Html.fromHtml(activityContext.getString(R.string.dialog_record_files_delete_content, recordDTOList.get(0).getName(), recordDTOList.size() - 1)));
        }
        container.addView(messageTxt);

        dialogBuilder.setView(container);
        dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The toasts are built after deleteRecords returns and read names from the same
                // DTO list.
                RecordManager.get().deleteRecords(recordDTOList);

                if (recordDTOList.size() == 1) {
                    Toast.makeText(activityContext, activityContext.getString(R.string.toast_a_record_file_delete_content, recordDTOList.get(0).getName()), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activityContext, activityContext.getString(R.string.toast_record_files_delete_content, recordDTOList.get(0).getName(), recordDTOList.size() - 1), Toast.LENGTH_SHORT).show();
                }

                CjEvent.post(CjEvent.ACTION_RECORD_DELETED);
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel, null);

        // create alert dialog
        AlertDialog dialog = dialogBuilder.create();

        // show alert dialog
        dialog.show();
    }

    /**
     * Moves records to another folder in two steps. A plain list of folder names picks the target,
     * then a confirmation dialog starts an AsyncTask that moves each file and updates its
     * folder_id. A target equal to the currently selected folder is refused before the
     * confirmation appears.
     */
    public static void showRecordMoveDialog(final Context activityContext, final List<RecordDTO> recordDTOList) {
        final List<FolderDTO> itemList = FolderRepo.get().getList();

        // menus and itemList share indexes, so the clicked position picks the FolderDTO directly.
        String[] menus = new String[itemList.size()];
        for (int i = 0; i < itemList.size(); i++) {
            menus[i] = itemList.get(i).getName();
        }

        AlertDialog.Builder folderDialog = new AlertDialog.Builder(activityContext);
        folderDialog.setTitle(R.string.dialog_select_folder_to_move);

        folderDialog.setItems(menus, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                final FolderDTO folderDto = itemList.get(item);
                final FolderDTO oldFolderDto = FolderRepo.get().getSelectedFolder();
                // Folder ids are compared, and the comparison is with FolderRepo's selected folder
                // rather than with the folders the records sit in.
                if (folderDto.get_id() == oldFolderDto.get_id()) {
                    Toast.makeText(activityContext, R.string.error_selected_folder_same_as_previous, Toast.LENGTH_LONG).show();
                    return;
                }
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                        activityContext);

                dialogBuilder.setTitle(activityContext.getString(R.string.move));

                FrameLayout container = new FrameLayout(activityContext);
                final TextView messageTxt = new TextView(activityContext);
                messageTxt.setTextColor(Color.BLACK);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                int pixel = activityContext.getResources().getDimensionPixelOffset(R.dimen.margin_16);
                params.setMargins(pixel, pixel, pixel, 0);
                messageTxt.setLayoutParams(params);

                if (recordDTOList.size() == 1) {
                    messageTxt.setText(Html.fromHtml(activityContext.getString(R.string.dialog_a_record_file_move_content, recordDTOList.get(0).getName(), folderDto.getName())));
                } else {
                    messageTxt.setText(Html.fromHtml(activityContext.getString(R.string.dialog_record_files_move_content, recordDTOList.get(0).getName(), recordDTOList.size() - 1, folderDto.getName())));
                }
                container.addView(messageTxt);

                dialogBuilder.setView(container);
                dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AsyncTask<Void, Void, Void>() {

                            // Counts only files whose move succeeded. It is written in
                            // doInBackground and read in onPostExecute, which AsyncTask runs after
                            // doInBackground returns.
                            private int mMovedRecordCount;

                            private ProgressSpinnerDialog mProgress;

                            // Overwritten on each successful move, so it ends as the name of the
                            // last record moved; the toast names that record.
                            private String mMovedRecordName;

                            private String mFolderName;

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                showProgress();
                            }

                            @Override
                            protected Void doInBackground(Void... voids) {
                                // Kept in a field so onPostExecute can name the folder in the
                                // toast.
                                mFolderName = folderDto.getName();
                                boolean result;
                                for (RecordDTO recordDTO : recordDTOList) {
                                    // Each file is moved first, and its folder_id is updated only
                                    // when Util.moveFile reports success. A failed file keeps its
                                    // old row, and the loop goes on with the next one. With three
                                    // records and the second failing, the count is 2 and the name
                                    // kept is the third record's.
                                    result = Util.moveFile(recordDTO.getPath(), recordDTO.getNewPathWithFolder(mFolderName));
                                    if (result) {
                                        mMovedRecordName = recordDTO.getName();
                                        ContentValues values = new ContentValues();
                                        values.put("folder_id", folderDto.get_id());
                                        RecordRepo.get().update(values, recordDTO.get_id());
                                        mMovedRecordCount++;
                                    }
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                dismissProgress();

                                // If nothing moved, there is no toast and no event, and only the
                                // spinner closes. One move names that record; n moves name the
                                // last one and give n - 1 others.
                                if (mMovedRecordCount > 0) {
                                    if (mMovedRecordCount == 1) {
                                        Toast.makeText(activityContext, activityContext.getString(R.string.toast_a_record_file_move_content, mMovedRecordName, mFolderName), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(activityContext, activityContext.getString(R.string.toast_record_files_move_content, mMovedRecordName, mMovedRecordCount - 1, mFolderName), Toast.LENGTH_SHORT).show();
                                    }

                                    CjEvent.post(CjEvent.ACTION_RECORD_MOVED);
                                }
                            }

                            // Creates the spinner once and shows it only while the Activity is not
                            // finishing. The cast throws if activityContext is not an Activity.
                            protected void showProgress() {
                                if (mProgress == null) {
                                    mProgress = new ProgressSpinnerDialog(activityContext);
                                    mProgress.setCancelable(true);
                                    mProgress.setDimBehind(false);

                                }
                                if (activityContext != null && !((Activity) activityContext).isFinishing()) {
                                    mProgress.show();
                                }
                            }

                            protected void dismissProgress() {
                                // The spinner is dismissed and cleared only while it is showing
                                // and the Activity is not finishing; otherwise mProgress is left
                                // as it is.
                                if (mProgress != null && mProgress.isShowing() && activityContext != null && !((Activity) activityContext).isFinishing()) {
                                    mProgress.dismiss();
                                    mProgress = null;
                                }
                            }
                        }.execute();

                    }
                });

                dialogBuilder.setNegativeButton(R.string.cancel, null);
                AlertDialog moveDialog = dialogBuilder.create();
                moveDialog.show();
            }
        });

        folderDialog.show();
    }

    /**
     * Shows the external storage root as the only row, with a check image when its path equals the
     * saved storage preference. No click listener is passed, and nothing here writes the
     * preference.
     */
    public static void showSaveStorage(final Context activityContext) {
        List<String> keyList = new ArrayList<>();
        List<String> valueList = new ArrayList<>();

        keyList.add(App.get().getString(R.string.name));
        valueList.add(Environment.getExternalStorageDirectory().getAbsolutePath());

        final TitleValueAdapter<String> adapter = new TitleValueAdapter<String>(activityContext, keyList, valueList, null, PreferenceUtil.getSaveStorage()) {

            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(mContext).inflate(R.layout.item_save_storage, null);
                }

                TextView nameText = (TextView) view.findViewById(R.id.name);
                TextView descText = (TextView) view.findViewById(R.id.desc);
                ImageView checkImage = (ImageView) view.findViewById(R.id.value);

                // Reads the method's own keyList and valueList, which are the same lists handed to
                // the adapter.
                nameText.setText(keyList.get(position));
                descText.setText(valueList.get(position));
                if (valueList.get(position).equals(mDefaultValue)) {
                    checkImage.setVisibility(View.VISIBLE);
                } else {
                    checkImage.setVisibility(View.GONE);
                }

                return view;
            }
        };

        String title = activityContext.getResources().getString(R.string.detail_info);
        showListDialog(activityContext, title, adapter, null);
    }

    /**
     * Offers two rows, the use and disuse labels, passed as the value list with a null title list.
     * The stored setting is turned into a string and compared with "true" and "false" to place the
     * check image. Clicking stores true only for the use row and posts the clicked label, not a
     * boolean, with ACTION_CHANGE_NOISE_SUPPRESSOR.
     */
    public static void showNoiseSuppressor(Context activityContext) {
        List<String> itemList = new ArrayList<>();
        itemList.add(App.get().getString(R.string.use));
        itemList.add(App.get().getString(R.string.disuse));

        final TitleValueAdapter<String> adapter = new TitleValueAdapter<String>(activityContext, null, itemList, null, String.valueOf(PreferenceUtil.getNoiseSuppressor())) {

            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(mContext).inflate(R.layout.item_noise_suppressor, null);
                }

                TextView nameText = (TextView) view.findViewById(R.id.name);
                ImageView checkImage = (ImageView) view.findViewById(R.id.value);

                String item = mValueList.get(position);
                nameText.setText(item);

                // Rows are matched by their label, so a check appears only when the stored value
                // reads exactly "true" or "false".
                if ("true".equals(mDefaultValue) && App.get().getString(R.string.use).equals(item)) {
                    checkImage.setVisibility(View.VISIBLE);
                } else if ("false".equals(mDefaultValue) && App.get().getString(R.string.disuse).equals(item)) {
                    checkImage.setVisibility(View.VISIBLE);
                } else {
                    checkImage.setVisibility(View.GONE);
                }

                return view;
            }
        };

        String title = activityContext.getResources().getString(R.string.noise_suppressor);
        showListDialog(activityContext, title, adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String item = adapter.getItem(which);
                // The preference gets true only when the clicked label equals the use string; any
                // other row stores false.
                PreferenceUtil.setNoiseSuppressor(App.get().getString(R.string.use).equals(item));

                CjEvent.post(CjEvent.ACTION_CHANGE_NOISE_SUPPRESSOR, item);
            }
        });
    }

    /**
     * Lists the folders from FolderRepo and checks the radio on each folder whose selected flag is
     * 1.
     */
    public static void showFolderSelectDialog(Context activityContext) {
        final List<FolderDTO> itemList = FolderRepo.get().getList();

        final SimpleAdapter<FolderDTO> adapter = new SimpleAdapter<FolderDTO>(activityContext,
         itemList, PreferenceUtil.getSamplingRate()) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = LayoutInflater.from(activityContext).inflate(R.layout.item_settings_dialog_radio, null);

                TextView nameTxt = (TextView) view.findViewById(R.id.name);
                TextView descTxt = (TextView) view.findViewById(R.id.desc);
                RadioButton valueChk = (RadioButton) view.findViewById(R.id.value);

                descTxt.setVisibility(View.GONE);
                FolderDTO folderInfo = itemList.get(position);
                nameTxt.setText(folderInfo.getName());
                // The checked state comes from each folder's own flag as read when the list was
                // loaded.
                valueChk.setChecked(folderInfo.getSelected() == 1);

                return view;
            }
        };

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FolderDTO folderDTO = adapter.getItem(which);

                // Clicking a row only updates the selected folder in the database, shows a toast
                // and posts ACTION_FOLDER_SELECTED.
                FolderRepo.get().updateSelectedFolder(folderDTO.get_id());
                Toast.makeText(App.get(), App.get().getString(R.string.msg_folder_selected, folderDTO.getName()), Toast.LENGTH_SHORT).show();
                CjEvent.post(CjEvent.ACTION_FOLDER_SELECTED);
            }
        };

        String title = activityContext.getResources().getString(R.string.folder);
        showListDialog(activityContext, title, adapter, onClickListener);
    }

    /**
     * Prompts for the name of a new preset, starting empty. An empty name, or one
     * PresetRepo.getByName finds, keeps the dialog open with a toast.
     */
    public static void showSettingsPresetName(final Context activityContext) {
        final EditText editText = new EditText(activityContext);
        String title = App.get().getString(R.string.pref_title_preset_name);
        showEditTextDialog(activityContext, editText, title, "", new OnClickDismissListener() {
            @Override
            public boolean onClick() {
                boolean shouldDismiss = false;

                // The name is compared and posted as typed, without trimming. Nothing is saved
                // here; the name goes out with ACTION_PRESET_ADD.
                String newValue = editText.getText().toString();
                if (TextUtils.isEmpty(newValue)) {
                    Toast.makeText(activityContext, R.string.error_preset_name_empty, Toast.LENGTH_SHORT).show();
                } else {
                    PresetDTO presetDTO = PresetRepo.get().getByName(newValue);
                    if (presetDTO != null) {
                        Toast.makeText(activityContext, R.string.error_preset_name_exist, Toast.LENGTH_SHORT).show();
                    } else {
                        CjEvent.post(CjEvent.ACTION_PRESET_ADD, newValue);
                        shouldDismiss = true;
                    }
                }

                return shouldDismiss;
            }
        });
    }

    /**
     * Renames a preset in place: the DTO's name is changed, PresetRepo.update is called, and then
     * ACTION_CHANGE_NAME, the same action the record rename posts, goes out. The name is not
     * trimmed. Empty keeps the dialog open, the current name closes it with no write, and a name
     * PresetRepo.getByName finds keeps it open with a toast.
     */
    public static void showPresetNameChangeDialog(Context activityContext, final PresetDTO presetDTO) {
        final EditText editText = new EditText(activityContext);
        final String value = presetDTO.getName();
        String title = App.get().getString(R.string.change_name);
        showEditTextDialog(activityContext, editText, title, value, new OnClickDismissListener() {
            @Override
            public boolean onClick() {
                boolean shouldDismiss = false;

                String newValue = editText.getText().toString();
                if (TextUtils.isEmpty(newValue)) {
                    Toast.makeText(activityContext, R.string.error_preset_name_empty, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.equals(presetDTO.getName(), newValue)) {
                    shouldDismiss = true;
                } else {
                    PresetDTO existingPreset = PresetRepo.get().getByName(newValue);
                    if (existingPreset != null) {
                        Toast.makeText(activityContext, R.string.error_preset_name_exist, Toast.LENGTH_SHORT).show();
                    } else {
                        presetDTO.setName(newValue);
                        PresetRepo.get().update(presetDTO);
                        Toast.makeText(activityContext, R.string.msg_preset_name_changed, Toast.LENGTH_SHORT).show();

                        CjEvent.post(CjEvent.ACTION_CHANGE_NAME);

                        shouldDismiss = true;
                    }
                }

                return shouldDismiss;
            }
        });
    }

    /**
     * Asks to confirm deleting a preset. Confirm deletes the row by id with no check of the
     * selected flag, so the selected preset can be deleted too, and then posts
     * ACTION_PRESET_DELETED.
     */
    public static void showPresetDeleteDialog(Context activityContext, final PresetDTO presetDTO) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                activityContext);

        dialogBuilder.setTitle(activityContext.getString(R.string.delete));

        FrameLayout container = new FrameLayout(activityContext);
        final TextView messageTxt = new TextView(activityContext);
        messageTxt.setTextColor(Color.BLACK);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        int pixel = activityContext.getResources().getDimensionPixelOffset(R.dimen.margin_16);
        params.setMargins(pixel, pixel, pixel, 0);
        messageTxt.setLayoutParams(params);
        messageTxt.setText(Html.fromHtml(activityContext.getString(R.string.dialog_preset_delete_content, presetDTO.getName())));
        container.addView(messageTxt);

        dialogBuilder.setView(container);
        dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PresetRepo.get().delete(presetDTO.get_id());

                // The name is read from the DTO after the row is deleted, so the toast can still
                // show it.
                Toast.makeText(App.get(), App.get().getString(R.string.msg_preset_deleted, presetDTO.getName()), Toast.LENGTH_SHORT).show();
                CjEvent.post(CjEvent.ACTION_PRESET_DELETED);
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel, null);

        // create alert dialog
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * name is only shown in the message. Confirm posts ACTION_PRESET_MODIFIED and nothing else.
     */
    public static void showPresetModifyDialog(Context activityContext, final String name) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                activityContext);

        dialogBuilder.setTitle(activityContext.getString(R.string.modify));

        FrameLayout container = new FrameLayout(activityContext);
        final TextView messageTxt = new TextView(activityContext);
        messageTxt.setTextColor(Color.BLACK);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        int pixel = activityContext.getResources().getDimensionPixelOffset(R.dimen.margin_16);
        params.setMargins(pixel, pixel, pixel, 0);
        messageTxt.setLayoutParams(params);
        // The name is substituted as the first format argument of the message resource and
        // rendered with Html.fromHtml.
        messageTxt.setText(Html.fromHtml(activityContext.getString(R.string.dialog_preset_modify_content, name)));
        container.addView(messageTxt);

        dialogBuilder.setView(container);
        dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                CjEvent.post(CjEvent.ACTION_PRESET_MODIFIED);
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel, null);

        // create alert dialog
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Lists presets with each one's recording info from AudioUtil under its name and a radio on
     * the preset whose selected flag is 1. Clicking marks that preset selected in PresetRepo by
     * id, shows a toast and posts ACTION_PRESET_SELECTED.
     */
    public static void showPresetSelectDialog(Context activityContext) {
        final List<PresetDTO> itemList = PresetRepo.get().getList();

        final SimpleAdapter<PresetDTO> adapter = new SimpleAdapter<PresetDTO>(activityContext,
                itemList, null) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = LayoutInflater.from(activityContext).inflate(R.layout.item_settings_dialog_radio, null);

                TextView nameTxt = (TextView) view.findViewById(R.id.name);
                TextView descTxt = (TextView) view.findViewById(R.id.desc);
                RadioButton valueChk = (RadioButton) view.findViewById(R.id.value);

                PresetDTO presetDTO = itemList.get(position);
                nameTxt.setText(presetDTO.getName());
                descTxt.setText(AudioUtil.displayRecordingInfo(App.get(), presetDTO));
                valueChk.setChecked(presetDTO.getSelected() == 1);

                return view;
            }
        };

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PresetDTO presetDTO = adapter.getItem(which);

                PresetRepo.get().updateSelectedPreset(presetDTO.get_id());
                Toast.makeText(App.get(), App.get().getString(R.string.msg_preset_selected, presetDTO.getName()), Toast.LENGTH_SHORT).show();
                CjEvent.post(CjEvent.ACTION_PRESET_SELECTED);
            }
        };

        String title = activityContext.getResources().getString(R.string.preset);
        showListDialog(activityContext, title, adapter, onClickListener);
    }

    /**
     * Same list and click handling as showPresetSelectDialog, but the description line is hidden
     * on every row.
     */
    public static void showPresetSelectDialogWithoutInfo(Context activityContext) {
        final List<PresetDTO> itemList = PresetRepo.get().getList();

        final SimpleAdapter<PresetDTO> adapter = new SimpleAdapter<PresetDTO>(activityContext,
                itemList, PreferenceUtil.getSamplingRate()) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = LayoutInflater.from(activityContext).inflate(R.layout.item_settings_dialog_radio, null);

                TextView nameTxt = (TextView) view.findViewById(R.id.name);
                TextView descTxt = (TextView) view.findViewById(R.id.desc);
                RadioButton valueChk = (RadioButton) view.findViewById(R.id.value);

                descTxt.setVisibility(View.GONE);
                PresetDTO presetDTO = itemList.get(position);
                nameTxt.setText(presetDTO.getName());
                valueChk.setChecked(presetDTO.getSelected() == 1);

                return view;
            }
        };

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PresetDTO presetDTO = adapter.getItem(which);

                PresetRepo.get().updateSelectedPreset(presetDTO.get_id());
                Toast.makeText(App.get(), App.get().getString(R.string.msg_preset_selected, presetDTO.getName()), Toast.LENGTH_SHORT).show();
                CjEvent.post(CjEvent.ACTION_PRESET_SELECTED);
            }
        };

        String title = activityContext.getResources().getString(R.string.preset);
        showListDialog(activityContext, title, adapter, onClickListener);
    }

    /**
     * Shared by the list pickers and info lists. The ListView is taken from the created dialog so
     * its divider can be styled before show(); the divider reads a color resource as a drawable,
     * and its height comes from divider_height. A null onClickListener, as the info dialogs pass,
     * attaches no row action.
     */
    private static void showListDialog(Context activityContext, String title, BaseAdapter adapter, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activityContext);
        dialogBuilder.setTitle(title);
        dialogBuilder.setAdapter(adapter, onClickListener);

        AlertDialog dialog = dialogBuilder.create();

        ListView list = dialog.getListView();
        list.setDivider(activityContext.getResources().getDrawable(R.color.divider));
        list.setDividerHeight(activityContext.getResources().getDimensionPixelSize(R.dimen.divider_height));

        dialog.show();
    }

    /**
     * Shared by the text prompts. It fills editText with value, wraps it in a FrameLayout with
     * margin_16 on the top and both sides, and shows an AlertDialog with Confirm and Cancel.
     * Cancel, back and a touch outside close it without calling the listener.
     */
    private static void showEditTextDialog(Context activityContext, EditText editText, String title, String value, final OnClickDismissListener onClickDismissListener) {
        FrameLayout container = new FrameLayout(activityContext);

        editText.setSingleLine();
        editText.setText(value);
        // value must not be null, because its length places the cursor after the prefilled text.
        editText.setSelection(value.length());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int pixel = activityContext.getResources().getDimensionPixelOffset(R.dimen.margin_16);
        params.setMargins(pixel, pixel, pixel, 0);
        editText.setLayoutParams(params);

        // With select-all-on-focus, focusing the field selects the whole prefilled text, so typing
        // replaces it.
        editText.setSelectAllOnFocus(true);
        container.addView(editText);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activityContext);
        dialogBuilder.setTitle(title);
        // Null here because the listener is replaced after show(); a listener given to the builder
        // would close the dialog after every press.
        dialogBuilder.setPositiveButton(R.string.confirm, null);
        dialogBuilder.setNegativeButton(R.string.cancel, null);
        dialogBuilder.setView(container);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // getButton returns the button only once the dialog has been shown, so show() has to come
        // before its listener is replaced.
        dialog.show();
        // Replaces the default handler so the dialog stays open when validation fails
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickDismissListener.onClick()) {
                    dialog.dismiss();
                }
            }
        });

        // Asks for the soft keyboard to be shown with the dialog, so the user can type into the
        // field at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Base for pickers over a list of items, with getView supplied by each subclass. The count and
     * items come straight from mItemList, and the id is the position, so a click's which indexes
     * mItemList directly. mDefaultValue is only stored for subclasses.
     */
    private abstract static class SimpleAdapter<T> extends BaseAdapter {
        Context mContext;
        List<T> mItemList;
        String mDefaultValue;

        public SimpleAdapter(Context context, List<T> itemList) {
            this(context, itemList, null);
        }

        public SimpleAdapter(Context context, List<T> itemList, String defaultValue) {
            mContext = context;
            mItemList = itemList;
            mDefaultValue = defaultValue;
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public T getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Clears the old list in place before dropping it, so any other holder of that same list,
         * such as a getView that captured it, sees it emptied. notifyDataSetChanged then redraws
         * from the new list.
         */
        public void setItems(List<T> itemList) {
            if (mItemList != null) {
                mItemList.clear();
                mItemList = null;
            }

            mItemList = itemList;

            notifyDataSetChanged();
        }
    }

    /**
     * Base for pickers built from parallel lists. mValueList sets the count and the item for each
     * position. Subclasses read mTitleList and mDescList at the same index, and either may be null
     * when the subclass does not read it. mDefaultValue holds the current value a row is compared
     * against.
     */
    private abstract static class TitleValueAdapter<T> extends BaseAdapter {
        Context mContext;
        List<String> mTitleList;
        List<T> mValueList;
        List<String> mDescList;
        String mDefaultValue;

        public TitleValueAdapter(Context context, List<String> titleList, List<T> valueList, List<String> descList, String defaultValue) {
            mContext = context;
            mTitleList = titleList;
            mValueList = valueList;
            mDescList = descList;
            mDefaultValue = defaultValue;
        }

        @Override
        public int getCount() {
            // The value list alone sets the row count, so a shorter title or description list
            // fails in getView at the first index it lacks.
            return mValueList.size();
        }

        @Override
        public T getItem(int position) {
            return mValueList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Called when Confirm is pressed in showEditTextDialog. Returning true closes the dialog;
     * returning false leaves it open, usually after a toast explaining the refusal.
     */
    public interface OnClickDismissListener {
        boolean onClick();
    }
}
