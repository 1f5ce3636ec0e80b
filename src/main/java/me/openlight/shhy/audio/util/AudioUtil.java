/*
 * Converts recording settings between stored values and display strings, and supplies helpers for
 * 16-bit PCM sample data. Format text is upper-cased for display and lower-cased back. Sampling
 * and bit rates gain or lose the Hz and kbps suffixes. Channel counts map to localized mono and
 * stereo strings through the Context. displayRecordingInfo combines these according to the
 * preset's format. The byte helpers read and write little-endian samples, and toRootMeanSquare
 * measures a buffer's level from them. join and split turn integer lists into comma text and back.
 */
package me.openlight.shhy.audio.util;

import android.content.Context;
import android.media.AudioFormat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import me.openlight.shhy.R;
import me.openlight.shhy.common.Constants;
import me.openlight.shhy.db.data.PresetDTO;

public class AudioUtil {
    /**
     * Unit suffixes appended by the display methods and stripped by the matching get methods, so
     * both sides depend on the same text.
     */
    public static final String kbps = "kbps";
    public static final String Hz = "Hz";

    public static String displayRecordingFormat(String value) {
        return value.toUpperCase();
    }

    public static String getRecordingFormat(String value) {
        return value.toLowerCase();
    }

    // channel count: 1 = mono, 2 = stereo
    public static String displayChannel(Context context, int value) {
        if (1 == value) {
            return context.getString(R.string.mono);
        } else if (2 == value) {
            return context.getString(R.string.stereo);
        }
        return null;
    }

    /**
     * Inverse of displayChannel; any other text, including null, gives -1.
     */
    public static int getChannel(Context context, String value) {
        if (context.getString(R.string.mono).equals(value)) {
            return 1;
        } else if (context.getString(R.string.stereo).equals(value)) {
            return 2;
        }
        return -1;
    }

    public static String displaySamplingRate(int value) {
        return value + Hz;
    }

    public static int getSamplingRate(String value) {
        // For example, "44100Hz" becomes 44100; if what remains after removing the suffix is not
        // an integer, this throws NumberFormatException.
        return Integer.parseInt(value.replace(Hz, ""));
    }

    public static String displayBitRate(int value) {
        return value + kbps;
    }

    public static int getBitRate(String value) {
        return Integer.parseInt(value.replace(kbps, ""));
    }

    public static String displayRecordingInfo(Context context, PresetDTO presetDTO) {
        String format, samplingRate, channel, bitRate;

        format = displayRecordingFormat(presetDTO.getRecordingFormat());
        samplingRate = displaySamplingRate(presetDTO.getSamplingRate());
        channel = displayChannel(context, presetDTO.getChannel());
        bitRate = displayBitRate(presetDTO.getBitRate());

        // All four parts are built before the branch, and a null channel string prints as "null".
        // WAV omits the bit rate: wav, 44100 and 1 channel give "WAV 44100Hz" followed by the mono
        // string. Any format other than the two constants yields null.
        if (Constants.RECORDING_FORMAT_WAV.equals(presetDTO.getRecordingFormat())) {
            return String.format("%s %s %s",
                    format,
                    samplingRate,
                    channel
            );
        } else if (Constants.RECORDING_FORMAT_AAC.equals(presetDTO.getRecordingFormat())) {
            return String.format("%s %s %s %s",
                    format,
                    samplingRate,
                    bitRate,
                    channel
            );
        }
        return null;
    }

    public static String displayPresetRecordingInfo(Context context, PresetDTO presetDTO) {
        String presetRecordingInfo = "";

        // A null preset or null format throws inside this call and is caught, so the caller gets
        // an empty string instead.
        try {
            presetRecordingInfo = String.format("%s : %s", presetDTO.getName(), displayRecordingInfo(context, presetDTO));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return presetRecordingInfo;
    }

    // maps a channel count to the AudioRecord channel mask
    public static int getChannelInFormat(int channelCount) {
        // Any count other than 2, including 0 or 3, maps to mono.
        if (channelCount == 2) {
            return AudioFormat.CHANNEL_IN_STEREO;
        }

        return AudioFormat.CHANNEL_IN_MONO;
    }

    public static int getPcmByte(int pcmBit) {
        int bytes = 2;

        // Encodings other than these two fall back to 2 bytes per sample.
        switch (pcmBit) {
            case AudioFormat.ENCODING_PCM_16BIT:
                bytes = 2;
                break;
            case AudioFormat.ENCODING_PCM_8BIT:
                bytes = 1;
                break;

        }

        return bytes;

    }

    public static byte[] shortToByteArray(short y) {
        byte[] b = new byte[2];
        // Little-endian: 4660 (0x1234) becomes {0x34, 0x12}, and getShort reverses this.
        b[0] = (byte) (y & 0xff);
        b[1] = (byte) (y >> 8 & 0xff);

        return b;

    }

    public static short getShort(byte argB1, byte argB2) {
        // The low byte is masked to stop sign extension, while the high byte's sign carries into
        // the result, so {0x00, 0xFF} gives -256.
        return (short) ((argB1 & 0xff) | (argB2 << 8));
    }

    // read is the number of 16-bit samples in buf
    public static short toRootMeanSquare(byte[] buf, int read) {
        double sum = 0.0;

        // Reads 2*read bytes, so buf must hold at least that many. When read is 0, the division
        // gives NaN, which the cast turns into 0.
        for (int i = 0; i < read; i++) {

            short sh = getShort(buf[i * 2], buf[i * 2 + 1]);
            short z = (short) Math.abs(sh);

            sum += (z * z); // sum
        }

        return (short) Math.sqrt(sum / read); // square root
    }

    /**
     * For example, [1, 2, 3] becomes "1,2,3", and an empty list gives an empty string; split
     * reverses this.
     */
    public static String join(List<Integer> list) {
        StringBuilder sb = new StringBuilder();
        int len = list.size();
        for (int i = 0; i < len; i++) {
            sb.append(list.get(i));
            if (i < len - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    public static List<Integer> split(String str) {
        List<Integer> result = new ArrayList<>();
        // Null or empty text gives an empty list. String.split drops trailing empty pieces, so
        // "1,2," gives [1, 2], but an empty middle piece throws NumberFormatException.
        if (TextUtils.isEmpty(str) || str == null) {
            return result;
        }

        for (String s : str.split(",")) {
            result.add(new Integer(s));
        }
        return result;
    }
}
