/*
 * Shows a prompt with login and cancel buttons near the bottom of a parent layout, with an
 * optional account line. The caller sets the two listeners through the chaining setters, then
 * calls showAccount. Either button runs its listener and then removes the prompt through hide. The
 * inflated view is kept in one field, so repeated showAccount calls reuse it. hide clears that
 * field, so the next call inflates and attaches a fresh copy.
 */
package com.galsario.remote.session;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.session.control.AutoLoginManager;
import com.galsario.remote.utils.ViewUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Auto login view.
 */
public class AutoLoginView {
    private static final Logger logger = LoggerFactory.getLogger("ST-View");

    private View.OnClickListener loginListener;
    private View.OnClickListener cancelListener;
    /**
     * Null while nothing is attached; it also serves as the flag that tells showAccount whether it
     * must inflate and add a new view.
     */
    private View autoLoginView;

    /**
     * Login button's listener.
     * @param listener listener
     * @return {@link AutoLoginView}
     */
    public AutoLoginView setLoginListener(View.OnClickListener listener){
        loginListener = listener;
        return this;
    }

    /**
     * Cancel button's listener.
     * @param listener listener
     * @return {@link AutoLoginView}
     */
    public AutoLoginView setCancelListener(View.OnClickListener listener){
        cancelListener = listener;
        return this;
    }

    /**
     * Show auto login view on corresponding parent view.
     * @param context context
     * @param accountEmail account email
     * @param parent corresponding parent view
     */
    public void showAccount(Context context, String accountEmail, final ViewGroup parent){
        logger.trace("account:{}", accountEmail);

        // Inflating, wiring listeners and attaching happen once per shown view; later calls made
        // while it is attached only refresh the account text. The click handlers keep the parent
        // from this first call, so they remove the view from that parent even if a later call
        // passes another one.
        if (autoLoginView == null) {
            autoLoginView = LayoutInflater.from(context).inflate(R.layout.session_auto_login, null);

            Button loginBtn = (Button) autoLoginView.findViewById(R.id.btn_login);
            loginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logger.trace("Login");
                    if (loginListener != null) {
                        loginListener.onClick(view);
                    }
                    // Auto login is enabled only on the login path, after the caller's listener
                    // has run; the cancel path skips this step.
                    AutoLoginManager.getInstance().setEnabled(true);
                    hide(parent);
                }
            });

            Button cancelBtn = (Button) autoLoginView.findViewById(R.id.btn_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.trace("Cancel");
                    if (cancelListener != null) {
                        cancelListener.onClick(v);
                    }
                    hide(parent);
                }
            });

            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // 65 dp is converted to pixels for the current screen density so the gap above the
            // parent's bottom edge stays density independent.
            p.bottomMargin = ViewUtils.dpToPx(context, 65);
            p.addRule(RelativeLayout.CENTER_HORIZONTAL);
            p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            parent.addView(autoLoginView, p);
        }

        TextView accountInfoView = (TextView) autoLoginView.findViewById(R.id.auto_login_account_info);
        accountInfoView.setText(accountEmail);
        // An empty or null email leaves the visibility as it was, so the account line is only ever
        // switched to visible when there is text to show.
        if (!TextUtils.isEmpty(accountEmail)) {
            accountInfoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide auto login view.
     * @param parent corresponding parent view
     */
    public void hide(final ViewGroup parent) {
        logger.trace("");
        if (autoLoginView == null)
            return;
        // Removing the view and nulling the field together let showAccount start over; a second
        // hide returns early at the null check.
        parent.removeView(autoLoginView);
        autoLoginView = null;
    }

}
