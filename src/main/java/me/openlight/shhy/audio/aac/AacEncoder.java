/*
 * Encodes PCM chunks from a recorder into AAC-LC with a MediaCodec encoder and writes each encoded
 * frame to the output stream behind its own 7-byte ADTS header. start() configures the codec from
 * the recorder's sample rate, channel count and bit rate. Each write() queues one input chunk,
 * blocking until an input buffer is free, then drains every output buffer ready at that moment
 * without waiting. From API 21 buffers are fetched per index; below that the output buffer array
 * is cached and refreshed when the codec reports a change. Because every frame carries its own
 * header, the file header methods write nothing, and stop() releases the codec.
 */
package me.openlight.shhy.audio.aac;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import me.openlight.shhy.audio.BaseRecorder;
import me.openlight.shhy.audio.IEncoder;

public class AacEncoder extends IEncoder {
    private static final String TAG = AacEncoder.class.getSimpleName();
    /**
     * A rate's position in this list is the frequency index written into each ADTS header; 44100
     * is at index 4.
     */
    public int[] SAMPLING_RATE_LIST = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    /**
     * Filled only below API 21, where output buffers are reached through this cached array.
     */
    private ByteBuffer[] mOutputBuffers;
    private MediaCodec mMediaCodec;


    public AacEncoder(BaseRecorder recorder){
        super(recorder);
    }

    @Override
    public void start(int bytesPerFrame) {
        try {
            // An IOException from creating the encoder or anything after it is rethrown unchecked,
            // so the recorder does not write without a codec.
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);

            MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                    mRecorder.getSamplingRate(), mRecorder.getChannelCount());
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // The recorder's bit rate is multiplied by 1000, so it is taken in kilobits; 128
            // becomes 128000.
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mRecorder.getBitRate() * 1000);
            // write() puts a whole chunk into one input buffer, so chunks are expected to fit
            // within this size.
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bytesPerFrame);

            mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mMediaCodec.start();
            if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
                mOutputBuffers = mMediaCodec.getOutputBuffers();
            }

        } catch (IOException e) {
            e.printStackTrace();
            // The recorder fails the recording instead of writing with no encoder.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void writeHeader(FileOutputStream fos)throws IOException {

    }

    @Override
    public void updateHeader(FileOutputStream fos, int fileSize)throws IOException {

    }

    @Override
    public void stop() {
        try {
            // Failures while stopping or releasing are printed and not passed on.
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void write(FileOutputStream fos, byte[] buffer, int offset, int length) throws IOException {
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            write_api_level_21(fos, buffer, offset, length);
        } else {
            write_api_level_16(fos, buffer, offset, length);
        }
    }


    private void write_api_level_21(FileOutputStream fos, byte[] buffer, int offset, int length) throws IOException {
        try {
            // A timeout of -1 waits until an input buffer is free, so this call can block the
            // recording thread.
            int inputBufIndex = mMediaCodec.dequeueInputBuffer(-1);
            if (inputBufIndex >= 0) {
                ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputBufIndex);
                inputBuffer.clear();
                inputBuffer.put(buffer, offset, length);
                // The data was put at the start of the cleared buffer.
                mMediaCodec.queueInputBuffer(inputBufIndex, 0, length, 0, 0);
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // A timeout of 0 only polls, so output the codec has not finished yet is collected on
            // a later write.
            int outIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            if (outIndex >= 0) {
                while (outIndex >= 0) {
                    final ByteBuffer outBuff = mMediaCodec.getOutputBuffer(outIndex);
                    mMediaCodec.getOutputFormat(outIndex);

                    final int dataLength = bufferInfo.size;
                    // Each packet is the encoded frame plus the 7-byte header; a 300-byte frame
                    // becomes a 307-byte packet.
                    final int totalPacket = dataLength + 7;

                    // Position and limit bound the buffer to the valid bytes, so the bulk get
                    // below copies exactly the frame.
                    outBuff.position(bufferInfo.offset);
                    outBuff.limit(bufferInfo.offset + dataLength);

                    // Create a byte[] to write to fileoutputstream instanse. With the ADTS header to play the track.
                    byte[] data = new byte[totalPacket];

                    // Add the ADTS header to data byte[]. dataLength + 7 because the header is 7 bytes.
                    addADTStoPacket(data, totalPacket);

                    // Write encoded data after the 7-byte header
                    outBuff.get(data, 7, dataLength);

                    outBuff.position(bufferInfo.offset);

                    // Finally write it to the file and repeat this process.
                    fos.write(data, 0, data.length);

                    // Each output buffer must go back to the codec before the next dequeue, or the
                    // encoder runs out of buffers.
                    mMediaCodec.releaseOutputBuffer(outIndex, false);
                    outIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                }
            } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mMediaCodec.getOutputFormat();
            }
        } catch (IOException e) {
            // A failed file write reaches the recorder, which fails the recording.
            throw e;
        } catch (Throwable t) {
            // Codec errors other than file-write failures are printed and swallowed, so the
            // current chunk is simply not encoded.
            t.printStackTrace();
        }
    }

    private void write_api_level_16(FileOutputStream fos, byte[] buffer, int offset, int length) throws IOException {
        try {
            int inputBufIndex = mMediaCodec.dequeueInputBuffer(-1);
            if (inputBufIndex >= 0) {
                ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
                ByteBuffer inputBuffer = inputBuffers[inputBufIndex];

                inputBuffer.clear();
                inputBuffer.put(buffer, offset, length);
                // The data was put at the start of the cleared buffer.
                mMediaCodec.queueInputBuffer(inputBufIndex, 0, length, 0, 0);
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            if (outputBufferIndex >= 0) {
                while (outputBufferIndex >= 0) {
                    // The cached array must match the codec's current buffers, which is why it is
                    // refreshed when the codec reports a change.
                    ByteBuffer outBuff = mOutputBuffers[outputBufferIndex];
                    final int dataLength = bufferInfo.size;
                    final int totalPacket = dataLength + 7;

                    outBuff.position(bufferInfo.offset);
                    outBuff.limit(bufferInfo.offset + dataLength);

                    // Create a byte[] to write to fileoutputstream instanse. With the ADTS header to play the track.
                    byte[] data = new byte[totalPacket];

                    // Add the ADTS header to data byte[]. dataLength + 7 because the header is 7 bytes.
                    addADTStoPacket(data, totalPacket);

                    // Write encoded data to data byte[]
                    outBuff.get(data, 7, dataLength);
                    outBuff.position(bufferInfo.offset);

                    // Finally write it to the file and repeat this process.
                    fos.write(data, 0, data.length);

                    mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                }
            }
            // Also reached when a dequeue inside the loop above reports the change.
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The next write then indexes into the new array.
                mOutputBuffers = mMediaCodec.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mMediaCodec.getOutputFormat();
            }
        } catch (IOException e) {
            // A failed file write reaches the recorder, which fails the recording.
            throw e;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Fills the first 7 bytes of data with an ADTS header built from the AAC-LC profile, the
     * recorder's sample rate index and channel count, and packetLen, which includes the header
     * itself.
     */
    private void addADTStoPacket(byte[] data, int packetLen) {
        int profile = 2; // AAC LC
        int freqIdx = -1;
        // The frequency index is the list position matching the recorder's sample rate.
        for (int i = 0; i < SAMPLING_RATE_LIST.length; i++) {
            if (SAMPLING_RATE_LIST[i] == mRecorder.getSamplingRate()) {
                freqIdx = i;
                break;
            }
        }

        int chanCfg = mRecorder.getChannelCount();

        // fill in ADTS data
        data[0] = (byte) 0xFF;
        data[1] = (byte) 0xF9;
        // The profile is stored minus one in the top two bits; for 44100 Hz stereo, freqIdx 4
        // gives 16 here and chanCfg >> 2 adds 0.
        data[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        // The channel count's low two bits go to the top of this byte; stereo gives 128, plus the
        // packet length's bits above bit 10.
        data[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        // Bits 10 to 3 of the length; for 307 bytes, (307 & 0x7FF) >> 3 = 38.
        data[4] = (byte) ((packetLen & 0x7FF) >> 3);
        // The length's low three bits go to the top of this byte; for 307, (307 & 7) << 5 = 96,
        // then 0x1F is added.
        data[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        data[6] = (byte) 0xFC;
    }

    /**
     * Creates the file only when it does not exist; an IOException is printed rather than thrown.
     */
    public void touch(File file){
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Collects encoders with names starting with "OMX." that list the MIME type, compared
     * case-insensitively; push adds each one at the front, so the result is in reverse codec-list
     * order.
     */
    private List<String> getEncoderNamesForType(String mimeType) {
        final LinkedList<String> names = new LinkedList<String>();
        final int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {

            final MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

            if (!info.isEncoder()) {
                continue;
            }

            final String name = info.getName();
            if (name.startsWith("OMX.")) {
                final String[] types = info.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {

                    if (types[j].equalsIgnoreCase(mimeType)) {
                        names.push(info.getName());
                        break;
                    }
                }
            } else {

                Log.d(TAG, "skipping '" + name + "'.");
            }
        }
        return names;
    }
}
