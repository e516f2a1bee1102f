/*
 * Binds the session list screen: the root LinearLayout, exposed as both root and content, and the
 * ListView found by id inside it.
 */
package com.galsario.remote.layout;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.galsario.enterprise.CACHATTO2.R;

public final class SessionListBinding {
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final ListView listView;

  private SessionListBinding(@NonNull LinearLayout root, @NonNull LinearLayout content,
      @NonNull ListView listView) {
    this.root = root;
    this.content = content;
    this.listView = listView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static SessionListBinding bind(@NonNull View rootView) {
    // A missing required child breaks out with its id for the error message.
    int id;
    missingId: {
      // Cast before any id is set, so a root of another type fails here with ClassCastException
      // rather than with the missing-view message.
      LinearLayout content = (LinearLayout) rootView;

      // The only lookup that can break out, so id is always assigned by the time the message is
      // built.
      id = R.id.listView;
      ListView listView = rootView.findViewById(id);
      if (listView == null) {
        break missingId;
      }

      return new SessionListBinding((LinearLayout) rootView, content, listView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
