/*
 * Implements every onAction overload with an empty body, so each callback is accepted and ignored
 * unless a subclass overrides it.
 */
package com.galsario.remote;

public class SosPrivilegeListener implements ActionCallback {
    @Override
    public void onAction() {

    }

    @Override
    public void onAction(long privilege) {

    }

    @Override
    public void onAction(String uid, long type) {

    }

    @Override
    public void onAction(String uid, long type, Boolean temp) {

    }

    @Override
    public void onAction(String uid, String sid, String session_type, long status, Boolean temp) {

    }
}
