package com.galsario.remote.xpad.dialog;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.galsario.enterprise.CACHATTO2.R;

/**
 * The dialog of XpadHelpItem2Dialog. updateArguments refreshes it while it is open: "text" in the
 * bundle, when present, replaces the help text of the item type.
 */
public class XpadHelpItem2Content extends AlertDialog {
    private final XpadHelpItemType itemType;

    XpadHelpItem2Content(Context context, XpadHelpItemType itemType, Bundle arguments) {
        super(context);
        this.itemType = itemType;
        setTitle(R.string.xpad_help_title);
        updateArguments(arguments);
    }

    public void updateArguments(Bundle arguments) {
        String text = arguments != null ? arguments.getString("text") : null;
        setMessage(text != null ? text : getContext().getString(itemType.textRes));
    }
}
