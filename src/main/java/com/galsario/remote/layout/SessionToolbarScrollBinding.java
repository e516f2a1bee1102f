/*
 * Gathers the views of the scrolling toolbar strip, whose root is a SizeObserverableLinearLayout.
 * bind looks up by id the horizontal scroll panel, its two shadow images, the detail frame and
 * seven toolbar icons, and also stores the root a second time as panel. The lookups run in a fixed
 * order, and the first one that comes back null ends them with a NullPointerException naming that
 * id. Only a fully resolved set reaches the private constructor, so every public field is non-null
 * once bind returns.
 */
package com.galsario.remote.layout;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.session.SizeObserverableLinearLayout;

public final class SessionToolbarScrollBinding {
  /**
   * Exposed through getRoot with the concrete SizeObserverableLinearLayout type rather than a
   * plain LinearLayout.
   */
  @NonNull
  private final SizeObserverableLinearLayout root;

  @NonNull
  public final HorizontalScrollView scrollPanel;

  @NonNull
  public final ImageView scrollPanelNextShadow;

  @NonNull
  public final ImageView scrollPanelPreviousShadow;

  @NonNull
  public final FrameLayout toolbarDetail;

  @NonNull
  public final ImageView toolbarExpand;

  @NonNull
  public final ImageView toolbarFunction;

  @NonNull
  public final ImageView toolbarGesture;

  @NonNull
  public final ImageView toolbarKbd;

  /**
   * Refers to the same object as root, so a change made through either one affects the same view.
   */
  @NonNull
  public final SizeObserverableLinearLayout panel;

  @NonNull
  public final ImageView toolbarSession;

  @NonNull
  public final ImageView toolbarSettings;

  @NonNull
  public final ImageView toolbarVideo;

  private SessionToolbarScrollBinding(@NonNull SizeObserverableLinearLayout root,
      @NonNull HorizontalScrollView scrollPanel, @NonNull ImageView scrollPanelNextShadow,
      @NonNull ImageView scrollPanelPreviousShadow, @NonNull FrameLayout toolbarDetail,
      @NonNull ImageView toolbarExpand, @NonNull ImageView toolbarFunction,
      @NonNull ImageView toolbarGesture, @NonNull ImageView toolbarKbd,
      @NonNull SizeObserverableLinearLayout panel, @NonNull ImageView toolbarSession,
      @NonNull ImageView toolbarSettings, @NonNull ImageView toolbarVideo) {
    this.root = root;
    this.scrollPanel = scrollPanel;
    this.scrollPanelNextShadow = scrollPanelNextShadow;
    this.scrollPanelPreviousShadow = scrollPanelPreviousShadow;
    this.toolbarDetail = toolbarDetail;
    this.toolbarExpand = toolbarExpand;
    this.toolbarFunction = toolbarFunction;
    this.toolbarGesture = toolbarGesture;
    this.toolbarKbd = toolbarKbd;
    this.panel = panel;
    this.toolbarSession = toolbarSession;
    this.toolbarSettings = toolbarSettings;
    this.toolbarVideo = toolbarVideo;
  }

  @NonNull
  public SizeObserverableLinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static SessionToolbarScrollBinding bind(@NonNull View rootView) {
    // A missing required child breaks out with its id for the error message.
    int id;
    missingId: {
      // The order here decides which id appears in the error when more than one view is missing.
      id = R.id.scrollpanel;
      HorizontalScrollView scrollPanel = rootView.findViewById(id);
      if (scrollPanel == null) {
        break missingId;
      }

      id = R.id.scrollpanel_next_shadow;
      ImageView scrollPanelNextShadow = rootView.findViewById(id);
      if (scrollPanelNextShadow == null) {
        break missingId;
      }

      id = R.id.scrollpanel_previous_shadow;
      ImageView scrollPanelPreviousShadow = rootView.findViewById(id);
      if (scrollPanelPreviousShadow == null) {
        break missingId;
      }

      // Held as a FrameLayout. A view with this id but an unrelated class fails with
      // ClassCastException on assignment rather than with the missing-view message.
      id = R.id.toolbar_detail;
      FrameLayout toolbarDetail = rootView.findViewById(id);
      if (toolbarDetail == null) {
        break missingId;
      }

      id = R.id.toolbar_expand;
      ImageView toolbarExpand = rootView.findViewById(id);
      if (toolbarExpand == null) {
        break missingId;
      }

      id = R.id.toolbar_function;
      ImageView toolbarFunction = rootView.findViewById(id);
      if (toolbarFunction == null) {
        break missingId;
      }

      id = R.id.toolbar_gesture;
      ImageView toolbarGesture = rootView.findViewById(id);
      if (toolbarGesture == null) {
        break missingId;
      }

      id = R.id.toolbar_kbd;
      ImageView toolbarKbd = rootView.findViewById(id);
      if (toolbarKbd == null) {
        break missingId;
      }

      // A cast of the root, placed between the lookups. It needs no id and cannot break out, but
      // it fails with ClassCastException if the root has another type, before toolbar_session is
      // checked.
      SizeObserverableLinearLayout panel = (SizeObserverableLinearLayout) rootView;

      id = R.id.toolbar_session;
      ImageView toolbarSession = rootView.findViewById(id);
      if (toolbarSession == null) {
        break missingId;
      }

      id = R.id.toolbar_settings;
      ImageView toolbarSettings = rootView.findViewById(id);
      if (toolbarSettings == null) {
        break missingId;
      }

      id = R.id.toolbar_video;
      ImageView toolbarVideo = rootView.findViewById(id);
      if (toolbarVideo == null) {
        break missingId;
      }

      // Root and panel receive the same object, one from a fresh cast and the other from the
      // earlier local.
      return new SessionToolbarScrollBinding((SizeObserverableLinearLayout) rootView, scrollPanel,
          scrollPanelNextShadow, scrollPanelPreviousShadow, toolbarDetail, toolbarExpand,
          toolbarFunction, toolbarGesture, toolbarKbd, panel, toolbarSession, toolbarSettings,
          toolbarVideo);
    }
    // id holds the last value assigned before the break, which is the missing view's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
