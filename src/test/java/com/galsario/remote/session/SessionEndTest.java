package com.galsario.remote.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.JNILib2;
import com.galsario.remote.session.builder.Session;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A running session ends by the user's choice or by the engine, and the screen goes with it.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionEndTest extends SessionScreenTestBase {

    @Test
    public void backAndConfirmEndsTheSessionAndCloses() throws Exception {
        SessionFragment2 live = openLive(officePc());
        long id = live.getArguments().getLong("INTENT_KEY_SESSION_ID");

        activity.onBackPressed();
        idleUntil(() -> dialog("SessionQuitTag") != null);
        ((AlertDialog) ((DialogFragment) dialog("SessionQuitTag")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        idleUntil(activity::isFinishing);
        assertNull(JNILib2.getConnection(id));
        // A disconnect the user asked for is not announced.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void sessionTheComputerEndsIsAnnouncedAndCloses() throws Exception {
        // The computer ends a session that has had no input for a second.
        JNILib2.HOSTS.put("c-101", new JNILib2.Host(null, false, 1, null, null));
        openLive(officePc());

        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return activity.isFinishing();
        });
        assertEquals(activity.getString(R.string.idle_timeout_notification), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostLinkIsAnnouncedAndTheScreenReconnects() throws Exception {
        SessionFragment2 live = openLive(officePc());

        JNILib2.getConnection(live.getArguments().getLong("INTENT_KEY_SESSION_ID")).drop(Session.DisconnectReason.DISCON_REASON_SOCKET_SSL);

        // The connecting screen may already have given way to the new live one when looked at.
        idleUntil(() -> screen() instanceof SessionFragment || screen() instanceof SessionFragment2 && screen() != live);
        assertEquals(activity.getString(R.string.session_disconnect_timeout), ShadowToast.getTextOfLatestToast());
        idleUntil(() -> screen() instanceof SessionFragment2 && screen() != live);
    }
}
