/*
 * Wraps a FileInfo entry with a selection flag for list display; directories and links can never
 * be selected.
 */
package com.galsario.remote.filelist;

import com.galsario.remote.session.filetransfer.model.FileInfo;

import java.io.Serializable;

public class FileItem implements Serializable {

    private FileInfo entry;
    private boolean selected;

    public FileItem(FileInfo entry) {
	this.entry = entry;
    }

    public FileInfo getEntry() {
	return entry;
    }

    public boolean isSelected() {
	return selected;
    }

    public void setSelected(boolean selected) {
	// setSelected(true) on a directory or link stores false.
	this.selected = !isLinkOrDirectory() && selected;
    }

    public boolean isLinkOrDirectory() {
	// Requires a non-null entry; any other file type is selectable.
	return FileInfo.FileType.DIRECTORY == entry.getType() || FileInfo.FileType.LINK == entry.getType();
    }
}
