/*
 * Receives builder phase changes with a message, and supplies the activity SessionPresenter uses
 * for strings and dialogs.
 */
package com.galsario.remote.session.control;

import androidx.fragment.app.FragmentActivity;

import com.galsario.remote.session.builder.SessionBuilder;

public interface SessionHost {

    void onSessionStateChanged(SessionBuilder.SessionPhase st, String info);
    FragmentActivity getActivity();
}
