/*
 * Binds a panel with two checkable options, one-finger panning and on-screen pinch, to typed
 * fields. bind treats the root view itself as the container, so container and getRoot return the
 * same LinearLayout. It throws, naming the first option id that cannot be found.
 */
package com.galsario.remote.layout;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.galsario.enterprise.CACHATTO2.R;

public final class PanPinchBinding {
   @NonNull
   private final LinearLayout rootView;

   @NonNull
   public final LinearLayout container;

   @NonNull
   public final CheckedTextView enableOneFingerPan;

   @NonNull
   public final CheckedTextView onscreenRemotePinch;

   private PanPinchBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout container,
       @NonNull CheckedTextView enableOneFingerPan,
       @NonNull CheckedTextView onscreenRemotePinch) {
      this.rootView = rootView;
      this.container = container;
      this.enableOneFingerPan = enableOneFingerPan;
      this.onscreenRemotePinch = onscreenRemotePinch;
   }

   @NonNull
   public LinearLayout getRoot() {
      return rootView;
   }

   @NonNull
   public static PanPinchBinding bind(@NonNull View rootView) {
      // Holds the id of the current lookup so the exception after the block can name the one that
      // returned null.
      int id;
      missingId: {
         // This cast runs before any lookup, so a root that is not a LinearLayout fails with
         // ClassCastException even when both options exist.
         LinearLayout container = (LinearLayout) rootView;

         id = R.id.tob_enable_one_finger_pan;
         CheckedTextView enableOneFingerPan = rootView.findViewById(id);
         if (enableOneFingerPan == null) {
            break missingId;
         }

         id = R.id.tob_onscreen_remote_pinch;
         CheckedTextView onscreenRemotePinch = rootView.findViewById(id);
         if (onscreenRemotePinch == null) {
            break missingId;
         }

         return new PanPinchBinding((LinearLayout) rootView, container, enableOneFingerPan,
             onscreenRemotePinch);
      }
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
