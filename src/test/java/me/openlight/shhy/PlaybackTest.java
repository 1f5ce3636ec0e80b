/*
 * Tests the records screen and its player by writing takes as files plus database rows, opening
 * HomeActivity on RecordsFragment, and reading back exactly what the app writes to AudioTrack.
 * Speaker, registered as an AudioTrack listener, records every write and, once held, blocks each
 * write until the test allows it, so a test can stop the player's thread at a known write count
 * and then act on the screen. tapRow starts PlayerService as the system would and keeps it in
 * mService for later position and state checks. Samples from pcm() form a running counter, so
 * indexOf can find a played slice in the source to tell where playback resumed or looped.
 */
package me.openlight.shhy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import me.openlight.shhy.audio.wav.WaveFileHeaderCreator;
import me.openlight.shhy.component.PlayerService;
import me.openlight.shhy.db.FolderRepo;
import me.openlight.shhy.db.RecordRepo;
import me.openlight.shhy.db.data.RecordDTO;
import me.openlight.shhy.ui.activity.HomeActivity;
import me.openlight.shhy.ui.adapter.RecordAdapter;
import me.openlight.shhy.ui.fragment.RecordsFragment;
import me.openlight.shhy.ui.internal.PlayProgressBar;

/**
 * The records screen: the takes are WAV (or AAC) files the test writes into the selected folder
 * with their rows; what the app plays is read from Robolectric's AudioTrack.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Samples per second for every take; mono 16-bit, so one second is 16000 bytes and one
     * millisecond 16 bytes.
     */
    private static final int RATE = 8000;

    /**
     * One speaker per test instance, added to ShadowAudioTrack's listeners in setUp and removed in
     * tearDown.
     */
    private final Speaker mSpeaker = new Speaker();
    private HomeActivity mHome;
    /**
     * Set by tapRow on a tap that starts the service; a later tap after the service ended sets it
     * again.
     */
    private PlayerService mService;

    @Before
    public void setUp() {
        Host.grantPermissions();
        ShadowAudioTrack.addAudioDataListener(mSpeaker);
    }

    @After
    public void tearDown() {
        // Releases a held speaker first so a player thread blocked in a write can finish before
        // the process is ended.
        mSpeaker.flow();
        ShadowAudioTrack.removeAudioDataListener(mSpeaker);
        Host.endProcess();
    }

    @Test
    public void tappingAWavRowPlaysItsDataAndTheEndStopsTheService() throws Exception {
        byte[] data = writeWav("Take", 2);
        openRecords(1);
        // Holding before the tap makes the first write block, so the screen can be checked while
        // playback is in progress.
        mSpeaker.hold();
        tapRow(0);
        Host.waitUntil(() -> mSpeaker.writes() > 0);
        assertEquals("Take", text(R.id.currentPlayingRecordName));
        assertEquals("Take", adapter().getItem(0).getName());
        assertTrue(mHome.findViewById(R.id.pause).getVisibility() == View.VISIBLE);

        mSpeaker.flow();
        // After the last write the service stops itself, and waitUntil's idle reaps it.
        Host.waitUntil(() -> PlayerService.get() == null);
        // The registered track holds only the samples, so the output must equal them with no
        // header bytes.
        assertArrayEquals(data, mSpeaker.played());
        assertEquals(View.VISIBLE, mHome.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, mHome.findViewById(R.id.pause).getVisibility());
        assertNull(org.robolectric.util.ReflectionHelpers.getField(adapter(), "mLastPlayingItem"));
    }

    @Test
    public void speedOtherThanOneGoesThroughSonic() throws Exception {
        byte[] data = writeWav("Take", 4);
        openRecords(1);
        // The dialog shows x2.0 for progress 19 and x0.5 for progress 4.
        chooseSpeed(19);
        assertEquals("x2.0", text(R.id.speed));
        playToEnd(0);
        // Four seconds is 64000 bytes, so double speed should write about 32000, within 6400.
        assertEquals(data.length / 2.0, mSpeaker.played().length, data.length * 0.1);

        // Bytes and write count start afresh so the second run is measured alone.
        mSpeaker.clear();
        chooseSpeed(4);
        assertEquals("x0.5", text(R.id.speed));
        playToEnd(0);
        // Half speed should write about 128000 bytes, within 12800.
        assertEquals(data.length * 2.0, mSpeaker.played().length, data.length * 0.2);
    }

    @Test
    public void anAacTakePlaysThroughTheStreamPlayer() throws Exception {
        // The same 6000 bytes are the file's content, the extractor's track data and, after the
        // copying decoder, the expected output.
        byte[] encoded = pcm(3000);
        File file = Host.take("Talk", "aac");
        Files.write(file.toPath(), encoded);
        insertRow("Talk", "aac", file);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1);
        // 3000 samples at 8000 per second is 375000 microseconds.
        format.setLong(MediaFormat.KEY_DURATION, 3000L * 1000000 / RATE);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, encoded);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        openRecords(1);
        playToEnd(0);
        assertArrayEquals(encoded, mSpeaker.played());
    }

    @Test
    public void pauseResumeSeekRewFfAndSteppingBetweenRecords() throws Exception {
        // 150 seconds leave room for the 60-second fast-forward below.
        byte[] data = writeWav("Long", 150);
        writeWav("Short", 1);
        openRecords(2);
        // Row order is not fixed by the test, so the row holding Long is looked up.
        int longRow = adapter().getItem(0).getName().equals("Long") ? 0 : 1;
        mSpeaker.hold();
        tapRow(longRow);
        // Write 1 is already counted and blocked, or will be; three permits let writes 1 to 3
        // finish, and write 4 is counted and blocks, hence the wait for 4.
        mSpeaker.allow(3);
        Host.waitUntil(() -> mSpeaker.writes() == 4);
        // Kept to check that this lock is released once playback pauses.
        android.os.PowerManager.WakeLock firstLock = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();

        click(R.id.pause);
        // Finishes the blocked write so the player thread can notice the pause and end.
        mSpeaker.allow(1);
        Host.waitUntil(() -> mService.isPaused() && !isPlayerThreadAlive());
        long paused = mService.getCurrentPosition();
        int playedBeforePause = mSpeaker.played().length;
        assertEquals(View.VISIBLE, mHome.findViewById(R.id.play).getVisibility());

        click(R.id.play);
        // Resuming starts a new thread whose first write is counted as the fifth and blocks.
        Host.waitUntil(() -> mService.isPlaying() && mSpeaker.writes() == 5);
        // The bytes of that fifth write, the first played after resuming.
        byte[] resumed = Arrays.copyOfRange(mSpeaker.played(), playedBeforePause, mSpeaker.played().length);
        int resumedAt = indexOf(data, resumed);
        // Resume must start at or before where output stopped, going back less than twice one
        // write's length.
        assertTrue(resumedAt >= 0 && resumedAt <= playedBeforePause && resumedAt > playedBeforePause - resumed.length * 2);
        assertFalse(firstLock.isHeld());

        click(R.id.ff);
        // Positions are in milliseconds: fast-forward moves 60 s ahead and rewind 60 s back, each
        // within 1 s.
        assertEquals(mService.getCurrentPosition(), paused + 60000, 1000);
        click(R.id.rew);
        assertEquals(mService.getCurrentPosition(), paused, 1000);

        PlayProgressBar bar = progressBar();
        // A tap at the bar's middle seeks to half of 150 s, so about 75000 ms, within 3 s.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 5, 0));
        Host.idle();
        assertEquals(75000, mService.getCurrentPosition(), 3000);

        long longId = adapter().getItem(longRow).get_id();
        long shortId = adapter().getItem(1 - longRow).get_id();
        // From Long, the short take is the other row, reached with previous when Long is first and
        // with next when it is second.
        click(longRow == 0 ? R.id.previousRecord : R.id.nextRecord);
        Host.waitUntil(() -> mService.getLastPlayingRecordInfo() != null && mService.getLastPlayingRecordInfo().id == shortId);
        click(longRow == 0 ? R.id.nextRecord : R.id.previousRecord);
        Host.waitUntil(() -> mService.getLastPlayingRecordInfo().id == longId);
    }

    @Test
    public void playerStopsAfterThreePausedMinutesOrFromItsNotification() throws Exception {
        writeWav("Long", 60);
        openRecords(1);
        mSpeaker.hold();
        tapRow(0);
        Host.waitUntil(() -> mSpeaker.writes() > 0);
        click(R.id.pause);
        mSpeaker.allow(1);
        // 178 s of looper time stays short of the limit, so the service must still exist.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(178));
        assertNotNull(PlayerService.get());
        // Three more seconds, 181 in all, pass it; the idle then reaps the service that stopped
        // itself.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Host.idle();
        assertNull(PlayerService.get());

        // The service is gone, so this tap starts a new one and updates mService.
        tapRow(0);
        Host.waitUntil(() -> mSpeaker.writes() > 1);
        // Sends the first action of the service's latest foreground notification, which ends the
        // player.
        shadowOf(mService).getLastForegroundNotification().actions[0].actionIntent.send();
        Host.waitUntil(() -> PlayerService.get() == null);
    }

    @Test
    public void abLoopPlaysAgainFromAAndPinsAreKept() throws Exception {
        byte[] data = writeWav("Long", 60);
        PlayProgressBar bar = playHeld();
        click(R.id.a_b);
        // A is taken from the position at the first click.
        int a = mService.getA();
        playWrites(6, bar);
        click(R.id.a_b);
        // The second click sets B at the current position, which the bar shows after playWrites.
        assertEquals(bar.getCurrentPosition(), (int) mService.getB());
        int beforeLoop = mSpeaker.played().length;
        mSpeaker.allow(1);
        // The write counted as the sixth, whose bytes are already recorded, finishes; the seventh,
        // the first after the loop jump, is counted and blocks.
        Host.waitUntil(() -> mSpeaker.writes() == 7);
        byte[] afterB = Arrays.copyOfRange(mSpeaker.played(), beforeLoop, mSpeaker.played().length);
        // Byte offset of A: milliseconds times 16 bytes; for a = 250 it is 4000.
        int aBytes = a * RATE * 2 / 1000;
        // The write after B must start at A, within one write's length.
        assertEquals(aBytes, indexOf(data, afterB), afterB.length);

        click(R.id.a_b);
        // A third click ends the loop.
        assertFalse(mService.isRepeat());
    }

    @Test
    public void pinsAreAddedSteppedRemovedAndKept() throws Exception {
        writeWav("Long", 60);
        PlayProgressBar bar = playHeld();
        long id = adapter().getItem(0).get_id();
        // Adds a pin at the current position, which the bar shows once playWrites has synced it.
        click(R.id.addPin);
        int first = bar.getCurrentPosition();
        playWrites(6, bar);
        click(R.id.addPin);
        int second = bar.getCurrentPosition();
        // Pins are stored on the record's row as a comma-separated list in the order added.
        assertEquals(first + "," + second, RecordRepo.get().get(id).getPins());
        click(R.id.leftPin);
        assertEquals(first, mService.getCurrentPosition());
        click(R.id.rightPin);
        assertEquals(second, mService.getCurrentPosition());
        // With playback at the second pin, removing leaves only the first in the row.
        click(R.id.removePin);
        assertEquals(String.valueOf(first), RecordRepo.get().get(id).getPins());

        // Finishing and reopening the screen shows the bar takes its pins from the stored row.
        mHome.finish();
        openRecords(1);
        assertEquals(Arrays.asList(first), progressBar().getPinList());
    }

    @Test
    public void recordMenuShowsDetailsRenamesMovesSharesAndDeletes() throws Exception {
        writeWav("Take", 1);
        writeWav("Other", 1);
        openRecords(2);
        int row = adapter().getItem(0).getName().equals("Take") ? 0 : 1;
        String app = RuntimeEnvironment.getApplication().getPackageName();

        // Menu item 0 shows details; the first row of its list holds the take's name.
        recordMenu(row, 0);
        ListView details = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        View first = details.getAdapter().getView(0, null, details);
        assertEquals("Take", ((TextView) first.findViewById(R.id.desc)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Item 1 renames; the dialog stays open for a name already used in the folder and for one
        // containing a slash.
        recordMenu(row, 1);
        for (String refused : new String[]{"Other", "a/b"}) {
            rename(refused);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        rename("Renamed");
        // Both the row and the file follow the new name.
        Host.waitUntil(() -> adapter().getCount() == 2 && RecordRepo.get().getByName("Renamed") != null);
        assertTrue(Host.take("Renamed", "wav").exists());
        assertFalse(Host.take("Take", "wav").exists());
        row = adapter().getItem(0).getName().equals("Renamed") ? 0 : 1;

        // A row whose file is gone keeps its name.
        assertTrue(Host.take("Other", "wav").delete());
        // The other row is Other, whose file was just deleted.
        recordMenu(1 - row, 1);
        rename("Lost");
        assertNull(RecordRepo.get().getByName("Lost"));

        // Item 3 shares the file as a file URI.
        recordMenu(row, 3);
        Intent share = shadowOf(mHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("file://" + Host.take("Renamed", "wav").getPath(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        recordMenu(row, 6);
        Intent open = shadowOf(mHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/*", open.getType());

        // Item 2 moves; choosing the current folder, row 0 of the list, only shows an error toast.
        recordMenu(row, 2);
        Host.clickDialogItem(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_selected_folder_same_as_previous), Host.latestToast());
        recordMenu(row, 2);
        // The second folder, checked below to be Meeting, takes the record and its file after
        // confirming.
        Host.clickDialogItem(1);
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.waitUntil(() -> adapter().getCount() == 1);
        RecordDTO moved = RecordRepo.get().getByName("Renamed");
        assertEquals(FolderRepo.get().get("Meeting").get_id(), moved.getFolderId());
        assertTrue(new File(moved.getPath()).exists());
        assertTrue(moved.getPath().contains("/Meeting/"));

        // Item 5 deletes after a confirmation; the only row left is Other.
        recordMenu(0, 5);
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.waitUntil(() -> adapter().getCount() == 0);
        assertNull(RecordRepo.get().getByName("Other"));
        assertFalse(Host.take("Other", "wav").exists());
        assertNotNull(app);
    }

    @Test
    public void scrollingOnSlidesThePlayerDownAndBackUp() throws Exception {
        for (int i = 0; i < 20; i++) {
            writeWav("Take " + i, 1);
        }
        openRecords(20);
        ListView list = mHome.findViewById(android.R.id.list);
        View controller = mHome.findViewById(R.id.playControlView);
        // Twenty rows let the list scroll; the player slides down by exactly the distance
        // scrolled, and back.
        list.scrollListBy(40);
        Host.idle();
        assertEquals(40f, controller.getTranslationY(), 0f);
        list.scrollListBy(-40);
        Host.idle();
        assertEquals(0f, controller.getTranslationY(), 0f);
    }

    @Test
    public void editModeDeletesOrMovesSeveral() throws Exception {
        writeWav("One", 1);
        writeWav("Two", 1);
        writeWav("Three", 1);
        openRecords(3);
        android.support.v7.widget.Toolbar toolbar = mHome.findViewById(R.id.toolbar);
        // Edit mode swaps the toolbar's actions: delete shows and edit hides.
        toolbar.getMenu().performIdentifierAction(R.id.action_edit, 0);
        assertTrue(toolbar.getMenu().findItem(R.id.action_delete).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.action_edit).isVisible());
        // In edit mode taps select rows instead of playing, so tapRow starts no service.
        tapRow(0);
        tapRow(1);
        toolbar.getMenu().performIdentifierAction(R.id.action_move, 0);
        Host.clickDialogItem(1);
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.waitUntil(() -> adapter().getCount() == 1);
        // The two selected rows now belong to Meeting and have left the current folder's list.
        assertEquals(2, RecordRepo.get().getList("folder_id=?",
                new String[]{String.valueOf(FolderRepo.get().get("Meeting").get_id())}).size());

        tapRow(0);
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.waitUntil(() -> adapter().getCount() == 0);
        // Only the one deleted row leaves the table; the two moved rows remain.
        assertEquals(2, RecordRepo.get().getList(null, null).size());
        // No tap in edit mode started the player.
        assertEquals(null, PlayerService.get());
    }

    /**
     * Opens the one take, plays it with the speaker held and lets three writes through.
     */
    private PlayProgressBar playHeld() {
        openRecords(1);
        mSpeaker.hold();
        tapRow(0);
        PlayProgressBar bar = progressBar();
        playWrites(3, bar);
        return bar;
    }

    private void recordMenu(int row, int item) {
        ListView list = mHome.findViewById(android.R.id.list);
        // Calls the long-click listener directly with a null view, which opens the record's menu
        // dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        Host.idle();
        Host.clickDialogItem(item);
    }

    private void rename(String name) {
        // Finds the text field inside the rename dialog's view tree.
        RecordingTest.findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(name);
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private PlayProgressBar progressBar() {
        // Reads the bar from a private field of the play control view.
        return org.robolectric.util.ReflectionHelpers.getField(mHome.findViewById(R.id.playControlView), "mPlayerProgressBar");
    }

    /**
     * Lets the player write until the given count, then waits for the screen's bar to show its
     * position.
     */
    private void playWrites(int writes, PlayProgressBar bar) {
        // Makes sure the first write is counted and blocked, so the permits below start from a
        // known state.
        Host.waitUntil(() -> mSpeaker.writes() > 0);
        // Each permit finishes one blocked write and lets the next be counted and block, so the
        // count stops at writes exactly; at 3 writes, playWrites(6) gives 3 permits.
        mSpeaker.allow(writes - mSpeaker.writes());
        Host.waitUntil(() -> mSpeaker.writes() == writes);
        // Waits until the screen shows the service's position, so a later click reads the same
        // position the service holds.
        Host.waitUntil(() -> bar.getCurrentPosition() == mService.getCurrentPosition());
    }

    /** Returns the index of part in whole, or -1. */
    private static int indexOf(byte[] whole, byte[] part) {
        // Steps by 2 so matches start only on a sample boundary; the last start tried leaves room
        // for the whole part, and an empty part matches at 0.
        outer:
        for (int i = 0; i + part.length <= whole.length; i += 2) {
            for (int j = 0; j < part.length; j++) {
                if (whole[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private boolean isPlayerThreadAlive() {
        Object player = mService.getAudioPlayer();
        // Treats a non-null mThread as a running player thread.
        return org.robolectric.util.ReflectionHelpers.getField(player, "mThread") != null;
    }

    private RecordAdapter adapter() {
        return (RecordAdapter) org.robolectric.util.ReflectionHelpers.getField(fragment(), "mAdapter");
    }

    private RecordsFragment fragment() {
        // The records fragment is added under the tag "pane".
        return (RecordsFragment) mHome.getSupportFragmentManager().findFragmentByTag("pane");
    }

    private void playToEnd(int row) {
        tapRow(row);
        // Needs a speaker that is not held, since the service ends only after the last write.
        Host.waitUntil(() -> PlayerService.get() == null);
    }

    private void chooseSpeed(int progress) {
        click(R.id.speed);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar)).setProgress(progress);
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private void openRecords(int rows) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("bdl.fragment.name", RecordsFragment.class.getName());
        mHome = Host.open(intent);
        // The list fills after opening, so the test waits until it shows the expected count.
        Host.waitUntil(() -> adapter().getCount() == rows);
    }

    /**
     * Taps a row; the first tap starts PlayerService, which the test then creates as the system would.
     */
    private void tapRow(int position) {
        ListView list = mHome.findViewById(android.R.id.list);
        // Checked before the tap: only a tap with no running service makes the app request a
        // start.
        boolean running = PlayerService.get() != null;
        list.performItemClick(null, position, position);
        Host.idle();
        // In edit mode a tap selects, so no start request exists to consume.
        if (!running && !adapter().isEditMode()) {
            mService = Host.startRequestedService(PlayerService.class);
        }
    }

    private void click(int id) {
        Host.click(mHome, id);
    }

    private String text(int id) {
        return Host.text(mHome, id);
    }


    /**
     * Writes a mono 16-bit WAV take of the given seconds with its row, registers its track with
     * Robolectric's MediaExtractor, and returns its sample data.
     */
    static byte[] writeWav(String name, int seconds) throws Exception {
        // For example 2 seconds give 16000 samples, 32000 bytes.
        byte[] data = pcm(seconds * RATE);
        File file = Host.take(name, "wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            WaveFileHeaderCreator.pushWaveHeader(out, RATE, 1, AudioFormat.ENCODING_PCM_16BIT, 44 + data.length);
            out.write(data);
        }
        insertRow(name, "wav", file);
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", RATE, 1);
        format.setLong(MediaFormat.KEY_DURATION, seconds * 1000000L);
        // The extractor gets only the samples, not the header, so what is played can be compared
        // with the returned array.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, data);
        return data;
    }

    /**
     * Inserts the take's row with its file size, the selected folder and the current time, and
     * returns what RecordRepo.insert returns.
     */
    static long insertRow(String name, String format, File file) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("recording_format", format);
        cv.put("size", file.length());
        cv.put("sampling_rate", RATE);
        cv.put("channel", 1);
        // The row goes into whichever folder is selected, the same one Host.take builds its path
        // from.
        cv.put("folder_id", FolderRepo.get().getSelectedFolder().get_id());
        cv.put("created_at", System.currentTimeMillis());
        cv.put("duration", 0);
        return RecordRepo.get().insert(cv);
    }

    /**
     * Samples that tell every position apart: a counter running through the 16-bit range.
     */
    static byte[] pcm(int samples) {
        // Two bytes per sample, little-endian as in WAV data.
        ByteBuffer buffer = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            // For example sample 3 gives 21, stored as bytes 21 and 0; the i / 65536 term adds one
            // for each full 65536 samples.
            buffer.putShort((short) (i * 7 + i / 65536));
        }
        return buffer.array();
    }

    /**
     * The device's speaker: keeps what is written, and in hold mode lets each write finish only
     * when the test allows it, as a device's blocking write paces the player.
     */
    static class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
        /**
         * All written bytes in order; synchronized because the player thread writes while the test
         * thread reads.
         */
        private final ByteArrayOutputStream mPlayed = new ByteArrayOutputStream();
        /**
         * Starts with a large supply so writes pass freely until hold() drains it; half the
         * maximum leaves room for a flow() call on top.
         */
        private final Semaphore mPermits = new Semaphore(Integer.MAX_VALUE / 2);
        private volatile int mWrites;

        @Override
        public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
            synchronized (mPlayed) {
                mPlayed.write(audioData, 0, audioData.length);
            }
            // Counted before blocking, so writes() includes a write that is still waiting for a
            // permit.
            mWrites++;
            // While held, the player's thread waits here; the wait ignores interrupts.
            mPermits.acquireUninterruptibly();
        }

        byte[] played() {
            synchronized (mPlayed) {
                return mPlayed.toByteArray();
            }
        }

        int writes() {
            return mWrites;
        }

        void clear() {
            synchronized (mPlayed) {
                // Bytes and count reset together so a new run is measured from zero.
                mPlayed.reset();
            }
            mWrites = 0;
        }

        void hold() {
            // Removes all permits, so the next write records its data, counts and then waits.
            mPermits.drainPermits();
        }

        void allow(int writes) {
            // Each permit lets one blocked or future write return.
            mPermits.release(writes);
        }

        void flow() {
            // Releases enough permits to end holding for the rest of the test.
            mPermits.release(Integer.MAX_VALUE / 4);
        }
    }
}
