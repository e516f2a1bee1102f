/*
 * Session listener that ignores every event: each callback has an empty body and no binder is
 * supplied, so it can be registered wherever a listener is required or subclassed to handle only
 * chosen events.
 */
package com.galsario.remote.service;

import android.os.IBinder;

import com.galsario.remote.bean.ClipboardBean;
import com.galsario.remote.session.builder.Session;

public class NoOpServiceCallback implements ClientService.SessionListener {

    /**
     * Returns null rather than a binder, so this listener has no IBinder behind it.
     */
    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public void onSwitchUser(Session session, boolean result) {
    }

    @Override
    public void onMultiTouch(Session session, boolean result) {
    }

    @Override
    public void onNoControl(Session session, boolean result) {

    }

    @Override
    public void onOptionChanged(Session session, boolean enable) {
    }

    @Override
    public void onClipboardReady(Session session, boolean enable) {
    }

    @Override
    public void onCount(Session session, int cnt) {
    }

    @Override
    public void onVideoShowUp(Session session) {

    }

    @Override
    public void onStatusChanged(long sessionId, Session.SessionStatus status, Session session) {

    }

    @Override
    public void onClipboard(Session session, ClipboardBean.ClipResult result) {

    }

    @Override
    public void onAudioReady() {

    }
}
