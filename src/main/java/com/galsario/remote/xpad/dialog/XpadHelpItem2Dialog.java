package com.galsario.remote.xpad.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Help for one game pad control that can change while shown (see XpadHelpItem2Content).
 */
public class XpadHelpItem2Dialog extends DialogFragment {
    private XpadHelpItemType itemType = XpadHelpItemType.STICK;

    public void setItemType(XpadHelpItemType itemType) {
        this.itemType = itemType;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getString("itemType") != null) {
            itemType = XpadHelpItemType.valueOf(savedInstanceState.getString("itemType"));
        }
        return new XpadHelpItem2Content(requireActivity(), itemType, getArguments());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("itemType", itemType.name());
    }
}
