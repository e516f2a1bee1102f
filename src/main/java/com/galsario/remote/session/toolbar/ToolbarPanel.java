package com.galsario.remote.session.toolbar;

import android.os.Handler;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the toolbar's panels: a click on the anchor view opens the panel. handler takes the
 * panel's commands, handler1 shows its toasts (see ToastHandler).
 */
public abstract class ToolbarPanel implements View.OnClickListener {
    protected static final Logger LOG = LoggerFactory.getLogger("ST-View");

    protected final View anchorView;
    protected final Handler handler;
    protected final Handler handler1;
    protected final PopupListener handler2;

    protected ToolbarPanel(View anchorView, Handler handler, Handler handler1, PopupListener handler2) {
        this.anchorView = anchorView;
        this.handler = handler;
        this.handler1 = handler1;
        this.handler2 = handler2;
    }

    protected abstract void hidePopup();

    /**
     * Handed from panel to panel so that a panel opened from another shares its owner.
     */
    public interface PopupListener {
    }
}
