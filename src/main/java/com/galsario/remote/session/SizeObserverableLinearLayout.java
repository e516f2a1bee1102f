package com.galsario.remote.session;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of the scrolling toolbar layout (SessionToolbarScrollBinding).
 */
public class SizeObserverableLinearLayout extends LinearLayout {

    public SizeObserverableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
