package com.galsario.remote.session.connect.dialog;

import androidx.fragment.app.FragmentActivity;

/**
 * Gives the activity that shows the connect dialogs at the moment of each call, or null.
 */
public interface ContextProvider {
    FragmentActivity getActivity();
}
