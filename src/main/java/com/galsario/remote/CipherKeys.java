package com.galsario.remote;

/**
 * The cipher keys that the cloud client may pick from at start. The tree holds none, so the table
 * is empty and the client runs without a cipher configuration.
 */
public final class CipherKeys {
    public static final String[] KEYS = {};

    private CipherKeys() {
    }
}
