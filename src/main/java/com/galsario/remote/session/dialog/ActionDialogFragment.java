/*
 * Shows a bottom-docked, full-width sheet with two choices and reports the choice through
 * ActionListener. The caller sets arguments holding an int "type" and calls setListener before the
 * user taps. onCreateDialog inflates the binding, shapes the window and wires both buttons, and
 * onStart adjusts the inflated root. Each button handler calls its listener method first, then
 * removes the fragment through the activity's fragment manager.
 */
package com.galsario.remote.session.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.layout.SessionEnterCredentialOptionBinding;
import com.galsario.remote.utils.ViewUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bottom-anchored, full-width dialog with two choices. Each click passes the int "type" from the
 * bundle returned by getArguments() to the listener, then removes this fragment.
 */
public class ActionDialogFragment extends androidx.fragment.app.DialogFragment {

    private static final Logger logger = LoggerFactory.getLogger("ST-View");
    /**
     * Created in onCreateDialog; onStart and the click handlers read it, so it is null until the
     * dialog is first built.
     */
    private SessionEnterCredentialOptionBinding binding;
    /**
     * Kept only in a field, not in arguments or saved state, so a fragment the system recreates
     * has no listener until setListener is called again.
     */
    private ActionListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        /**
         * Init views
         */
        binding = SessionEnterCredentialOptionBinding.inflate(getLayoutInflater());

        // The theme style goes to the builder; the window attributes set below then force full
        // width and content height.
        Dialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.BottomFullWidthDialog)
                .setView(binding.getRoot())
                .create();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams window_params = window.getAttributes();
        window_params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window_params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(window_params);

        setClickListeners();

        return dialog;
    }

    @Override
    public void onStart() {
        // The root is adjusted before super.onStart(), which is where DialogFragment shows the
        // dialog.
        ViewUtils.adjustView(binding.getRoot());
        super.onStart();
    }

    private void setClickListeners() {

        binding.enterByTechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When listener or arguments are null, a click does nothing and the dialog
                // stays open.
                if (listener != null) {
                    if (getArguments() != null) {
                        // A missing "type" key yields -1, which is passed to the listener
                        // unchanged.
                        int type = getArguments().getInt("type", -1);
                        // The listener runs before removal, so it still sees the fragment
                        // attached.
                        listener.onConfirm(type);

                        // An exception from removal, such as committing after the activity has
                        // saved its state, is logged and swallowed; onConfirm has already run
                        // either way.
                        try {
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .remove(ActionDialogFragment.this)
                                    .commit();

                        } catch (Exception e) {
                            logger.error("dismiss dialog exception:\n", e);
                        }

                    }
                }
            }
        });

        binding.enterByRemoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (getArguments() != null) {
                        int type = getArguments().getInt("type", -1);
                        // Same flow as the other button, but it calls onDecline.
                        listener.onDecline(type);

                        try {
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .remove(ActionDialogFragment.this)
                                    .commit();

                        } catch (Exception e) {
                            logger.error("dismiss dialog exception:\n", e);
                        }
                    }
                }
            }
        });
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public interface ActionListener {
        void onConfirm(int type);

        void onDecline(int type);
    }
}
