package com.galsario.remote.bean;

import java.io.Serializable;

/**
 * One pointer of a touch on the remote screen: pointer index and position in remote pixels.
 */
public class InputEvent implements Serializable {
    public final int index;
    public final int x;
    public final int y;

    public InputEvent(int index, int x, int y) {
        this.index = index;
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "InputEvent{" + index + ": " + x + "," + y + '}';
    }
}
