/*
 * Decides whether a path passes. FileBrowser stops parent navigation at any rejected path.
 */
package com.galsario.remote;

public interface PathFilter {
    boolean accept(String path);
}
