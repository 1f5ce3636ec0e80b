/*
 * Mutable holder for one recording's metadata and file settings, which also works out where the
 * audio file lives. Every path goes through the private getPath, which hands the app data
 * directory from App.get(), a folder name, a file name and recordingFormat to Util.formatFilePath.
 * getPath and newPath get the folder name by looking folderId up in FolderRepo on each call.
 * getNewPathWithFolder takes the folder name from its caller instead.
 */
package me.openlight.shhy.db.data;

import me.openlight.shhy.App;
import me.openlight.shhy.common.Constants;
import me.openlight.shhy.common.util.Util;
import me.openlight.shhy.db.FolderRepo;

public class RecordDTO {
    private long _id;
    private String name;
    private String content;
    private String recordingFormat;
    private long size;
    private long duration;
    private int sampleRate;
    private int bitRate;
    private int channel;
    private int sequence;
    private long folderId;
    private long createdAt;
    private String pins;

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRecordingFormat() {
        return recordingFormat;
    }

    public void setRecordingFormat(String recordingFormat) {
        this.recordingFormat = recordingFormat;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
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

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getPins() {
        return pins;
    }

    public void setPins(String pins) {
        this.pins = pins;
    }

    /**
     * "<app data dir>/<folder name>/<name>.<format>", the folder found by folder_id.
     */
    public String getPath() {
        return newPath(name);
    }

    /**
     * The path this record would have under another name, in the same folder.
     */
    public String newPath(String newName) {
        // Nothing is cached, so the path follows the folder's name at the time of the call; an id
        // that matches no folder passes a null folder name on.
        FolderDTO folder = FolderRepo.get().get(folderId);
        return getPath(folder == null ? null : folder.getName(), newName);
    }

    /**
     * The path this record would have in the named folder.
     */
    public String getNewPathWithFolder(String folderName) {
        // No FolderRepo lookup is made and folderId is not changed, so this only names the target
        // path.
        return getPath(folderName, name);
    }

    private String getPath(String folderName, String fileName) {
        // App.get() must already be set for the data directory to be found; with name "memo" and
        // format "m4a", the path ends in memo.m4a.
        return Util.formatFilePath(Constants.getAppDataDirectoryPath(App.get()), folderName, fileName, recordingFormat);
    }
}
