package com.galsario.remote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import com.galsario.remote.JNILib2;
import com.galsario.remote.session.builder.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The device clipboard and a desktop session's remote clipboard follow each other, without sending
 * the remote text back.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardSyncTest extends EngineTestBase {

    @Test
    public void deviceAndRemoteClipboardsFollowEachOther() throws Exception {
        signIn("alice@example.com", "alice-pass", true);
        bindService();
        long id = proxy.connectSession(computer("c-101"), desktop());
        idleUntil(() -> phases.contains("FINISH"));
        Session session = proxy.getSession(id);
        proxy.resumeSession(id);
        idleUntil(() -> session.status == Session.SessionStatus.STATUS_SESSION_RESUME);
        JNILib2.Connection remote = JNILib2.getConnection(id);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        clipboard.setPrimaryClip(ClipData.newRawUri("photo", Uri.parse("content://photos/1")));
        clipboard.setPrimaryClip(ClipData.newPlainText("notes", "from the phone"));
        idleUntil(() -> remote.sent.contains("from the phone"));
        assertFalse(remote.sent.contains("null"));

        remote.remoteClipboardChanged("from the computer");
        idleUntil(() -> "from the computer".equals(String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText())));
        assertEquals("galsario" + id, clipboard.getPrimaryClip().getDescription().getLabel().toString());
        assertFalse(remote.sent.contains("from the computer"));
    }
}
