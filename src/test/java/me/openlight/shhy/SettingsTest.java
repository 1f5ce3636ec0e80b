/*
 * Opens each settings screen the way the app does, through HomeActivity with the fragment's class
 * name in the bdl.fragment.name extra. Tests tap list rows by position and answer dialogs through
 * Host, then check PreferenceUtil, the repos and the files on disk. mHome is replaced by every
 * open and follow, so list, toolbar and row always read the newest screen. Row positions are fixed
 * by each screen's layout, and the tests rely on them.
 */
package me.openlight.shhy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import me.openlight.shhy.common.Constants;
import me.openlight.shhy.common.util.PreferenceUtil;
import me.openlight.shhy.common.util.Util;
import me.openlight.shhy.db.FolderRepo;
import me.openlight.shhy.db.PresetRepo;
import me.openlight.shhy.db.RecordRepo;
import me.openlight.shhy.db.data.PresetDTO;
import me.openlight.shhy.db.data.RecordDTO;
import me.openlight.shhy.ui.activity.HomeActivity;
import me.openlight.shhy.ui.fragment.SettingsHomeFragment;
import me.openlight.shhy.ui.fragment.settings.SettingsFolderFragment;
import me.openlight.shhy.ui.fragment.settings.SettingsGeneralFragment;
import me.openlight.shhy.ui.fragment.settings.SettingsPresetListFragment;

/**
 * Settings screens, each opened as the app opens it: HomeActivity with the screen's fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private HomeActivity mHome;

    @Before
    public void setUp() {
        Host.grantPermissions();
    }

    @After
    public void tearDown() {
        Host.endProcess();
    }

    @Test
    public void presetsAreListedAddedAndModified() {
        open(SettingsPresetListFragment.class);
        // Three presets are seeded.
        Host.waitUntil(() -> list().getAdapter().getCount() == 3);

        toolbar().getMenu().performIdentifierAction(R.id.action_add, 0);
        follow();
        // Picking item 1 on rows 0–3 gives AAC, 22050 Hz, 192 and two channels, as the assertions
        // below show.
        choose(0, 1);
        choose(1, 1);
        choose(2, 1);
        choose(3, 1);
        toolbar().getMenu().performIdentifierAction(R.id.action_complete, 0);
        // An empty name and an existing preset name are both refused, and the name dialog stays
        // open.
        for (String refused : new String[]{"", "High quality"}) {
            typeAndConfirm(refused);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        typeAndConfirm("Field");
        PresetDTO field = PresetRepo.get().getByName("Field");
        assertEquals("aac", field.getRecordingFormat());
        assertEquals(22050, field.getSamplingRate());
        assertEquals(192, field.getBitRate());
        assertEquals(2, field.getChannel());
        // A saved preset finishes the editor screen.
        assertTrue(mHome.isFinishing());

        open(SettingsPresetListFragment.class);
        toolbar().getMenu().performIdentifierAction(R.id.action_add, 0);
        follow();
        // With no choices made, the bit-rate row (2) is disabled, and the preset saves a bit rate
        // of 0.
        assertFalse(row(2).isEnabled());
        toolbar().getMenu().performIdentifierAction(R.id.action_complete, 0);
        typeAndConfirm("Plain");
        assertEquals(0, PresetRepo.get().getByName("Plain").getBitRate());

        open(SettingsPresetListFragment.class);
        Host.waitUntil(() -> list().getAdapter().getCount() == 5);
        click(positionOf("Field"));
        follow();
        assertEquals("Field", toolbar().getSubtitle().toString());
        // Switching the format to WAV disables the bit-rate row.
        choose(0, 0);
        assertFalse(row(2).isEnabled());
        toolbar().getMenu().performIdentifierAction(R.id.action_complete, 0);
        // Editing an existing preset asks for confirmation instead of a name.
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("wav", PresetRepo.get().getByName("Field").getRecordingFormat());
    }

    @Test
    public void presetMenuRenamesAndDeletes() {
        open(SettingsPresetListFragment.class);
        Host.waitUntil(() -> list().getAdapter().getCount() == 3);
        longClick(positionOf("Low quality"));
        // Item 0 of the long-press menu renames the preset.
        Host.clickDialogItem(0);
        typeAndConfirm("Voice");
        Host.waitUntil(() -> positionOf("Voice") >= 0);

        row(positionOf("Voice")).findViewById(R.id.more).performClick();
        Host.idle();
        // Item 2 of the row's more menu deletes it, after the confirmation below.
        Host.clickDialogItem(2);
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.waitUntil(() -> list().getAdapter().getCount() == 2);
        assertNull(PresetRepo.get().getByName("Voice"));
    }

    @Test
    public void generalRowsReadAndWriteTheirPreferences() {
        PreferenceUtil.setShowNotificationEnabled(false);
        open(SettingsGeneralFragment.class);
        // Row 7 is keep-screen-on and row 8 is the notification, which was turned off before
        // opening.
        assertTrue(((CheckBox) row(7).findViewById(R.id.value)).isChecked());
        assertFalse(((CheckBox) row(8).findViewById(R.id.value)).isChecked());

        click(0);
        assertTrue(PreferenceUtil.getRecordingFilenameWriteDirectlyEnabled());
        click(3);
        assertTrue(PreferenceUtil.getRecordOnStartEnabled());
        click(7);
        assertFalse(PreferenceUtil.getKeepScreenOnEnabled());
        click(8);
        assertTrue(PreferenceUtil.getShowNotificationEnabled());

        // The auto-stop minutes and alarm rows (5 and 6) are enabled only once auto-stop (row 4)
        // is on.
        assertFalse(row(5).isEnabled());
        click(4);
        assertTrue(PreferenceUtil.getRecordingAutoStopEnabled());
        assertTrue(row(5).isEnabled());
        assertTrue(row(6).isEnabled());
        click(6);
        assertTrue(PreferenceUtil.getRecordingAutoStopAlarm());
        click(5);
        // Empty and zero minutes are refused, and the dialog stays open.
        for (String refused : new String[]{"", "0"}) {
            typeAndConfirm(refused);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        typeAndConfirm("15");
        assertEquals("15", PreferenceUtil.getRecordingAutoStopMinutes());

        click(1);
        // An empty prefix is refused with a toast, not by keeping the dialog open.
        typeAndConfirm("");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_prefix_empty), Host.latestToast());
        typeAndConfirm("Lecture");
        assertEquals("Lecture", ((TextView) row(1).findViewById(R.id.value)).getText().toString());

        HomeActivity recorder = Host.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        TextView title = recorder.findViewById(R.id.fileName);
        assertEquals("Lecture (1)", title.getText().toString());
        // The recorder opened above updates its title when the datetime suffix (row 2) is turned
        // on.
        click(2);
        assertTrue(PreferenceUtil.getFileNameDatetimeSuffixEnabled());
        assertTrue(title.getText().toString().matches("Lecture \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void leftHanderMovesTheRecorderControlsAndTheDrawer() {
        HomeActivity recorder = Host.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        open(me.openlight.shhy.ui.fragment.settings.SettingsInterfaceFragment.class);
        // The recorder is opened first, so the toggle must move the controls of a screen that
        // already exists.
        click(0);
        assertTrue(PreferenceUtil.getLeftHanderEnabled());

        RelativeLayout.LayoutParams settings = (RelativeLayout.LayoutParams) recorder.findViewById(R.id.settings).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, settings.getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
        assertEquals(0, settings.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
        RelativeLayout.LayoutParams area = (RelativeLayout.LayoutParams) recorder.findViewById(R.id.recordingSettingArea).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, area.getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
        assertEquals(Gravity.START, ((DrawerLayout.LayoutParams) recorder.findViewById(R.id.homeMenuArea).getLayoutParams()).gravity);
    }

    @Test
    public void foldersAreSelectedCreatedRenamedAndDeleted() throws Exception {
        // Gives Default one record. The deletion refusal below counts it.
        PlaybackTest.writeWav("Kept", 1);
        open(SettingsFolderFragment.class);
        // Default and Meeting.
        Host.waitUntil(() -> list().getAdapter().getCount() == 2);
        int defaultRow = positionOf("Default");
        assertTrue(((RadioButton) row(defaultRow).findViewById(R.id.value)).isChecked());
        assertEquals("1 records", ((TextView) row(defaultRow).findViewById(R.id.count)).getText().toString());

        click(positionOf("Meeting"));
        Host.waitUntil(() -> FolderRepo.get().getSelectedFolder().getName().equals("Meeting"));

        toolbar().getMenu().performIdentifierAction(R.id.action_add, 0);
        // Empty names, existing names and names with a slash are refused.
        for (String refused : new String[]{"", "Default", "a/b"}) {
            typeAndConfirm(refused);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        typeAndConfirm("Lectures");
        Host.waitUntil(() -> list().getAdapter().getCount() == 3);
        // Creating a folder also creates its directory.
        assertTrue(folder("Lectures").isDirectory());

        longClick(positionOf("Lectures"));
        Host.clickDialogItem(0);
        typeAndConfirm("Talks");
        Host.waitUntil(() -> positionOf("Talks") >= 0);
        assertTrue(folder("Talks").isDirectory());
        assertFalse(folder("Lectures").exists());

        // With its directory gone the rename fails, and fails again on a second confirm.
        assertTrue(folder("Talks").delete());
        longClick(positionOf("Talks"));
        Host.clickDialogItem(0);
        for (int i = 0; i < 2; i++) {
            typeAndConfirm("Seminars");
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        assertNotNull(FolderRepo.get().get("Talks"));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(folder("Talks").mkdir());

        // Meeting is refused as the selected folder, and Default because it still holds one
        // record.
        String[] refusals = {
                RuntimeEnvironment.getApplication().getString(R.string.error_cant_delete_selected_folder),
                RuntimeEnvironment.getApplication().getString(R.string.error_cant_delete_folder_record_exist, "Default", 1)};
        String[] folders = {"Meeting", "Default"};
        for (int i = 0; i < 2; i++) {
            longClick(positionOf(folders[i]));
            // Item 1 of the long-press menu deletes.
            Host.clickDialogItem(1);
            Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals(refusals[i], Host.latestToast());
        }
        longClick(positionOf("Talks"));
        Host.clickDialogItem(1);
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.waitUntil(() -> list().getAdapter().getCount() == 2);
        assertNull(FolderRepo.get().get("Talks"));
        assertFalse(folder("Talks").exists());

        // Leaving the screen before the selection is stored.
        ShadowToast.reset();
        list().performItemClick(row(positionOf("Default")), positionOf("Default"), 0);
        mHome.finish();
        String selected = RuntimeEnvironment.getApplication().getString(R.string.msg_folder_selected, "Default");
        Host.waitUntil(() -> selected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void restoreRebuildsTheRecordsFromTheFiles() throws Exception {
        // Kept has a file and a row. Found has a file whose row is removed, and Gone is inserted
        // as a row only.
        PlaybackTest.writeWav("Kept", 1);
        File extra = Host.take("Found", "wav");
        PlaybackTest.writeWav("Found", 2);
        RecordRepo.get().delete(RecordRepo.get().getByName("Found").get_id());
        PlaybackTest.insertRow("Gone", "wav", extra);
        // The restore reads Found's duration from this metadata.
        ShadowMediaMetadataRetriever.addMetadata(extra.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");

        HomeActivity recorder = Host.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        ListView menu = recorder.findViewById(R.id.homeMenuListView);
        // Menu item 0 opens the settings home, and its row 4 is the restore.
        menu.performItemClick(null, 0, 0);
        mHome = Host.open(shadowOf(recorder).getNextStartedActivity());
        assertEquals(5, list().getAdapter().getCount());
        click(4);
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        RecordDTO found = RecordRepo.get().getByName("Found");
        assertNotNull(found);
        assertEquals("wav", found.getRecordingFormat());
        assertEquals(extra.length(), found.getSize());
        assertEquals(2000, found.getDuration());
        assertEquals(FolderRepo.get().get("Default").get_id(), found.getFolderId());
        assertNull(RecordRepo.get().getByName("Gone"));
        assertNotNull(RecordRepo.get().getByName("Kept"));
        assertEquals(4, list().getAdapter().getCount());
    }

    @Test
    public void presetsAreSeededUnderALocaleWithItsOwnDigits() {
        java.util.Locale before = java.util.Locale.getDefault();
        // The Persian locale has its own digits, and seeding must still store 44100.
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("fa"));
        try {
            open(SettingsPresetListFragment.class);
            Host.waitUntil(() -> list().getAdapter().getCount() == 3);
            assertEquals(44100, PresetRepo.get().getByName("High quality").getSamplingRate());
        } finally {
            // The default locale is set back so that later tests are not affected.
            java.util.Locale.setDefault(before);
        }
    }

    @Test
    public void settingsArraysAndFileNamesWithoutAMatchOrADot() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        int titles = R.array.pref_sampling_rate_titles;
        int values = R.array.pref_sampling_rate_values;
        // A value maps to the title at the same index in the parallel arrays. A value in neither
        // array gives null.
        assertEquals("22050Hz", Util.getSettingsTitle(context, titles, values, "22050"));
        assertNull(Util.getSettingsTitle(context, titles, values, "8000"));
        assertEquals("22050", Util.getSettingsValue(context, values, titles, "22050Hz"));
        assertNull(Util.getSettingsValue(context, values, titles, "8000Hz"));
        // Only the directory and the last extension are removed. A name without a dot comes back
        // whole.
        assertEquals("a.tar", Util.getFileBaseName("/x/a.tar.gz"));
        assertEquals("memo", Util.getFileBaseName("/x/memo"));
    }

    @Test
    public void listPreferenceShowsDescriptionsChecksAndStoresTheValue() {
        open(SettingsGeneralFragment.class);
        // The empty PreferenceFragment gives the preference a manager and screen to attach to.
        android.preference.PreferenceFragment fragment = new android.preference.PreferenceFragment() {
        };
        mHome.getFragmentManager().beginTransaction().add(fragment, "preferences").commitNow();
        android.util.AttributeSet attrs = org.robolectric.Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "pref_key_sampling_rate")
                .addAttribute(android.R.attr.entries, "@array/pref_sampling_rate_titles")
                .addAttribute(android.R.attr.entryValues, "@array/pref_sampling_rate_values")
                .addAttribute(R.attr.entryDescriptions, "@array/pref_sampling_rate_descriptions")
                .build();
        me.openlight.shhy.ui.internal.MyListPreference preference =
                new me.openlight.shhy.ui.internal.MyListPreference(mHome, attrs);
        android.preference.PreferenceScreen screen = fragment.getPreferenceManager().createPreferenceScreen(mHome);
        fragment.setPreferenceScreen(screen);
        screen.addPreference(preference);
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(mHome);
        // With 22050 stored, the second row starts checked.
        prefs.edit().putString("pref_key_sampling_rate", "22050").commit();

        // onClick is called reflectively to open the list dialog.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(preference, "onClick");
        ListView rows = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        View first = rows.getAdapter().getView(0, null, rows);
        View second = rows.getAdapter().getView(1, null, rows);
        assertEquals("44100Hz", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("CD quality", ((TextView) first.findViewById(R.id.desc)).getText().toString());
        assertFalse(((RadioButton) first.findViewById(R.id.value)).isChecked());
        assertTrue(((RadioButton) second.findViewById(R.id.value)).isChecked());

        // Picking 44100Hz stores its value and updates the summary.
        Host.clickDialogItem(0);
        assertEquals("44100", prefs.getString("pref_key_sampling_rate", null));
        assertEquals("44100Hz", preference.getSummary().toString());
    }

    private static File folder(String name) {
        return new File(Constants.getAppDataDirectoryPath(RuntimeEnvironment.getApplication()) + "/" + name);
    }

    private void open(Class<?> fragment) {
        mHome = Host.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("bdl.fragment.name", fragment.getName()));
    }

    /**
     * Opens the screen the current one started.
     */
    private void follow() {
        mHome = Host.open(shadowOf((Activity) mHome).getNextStartedActivity());
    }

    private ListView list() {
        // Settings screens use the platform's list id.
        return mHome.findViewById(android.R.id.list);
    }

    private Toolbar toolbar() {
        return mHome.findViewById(R.id.toolbar);
    }

    /**
     * The row as the list shows it.
     */
    private View row(int position) {
        ListAdapter adapter = list().getAdapter();
        // With a null convertView, each call builds a new row, so changes made to a returned view
        // are not kept.
        return adapter.getView(position, null, list());
    }

    private int positionOf(String name) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            TextView text = row(i).findViewById(R.id.name);
            if (text != null && text.getText().toString().equals(name)) {
                return i;
            }
        }
        // No row has that name.
        return -1;
    }

    private void click(int position) {
        // The adapter's item id is passed, as a real tap would pass it.
        list().performItemClick(row(position), position, list().getAdapter().getItemId(position));
        Host.idle();
    }

    private void longClick(int position) {
        // The position is passed as the item id as well.
        list().getOnItemLongClickListener().onItemLongClick(list(), row(position), position, position);
        Host.idle();
    }

    /**
     * Taps a settings row, then the item of the list dialog it opens.
     */
    private void choose(int position, int item) {
        click(position);
        Host.clickDialogItem(item);
    }

    private void typeAndConfirm(String text) {
        // The toast is reset first, so latestToast sees only what this confirm shows.
        ShadowToast.reset();
        RecordingTest.findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(text);
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }
}
