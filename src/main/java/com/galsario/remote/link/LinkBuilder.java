package com.galsario.remote.link;

import android.net.Uri;

/**
 * Reads a link of one format into a LinkTarget.
 */
public interface LinkBuilder {

    LinkBuilder setUri(Uri uri);

    /**
     * Never null; a link this builder cannot read gives a target that is not valid.
     */
    LinkTarget build();
}
