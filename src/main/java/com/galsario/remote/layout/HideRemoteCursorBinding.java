/*
 * Holds typed references to the views of the remote-cursor settings panel, found once in a view
 * tree that is already inflated. bind looks up six children by id in a fixed order. Only when all
 * six are found does it wrap them with the root in a new instance; otherwise it throws, naming the
 * first id that was missing. The root itself must be a LinearLayout, or the cast during
 * construction fails.
 */
package com.galsario.remote.layout;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galsario.enterprise.CACHATTO2.R;

public final class HideRemoteCursorBinding {
  /**
   * Kept private and reached only through getRoot, while the child views are public final fields.
   */
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final CheckedTextView hideRemoteCursorButton;

  @NonNull
  public final CheckedTextView onscreenArrowButton;

  @NonNull
  public final ImageView onscreenArrowNext;

  @NonNull
  public final CheckedTextView onscreenScrollbarButton;

  @NonNull
  public final ImageView onscreenScrollbarNext;

  @NonNull
  public final TextView settingsHintHelp;

  private HideRemoteCursorBinding(@NonNull LinearLayout root,
      @NonNull CheckedTextView hideRemoteCursorButton,
      @NonNull CheckedTextView onscreenArrowButton, @NonNull ImageView onscreenArrowNext,
      @NonNull CheckedTextView onscreenScrollbarButton, @NonNull ImageView onscreenScrollbarNext,
      @NonNull TextView settingsHintHelp) {
    this.root = root;
    this.hideRemoteCursorButton = hideRemoteCursorButton;
    this.onscreenArrowButton = onscreenArrowButton;
    this.onscreenArrowNext = onscreenArrowNext;
    this.onscreenScrollbarButton = onscreenScrollbarButton;
    this.onscreenScrollbarNext = onscreenScrollbarNext;
    this.settingsHintHelp = settingsHintHelp;
  }

  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static HideRemoteCursorBinding bind(@NonNull View rootView) {
    // A missing required child breaks out with its id for the error message.
    int id;
    // Each step records the id before its lookup, so after a break, id still names the view that
    // was not found. A missing view earlier in the order hides any missing view after it.
    missingId: {
      id = R.id.tob_hide_remote_cursor;
      CheckedTextView hideRemoteCursorButton = rootView.findViewById(id);
      if (hideRemoteCursorButton == null) {
        break missingId;
      }

      id = R.id.tob_onscreen_arrow;
      CheckedTextView onscreenArrowButton = rootView.findViewById(id);
      if (onscreenArrowButton == null) {
        break missingId;
      }

      id = R.id.tob_onscreen_arrow_next;
      ImageView onscreenArrowNext = rootView.findViewById(id);
      if (onscreenArrowNext == null) {
        break missingId;
      }

      id = R.id.tob_onscreen_scrollbar;
      CheckedTextView onscreenScrollbarButton = rootView.findViewById(id);
      if (onscreenScrollbarButton == null) {
        break missingId;
      }

      id = R.id.tob_onscreen_scrollbar_next;
      ImageView onscreenScrollbarNext = rootView.findViewById(id);
      if (onscreenScrollbarNext == null) {
        break missingId;
      }

      id = R.id.tob_settings_hint_help;
      TextView settingsHintHelp = rootView.findViewById(id);
      if (settingsHintHelp == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded. The cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new HideRemoteCursorBinding((LinearLayout) rootView, hideRemoteCursorButton,
          onscreenArrowButton, onscreenArrowNext, onscreenScrollbarButton, onscreenScrollbarNext,
          settingsHintHelp);
    }
    // Turns the numeric id into its resource name in package:type/entry form for a readable
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
