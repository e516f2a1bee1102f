package com.galsario.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.preference.SettingsTestSupport;
import com.galsario.remote.session.SessionSingleActivity;
import com.galsario.remote.session.builder.Session;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Opening a file, and the screen's menu: the background timeout setting, minimize, close with the
 * quit dialog and the switch to the remote desktop.
 */
@RunWith(RobolectricTestRunner.class)
public class FileScreenMenuTest extends FileScreenTestBase {

    @Test
    public void opensARemoteFileFromItsCopyAndTellsWhenNothingOpensALocalOne() throws Exception {
        Files.write(new File(disk, "report.txt").toPath(), "remote".getBytes());
        new File(storage, "Docs").mkdirs();
        Files.write(new File(storage, "Docs/note.xyz").toPath(), "local".getBytes());
        FileBrowserFragment remote = openRemote(computer("c-101"));
        openRow(remote, "remote-disk", "report.txt");
        SettingsTestSupport.forgetFileProviderRoots();

        row(remote, "report.txt").performClick();
        idleUntil(() -> shadowOf(screen.get()).peekNextStartedActivity() != null);
        Intent view = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content://" + app.getPackageName() + ".provider/cache/report.txt", view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals("remote".getBytes(), Files.readAllBytes(new File(app.getCacheDir(), "report.txt").toPath()));

        tab(0);
        FileBrowserFragment local = browser("MAIN_FRAGMENT_LOCAL_FILE");
        openRow(local, app.getString(R.string.internal_storage), "Docs");
        openRow(local, "Docs", "note.xyz");
        shadowOf(app).checkActivities(true);
        row(local, "note.xyz").performClick();
        assertEquals(app.getString(R.string.no_open_file_activity_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMinimizedSessionEndsAfterTheBackgroundTimeoutSet() throws Exception {
        ServerBean server = computer("c-101");
        openRemote(server);
        Session session = screen.get().getCurrentSession();

        menu(R.id.menu_settings);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) screen.get().getSupportFragmentManager().findFragmentByTag("SETTING");
        settings.findPreference("SP_KEY_RUN_BACKGROUND_FILE").performClick();
        idle();
        AlertDialog choices = (AlertDialog) ((DialogFragment) settings.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        shadowOf(choices.getListView()).performItemClick(0);
        idle();
        screen.get().findViewById(androidx.appcompat.R.id.action_mode_close_button).performClick();
        idle();

        menu(R.id.menu_minimize);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        screen = null;
        idle();
        assertEquals(Session.SessionStatus.STATUS_SESSION_PAUSED, session.status);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals(Session.SessionStatus.STATUS_SESSION_PAUSED, session.status);
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return session.status == Session.SessionStatus.STATUS_SESSION_STOP;
        });
        assertEquals(Session.DisconnectReason.DISCON_REASON_BACKGROUND, session.disconnectReason);
    }

    @Test
    public void closeAsksFirstThenEndsTheSession() throws Exception {
        openRemote(computer("c-101"));
        Session session = screen.get().getCurrentSession();

        menu(R.id.menu_close);
        dialog("SessionQuitTag").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(screen.get().isFinishing());
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("SessionQuitTag"));

        menu(R.id.menu_close);
        dialog("SessionQuitTag").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> screen.get().isFinishing());
        assertEquals(Session.SessionStatus.STATUS_SESSION_STOP, session.status);
    }

    @Test
    public void openedFromTheDesktopSessionItSwitchesBack() throws Exception {
        // As SessionFragment2.startFileTransfer opens it from the session's toolbar.
        openRemote(open(new Intent(app, FileTransferActivity.class)
                .putExtra(ServerBean.class.getCanonicalName(), computer("c-101"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION)));

        menu(R.id.menu_remote_session);
        Intent desktop = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(SessionSingleActivity.class.getName(), desktop.getComponent().getClassName());
        assertEquals("c-101", ((ServerBean) desktop.getSerializableExtra(ServerBean.class.getCanonicalName())).getMacUid());
        assertTrue(screen.get().isFinishing());
    }
}
