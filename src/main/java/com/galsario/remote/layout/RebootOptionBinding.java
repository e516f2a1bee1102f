/*
 * Wraps the reboot options panel. inflate builds it from its layout, and bind collects the
 * auto-login toggle and the two reboot text views into one object. The root doubles as the
 * container field, so both refer to the same LinearLayout. A missing child makes bind throw with
 * that child's resource name.
 */
package com.galsario.remote.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.enterprise.CACHATTO2.R;

public final class RebootOptionBinding {
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final CheckedTextView autoLoginButton;

  /**
   * Same object as the root; no separate lookup is done for it.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView rebootNormalText;

  @NonNull
  public final TextView rebootSafeText;

  private RebootOptionBinding(@NonNull LinearLayout root,
      @NonNull CheckedTextView autoLoginButton, @NonNull LinearLayout container,
      @NonNull TextView rebootNormalText, @NonNull TextView rebootSafeText) {
    this.root = root;
    this.autoLoginButton = autoLoginButton;
    this.container = container;
    this.rebootNormalText = rebootNormalText;
    this.rebootSafeText = rebootSafeText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static RebootOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RebootOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached, so the returned view is the layout's own root, which is what
    // bind expects. Passing parent still lets its layout parameters apply. When attachToParent is
    // true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.session_toolbar_reboot_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RebootOptionBinding bind(@NonNull View rootView) {
    // A missing required child breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.auto_login;
      CheckedTextView autoLoginButton = rootView.findViewById(id);
      if (autoLoginButton == null) {
        break missingId;
      }

      // Taken straight from the root with no id check, so it cannot trigger the missing-view path,
      // only a ClassCastException.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.reboot_normal;
      TextView rebootNormalText = rootView.findViewById(id);
      if (rebootNormalText == null) {
        break missingId;
      }

      id = R.id.reboot_safe;
      TextView rebootSafeText = rootView.findViewById(id);
      if (rebootSafeText == null) {
        break missingId;
      }

      return new RebootOptionBinding((LinearLayout) rootView, autoLoginButton, container,
          rebootNormalText, rebootSafeText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
