package com.galsario.remote.session.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;

import com.galsario.remote.resources.ResourceIds;
import com.galsario.remote.session.hint.HintDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Same full-screen hint flow as MessageDialogFragment, but with a plain HintDialog and nothing
 * sent on dismissal.
 */
public class SessionDialogFragment extends androidx.fragment.app.c
{
    private static final Logger logger = LoggerFactory.getLogger("ST-Main");

    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    public SessionDialogFragment()
    {
    }

    @Override
    public void b(Bundle savedInstanceState)
    {

        logger.trace("");

        super.b(savedInstanceState);
        // style 2: no frame
        a(2, ResourceIds.style.AppTheme_Fullscreen);

        Configuration configuration = y().getConfiguration();
        orientation = configuration.orientation;
    }


    @Override
    public Dialog a(Bundle savedInstanceState)
    {
        logger.trace("");

        Bundle bundle = p();
        boolean flag = false;
        // 65535 applies only without a bundle. A bundle lacking the keys gives 0 and false.
        int i = 65535;
        if (null != bundle)
        {
            flag = bundle.getBoolean("KEY_ENABLE_MULTITOUCH");
            i = bundle.getInt("KEY_SERVER_TYPE");
        }

        return new HintDialog(t(), flag, i);
    }

    @Override
    public void k()
    {
        super.k();
        // safety check
        final Dialog dialog = g();
        if (dialog != null)
        {
            // Reapplied on every call to k(), so the full-screen, transparent window is restored
            // each time.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        }
        if (g() != null)
        {
            HintDialog sessionDialog = (HintDialog) g();
            // restoreState receives null when no bundle was supplied.
            sessionDialog.restoreState(p());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Only an actual orientation change resumes the pager and restores its state.
        if (orientation != newConfig.orientation)
        {
            orientation = newConfig.orientation;
            HintDialog sessionDialog = (HintDialog) g();
            sessionDialog.resumePager();
            sessionDialog.restoreState(p());
        }
    }
}
