/*
 * Base for encoders the recorder drives in order: start with the capture buffer size, writeHeader
 * before any audio, write for each PCM chunk, updateHeader with the final file length, then stop
 * during cleanup.
 */
package me.openlight.shhy.audio;

import java.io.FileOutputStream;
import java.io.IOException;

public abstract class IEncoder {

    protected BaseRecorder mRecorder;

    public IEncoder(BaseRecorder recorder) {
        mRecorder = recorder;
    }

    /**
     * 写入头部信息
     */
    public abstract void writeHeader(FileOutputStream fos) throws IOException;

    public abstract void updateHeader(FileOutputStream fos, int totalAudioLen) throws IOException;

    public abstract void write(FileOutputStream fos,byte[] buffer, final int offset, final int length)throws IOException;

    public abstract void start(int bufferSize);

    public abstract void stop();
}
