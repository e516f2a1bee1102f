package com.galsario.remote.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.AppInfoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The touch hints show when a session starts until the user says not to show them again.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchHintsTest extends SessionScreenTestBase {

    @Test
    public void hintsShowUntilTheUserTurnsThemOff() throws Exception {
        SessionFragment2 live = openLive(officePc());
        idleUntil(() -> dialog("HintsDialogFragment") != null);
        Dialog hints = ((DialogFragment) dialog("HintsDialogFragment")).getDialog();

        ((CheckBox) hints.findViewById(R.id.hint_checkbox)).setChecked(true);
        hints.findViewById(R.id.hint_button).performClick();
        idleUntil(() -> dialog("HintsDialogFragment") == null);

        assertFalse(((AppInfoProvider) app).registerPreferenceListener(null).isHintsEnabled());
        // Switching the touch mode no longer shows its hint either.
        live.getView().findViewById(R.id.toolbar_gesture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog("SessionGestureToastDialogFragment"));
    }

    @Test
    public void theTouchModeHintHasADotForEachPage() throws Exception {
        SessionFragment2 live = openLive(officePc());
        idleUntil(() -> dialog("HintsDialogFragment") != null);
        ((DialogFragment) dialog("HintsDialogFragment")).getDialog().findViewById(R.id.hint_button).performClick();
        idleUntil(() -> dialog("HintsDialogFragment") == null);

        live.getView().findViewById(R.id.toolbar_gesture).performClick();
        idleUntil(() -> dialog("SessionGestureToastDialogFragment") != null);
        // back from another app, the hint of one touch mode is still one page
        controller.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog hint = ((DialogFragment) dialog("SessionGestureToastDialogFragment")).getDialog();
        assertEquals(1, ((ViewGroup) hint.findViewById(R.id.page_indicator)).getChildCount());
    }
}
