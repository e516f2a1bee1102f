/*
 * Shows a full-screen, transparent progress overlay with a message and an optional cancel button,
 * built in onCreateView from the message, NegativeButton and id arguments. A click on that button
 * notifies the cancel listener and then the callback, both with the id from the arguments. The
 * fragment marks itself not cancelable. It runs ViewUtils.prepareView on the dialog's decor view
 * when the dialog is shown and ViewUtils.releaseView on a cancel click. setMessage changes the
 * text once the view exists.
 */
package com.galsario.remote.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.ActionCallback;
import com.galsario.remote.utils.ViewUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressDialogFragment extends DialogFragment {
    private static final Logger LOG = LoggerFactory.getLogger("ST-View");

    /**
     * Receives the id from the arguments on a cancel-button click or in onCancel.
     */
    public interface CancelListener {
        void onCancelled(long id);
    }

    private TextView messageView;
    private Button cancelButton = null;
    private ActionCallback callback;
    private CancelListener cancelListener;
    /**
     * Taken from the id argument in onCreateView; it is 0 when the key is absent.
     */
    private long id;

    public void setCallback(ActionCallback callback) {
        this.callback = callback;
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame plus the fullscreen theme; onStart then stretches the window and clears its
        // background.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_Fullscreen);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getArguments().getString("title");
        String message = getArguments().getString("message");
        String buttonTitle = getArguments().getString("NegativeButton");
        id = getArguments().getLong("id");

        // Inflated without a parent, so size attributes on the layout's root are not applied;
        // onStart sets the window size instead.
        View progressLayout = inflater.inflate(R.layout.connection_progress, null);
        messageView = (TextView) progressLayout.findViewById(R.id.message);
        messageView.setText(message);

        cancelButton = (Button) progressLayout.findViewById(R.id.cancel);
        // Null or empty NegativeButton text hides the button, leaving no control in the dialog for
        // cancelling.
        if (TextUtils.isEmpty(buttonTitle)) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(buttonTitle);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LOG.trace("");
                    final Dialog dialog = getDialog();
                    if (dialog != null) {
                        // Pairs with prepareView in the show listener and runs before both
                        // notifications.
                        ViewUtils.releaseView(dialog.getWindow().getDecorView());
                    }
                    if (cancelListener != null) {
                        cancelListener.onCancelled(id);
                    }
                    if (callback != null) {
                        callback.onAction(id);
                    }
                }
            });
        }
        // Not cancelable, so back presses and outside touches neither dismiss the dialog nor reach
        // onCancel.
        setCancelable(false);
        return progressLayout;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancelled(id);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // The listener calls prepareView on the decor view each time the dialog window is
            // shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface shownDialog) {
                    ViewUtils.prepareView(dialog.getWindow().getDecorView());
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Done in onStart because the window exists only after the dialog is created.
            // MATCH_PARENT in both directions with a transparent background makes the layout cover
            // the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void setMessage(String msg) {
        // Before onCreateView runs, messageView is null and the new text is dropped.
        if (messageView != null) {
            messageView.setText(msg);
        }
    }
}
