/*
 * Declares five overloads of onAction, so one callback object can take no value or various id,
 * count and flag combinations.
 */
package com.galsario.remote;

public interface ActionCallback {

    void onAction(); // General callback with no extra parameter

    void onAction(long checksum);

    void onAction(String target, long diff);

    void onAction(String value1, long value2, Boolean value3);

    void onAction(String value1, String value2, String value3, long value4, Boolean value5);

}
