/*
 * Hosts a HintDialog as a frameless full-screen fragment. onCreate fixes the style and records the
 * orientation. onCreateDialog builds the dialog from the multi-touch flag and server type in the
 * arguments. onStart makes the window full-screen and transparent and restores dialog state from
 * those arguments, and onConfigurationChanged resumes the pager and restores state when the
 * orientation actually changes.
 */
package com.galsario.remote.session.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.session.hint.HintDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionDialogFragment extends androidx.fragment.app.DialogFragment
{
    private static final Logger logger = LoggerFactory.getLogger("ST-Main");

    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    public SessionDialogFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        logger.trace("");

        super.onCreate(savedInstanceState);
        // style 2: no frame
        setStyle(STYLE_NO_FRAME, R.style.AppTheme_Fullscreen);

        Configuration configuration = getResources().getConfiguration();
        // Baseline compared in onConfigurationChanged and updated there on each real orientation
        // change.
        orientation = configuration.orientation;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        logger.trace("");

        Bundle bundle = getArguments();
        boolean flag = false;
        // This default applies only when arguments are null; a bundle lacking "KEY_SERVER_TYPE"
        // gives 0.
        int i = 65535;
        if (null != bundle)
        {
            flag = bundle.getBoolean("KEY_ENABLE_MULTITOUCH");
            i = bundle.getInt("KEY_SERVER_TYPE");
        }

        return new HintDialog(getActivity(), flag, i);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // safety check
        final Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Reapplied on every onStart(), so the full-screen, transparent window is restored
            // each time.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        }
        if (getDialog() != null)
        {
            HintDialog sessionDialog = (HintDialog) getDialog();
            // State is restored from the same arguments bundle that onCreateDialog read to build
            // the dialog.
            sessionDialog.restoreState(getArguments());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Configuration changes that keep the same orientation leave the dialog untouched.
        if (orientation != newConfig.orientation)
        {
            orientation = newConfig.orientation;
            HintDialog sessionDialog = (HintDialog) getDialog();
            sessionDialog.resumePager();
            sessionDialog.restoreState(getArguments());
        }
    }
}
