/*
 * Gives typed access to the two buttons of the credential entry option dialog, either by inflating
 * its layout or by binding an existing view. bind resolves the remote button and then the tech
 * button, and throws naming the first one not found.
 */
package com.galsario.remote.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.enterprise.CACHATTO2.R;

public final class SessionEnterCredentialOptionBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button enterByRemoteButton;

  @NonNull
  public final Button enterByTechButton;

  private SessionEnterCredentialOptionBinding(@NonNull LinearLayout rootView,
      @NonNull Button enterByRemoteButton, @NonNull Button enterByTechButton) {
    this.rootView = rootView;
    this.enterByRemoteButton = enterByRemoteButton;
    this.enterByTechButton = enterByTechButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SessionEnterCredentialOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SessionEnterCredentialOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is created without attaching, so bind receives the layout root itself. The
    // one-argument inflate passes a null parent and false, which skips addView.
    View root = inflater.inflate(R.layout.session_enter_credential_option_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SessionEnterCredentialOptionBinding bind(@NonNull View rootView) {
    // A missing required child breaks out with its id for the error message.
    int id;
    // If the remote button is missing, the tech button is never looked up, and the message names
    // only the remote id.
    missingId: {
      id = R.id.enter_credential_by_remote;
      Button enterByRemoteButton = rootView.findViewById(id);
      if (enterByRemoteButton == null) {
        break missingId;
      }

      id = R.id.enter_credential_by_tech;
      Button enterByTechButton = rootView.findViewById(id);
      if (enterByTechButton == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout.
      return new SessionEnterCredentialOptionBinding((LinearLayout) rootView, enterByRemoteButton,
          enterByTechButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
