package com.galsario.remote.xpad.dialog;

import com.galsario.enterprise.CACHATTO2.R;

/**
 * The default game pad shortcuts.
 */
public class XpadDefaultShortCutsDialog extends XpadMessageDialog {

    @Override
    int textRes() {
        return R.string.xpad_shortcuts_text;
    }
}
