package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.session.SessionSingleActivity;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.utils.ActivityHelper;
import com.galsario.remote.utils.AppUtils;
import com.galsario.remote.utils.RecentSessionTracker;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The recent computers tab of MainActivity: the computers of earlier sessions on this device.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentComputersTabTest extends MainScreenTestBase {

    /** Signs in, records two earlier sessions as the session screens record them, opens the tab. */
    private void openRecent() {
        cloud.markPaid("alice@example.com");
        signIn("alice@example.com", "alice-pass");
        startMain();
        awaitThat(() -> ((RecyclerView) main.findViewById(R.id.remote_recycler_view)).getChildCount() == 2);
        for (String uid : new String[]{"c-101", "c-102"}) {
            RecentSessionTracker.getInstance(app).removeSessionId(uid, Session.SESSION_TYPE.DESKTOP);
            RecentSessionTracker.getInstance(app).removeSessionId(uid, Session.SESSION_TYPE.FILE_TRANSFER);
        }
        used("c-101", "Office PC", Session.SESSION_TYPE.DESKTOP, 2000);
        used("c-102", "Home Mac", Session.SESSION_TYPE.FILE_TRANSFER, 1000);
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(1).select();
        idle();
    }

    private void used(String uid, String name, Session.SESSION_TYPE type, long time) {
        ServerBean bean = new ServerBean().setMacUid(uid).setMacName(name).setSessionKey("alice@example.com")
                .setTimestamp(time);
        bean.setSessionType(type);
        bean.setRelayHost(AppUtils.getServerAddress(app));
        new ActivityHelper(app).getRepository().insertServer(bean);
    }

    private RecyclerView list() {
        return main.findViewById(R.id.live_recycler_view);
    }

    private List<String> recent() {
        idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            names.add(((TextView) list().getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return names;
    }

    private View recentRow(String name) {
        recent();
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.item_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void aRecentComputerConnectsWithTheKindOfSessionItHad() {
        openRecent();
        assertEquals(Arrays.asList("Office PC", "Home Mac"), recent());

        tap(recentRow("Home Mac"));
        Intent files = shadowOf(app).getNextStartedActivity();
        assertEquals(FileTransferActivity.class.getName(), files.getComponent().getClassName());
        assertEquals("c-102", ((ServerBean) files.getSerializableExtra(ServerBean.class.getCanonicalName())).getMacUid());

        tap(recentRow("Office PC"));
        Intent desktop = shadowOf(app).getNextStartedActivity();
        assertEquals(SessionSingleActivity.class.getName(), desktop.getComponent().getClassName());
    }

    @Test
    public void disconnectEndsTheSessionSomeoneRunsOnIt() {
        openRecent();
        View disconnect = recentRow("Office PC").findViewById(R.id.disconnect_button);
        assertEquals(View.VISIBLE, disconnect.getVisibility());
        assertEquals(View.GONE, recentRow("Home Mac").findViewById(R.id.disconnect_button).getVisibility());
        tap(disconnect);

        // The question names who is connected once the computer's details have come.
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String named = app.getString(R.string.force_disconnect_session_message, "dave@example.com");
        awaitThat(() -> named.equals(shadowOf(question).getMessage().toString()));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The list is refreshed a moment later, with no session on the computer.
        awaitThat(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return recentRow("Office PC").findViewById(R.id.disconnect_button).getVisibility() == View.GONE;
        });
    }

    @Test
    public void editModeDeletesTheCheckedComputers() {
        openRecent();
        shadowOf(main).clickMenuItem(R.id.menu_edit);
        idle();
        recentRow("Home Mac").findViewById(R.id.item_select_checkbox).performClick();
        main.findViewById(R.id.menu_clear).performClick();

        assertEquals(Arrays.asList("Office PC"), recent());
        assertNull(new ActivityHelper(app).getRepository()
                .findServerByType("alice@example.com", Session.SESSION_TYPE.FILE_TRANSFER, "c-102"));
    }
}
