package com.galsario.remote.bean.clipboard;

import java.util.Observable;

/**
 * Observers of a desktop session's file clip; the session drops them when it stops.
 */
public class FileClip extends Observable {
}
