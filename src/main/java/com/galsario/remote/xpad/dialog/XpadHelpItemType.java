package com.galsario.remote.xpad.dialog;

import com.galsario.enterprise.CACHATTO2.R;

/**
 * The game pad control a help item explains, with its help text.
 */
public enum XpadHelpItemType {
    BUTTON(R.string.xpad_help_button_text),
    STICK(R.string.xpad_help_stick_text);

    public final int textRes;

    XpadHelpItemType(int textRes) {
        this.textRes = textRes;
    }
}
