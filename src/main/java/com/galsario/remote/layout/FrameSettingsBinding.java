/*
 * Holds typed references to the views of a settings panel whose root is a LinearLayout: a frame
 * name label, a frame-rate row, an orientation-lock toggle and a separator. The static bind method
 * is the only way to build one. It resolves each child by resource id and either returns a fully
 * filled binding or throws, naming the first id it could not find.
 */
package com.galsario.remote.layout;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galsario.enterprise.CACHATTO2.R;

public final class FrameSettingsBinding {
   @NonNull
   private final LinearLayout rootView;

   @NonNull
   public final TextView frameName;

   @NonNull
   public final LinearLayout frameRate;

   @NonNull
   public final CheckedTextView lockOrientation;

   @NonNull
   public final View separator;

   private FrameSettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView frameName,
       @NonNull View separator, @NonNull CheckedTextView lockOrientation,
       @NonNull LinearLayout frameRate) {
      this.rootView = rootView;
      this.frameName = frameName;
      this.frameRate = frameRate;
      this.lockOrientation = lockOrientation;
      this.separator = separator;
   }

   @NonNull
   public LinearLayout getRoot() {
      return rootView;
   }

   @NonNull
   public static FrameSettingsBinding bind(@NonNull View rootView) {
      // id is declared outside the labeled block so that after a break it still holds the id whose
      // lookup failed. For example, if tob_settings_lock_orientation is absent, the first two
      // lookups succeed and the message names that id.
      int id;
      missingId: {
         id = R.id.frame_name;
         TextView frameName = rootView.findViewById(id);
         if (frameName == null) {
            break missingId;
         }

         id = R.id.line;
         View separator = rootView.findViewById(id);
         if (separator == null) {
            break missingId;
         }

         id = R.id.tob_settings_lock_orientation;
         CheckedTextView lockOrientation = rootView.findViewById(id);
         if (lockOrientation == null) {
            break missingId;
         }

         id = R.id.tob_view_frame_rate;
         LinearLayout frameRate = rootView.findViewById(id);
         if (frameRate == null) {
            break missingId;
         }

         // The cast assumes the passed view is the LinearLayout root itself; any other view type
         // fails here with ClassCastException instead of the missing-id error.
         return new FrameSettingsBinding((LinearLayout) rootView, frameName, separator, lockOrientation,
             frameRate);
      }
      // Reached only through a break; getResourceName turns the numeric id into its full resource
      // name for the message.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
