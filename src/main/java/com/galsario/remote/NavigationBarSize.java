/*
 * Stores the navigation bar's measured height, width, whether it rotates with the screen, and the
 * current screen orientation as an Observable. Each setter calls setChanged only when its value
 * really changes, and returns this so that calls can be chained. Observers hear about changes only
 * when the caller then invokes notifyObservers. A newly added observer gets the current state
 * straight away.
 */
package com.galsario.remote;

import android.content.res.Configuration;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NavigationBarSize extends Observable  {

    private final Logger log = LoggerFactory.getLogger("ST-View");

    private int navigationBarHeight;
    private int navigationBarWidth;
    private boolean navigationBarCanRotate;
    /**
     * Starts as undefined, so getEffectiveNavigationBarHeight returns 0 until setOrientation has
     * been called with portrait or landscape.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    public NavigationBarSize setNavigationBarHeight(int navigationBarHeight) {
        // Only a real change calls setChanged. Observable.notifyObservers does nothing unless
        // setChanged was called, so repeating an equal value notifies nobody.
        if (this.navigationBarHeight != navigationBarHeight) {
            this.navigationBarHeight = navigationBarHeight;
            log.trace("navigationBarHeight:{}", navigationBarHeight);
            setChanged();
        }
        return this;
    }

    public NavigationBarSize setNavigationBarWidth(int navigationBarWidth) {
        if (this.navigationBarWidth != navigationBarWidth) {
            this.navigationBarWidth = navigationBarWidth;
            log.trace("navigationBarWidth:{}", navigationBarWidth);
            setChanged();
        }
        return this;
    }

    public int getNavigationBarHeight() {
        return navigationBarHeight;
    }

    public int getNavigationBarWidth() {
        return navigationBarWidth;
    }

    /**
     * && binds tighter than ||, so the height counts in portrait, and in landscape only when the
     * bar rotates to the bottom. For example, landscape with canRotate false and height 126 gives
     * 0, and so does any other orientation.
     */
    public int getEffectiveNavigationBarHeight() {
        if (this.orientation == Configuration.ORIENTATION_PORTRAIT ||
                this.orientation == Configuration.ORIENTATION_LANDSCAPE && navigationBarCanRotate) {
            return navigationBarHeight;
        }
        return 0;
    }

    public boolean isNavigationBarCanRotate(){
        return navigationBarCanRotate;
    }

    public NavigationBarSize setNavigationBarCanRotate(boolean navigationBarCanRotate) {
        if(this.navigationBarCanRotate != navigationBarCanRotate){
            this.navigationBarCanRotate = navigationBarCanRotate;
            log.trace("isNavigationBarCanRotate:{}", navigationBarCanRotate);
            setChanged();
        }
        return this;
    }

    public NavigationBarSize setOrientation(int orientation) {
        if (this.orientation != orientation) {
            this.orientation = orientation;
            log.trace("orientation:{}", orientation);
            setChanged();
        }
        return this;
    }

    @Override
    public String toString() {
        return "NavigationBarSize{" +
                "height=" + navigationBarHeight +
                ", width=" + navigationBarWidth +
                ", canRotate=" + navigationBarCanRotate +
                ", orientation=" + orientation +
                '}';
    }

    @Override
    public synchronized void addObserver(final Observer ob) {
        super.addObserver(ob);
        log.trace("");
        // Pushes the current state to the new observer at once, with a null argument, while this
        // object's lock is still held.
        ob.update(this, null);
    }

    @Override
    public synchronized void deleteObserver(final Observer obs) {
        super.deleteObserver(obs);
        log.trace("");
    }
}
