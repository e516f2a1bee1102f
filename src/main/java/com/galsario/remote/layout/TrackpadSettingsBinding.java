/*
 * Binds the trackpad settings page, giving typed access to the show-mouse toggle and to three
 * SeekBars for acceleration, sensitivity and transparency. bind resolves them in that order under
 * a NestedScrollView root. It throws a NullPointerException naming the first id not found, so
 * every field of a returned instance is non-null.
 */
package com.galsario.remote.layout;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.galsario.enterprise.CACHATTO2.R;

public final class TrackpadSettingsBinding {
  @NonNull
  private final NestedScrollView root;

  @NonNull
  public final CheckedTextView showMouseButton;

  /**
   * Only the view reference is held here; the SeekBar's range and progress come from the layout
   * and from whatever callers set later.
   */
  @NonNull
  public final SeekBar accelerationSeekBar;

  @NonNull
  public final SeekBar sensitivitySeekBar;

  @NonNull
  public final SeekBar transparencySeekBar;

  private TrackpadSettingsBinding(@NonNull NestedScrollView root,
      @NonNull CheckedTextView showMouseButton, @NonNull SeekBar accelerationSeekBar,
      @NonNull SeekBar sensitivitySeekBar, @NonNull SeekBar transparencySeekBar) {
    this.root = root;
    this.showMouseButton = showMouseButton;
    this.accelerationSeekBar = accelerationSeekBar;
    this.sensitivitySeekBar = sensitivitySeekBar;
    this.transparencySeekBar = transparencySeekBar;
  }

  @NonNull
  public NestedScrollView getRoot() {
    return root;
  }

  @NonNull
  public static TrackpadSettingsBinding bind(@NonNull View rootView) {
    // A missing required child breaks out with its id for the error message.
    int id;
    missingId: {
      // Checked first, so a missing toggle is reported even if the seek bars are absent too.
      id = R.id.tob_show_mouse;
      CheckedTextView showMouseButton = rootView.findViewById(id);
      if (showMouseButton == null) {
        break missingId;
      }

      id = R.id.trackpad_settings_acceleration;
      SeekBar accelerationSeekBar = rootView.findViewById(id);
      if (accelerationSeekBar == null) {
        break missingId;
      }

      id = R.id.trackpad_settings_sensitivity;
      SeekBar sensitivitySeekBar = rootView.findViewById(id);
      if (sensitivitySeekBar == null) {
        break missingId;
      }

      id = R.id.trackpad_settings_transparency;
      SeekBar transparencySeekBar = rootView.findViewById(id);
      if (transparencySeekBar == null) {
        break missingId;
      }

      // The root cast throws ClassCastException when the layout root is not a NestedScrollView.
      return new TrackpadSettingsBinding((NestedScrollView) rootView, showMouseButton,
          accelerationSeekBar, sensitivitySeekBar, transparencySeekBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
