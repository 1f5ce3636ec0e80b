/*
 * Drives the recorder screen end to end: each test selects a preset, opens HomeActivity, presses
 * its buttons by id and takes the RecorderService the screen asked for. PCM is handed to the
 * recorder through the Microphone queue, and the test then checks the bytes written, the database
 * row and the screen text. Recording runs on another thread, so the helpers poll the take's file
 * length instead of assuming that a write is done. openRecorder must run before startRecording,
 * and startRecording before stopAndWait, because they share mHome and mService.
 */
package me.openlight.shhy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioRecord;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import me.openlight.shhy.common.util.PreferenceUtil;
import me.openlight.shhy.component.RecorderService;
import me.openlight.shhy.db.FolderRepo;
import me.openlight.shhy.db.PresetRepo;
import me.openlight.shhy.db.RecordRepo;
import me.openlight.shhy.db.data.RecordDTO;
import me.openlight.shhy.ui.activity.HomeActivity;

/**
 * Recording from the recorder screen: the microphone is Robolectric's AudioRecord fed by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * LOUD passes the default silence threshold, and QUIET falls under it. Once the marker is
     * dragged to mid-bar (about 16383), LOUD falls under the threshold too, and the silent test
     * relies on that.
     */
    private static final int LOUD = 10000;
    private static final int QUIET = 100;

    /**
     * The recorder thread drains this queue. A chunk left in it after a test has checked the file
     * would go unread.
     */
    private final Microphone mMic = new Microphone();
    private HomeActivity mHome;
    private RecorderService mService;

    @Before
    public void setUp() {
        Host.grantPermissions();
        // The source is set on the shadow class, so every AudioRecord read in the process comes
        // from mMic.
        ShadowAudioRecord.setSource(mMic);
    }

    @After
    public void tearDown() {
        Host.endProcess();
    }

    @Test
    public void wavTakeIsSavedWithHeaderDataAndRow() throws Exception {
        openRecorder("High quality");
        byte[] a = pcm(LOUD, 256);
        byte[] b = pcm(LOUD / 2, 256);
        startRecording();
        assertTrue(keepsScreenOn());
        // Two 256-sample chunks are 512 bytes each, so this waits for 44 + 1024 = 1068 bytes.
        feedAndWait(44, a, b);
        stopAndWait();
        assertFalse(keepsScreenOn());

        File file = Host.take("Record (1)", "wav");
        byte[] bytes = Files.readAllBytes(file.toPath());
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4));
        // The RIFF size counts everything after its first 8 bytes: 1068 - 8 = 1060.
        assertEquals(bytes.length - 8, header.getInt(4));
        // The offsets are the canonical 44-byte header: fmt size at 16, channels at 22, rate at
        // 24, bits per sample at 34 and the data size at 40 (1068 - 44 = 1024).
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals(bytes.length - 44, header.getInt(40));
        assertArrayEquals(concat(a, b), data(bytes));

        RecordDTO row = RecordRepo.get().getByName("Record (1)");
        assertEquals("wav", row.getRecordingFormat());
        assertEquals(file.length(), row.getSize());
        assertEquals(FolderRepo.get().getSelectedFolder().get_id(), row.getFolderId());
        // Saving a take advances the suggested title to the next number.
        assertEquals("Record (2)", text(R.id.fileName));

        // 8-bit PCM has the same 16-byte fmt chunk.
        ByteArrayOutputStream eightBit = new ByteArrayOutputStream();
        // Offset 16 of a header written for 8-bit mono at 8000 Hz must also hold 16.
        me.openlight.shhy.audio.wav.WaveFileHeaderCreator.pushWaveHeader(eightBit, 8000, 1,
                android.media.AudioFormat.ENCODING_PCM_8BIT, 44);
        assertEquals(16, ByteBuffer.wrap(eightBit.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).getInt(16));
    }

    @Test
    public void gainFromItsDialogScalesAndClipsSamples() throws Exception {
        openRecorder("High quality");
        click(R.id.gain);
        android.view.View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // 12 presses show 6.0dB, so each press adds 0.5 dB.
        for (int i = 0; i < 12; i++) {
            dialog.findViewById(R.id.plusBtn).performClick();
        }
        assertEquals("6.0dB", ((TextView) dialog.findViewById(R.id.textValue)).getText().toString());
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6.0f, PreferenceUtil.getGain(), 0f);
        byte[] a = pcm(20000, 256);
        startRecording();
        feedAndWait(44, a);
        stopAndWait();

        // 10^(6/20) is about 1.995. A 20000 sample becomes about 39905 and is clamped to 32767.
        // The (int) cast truncates toward zero before the clamp, the same way the expected buffer
        // is built here.
        double ratio = Math.pow(10, 6.0 / 20.0);
        ByteBuffer in = ByteBuffer.wrap(a).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer expected = ByteBuffer.allocate(a.length).order(ByteOrder.LITTLE_ENDIAN);
        while (in.hasRemaining()) {
            int v = (int) (in.getShort() * ratio);
            expected.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v)));
        }
        assertArrayEquals(expected.array(), data(Files.readAllBytes(Host.take("Record (1)", "wav").toPath())));
    }

    @Test
    public void aacTakeIsARunOfAdtsFrames() throws Exception {
        // The fake AAC encoder copies its input into its output. Its 4096-byte buffers leave room
        // for the 512-byte chunks.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm",
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        openRecorder("Normal quality");
        byte[] a = pcm(LOUD, 256);
        byte[] b = pcm(LOUD / 2, 256);
        startRecording();
        // The chunks are queued directly because feedAndWait measures the wav file, which this
        // take does not write.
        mMic.chunks.add(a);
        mMic.chunks.add(b);
        // The test's codec passes the PCM through, so the frames' payloads are the fed samples.
        Host.waitUntil(() -> adtsPayloads(Host.take("Record (1)", "aac")).length == a.length + b.length);
        stopAndWait();

        assertArrayEquals(concat(a, b), adtsPayloads(Host.take("Record (1)", "aac")));
        assertEquals("aac", RecordRepo.get().getByName("Record (1)").getRecordingFormat());
    }

    @Test
    public void pauseWritesNothingUntilResume() throws Exception {
        openRecorder("High quality");
        byte[] a = pcm(LOUD, 256);
        byte[] c = pcm(LOUD / 3, 256);
        startRecording();
        feedAndWait(44, a);
        click(R.id.pauseRecording);
        assertTrue(mService.isPaused());
        // This chunk is read while paused. Waiting for the queue to empty, and then 200 ms more,
        // gives the recorder time to have written it if pausing failed, before resume.
        mMic.chunks.add(pcm(LOUD / 2, 256));
        Host.waitUntil(mMic.chunks::isEmpty);
        Thread.sleep(200);
        click(R.id.resumeRecording);
        // The file must grow from 44 + 512 by exactly c, so the paused chunk is absent.
        feedAndWait(44 + a.length, c);
        stopAndWait();

        assertArrayEquals(concat(a, c), data(Files.readAllBytes(Host.take("Record (1)", "wav").toPath())));
    }

    @Test
    public void silentModeSkipsBuffersUnderTheDraggedThreshold() throws Exception {
        openRecorder("High quality");
        click(R.id.silent);
        byte[] a = pcm(LOUD, 256);
        byte[] c = pcm(LOUD / 2, 256);
        startRecording();
        mMic.chunks.add(a);
        mMic.chunks.add(pcm(QUIET, 256));
        // The expected 44 + 512 + 512 leaves no room for the QUIET chunk, so it must have been
        // skipped.
        feedAndWait(44 + a.length, c);

        // Dragging the marker to the middle of the bar puts the threshold at half of max (32767).
        android.view.View bar = mHome.findViewById(R.id.audioAmplitudeView);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down then up at half the width and y = 5 sets the threshold. The assertion below
            // allows a tolerance of 100.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() / 2f, 5, 0));
        }
        assertEquals(16383, Short.parseShort(PreferenceUtil.getSilentThreshold()), 100);
        byte[] d = pcm(20000, 256);
        // At 10000, LOUD is now under the threshold and is skipped, while d at 20000 is kept.
        mMic.chunks.add(pcm(LOUD, 256));
        feedAndWait(44 + a.length + c.length, d);
        stopAndWait();

        assertArrayEquals(concat(a, c, d), data(Files.readAllBytes(Host.take("Record (1)", "wav").toPath())));
    }

    @Test
    public void cancelLeavesNoFileAndNoRow() throws Exception {
        openRecorder("High quality");
        startRecording();
        feedAndWait(44, pcm(LOUD, 256));
        click(R.id.cancelRecording);
        // The positive button confirms the cancel dialog. The service then stops itself without
        // saving.
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.waitUntil(() -> shadowOf(mService).isStoppedBySelf());
        Host.reapStoppedServices();

        assertFalse(Host.take("Record (1)", "wav").exists());
        assertNull(RecordRepo.get().getByName("Record (1)"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_recording_canceled), Host.latestToast());
    }

    @Test
    public void failureShowsItsMessage() {
        openRecorder("High quality");
        // A directory now occupies the take's path, so writing the file fails. mkdirs must succeed
        // for the test to mean anything.
        assertTrue(Host.take("Record (1)", "wav").mkdirs());
        // Start is clicked directly because startRecording would wait for a recording state that
        // never comes.
        click(R.id.startRecording);
        mService = Host.startRequestedService(RecorderService.class);
        Host.waitUntil(() -> shadowOf(mService).isStoppedBySelf());

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_recording_failed), Host.latestToast());
        assertNull(RecordRepo.get().getByName("Record (1)"));
    }

    @Test
    public void notificationStopActionSavesTheTake() throws Exception {
        openRecorder("High quality");
        startRecording();
        feedAndWait(44, pcm(LOUD, 256));
        Notification notification = shadowOf(mService).getLastForegroundNotification();
        assertNotNull(notification);
        // Sending the first action's PendingIntent stops the service. The take is still saved.
        notification.actions[0].actionIntent.send();
        Host.waitUntil(() -> shadowOf(mService).isStoppedBySelf());

        assertNotNull(RecordRepo.get().getByName("Record (1)"));
    }

    @Test
    public void ringingPausesAndIdleResumes() {
        openRecorder("High quality");
        startRecording();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(mService.isPausedByPhoneOffhookState());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // After idle the service may be recording or silent, depending on the silent mode.
        assertTrue(mService.isRecording() || mService.isSilent());
        stopAndWait();
    }

    @Test
    public void titleFolderAndPresetFromTheirDialogsNameTheTake() throws Exception {
        openRecorder("Normal quality");
        click(R.id.fileName);
        findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Memo");
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        click(R.id.folderName);
        // Item 1 of the folder list is Meeting, and item 0 of the preset list is High quality.
        Host.clickDialogItem(1);
        click(R.id.recordingInfo);
        Host.clickDialogItem(0);
        assertEquals("Memo", text(R.id.fileName));
        assertEquals("Meeting", text(R.id.folderName));
        assertEquals("High quality : WAV 44100Hz Mono", text(R.id.recordingInfo));

        startRecording();
        File memo = Host.take("Memo", "wav");
        mMic.chunks.add(pcm(LOUD, 256));
        // One 256-sample chunk: 44 + 512 bytes.
        Host.waitUntil(() -> memo.length() == 44 + 512);
        String refused = RuntimeEnvironment.getApplication().getString(R.string.error_cannot_name_change_on_recording);
        for (int id : new int[]{R.id.fileName, R.id.folderName, R.id.recordingInfo}) {
            // The toast is reset on each pass, so latestToast reports the refusal for this row's
            // click only.
            ShadowToast.reset();
            click(id);
            assertEquals(refused, Host.latestToast());
        }
        stopAndWait();
        assertEquals(FolderRepo.get().get("Meeting").get_id(), RecordRepo.get().getByName("Memo").getFolderId());
    }

    @Test
    public void positionNotificationsShowDurationAndStopAtTheSetMinutes() throws Exception {
        PreferenceUtil.setRecordingAutoStopEnabled(true);
        PreferenceUtil.setRecordingAutoStopMinutes("1");
        PreferenceUtil.setRecordingAutoStopAlarm(true);
        openRecorder("High quality");
        startRecording();
        // A chunk of pcm(LOUD, bufferSize / 2) is bufferSize bytes, which matches what one read
        // can hold.
        int bufferSize = AudioRecord.getMinBufferSize(44100, android.media.AudioFormat.CHANNEL_IN_MONO,
                android.media.AudioFormat.ENCODING_PCM_16BIT);
        byte[] chunk = pcm(LOUD, bufferSize / 2);
        // 30 s of 16-bit mono at 44100 Hz is 30 × 44100 × 2 = 2,646,000 bytes.
        long halfMinute = 30L * 44100 * 2;
        feedBytes(chunk, halfMinute);
        notifyPosition();
        Host.waitUntil(() -> text(R.id.recordingDurationTxt).equals("00:30"));
        // 2,646,044 bytes is about 2.52 MiB, which displays as 2.5 MB.
        assertTrue(text(R.id.recordingSizeTxt).startsWith("2.5 MB"));
        assertTrue(mService.isRecording());

        // feedBytes counts from the current length, so the total reaches one minute and the
        // auto-stop fires.
        feedBytes(chunk, 2 * halfMinute);
        notifyPosition();
        Host.waitUntil(() -> shadowOf(mService).isStoppedBySelf());
        assertNotNull(RecordRepo.get().getByName("Record (1)"));
        // The auto-stop alarm vibrates for 2000 ms.
        assertEquals(2000, shadowOf((android.os.Vibrator) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void returningToTheRecorderLeavesOnePollingThread() {
        PresetRepo.get().updateSelectedPreset(PresetRepo.get().getByName("High quality").get_id());
        org.robolectric.android.controller.ActivityController<HomeActivity> screen =
                Host.launch(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        mHome = screen.get();
        startRecording();
        // The recorder fragment is looked up by its tag, and its polling thread is read by
        // reflection. The field name must match.
        Object recorder = mHome.getSupportFragmentManager().findFragmentByTag("pane");
        Host.waitUntil(() -> ReflectionHelpers.getField(recorder, "mRecordingThread") != null);
        Thread first = ReflectionHelpers.getField(recorder, "mRecordingThread");
        // Pausing and resuming the screen must end the first thread, so only its replacement keeps
        // polling.
        screen.pause().resume();
        Host.waitUntil(() -> !first.isAlive());
        stopAndWait();
    }

    @Test
    public void recordOnStartStartsATake() {
        PreferenceUtil.setRecordOnStartEnabled(true);
        openRecorder("High quality");
        // With record-on-start set, opening the screen alone asks for the service. No start click
        // is needed.
        mService = Host.startRequestedService(RecorderService.class);
        Host.waitUntil(() -> mService.isRecording() || mService.isSilent());
        stopAndWait();
    }

    @Test
    public void writeFileNameDirectlyRenamesTheTake() throws Exception {
        PreferenceUtil.setRecordingFilenameWriteDirectlyEnabled(true);
        openRecorder("High quality");
        startRecording();
        feedAndWait(44, pcm(LOUD, 256));
        stopAndWait();
        // With write-directly on, stopping opens a naming dialog. It may appear only after the
        // service's stop is processed.
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        EditText name = findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        name.setText("Interview");
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Confirming a name renames both the file and the row, so no Record (1) is left.
        assertTrue(Host.take("Interview", "wav").exists());
        assertFalse(Host.take("Record (1)", "wav").exists());
        assertNotNull(RecordRepo.get().getByName("Interview"));
        assertNull(RecordRepo.get().getByName("Record (1)"));
    }

    private void openRecorder(String presetName) {
        // The preset is selected in the repo first, so the screen shows it when it opens.
        PresetRepo.get().updateSelectedPreset(PresetRepo.get().getByName(presetName).get_id());
        mHome = Host.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    private void startRecording() {
        click(R.id.startRecording);
        // The click only requests the service. Here mService is set to the instance Host returns,
        // and later helpers read its state from it.
        mService = Host.startRequestedService(RecorderService.class);
        Host.waitUntil(() -> mService.isRecording() || mService.isSilent());
    }

    private void stopAndWait() {
        click(R.id.stopRecording);
        // The service must stop itself and be reaped before the row and title checks that follow.
        Host.waitUntil(() -> shadowOf(mService).isStoppedBySelf());
        Host.reapStoppedServices();
        Host.idle();
    }

    private boolean keepsScreenOn() {
        // The screen is kept on only while the window's FLAG_KEEP_SCREEN_ON bit is set.
        return (mHome.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Feeds chunks until the file holds the given count of sample bytes.
     */
    private void feedBytes(byte[] chunk, long total) {
        File file = Host.take("Record (1)", "wav");
        // The recorder reports RECORDING before it has written the header.
        Host.waitUntil(() -> file.length() >= 44);
        // Bytes already in the file count toward the total, so successive calls accumulate.
        long fed = file.length() - 44;
        // Whole chunks are queued until the total is reached, so fed can overshoot total by up to
        // one chunk less a byte. The wait below uses fed, not total.
        while (fed < total) {
            mMic.chunks.add(chunk);
            fed += chunk.length;
        }
        long expected = 44 + fed;
        Host.waitUntil(() -> file.length() == expected);
    }

    /**
     * Delivers AudioRecord's periodic position notification, as the device does ten times a
     * second while recording.
     */
    private void notifyPosition() {
        // The chain of reflection runs from the service's recorder wrapper to the platform
        // AudioRecord and then to its registered listener. Each field name must match.
        Object recorder = ReflectionHelpers.getField(mService, "mAudioRecord");
        AudioRecord audioRecord = ReflectionHelpers.getField(recorder, "mAudioRecorder");
        AudioRecord.OnRecordPositionUpdateListener listener = ReflectionHelpers.getField(audioRecord, "mPositionListener");
        // Calling the listener directly stands in for the platform's timer.
        listener.onPeriodicNotification(audioRecord);
    }

    private void phoneState(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        // Delivery of the broadcast waits on the idle.
        Host.idle();
    }

    /**
     * Feeds the chunks and waits until the file holds them after the given length.
     */
    private void feedAndWait(int length, byte[]... chunks) {
        // The length is the file size before these chunks: 44 for a header-only file. Feeding 44,
        // a, b of 512 bytes each waits for 1068.
        int total = length;
        for (byte[] chunk : chunks) {
            mMic.chunks.add(chunk);
            total += chunk.length;
        }
        final int expected = total;
        // The wait always looks at Record (1).wav, so tests that rename the take cannot use it.
        Host.waitUntil(() -> Host.take("Record (1)", "wav").length() == expected);
    }

    private void click(int id) {
        Host.click(mHome, id);
    }

    private String text(int id) {
        return Host.text(mHome, id);
    }


    /**
     * A depth-first search returns the first EditText in child order, or null when the tree holds
     * none.
     */
    static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * 16-bit little-endian samples of a square wave of the given amplitude.
     */
    static byte[] pcm(int amplitude, int samples) {
        // Two bytes per sample, little-endian, as the 16-bit wav data is stored.
        ByteBuffer buffer = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            // The wave has a period of 16 samples: samples 0–7 are +amplitude, and samples 8–15
            // are -amplitude + i. At amplitude 10000, i = 8 gives -9992, so the halves are not
            // exact mirrors.
            buffer.putShort((short) ((i / 8) % 2 == 0 ? amplitude : -amplitude + i));
        }
        return buffer.array();
    }

    /**
     * Walks the ADTS frames (sync word, the 44100 Hz rate index, the 13-bit frame length) and
     * joins their payloads.
     */
    private static byte[] adtsPayloads(File file) {
        try {
            // A missing file yields no frames, so a wait that polls before the file exists sees
            // length 0.
            byte[] bytes = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            ByteArrayOutputStream payloads = new ByteArrayOutputStream();
            int i = 0;
            while (i < bytes.length) {
                // The 12-bit sync word is all ones: the whole first byte and the high nibble of
                // the second.
                assertEquals(0xFF, bytes[i] & 0xFF);
                assertEquals(0xF0, bytes[i + 1] & 0xF0);
                // Bits 2–5 of the third byte hold the sampling-frequency index.
                assertEquals(4, (bytes[i + 2] >> 2) & 0xF);
                // The frame length includes the header. For example, bytes 0x00, 0x80, 0x20 give
                // (0 << 11) | (0x80 << 3) | (0x20 >> 5) = 1024 + 1 = 1025.
                int length = ((bytes[i + 3] & 3) << 11) | ((bytes[i + 4] & 0xFF) << 3) | ((bytes[i + 5] & 0xE0) >> 5);
                // The payload starts after a 7-byte header, the size of a frame with no CRC.
                payloads.write(bytes, i + 7, length - 7);
                i += length;
            }
            // Frames must end exactly at the file's end. A truncated last frame fails here.
            assertEquals(bytes.length, i);
            return payloads.toByteArray();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] data(byte[] wav) {
        // Everything after the fixed 44-byte header is sample data.
        byte[] data = new byte[wav.length - 44];
        System.arraycopy(wav, 44, data, 0, data.length);
        return data;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * The microphone: each read hands over one chunk the test queued, or nothing after 10 ms.
     */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            try {
                byte[] chunk = chunks.poll(10, TimeUnit.MILLISECONDS);
                if (chunk == null) {
                    return 0;
                }
                // The whole chunk is copied regardless of sizeInBytes, so a queued chunk must fit
                // in the recorder's buffer or arraycopy throws.
                System.arraycopy(chunk, 0, audioData, offsetInBytes, chunk.length);
                return chunk.length;
            } catch (InterruptedException e) {
                // An interrupted read reports no data instead of failing the recorder thread.
                return 0;
            }
        }
    }
}
