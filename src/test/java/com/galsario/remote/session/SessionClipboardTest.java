package com.galsario.remote.session;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.galsario.remote.JNILib2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * While the session screen shows, the phone's and the remote computer's clipboards follow each
 * other.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionClipboardTest extends SessionScreenTestBase {

    @Test
    public void clipboardsFollowEachOtherWhileTheSessionShows() throws Exception {
        SessionFragment2 live = openLive(officePc());
        JNILib2.Connection remote = JNILib2.getConnection(live.getArguments().getLong("INTENT_KEY_SESSION_ID"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        clipboard.setPrimaryClip(ClipData.newPlainText("notes", "from the phone"));
        idleUntil(() -> remote.sent.contains("from the phone"));

        remote.remoteClipboardChanged("from the computer");
        idleUntil(() -> "from the computer".equals(String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText())));
    }
}
