/*
 * Message handler for session events, built on the constructing thread's Looper and optionally
 * given a Callback, together with the touch modes a session can use.
 */
package com.galsario.remote.player;

import android.content.Context;
import android.os.Handler;

import com.galsario.enterprise.CACHATTO2.R;

public class SessionEventHandler extends Handler {

    public SessionEventHandler() {}

    public SessionEventHandler(Callback callback)
    {
        super(callback);
    }

    public enum TouchMode {
        UNDEFINED_MODE,
        GESTURE_MODE,
        TRACKPAD_MODE,
        MULTITOUCH_MODE,
        VIEWER_MODE, ;

        /**
         * Gives localized labels for the gesture, trackpad and multitouch modes; UNDEFINED_MODE
         * and VIEWER_MODE yield an empty string.
         */
        public String toString(final Context context) {
            String str = "";
            switch (this) {
                case GESTURE_MODE:
                    str = context.getString(R.string.gesture_mode);
                    break;
                case TRACKPAD_MODE:
                    str = context.getString(R.string.gesture_mode_trackpad);
                    break;
                case MULTITOUCH_MODE:
                    str = context.getString(R.string.gesture_mode_multitouch);
                    break;
                default:
                    break;
            }
            return str;
        }
    }

}
