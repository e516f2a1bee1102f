/*
 * Binds the views of the portal forgot-password layout. inflate creates the layout and then
 * delegates to bind, which resolves the seven child views by ID and returns them in one object;
 * bind can also be used alone on a root inflated elsewhere. A missing child view raises
 * NullPointerException naming its ID, and the root must be a ConstraintLayout for the final cast
 * to succeed.
 */
package com.galsario.remote.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.galsario.enterprise.CACHATTO2.R;

public final class ForgotPasswordBinding {
  private final ConstraintLayout rootView;

  public final ConstraintLayout innerLayout;

  public final ImageView logoImage;

  public final Button forgotButton;

  public final TextView contentText;

  public final TextInputLayout emailWrapper;

  public final ProgressBar progressBar;

  public final TextView titleText;

  private ForgotPasswordBinding(
      ConstraintLayout rootView,
      ConstraintLayout innerLayout,
      ImageView logoImage,
      Button forgotButton,
      TextView contentText,
      TextInputLayout emailWrapper,
      ProgressBar progressBar,
      TextView titleText
  ) {
    this.rootView = rootView;
    this.innerLayout = innerLayout;
    this.logoImage = logoImage;
    this.forgotButton = forgotButton;
    this.contentText = contentText;
    this.emailWrapper = emailWrapper;
    this.progressBar = progressBar;
    this.titleText = titleText;
  }

  /**
   * Returns the root layout that bind received as the whole inflated view.
   */
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The layout is always inflated with attachToRoot false, so the parent only supplies layout
   * parameters. When attachToParent is true the view is added by hand, which needs a non-null
   * parent. bind then receives the layout's own root rather than the parent.
   */
  public static ForgotPasswordBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_portal_forgot_pwd, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks run in the order below and stop at the first null, so only one missing ID is reported
   * even if several are absent.
   */
  public static ForgotPasswordBinding bind(View rootView) {
    // Looks up each required child view; the first missing one is reported.
    int id;
    missingId: {
      id = R.id.inner_constraint;
      ConstraintLayout innerLayout = (ConstraintLayout) rootView.findViewById(id);
      if (innerLayout == null) {
        break missingId;
      }

      id = R.id.logo_image;
      ImageView logoImage = (ImageView) rootView.findViewById(id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.portal_forgot_button;
      Button forgotButton = (Button) rootView.findViewById(id);
      if (forgotButton == null) {
        break missingId;
      }

      id = R.id.portal_forgot_content;
      TextView contentText = (TextView) rootView.findViewById(id);
      if (contentText == null) {
        break missingId;
      }

      id = R.id.portal_forgot_email_edit_wrapper;
      // Binds the Material TextInputLayout wrapper; no field here refers to the edit text inside
      // it.
      TextInputLayout emailWrapper = (TextInputLayout) rootView.findViewById(id);
      if (emailWrapper == null) {
        break missingId;
      }

      id = R.id.portal_forgot_progress;
      ProgressBar progressBar = (ProgressBar) rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.portal_forgot_title;
      TextView titleText = (TextView) rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      return new ForgotPasswordBinding((ConstraintLayout) rootView, innerLayout, logoImage,
          forgotButton, contentText, emailWrapper, progressBar, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
