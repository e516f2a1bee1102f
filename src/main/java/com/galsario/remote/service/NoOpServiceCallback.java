package com.galsario.remote.service;

import android.os.IBinder;

import com.galsario.remote.bean.ClipboardBean;
import com.galsario.remote.session.builder.Session;

/**
 * SessionListener with empty callbacks. Subclass it to override only the ones needed.
 */
public class NoOpServiceCallback implements ClientService.SessionListener {

    @Override
    public IBinder asBinder() {
        // No binder backs this listener, so it returns null.
        return null;
    }

    @Override
    public void onSessionStopped(Session session, boolean disconnect) {
    }

    @Override
    public void onSessionStopping(Session session, boolean disconnect) {
    }

    @Override
    public void onDesktopStarted(Session session, boolean desktop) {

    }

    @Override
    public void onDesktopStopped(Session session, boolean desktop) {
    }

    @Override
    public void onMuteChanged(Session session, boolean mute) {
    }

    @Override
    public void onSessionIndexChanged(Session session, int index) {
    }

    @Override
    public void onSessionAdded(Session session) {

    }

    @Override
    public void onSessionStatusChanged(long machineId, Session.SessionStatus status, Session session) {

    }

    @Override
    public void onClipboardReceived(Session session, ClipboardBean.ClipboardEntry text) {

    }

    @Override
    public void onServiceReady() {

    }
}
