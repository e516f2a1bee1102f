package com.galsario.remote.xpad.dialog;

import com.galsario.enterprise.CACHATTO2.R;

/**
 * How the game pad triggers act.
 */
public class XpadTriggerModeDialog extends XpadMessageDialog {

    @Override
    int textRes() {
        return R.string.xpad_trigger_mode_text;
    }
}
