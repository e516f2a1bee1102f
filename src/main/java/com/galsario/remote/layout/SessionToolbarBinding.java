/*
 * Provides typed handles to the session toolbar page. This is a NestedScrollView holding the
 * session name, the action texts for disconnect, minimize, reboot, reconnect-admin and
 * switch-user, and a divider view. inflate creates the layout unattached and hands its root to
 * bind, which resolves eight children in a fixed order. A child that is not found stops the
 * sequence and causes a NullPointerException naming that id; otherwise the instance is built with
 * all fields non-null.
 */
package com.galsario.remote.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.galsario.enterprise.CACHATTO2.R;

public final class SessionToolbarBinding {
  /**
   * Not part of the id lookups; it is the view passed to bind, cast to NestedScrollView.
   */
  @NonNull
  private final NestedScrollView root;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView sessionDisconnectText;

  @NonNull
  public final TextView sessionMinimizeText;

  @NonNull
  public final TextView sessionNameText;

  @NonNull
  public final TextView sessionRebootText;

  @NonNull
  public final TextView sessionReconnectAdminText;

  @NonNull
  public final TextView sessionSwitchUserText;

  /**
   * Held as a plain View, so for this field only the id matters, not the widget class.
   */
  @NonNull
  public final View sosSessionOptionLine;

  private SessionToolbarBinding(@NonNull NestedScrollView root, @NonNull LinearLayout content,
      @NonNull TextView sessionDisconnectText, @NonNull TextView sessionMinimizeText,
      @NonNull TextView sessionNameText, @NonNull TextView sessionRebootText,
      @NonNull TextView sessionReconnectAdminText, @NonNull TextView sessionSwitchUserText,
      @NonNull View sosSessionOptionLine) {
    this.root = root;
    this.content = content;
    this.sessionDisconnectText = sessionDisconnectText;
    this.sessionMinimizeText = sessionMinimizeText;
    this.sessionNameText = sessionNameText;
    this.sessionRebootText = sessionRebootText;
    this.sessionReconnectAdminText = sessionReconnectAdminText;
    this.sessionSwitchUserText = sessionSwitchUserText;
    this.sosSessionOptionLine = sosSessionOptionLine;
  }

  @NonNull
  public NestedScrollView getRoot() {
    return root;
  }

  @NonNull
  public static SessionToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent, so nothing is attached and the root gets no layout parameters from
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SessionToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false here is fixed. If attachment is requested, addView below does it, so bind still
    // receives the inflated root rather than the parent. In that case parent must be non-null.
    View root = inflater.inflate(R.layout.session_toolbar_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SessionToolbarBinding bind(@NonNull View rootView) {
    // A missing required child breaks out with its id for the error message.
    int id;
    missingId: {
      // The same content id is looked up by other toolbar bindings. Here it must exist as a
      // LinearLayout inside this tree.
      id = R.id.content;
      LinearLayout content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.session_disconnect;
      TextView sessionDisconnectText = rootView.findViewById(id);
      if (sessionDisconnectText == null) {
        break missingId;
      }

      id = R.id.session_minimize;
      TextView sessionMinimizeText = rootView.findViewById(id);
      if (sessionMinimizeText == null) {
        break missingId;
      }

      id = R.id.session_name;
      TextView sessionNameText = rootView.findViewById(id);
      if (sessionNameText == null) {
        break missingId;
      }

      id = R.id.session_reboot;
      TextView sessionRebootText = rootView.findViewById(id);
      if (sessionRebootText == null) {
        break missingId;
      }

      id = R.id.session_reconnect_admin;
      TextView sessionReconnectAdminText = rootView.findViewById(id);
      if (sessionReconnectAdminText == null) {
        break missingId;
      }

      id = R.id.session_switch_user;
      TextView sessionSwitchUserText = rootView.findViewById(id);
      if (sessionSwitchUserText == null) {
        break missingId;
      }

      id = R.id.sos_session_option_line;
      View sosSessionOptionLine = rootView.findViewById(id);
      if (sosSessionOptionLine == null) {
        break missingId;
      }

      // The cast to NestedScrollView assumes the layout root has that type. A root of another type
      // fails with ClassCastException after all the lookups have passed.
      return new SessionToolbarBinding((NestedScrollView) rootView, content, sessionDisconnectText,
          sessionMinimizeText, sessionNameText, sessionRebootText, sessionReconnectAdminText,
          sessionSwitchUserText, sosSessionOptionLine);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
