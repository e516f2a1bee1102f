/*
 * Binds the two child views of the no-subscription layout, a message text and a learn-more button,
 * either by inflating that layout or from an existing root. inflate hands off to bind, which stops
 * at the first view it cannot find and throws NullPointerException with that view's resource name.
 */
package com.galsario.remote.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsario.enterprise.CACHATTO2.R;

public final class SosNoSubscriptionBinding {
  private final LinearLayout rootView;

  public final Button learnMoreButton;

  public final TextView subscriptionInvalidText;

  private SosNoSubscriptionBinding(
      LinearLayout rootView,
      Button learnMoreButton,
      TextView subscriptionInvalidText
  ) {
    this.rootView = rootView;
    this.learnMoreButton = learnMoreButton;
    this.subscriptionInvalidText = subscriptionInvalidText;
  }

  /**
   * Returns the LinearLayout root that bind cast and stored.
   */
  public LinearLayout getRootView() {
    return rootView;
  }

  /**
   * The view is attached with addView after inflating with attachToRoot false, so bind always
   * receives the layout root and never the parent.
   */
  public static SosNoSubscriptionBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_main_sos_no_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SosNoSubscriptionBinding bind(View rootView) {
    // Looks up each required child view; the first missing one is reported.
    int id;
    missingId: {
      // The text view is checked before the button, so it is the one named if both are missing.
      id = R.id.sos_subscription_invalid;
      TextView subscriptionInvalidText = (TextView) rootView.findViewById(id);
      if (subscriptionInvalidText == null) {
        break missingId;
      }

      id = R.id.sos_subscription_learn_more;
      Button learnMoreButton = (Button) rootView.findViewById(id);
      if (learnMoreButton == null) {
        break missingId;
      }

      return new SosNoSubscriptionBinding((LinearLayout) rootView, learnMoreButton,
          subscriptionInvalidText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
