/*
 * Describes one view option: its ViewPattern, its index, whether it is selected and whether it is
 * shown.
 */
package com.galsario.remote.view;

public class ViewConfig {

    public enum ViewPattern {
	VIEW_PATTERN_COMPUTER,
	VIEW_PATTERN_GROUP,
	VIEW_PATTERN_COMPACT,
	VIEW_PATTERN_SHOW_OFFLINE,
	VIEW_PATTERN_SHOW_DEVICE_NAME,
	VIEW_PATTERN_SHOW_LOGON_USER,
	VIEW_PATTERN_COLLPASE_ALL,
	VIEW_PATTERN_EXPAND_ALL,
    }

    private ViewPattern pattern;
    /**
     * Stored exactly as given, with no check against the pattern or any range.
     */
    private int index;
    private boolean selected;
    /**
     * Visible by default; the constructor sets only pattern, index and selection.
     */
    private boolean visible = true;

    public ViewConfig(ViewPattern pattern, int index, boolean selected) {
	this.pattern = pattern;
	this.index = index;
	this.selected = selected;
    }

    public boolean isSelected() {
	return selected;
    }

    public void setSelected(boolean selected) {
	this.selected = selected;
    }

    public ViewPattern getPattern() {
	return pattern;
    }

    public int getIndex() {
	return index;
    }

    public boolean isVisible() {
	return visible;
    }

    public void setVisible(boolean visible) {
	this.visible = visible;
    }

}
