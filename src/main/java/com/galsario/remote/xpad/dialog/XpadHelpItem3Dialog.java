package com.galsario.remote.xpad.dialog;

import com.galsario.enterprise.CACHATTO2.R;

/**
 * Help on the game pad's menu buttons.
 */
public class XpadHelpItem3Dialog extends XpadMessageDialog {

    @Override
    int textRes() {
        return R.string.xpad_help_item3_text;
    }
}
