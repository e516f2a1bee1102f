/*
 * Rejects empty paths and any path equal to one of two configurable strings, so a browser can stop
 * navigation at a chosen folder.
 */
package com.galsario.remote;

import android.text.TextUtils;

import java.io.Serializable;

public class ExcludingPathFilter implements PathFilter, Serializable {
    private String excludedName;
    private String excludedPath;

    public void setExcludedPath(String excludedPath) {
        this.excludedPath = excludedPath;
    }

    public void setExcludedName(String excludedName) {
        this.excludedName = excludedName;
    }

    @Override
    public boolean accept(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // Unset exclusions stay null, and equals(null) is false, so they exclude nothing.
        if (path.equals(excludedName)) {
            return false;
        }

        if (path.equals(excludedPath)) {
            return false;
        }

        return true;
    }
}
