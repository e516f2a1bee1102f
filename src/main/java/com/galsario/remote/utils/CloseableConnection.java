package com.galsario.remote.utils;

/**
 * A pending network exchange that can be abandoned.
 */
public interface CloseableConnection {

    void close();
}
