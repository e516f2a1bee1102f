/*
 * Keeps an in-memory copy of eight server-list settings that UserPrefs stores. The constructor
 * loads each one. Each setter updates its field and writes the same value straight back, so
 * getters never read storage. The four boolean flags map onto the display-mode preferences read in
 * the constructor. The two enums are saved as ordinals.
 */
package com.galsario.remote.server;

import android.text.TextUtils;

import com.galsario.remote.preference.UserPrefs;
import com.galsario.remote.view.ViewConfig;

public class ConnectionPreferences {
	private boolean					hasAudio;
	private boolean					hasClipboard;
	private boolean					hasFileTransfer;
	private boolean					hasKeyboard;
	private ViewConfig.ViewPattern	mode;
	private ServerItem.GroupType	sortType;
	private Integer					tagId;
	private boolean					autoConnect;

	private final UserPrefs			prefs;

	public ConnectionPreferences(UserPrefs prefs) {
		this.prefs = prefs;

		hasAudio = prefs.isServersCompactDisplayMode();
		hasClipboard = prefs.isServersDisplayWithOfflineMode();
		hasFileTransfer = prefs.isServersDisplayShowDeviceNameMode();
		hasKeyboard = prefs.isServersDisplayShowLogonUserMode();
		// Saved values are enum ordinals, so reordering ViewPattern or GroupType changes what
		// existing settings mean. A saved index outside the enum throws
		// ArrayIndexOutOfBoundsException here.
		mode = ViewConfig.ViewPattern.values()[prefs.getServersDisplayPattern()];
		sortType = ServerItem.GroupType.values()[prefs.getCurrentSelectedGroupId()];
		String str = prefs.getCurrentSelectedGroupTagId();
		// A null or empty tag string means no tag. Any other string must parse as an int, or
		// Integer.valueOf throws NumberFormatException.
		tagId = TextUtils.isEmpty(str) ? null : Integer.valueOf(str);
		autoConnect = prefs.isLastAccessSchedule();
	}

	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
		// The field and the preference are updated together, so a later instance built from the
		// same UserPrefs sees the change.
		prefs.setLastAccessSchedule(this.autoConnect);
	}

	public boolean getAutoConnect() {
		return autoConnect;
	}

	public void setHasAudio(boolean hasAudio) {
		this.hasAudio = hasAudio;
		prefs.setServersCompactDisplayMode(hasAudio);
	}

	public boolean getHasAudio() {
		return hasAudio;
	}

	public void setHasClipboard(boolean hasClipboard) {
		this.hasClipboard = hasClipboard;
		prefs.setServersDisplayWithOfflineMode(hasClipboard);
	}

	public boolean getHasClipboard() {
		return hasClipboard;
	}

	public void setHasFileTransfer(boolean hasFileTransfer) {
		this.hasFileTransfer = hasFileTransfer;
		prefs.setServersDisplayShowDeviceNameMode(hasFileTransfer);
	}

	public boolean getHasFileTransfer() {
		return hasFileTransfer;
	}

	public void setHasKeyboard(boolean hasKeyboard) {
		this.hasKeyboard = hasKeyboard;
		prefs.setServersDisplayShowLogonUserMode(hasKeyboard);
	}

	public boolean getHasKeyboard() {
		return hasKeyboard;
	}

	public ViewConfig.ViewPattern getMode() {
		return mode;
	}

	public void setMode(ViewConfig.ViewPattern mode) {
		this.mode = mode;
		prefs.setServersDisplayPattern(mode.ordinal());
	}

	public ServerItem.GroupType getSortType() {
		return sortType;
	}

	public void setSortType(ServerItem.GroupType sortType) {
		this.sortType = sortType;
		prefs.setCurrentSelectedGroupId(sortType.ordinal());
	}

	public Integer getTagId() {
		return tagId;
	}

	public void setTagId(String tag) {
		tagId = TextUtils.isEmpty(tag) ? null : Integer.valueOf(tag);
		// The raw string is saved, not the parsed Integer, and the constructor parses it again on
		// the next load. An empty tag clears the value both here and in storage.
		prefs.setCurrentSelectedGroupTagId(tag);
	}

}
