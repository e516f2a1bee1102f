package com.galsario.remote.session.toolbar;

import android.view.View;

/**
 * One clickable item of a toolbar panel. loadState returns the item's persisted state, if any.
 */
abstract class ToolbarItemHolder implements View.OnClickListener {
    protected final View view;

    ToolbarItemHolder(View view) {
        this.view = view;
        view.setOnClickListener(this);
    }

    public Object loadState() {
        return null;
    }
}
