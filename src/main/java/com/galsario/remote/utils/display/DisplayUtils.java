package com.galsario.remote.utils.display;

import android.content.Context;

public class DisplayUtils {

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE for the current screen.
     */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
