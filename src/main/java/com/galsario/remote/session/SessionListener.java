package com.galsario.remote.session;

import android.view.View;

public interface SessionListener {

    /**
     * Told when a toolbar popup has put its content on screen.
     */
    interface SessionScreenListener {
        void onPopupContentShown(View contentView);
    }
}
