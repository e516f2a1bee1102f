/*
 * Infers the soft keyboard size from the visible frame reported by ActivitySizeChangeObserver and
 * passes that frame on to a NavigationBarTracker. When the gap below the visible frame reaches
 * thresholdPx, the gap minus the navigation bar height is taken as the keyboard height; otherwise
 * the keyboard size is zero. The listener hears only actual size changes.
 */
package com.galsario.remote;

import android.content.res.Configuration;
import android.graphics.Rect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SoftKeyboardDetector implements ActivitySizeChangeObserver.SizeChangeListener {
    private final Logger LOGGER = LoggerFactory.getLogger("ST-Keyboard");
    private final NavigationBarTracker delegate;
    private final int thresholdPx;
    private SoftKeyboardListener listener;
    private boolean keyboardShown;
    private int keyboardHeight = 0;
    private int keyboardWidth = 0;

    public interface SoftKeyboardListener {
        void onSoftKeyboardSizeChanged(int w, int h);
    }

    public SoftKeyboardDetector(int thresholdPx,
                                final NavigationBarTracker delegate,
                                final SoftKeyboardListener listener) {
        this.thresholdPx = thresholdPx;
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public void onVisibleRectChanged(Rect rect, int w, int h, int orientation) {
        int verticalDiff;
        int horizontalDiff;
        int kdbThresholdInPix = thresholdPx;

        verticalDiff = h - rect.bottom;
        horizontalDiff = w - rect.right > 0 ? (w - rect.right) : rect.left > 0 ? rect.left : 0;
        LOGGER.trace("verticalDiff:{}, horizontalDiff:{}, kdbThresholdInPix:{}", verticalDiff, horizontalDiff, kdbThresholdInPix);

        // Example in portrait: h 2340, rect.bottom 1400, a navigation bar height of 130 and a
        // threshold of 200 give a gap of 940 and a keyboard height of 810. In landscape the bar
        // height is subtracted only if the bar rotates with the screen.
        if (verticalDiff >= kdbThresholdInPix) {
            NavigationBarSize size = delegate.getSize();
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                setKeyboardSize(size.getNavigationBarWidth(), (verticalDiff - (size.isNavigationBarCanRotate() ? size.getNavigationBarHeight() : 0)));
            } else {
                setKeyboardSize(size.getNavigationBarWidth(), verticalDiff - size.getNavigationBarHeight());
            }
            if (delegate != null) {
                // The delegate gets a copy of the frame grown downward by the keyboard height, for
                // example bottom 1400 + 810 = 2210, so it sees the frame as if no keyboard covered
                // it.
                Rect keyboardRect = new Rect(rect);
                keyboardRect.bottom += keyboardHeight;
                delegate.onVisibleRectChanged(keyboardRect, w, h, orientation);
            }
        } else {
            if (delegate != null) {
                delegate.onVisibleRectChanged(rect, w, h, orientation);
            }
            setKeyboardSize(0, 0);
        }
    }

    @Override
    public void onDisplaySizeChanged(int w, int h, int orientation) {

    }

    private void setKeyboardSize(int w, int h) {
        if (keyboardWidth != w || keyboardHeight != h) {
            keyboardWidth = w;
            keyboardHeight = h;
            LOGGER.trace("change to width:{}, height:{}", keyboardWidth, keyboardHeight);
            keyboardShown = keyboardHeight > 0;
            if (listener != null) {
                listener.onSoftKeyboardSizeChanged(keyboardWidth, keyboardHeight);
            }
        }
    }
}
