package com.galsario.remote.xpad.dialog;

import android.app.Dialog;
import android.os.Bundle;

/**
 * Help for one game pad control.
 */
public class XpadHelpItem1Dialog extends XpadMessageDialog {
    private XpadHelpItemType itemType = XpadHelpItemType.BUTTON;

    public void setItemType(XpadHelpItemType itemType) {
        this.itemType = itemType;
    }

    @Override
    int textRes() {
        return itemType.textRes;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getString("itemType") != null) {
            itemType = XpadHelpItemType.valueOf(savedInstanceState.getString("itemType"));
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("itemType", itemType.name());
    }
}
