/*
 * Works out the navigation bar's geometry from the visible window rect and the display size passed
 * to the size-change callbacks. It writes the result into one NavigationBarSize and then notifies
 * that object's observers. Portrait treats the bar as a strip at the bottom, while landscape tells
 * a bottom bar apart from a side bar.
 */
package com.galsario.remote;

import android.content.res.Configuration;
import android.graphics.Rect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigationBarTracker implements ActivitySizeChangeObserver.SizeChangeListener {

    private final Logger log = LoggerFactory.getLogger("ST-View");
    /**
     * The single instance that every callback writes into; getSize exposes it so that others can
     * observe it.
     */
    private final NavigationBarSize size = new NavigationBarSize();

    @Override
    public void onDisplaySizeChanged(int displayWidth, int displayHeight, int screenOrientation) {
        //DO nothing here
    }

    @Override
    public void onVisibleRectChanged(Rect visibleRect, int displayWidth, int displayHeight, int screenOrientation) {
        // The height is the gap below the visible rect; for example, display height 1920 and
        // visible bottom 1776 give 144.
        int navigationBarHeight = displayHeight - visibleRect.bottom;
        int navigationBarWidth = 0;

        // Portrait takes the bar as a bottom strip as wide as the visible rect. Orientations other
        // than portrait and landscape change nothing and notify nobody.
        if (Configuration.ORIENTATION_PORTRAIT == screenOrientation) {
            navigationBarWidth = visibleRect.right - visibleRect.left;
            size.setNavigationBarHeight(navigationBarHeight)
                    .setNavigationBarWidth(navigationBarWidth)
                    .setOrientation(screenOrientation)
                    .notifyObservers();
        } else if (Configuration.ORIENTATION_LANDSCAPE == screenOrientation) {
            navigationBarHeight = displayHeight - visibleRect.bottom;
            navigationBarWidth = 0;
            // A gap on the right is preferred over one on the left; for example, display width
            // 1920 and visible right 1794 give a 126-pixel side bar.
            if(displayWidth - visibleRect.right >0){
                navigationBarWidth = displayWidth - visibleRect.right;
            }else if(visibleRect.left >0){
                navigationBarWidth = visibleRect.left;
            }

            // A bottom gap means the bar rotates with the screen. A side gap is stored with the
            // height set to its thickness and the width set to the display height, and canRotate
            // false, so the effective height reads 0. With neither gap, height and width become 0
            // and canRotate keeps its previous value.
            if(navigationBarHeight>0){
                size.setNavigationBarCanRotate(true)
                        .setNavigationBarHeight(navigationBarHeight)
                        .setNavigationBarWidth(visibleRect.right - visibleRect.left);
            }else if(navigationBarWidth>0){
                size.setNavigationBarCanRotate(false)
                        .setNavigationBarHeight(navigationBarWidth)
                        .setNavigationBarWidth(displayHeight);
            }else
                size.setNavigationBarHeight(0).setNavigationBarWidth(0);

            // A single notifyObservers call after all the setters; it does nothing when no setter
            // saw a change.
            size.setOrientation(screenOrientation).notifyObservers();
        }
    }

    public NavigationBarSize getSize() {
        return size;
    }
}
