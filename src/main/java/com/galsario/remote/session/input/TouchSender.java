package com.galsario.remote.session.input;

import android.graphics.PointF;

import com.galsario.remote.session.gesture.TouchTracker;

/**
 * Entry point of the touch listeners into the session's input. Code 16 is a pointer down or move,
 * code 17 a pointer up; slot is the remote touch slot (0 to 31). The first 16 of a slot goes out
 * as a pointer down. Touches are dropped while no input is set.
 */
public final class TouchSender {
    private static final TouchSender INSTANCE = new TouchSender();

    private InputEventBase input;

    private TouchSender() {
    }

    public static TouchSender getInstance() {
        return INSTANCE;
    }

    public synchronized void setInput(InputEventBase input) {
        this.input = input;
    }

    public synchronized void sendTouch(int code, PointF point, int slot) {
        if (input == null || slot < 0 || slot >= 32) {
            return;
        }
        int x = (int) point.x;
        int y = (int) point.y;
        if (code == 17) {
            TouchTracker.setDown(slot, false);
            input.sendPointerUp(slot, x, y);
        } else if (TouchTracker.setDown(slot, true)) {
            input.sendPointerMove(slot, x, y);
        } else {
            input.sendPointerDown(slot, x, y);
        }
    }
}
