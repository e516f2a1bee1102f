/*
 * Holds typed references to the child views of a certificate-detail layout, so callers reach each
 * view through a field instead of repeated lookups. Instances come only from the static bind,
 * which resolves every view by ID from an already-inflated root and passes them to the private
 * constructor. If any lookup returns null, bind stops and throws NullPointerException naming the
 * missing ID, so a finished binding never holds a null field.
 */
package com.galsario.remote.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsario.enterprise.CACHATTO2.R;

public final class CertDetailBinding {
  /**
   * Root passed to bind, kept as the LinearLayout it was cast to.
   */
  private final LinearLayout rootView;

  public final Spinner certSpinner;

  public final ScrollView detailLayout;

  public final TextView errorText;

  public final TextView expiresOnText;

  public final TextView fingerprintSha1Text;

  public final TextView fingerprintSha256Text;

  public final TextView ignoreText;

  public final TextView issuedByText;

  public final TextView issuedOnText;

  public final TextView issuedToText;

  public final TextView serialNumberText;

  public final TextView showDetailText;

  /**
   * Private so that instances come only from bind, after every view has been checked for null.
   */
  private CertDetailBinding(
      LinearLayout rootView,
      Spinner certSpinner,
      ScrollView detailLayout,
      TextView errorText,
      TextView expiresOnText,
      TextView fingerprintSha1Text,
      TextView fingerprintSha256Text,
      TextView ignoreText,
      TextView issuedByText,
      TextView issuedOnText,
      TextView issuedToText,
      TextView serialNumberText,
      TextView showDetailText
  ) {
    this.rootView = rootView;
    this.certSpinner = certSpinner;
    this.detailLayout = detailLayout;
    this.errorText = errorText;
    this.expiresOnText = expiresOnText;
    this.fingerprintSha1Text = fingerprintSha1Text;
    this.fingerprintSha256Text = fingerprintSha256Text;
    this.ignoreText = ignoreText;
    this.issuedByText = issuedByText;
    this.issuedOnText = issuedOnText;
    this.issuedToText = issuedToText;
    this.serialNumberText = serialNumberText;
    this.showDetailText = showDetailText;
  }

  /**
   * Walks the IDs in a fixed order, and id always holds the ID being checked, so a null lookup
   * breaks out of the labelled block with id naming that view. Example: if cert_spinner is found
   * but detail_layout is not, the message names detail_layout and no later view is looked up.
   */
  public static CertDetailBinding bind(View rootView) {
    // Looks up each required child view; the first missing one is reported.
    int id;
    missingId: {
      id = R.id.cert_spinner;
      Spinner certSpinner = (Spinner) rootView.findViewById(id);
      if (certSpinner == null) {
        break missingId;
      }

      id = R.id.detail_layout;
      ScrollView detailLayout = (ScrollView) rootView.findViewById(id);
      if (detailLayout == null) {
        break missingId;
      }

      id = R.id.error;
      TextView errorText = (TextView) rootView.findViewById(id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.expires_on;
      TextView expiresOnText = (TextView) rootView.findViewById(id);
      if (expiresOnText == null) {
        break missingId;
      }

      id = R.id.fingerprint_sha1;
      TextView fingerprintSha1Text = (TextView) rootView.findViewById(id);
      if (fingerprintSha1Text == null) {
        break missingId;
      }

      id = R.id.fingerprint_sha256;
      TextView fingerprintSha256Text = (TextView) rootView.findViewById(id);
      if (fingerprintSha256Text == null) {
        break missingId;
      }

      id = R.id.ignore_text;
      TextView ignoreText = (TextView) rootView.findViewById(id);
      if (ignoreText == null) {
        break missingId;
      }

      id = R.id.issued_by;
      TextView issuedByText = (TextView) rootView.findViewById(id);
      if (issuedByText == null) {
        break missingId;
      }

      id = R.id.issued_on;
      TextView issuedOnText = (TextView) rootView.findViewById(id);
      if (issuedOnText == null) {
        break missingId;
      }

      id = R.id.issued_to;
      TextView issuedToText = (TextView) rootView.findViewById(id);
      if (issuedToText == null) {
        break missingId;
      }

      id = R.id.serial_number;
      TextView serialNumberText = (TextView) rootView.findViewById(id);
      if (serialNumberText == null) {
        break missingId;
      }

      id = R.id.show_detail;
      TextView showDetailText = (TextView) rootView.findViewById(id);
      if (showDetailText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout; it runs only after
      // all twelve child lookups have succeeded.
      return new CertDetailBinding((LinearLayout) rootView, certSpinner, detailLayout, errorText,
          expiresOnText, fingerprintSha1Text, fingerprintSha256Text, ignoreText, issuedByText,
          issuedOnText, issuedToText, serialNumberText, showDetailText);
    }
    // getResourceName turns the numeric ID into its package:type/entry form for the message; the
    // label and this local share a name but live in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
