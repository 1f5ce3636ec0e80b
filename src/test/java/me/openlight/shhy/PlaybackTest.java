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
import me.openlight.shhy.common.Constants;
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
    private static final int RATE = 8000;

    private final Speaker mSpeaker = new Speaker();
    private HomeActivity mHome;
    private PlayerService mService;

    @Before
    public void setUp() {
        Host.grantPermissions();
        ShadowAudioTrack.addAudioDataListener(mSpeaker);
    }

    @After
    public void tearDown() {
        mSpeaker.flow();
        ShadowAudioTrack.removeAudioDataListener(mSpeaker);
        Host.endProcess();
    }

    @Test
    public void tappingAWavRowPlaysItsDataAndTheEndStopsTheService() throws Exception {
        byte[] data = writeWav("Take", 2);
        openRecords(1);
        mSpeaker.hold();
        tapRow(0);
        Host.waitUntil(() -> mSpeaker.writes() > 0);
        assertEquals("Take", text(R.id.currentPlayingRecordName));
        assertEquals("Take", adapter().getItem(0).getName());
        assertTrue(mHome.findViewById(R.id.pause).getVisibility() == View.VISIBLE);

        mSpeaker.flow();
        Host.waitUntil(() -> shadowOf(mService).isStoppedBySelf());
        Host.reapStoppedServices();
        Host.idle();
        assertArrayEquals(data, mSpeaker.played());
        assertEquals(View.VISIBLE, mHome.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, mHome.findViewById(R.id.pause).getVisibility());
        assertEquals("00:00", text(R.id.currentPosition));
    }

    @Test
    public void speedOtherThanOneGoesThroughSonic() throws Exception {
        byte[] data = writeWav("Take", 4);
        openRecords(1);
        chooseSpeed(19);
        assertEquals("x2.0", text(R.id.speed));
        playToEnd(0);
        assertEquals(data.length / 2.0, mSpeaker.played().length, data.length * 0.1);

        Host.reapStoppedServices();
        mSpeaker.clear();
        chooseSpeed(4);
        assertEquals("x0.5", text(R.id.speed));
        playToEnd(0);
        assertEquals(data.length * 2.0, mSpeaker.played().length, data.length * 0.2);
    }

    @Test
    public void anAacTakePlaysThroughTheStreamPlayer() throws Exception {
        byte[] encoded = pcm(3000);
        File file = take("Talk", "aac");
        Files.write(file.toPath(), encoded);
        insertRow("Talk", "aac", file);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1);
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
        byte[] data = writeWav("Long", 150);
        writeWav("Short", 1);
        openRecords(2);
        int longRow = adapter().getItem(0).getName().equals("Long") ? 0 : 1;
        mSpeaker.hold();
        tapRow(longRow);
        mSpeaker.allow(3);
        Host.waitUntil(() -> mSpeaker.writes() == 4);

        click(R.id.pause);
        mSpeaker.allow(1);
        Host.waitUntil(() -> mService.isPaused() && !isPlayerThreadAlive());
        long paused = mService.getCurrentPosition();
        int playedBeforePause = mSpeaker.played().length;
        assertEquals(View.VISIBLE, mHome.findViewById(R.id.play).getVisibility());

        click(R.id.play);
        Host.waitUntil(() -> mService.isPlaying() && mSpeaker.writes() == 5);
        byte[] resumed = Arrays.copyOfRange(mSpeaker.played(), playedBeforePause, mSpeaker.played().length);
        int resumedAt = indexOf(data, resumed);
        assertTrue(resumedAt >= 0 && resumedAt <= playedBeforePause && resumedAt > playedBeforePause - resumed.length * 2);

        click(R.id.ff);
        assertEquals(mService.getCurrentPosition(), paused + 60000, 1000);
        click(R.id.rew);
        assertEquals(mService.getCurrentPosition(), paused, 1000);

        PlayProgressBar bar = org.robolectric.util.ReflectionHelpers.getField(
                mHome.findViewById(R.id.playControlView), "mPlayerProgressBar");
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 5, 0));
        Host.idle();
        assertEquals(75000, mService.getCurrentPosition(), 3000);

        long longId = adapter().getItem(longRow).get_id();
        long shortId = adapter().getItem(1 - longRow).get_id();
        click(longRow == 0 ? R.id.previousRecord : R.id.nextRecord);
        mSpeaker.flow();
        Host.waitUntil(() -> mService.getLastPlayingRecordInfo() != null && mService.getLastPlayingRecordInfo().id == shortId);
        click(longRow == 0 ? R.id.nextRecord : R.id.previousRecord);
        Host.waitUntil(() -> mService.getLastPlayingRecordInfo().id == longId);
    }

    /** Returns the index of part in whole, or -1. */
    private static int indexOf(byte[] whole, byte[] part) {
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
        return org.robolectric.util.ReflectionHelpers.getField(player, "mThread") != null;
    }

    private RecordAdapter adapter() {
        return (RecordAdapter) org.robolectric.util.ReflectionHelpers.getField(fragment(), "mAdapter");
    }

    private RecordsFragment fragment() {
        return (RecordsFragment) mHome.getSupportFragmentManager().findFragmentByTag("pane");
    }

    private void playToEnd(int row) {
        tapRow(row);
        Host.waitUntil(() -> shadowOf(mService).isStoppedBySelf());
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
        Host.waitUntil(() -> adapter().getCount() == rows);
    }

    /**
     * Taps a row; the first tap starts PlayerService, which the test then creates as the system would.
     */
    private void tapRow(int position) {
        ListView list = mHome.findViewById(android.R.id.list);
        boolean running = PlayerService.get() != null;
        list.performItemClick(null, position, position);
        Host.idle();
        if (!running) {
            mService = Host.startRequestedService(PlayerService.class);
        }
    }

    private void click(int id) {
        mHome.findViewById(id).performClick();
        Host.idle();
    }

    private String text(int id) {
        return ((TextView) mHome.findViewById(id)).getText().toString();
    }

    static File take(String name, String format) {
        return new File(Constants.getAppDataDirecotryPath(RuntimeEnvironment.getApplication())
                + "/" + FolderRepo.get().getSelectedFolder().getName() + "/" + name + "." + format);
    }

    /**
     * Writes a mono 16-bit WAV take of the given seconds with its row, registers its track with
     * Robolectric's MediaExtractor, and returns its sample data.
     */
    static byte[] writeWav(String name, int seconds) throws Exception {
        byte[] data = pcm(seconds * RATE);
        File file = take(name, "wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            WaveFileHeaderCreator.pushWaveHeader(out, RATE, 1, AudioFormat.ENCODING_PCM_16BIT, 44 + data.length);
            out.write(data);
        }
        insertRow(name, "wav", file);
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", RATE, 1);
        format.setLong(MediaFormat.KEY_DURATION, seconds * 1000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, data);
        return data;
    }

    static long insertRow(String name, String format, File file) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("recording_format", format);
        cv.put("size", file.length());
        cv.put("sampling_rate", RATE);
        cv.put("channel", 1);
        cv.put("folder_id", FolderRepo.get().getSelectedFolder().get_id());
        cv.put("created_at", System.currentTimeMillis());
        cv.put("duration", 0);
        return RecordRepo.get().insert(cv);
    }

    /**
     * Samples that tell every position apart: a counter running through the 16-bit range.
     */
    static byte[] pcm(int samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            buffer.putShort((short) (i * 7 + i / 65536));
        }
        return buffer.array();
    }

    /**
     * The device's speaker: keeps what is written, and in hold mode lets each write finish only
     * when the test allows it, as a device's blocking write paces the player.
     */
    static class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
        private final ByteArrayOutputStream mPlayed = new ByteArrayOutputStream();
        private final Semaphore mPermits = new Semaphore(Integer.MAX_VALUE / 2);
        private volatile int mWrites;

        @Override
        public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
            synchronized (mPlayed) {
                mPlayed.write(audioData, 0, audioData.length);
            }
            mWrites++;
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
                mPlayed.reset();
            }
            mWrites = 0;
        }

        void hold() {
            mPermits.drainPermits();
        }

        void allow(int writes) {
            mPermits.release(writes);
        }

        void flow() {
            mPermits.release(Integer.MAX_VALUE / 4);
        }
    }
}
