package me.openlight.shhy.audio.wav;

import android.media.AudioFormat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class WaveFileHeaderCreator {
	/**
	 * Fixed 44-byte layout. The update code relies on the size fields sitting at offsets 4 and 40.
	 */
	public static final int HEADER_SIZE = 44;

	/**
	 * Push wave header to output stream.(header only, not included wave data)<br>
	 * 
	 * @param out target stream
	 * @param samplingRate sample rate in Hz
	 * @param channel channel count
	 * @param quantization audio encoding
	 * @param totalAudioLen total file size written into the size fields
	 * @throws IOException
	 */
	public static void pushWaveHeader(OutputStream out, int samplingRate, int channel, int quantization, long totalAudioLen) throws IOException {
        // totalAudioLen is the whole file size including the header. Passing 0 writes -8 and -44
        // as placeholders. Values past the int range are truncated.
        int totalDataLen = (int)totalAudioLen;
        boolean is8 = AudioFormat.ENCODING_PCM_8BIT == quantization;
		
		out.write("RIFF".getBytes());
        pushInt(out, totalDataLen-8);  // ChunkSize
		out.write("WAVEfmt ".getBytes());
        pushInt(out, 16); // Subchunk1Size, the same for 8-bit and 16-bit PCM
        pushShort(out, 1); // Format
        pushShort(out, channel); // NumChannels
        pushInt(out, samplingRate); // SampleRate
        // Example: 44100 Hz mono 16-bit gives 2*44100*1 = 88200 bytes per second, with block align
        // 2.
        pushInt(out, (is8 ? 1 : 2) * samplingRate * channel); // ByteRate
        pushShort(out, (is8 ? 1 : 2) * channel); // BlockAlign
        pushShort(out, is8 ? 8 : 16); // Bits/Sample
		out.write("data".getBytes());
        pushInt(out, totalDataLen - HEADER_SIZE); // Subchunk2Size, 4-byte number of bytes in the data.
	}

    /**
     * Update the RIFF chunk size and data size fields of a written wave header.<br>
     * @param out stream of the wave file
     * @param totalAudioLen total file size
     * @throws IOException
     */
    public static void updateDataSizeToWaveHeader(FileOutputStream out, int totalAudioLen) throws IOException {
        int riffSize = totalAudioLen - 8;
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        // Repositioning the channel also moves the stream's write position, which ends at 44. Call
        // this only after the last data write.
        FileChannel channel = out.getChannel();

        // ChunkSize, after "RIFF"
        channel.position(4L);
        byteBuffer.clear();
        // Little-endian, the same byte order as pushInt. Example: a 1044-byte file gives ChunkSize
        // 1036 and data size 1000.
        byteBuffer.put((byte) (riffSize & 0xff));
        byteBuffer.put((byte) (riffSize >> 8 & 0xff));
        byteBuffer.put((byte) (riffSize >> 16 & 0xff));
        byteBuffer.put((byte) (riffSize >> 24 & 0xff));
        // With all four bytes put, compact leaves position 0 and limit 4, so write sends exactly
        // those four bytes.
        byteBuffer.compact();
        channel.write(byteBuffer);

        // Subchunk2Size, after "data"
        int dataSize = totalAudioLen - HEADER_SIZE;
        // Offset 40 is the size field right after the "data" tag at offset 36.
        channel.position(40L);
        byteBuffer.clear();
        byteBuffer.put((byte) (dataSize & 0xff));
        byteBuffer.put((byte) (dataSize >> 8 & 0xff));
        byteBuffer.put((byte) (dataSize >> 16 & 0xff));
        byteBuffer.put((byte) (dataSize >> 24 & 0xff));
        byteBuffer.compact();
        channel.write(byteBuffer);
    }

    // little-endian 4 bytes
    private static void pushInt(OutputStream out, int i) throws IOException
    {
        out.write(i & 0xff);
        out.write(i >> 8 & 0xff);
        out.write(i >> 16 & 0xff);
        out.write(i >> 24 & 0xff);
    }

    // little-endian 2 bytes
    private static void pushShort(OutputStream out, int i) throws IOException
    {
        out.write(i & 0xff);
        out.write(i >> 8 & 0xff);
    }
}
