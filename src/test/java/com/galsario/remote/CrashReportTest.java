package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.galsario.enterprise.CACHATTO2.R;

import java.time.Duration;

import org.acra.ACRA;
import org.acra.dialog.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.slf4j.LoggerFactory;

/**
 * Crash reports as RemoteApp configures ACRA: a toast, a dialog that asks to send, and a mail to
 * support that carries the newest log of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void aCrashIsToastedAskedForAndMailedWithTheLog() throws Exception {
        RemoteApp app = (RemoteApp) RuntimeEnvironment.getApplication();
        LoggerFactory.getLogger("ST-Main").info("last words before the crash");
        // ACRA attaches the newest log there is when the app starts: the next start has this one.
        new RemoteApp().attachBaseContext(app.getBaseContext());
        // the device's mail app
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);

        Thread crash = new Thread(() -> ACRA.getErrorReporter().handleException(new IllegalStateException("boom")));
        crash.start();
        for (int i = 0; i < 60 && crash.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            crash.join(100);
        }
        assertEquals(app.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());

        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportDialog.class.getName(), ask.getComponent().getClassName());
        Robolectric.buildActivity(CrashReportDialog.class, ask).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.crash_dialog_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent mail = null;
        for (int i = 0; i < 400 && mail == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            mail = shadowOf(app).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(app.getSupportEmail(), mail.getData().getSchemeSpecificPart());
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report.contains("java.lang.IllegalStateException: boom"));
        assertTrue(report.contains("last words before the crash"));
    }
}
