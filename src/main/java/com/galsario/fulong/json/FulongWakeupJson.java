package com.galsario.fulong.json;

/**
 * One computer the server asks this device to wake, as it comes in a command's "wake_up" list.
 */
public class FulongWakeupJson {
}
