/*
 * Writes raw PCM into a wave file using the recorder's rate, channel count and quantization.
 * writeHeader must run first, at the start of the stream, and emits a 44-byte header whose size
 * fields hold placeholders. write appends sample bytes unchanged. updateHeader then seeks back to
 * fixed offsets and patches those sizes. start and stop do nothing for this format.
 */
package me.openlight.shhy.audio.wav;

import java.io.FileOutputStream;
import java.io.IOException;

import me.openlight.shhy.audio.BaseRecorder;
import me.openlight.shhy.audio.IEncoder;

public class WavEncoder extends IEncoder {

    public WavEncoder(BaseRecorder recorder) {
        super(recorder);
    }

    @Override
    public void start(int bufferSize) {

    }

    @Override
    public void stop() {

    }

    @Override
    public synchronized void writeHeader(FileOutputStream out) throws IOException {
        WaveFileHeaderCreator.pushWaveHeader(
                out
                , mRecorder.getSamplingRate()
                , mRecorder.getChannelCount()
                , mRecorder.getQuantization()
                , 0);
    }

    @Override
    public synchronized void write(FileOutputStream out, byte[] data, int pos, int dataLen) throws IOException {
        out.write(data, pos, dataLen);
    }

    /**
     * dataLen is the whole file length including the header: 44+88200 gives a data size of 88200.
     */
    @Override
    public void updateHeader(FileOutputStream out, int dataLen) throws IOException {
        WaveFileHeaderCreator.updateDataSizeToWaveHeader(out, dataLen);
    }


}
