/*
 * Watches an activity's window on every layout pass and reports two kinds of change to one
 * SizeChangeListener: the decor view size with the configuration orientation, and the visible
 * display frame. attach registers the global layout listener on the decor view and runs one pass
 * at once. Each pass compares the new values with the stored frame, size and orientation, updates
 * them, and calls the listener, with the size callback ahead of the frame callback. detach removes
 * the listener again.
 */
package com.galsario.remote;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySizeChangeObserver {

    private static final Logger LOGGER = LoggerFactory.getLogger("ST-ActivitySizeChangeObserver");
    /**
     * Last frame seen; this same instance goes to every onVisibleRectChanged call, so a listener
     * that keeps it sees later updates.
     */
    private final Rect visibleRect = new Rect();
    private final Point displaySize = new Point();
    /**
     * Starts at 0, which is Configuration.ORIENTATION_UNDEFINED, so the first pass with a real
     * orientation counts as a change.
     */
    private int orientation = 0;
    private WeakReference<Activity> activityRef;
    private View decorView;
    private SizeChangeListener listener;

    public interface SizeChangeListener {
        void onDisplaySizeChanged(int w, int h, int orientation);

        void onVisibleRectChanged(Rect rect, int w, int h, int orientation);
    }

    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);
            boolean rectUpdated;
            boolean displaySizeUpdated;
            boolean orientationUpdated;
            boolean needNotify;
            boolean isMismatch = false;

            final int width = activityRef.get().getWindow().getDecorView().getWidth();
            final int height = activityRef.get().getWindow().getDecorView().getHeight();
            final int rotation = activityRef.get().getResources().getConfiguration().orientation;
            final int visibleRectWidth = rect.right - rect.left;
            final int visibleRectHeight = rect.bottom - rect.top;

            displaySizeUpdated = updateDisplaySize(width, height);
            // A size change alone also sets this flag, so onDisplaySizeChanged fires when either
            // the decor size or the orientation differs from what is stored.
            orientationUpdated = updateOrientation(rotation) || displaySizeUpdated;

            if (orientationUpdated) {
                notifyDisplaySizeChanged();
            }
            rectUpdated = updateVisibleRect(rect);
            needNotify = rectUpdated || orientationUpdated;

            // A size that contradicts the orientation is taken as inconsistent. In portrait, a
            // decor of 2340 x 1080 counts, and so does a visible width of 1000 against a decor
            // width of 1080. In landscape, only a height greater than the width counts. The stored
            // values are already updated at this point; only the frame callback is held back.
            if (Configuration.ORIENTATION_PORTRAIT == rotation &&
                    (width > height || width != visibleRectWidth)) {
                isMismatch = true;
            } else if (Configuration.ORIENTATION_LANDSCAPE == rotation &&
                    height > width) {
                isMismatch = true;
            }

            if (isMismatch) {
                LOGGER.warn("onGlobalLayout orientation does not match view size, then skip callback and wait continuous updates");
            }

            if (needNotify && !isMismatch) {
                notifyVisibleRectChanged();
            }
        }
    };

    /**
     * Pushes the stored values to the new listener at once; before any layout pass they are all
     * zero.
     */
    public void setSizeChangeListener(SizeChangeListener listener) {
        this.listener = listener;
        notifyDisplaySizeChanged();
        notifyVisibleRectChanged();
    }

    public final void attach(Activity activity) {
        activityRef = new WeakReference<>(activity);
        decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        // Runs one pass now so the stored values fill without waiting for the next real layout.
        decorView.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    /**
     * If attach never ran, decorView is null and the resulting exception is caught and logged.
     */
    public final void detach(Activity activity) {
        try {
            // removeOnGlobalLayoutListener exists from API 16; older releases only offer
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            } else {
                decorView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
            }
        } catch (Exception e) {
            LOGGER.error("onDetachedFromWindow exception:\n", e);
        }
    }

    private boolean updateVisibleRect(Rect rect) {
        boolean updated = false;

        if (!visibleRect.equals(rect)) {
            visibleRect.bottom = rect.bottom;
            visibleRect.left = rect.left;
            visibleRect.right = rect.right;
            visibleRect.top = rect.top;
            updated = true;
        }
        return updated;
    }

    private boolean updateDisplaySize(int w, int h) {
        boolean updated = false;

        if (displaySize.x != w ||
                displaySize.y != h) {
            displaySize.x = w;
            displaySize.y = h;
            updated = true;
        }
        return updated;
    }

    private boolean updateOrientation(int rotation) {
        boolean updated = false;
        if (orientation != rotation) {
            orientation = rotation;
            updated = true;
        }
        return updated;
    }

    private void notifyVisibleRectChanged() {
        if (listener != null) {
            LOGGER.trace("WindowVisibleDisplayRect:{}, realDisplay size:{} x {}, orientation:{}", visibleRect, displaySize.x, displaySize.y, orientation);
            listener.onVisibleRectChanged(visibleRect, displaySize.x, displaySize.y, orientation);
        }
    }

    private void notifyDisplaySizeChanged() {
        if (listener != null) {
            LOGGER.trace("realDisplay size:{} x {}, orientation:{}", displaySize.x, displaySize.y, orientation);
            listener.onDisplaySizeChanged(displaySize.x, displaySize.y, orientation);
        }
    }
}
