/*
 * Base for chains of link builders. A subclass fills handlers, setUri stores the URI, and resolve
 * hands it to each builder in order, returning the first valid target. isViewAction separately
 * tests whether an intent action is one of four view-style actions.
 */
package com.galsario.remote.flavor;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.galsario.remote.link.LinkBuilder;
import com.galsario.remote.link.LinkTarget;

import java.util.List;

public abstract class UriHandlerChain {
    private static String arcViewAction = "org.chromium.arc.intent.action.VIEW";

    private static final String[] viewActions = new String[] {
            Intent.ACTION_VIEW,
            Intent.ACTION_MAIN,
            Intent.ACTION_RUN,
            arcViewAction
    };

    List<LinkBuilder> handlers;
    private Uri uri;

    public final UriHandlerChain setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Returns null when handlers is unset or no builder yields a valid target. Call setUri first,
     * since every builder receives the stored uri.
     */
    public final synchronized LinkTarget resolve() {

        if (handlers != null) {
            for (LinkBuilder handler : handlers) {
                LinkTarget target = handler.setUri(uri).build();
                if (!target.isValid()) {
                    continue;
                }
                return target;
            }
        }
        return null;
    }

    public static boolean isViewAction(String action) {

        // Null and empty actions are rejected before the list is scanned.
        if (TextUtils.isEmpty(action)) {
            return false;
        }

        for (String a : viewActions) {
            if (a.equals(action)) {
                return true;
            }
        }

        return false;
    }
}
