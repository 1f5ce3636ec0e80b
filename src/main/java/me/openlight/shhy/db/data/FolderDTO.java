/*
 * Mutable holder for one folder's id, name, selection flag and creation time, with no checks in
 * any setter.
 */
package me.openlight.shhy.db.data;

public class FolderDTO {
    private long _id;
    private String name;
    /**
     * Kept as an int rather than a boolean; the setter stores any value unchanged.
     */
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
