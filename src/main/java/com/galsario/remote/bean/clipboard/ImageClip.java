package com.galsario.remote.bean.clipboard;

import java.util.Observable;

/**
 * Observers of a desktop session's image clip; the session drops them when it stops.
 */
public class ImageClip extends Observable {
}
