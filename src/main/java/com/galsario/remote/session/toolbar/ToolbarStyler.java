package com.galsario.remote.session.toolbar;

import android.view.View;

import java.util.Observable;

/**
 * Applies a toolbar mask (see ToolbarLayout) to a view: bit 0x10 shows it, bit 0x01 enables it.
 */
public final class ToolbarStyler {

    private ToolbarStyler() {
    }

    static void applyStyle(View view, int style) {
        view.setVisibility((style & 0x10) != 0 ? View.VISIBLE : View.GONE);
        view.setEnabled((style & 0x01) != 0);
    }

    /**
     * Gives the style of each icon index and tells its observers the index that changed.
     */
    public interface SettingsSource {
        int getStyleFor(int icon);

        Observable getObservable();
    }
}
