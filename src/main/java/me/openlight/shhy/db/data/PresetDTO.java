/*
 * Mutable holder for a recording preset: its name, format, sampling rate, bit rate and channel,
 * plus a selection flag and creation time. The setters store values without checks.
 */
package me.openlight.shhy.db.data;

public class PresetDTO {
    private long _id;
    private String name;
    /**
     * A string; RecordDTO's field of the same name becomes the file extension when paths are
     * built.
     */
    private String recordingFormat;
    /**
     * RecordDTO keeps its matching value in a field named sampleRate, so code that copies a preset
     * onto a record has to map the two names by hand.
     */
    private int samplingRate;
    private int bitRate;
    private int channel;
    private int selected;
    private long createdAt;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRecordingFormat() {
        return recordingFormat;
    }

    public void setRecordingFormat(String recordingFormat) {
        this.recordingFormat = recordingFormat;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public void setSamplingRate(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
