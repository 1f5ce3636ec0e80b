/*
 * Contract for objects whose edit mode can be set, queried and toggled.
 */
package me.openlight.shhy.ui.internal;

public interface Editable {
    public void setEditMode(boolean mode);

    public boolean isEditMode();

    public void toggleEditMode();
}
