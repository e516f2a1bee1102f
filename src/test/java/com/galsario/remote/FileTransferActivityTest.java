package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.JNILib2;
import com.galsario.remote.session.builder.FileTransferSession;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FileTransferActivityTest extends FileScreenTestBase {

    @Test
    public void opensOnThisDeviceBesideTheRemoteComputerTab() throws Exception {
        FileTransferActivity activity = open(computer("c-101"));

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.bottom_nav_local_title), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.bottom_nav_remote_title), tabs.getTabAt(1).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals("Office PC", activity.getSupportActionBar().getTitle().toString());
        assertEquals(activity.getString(R.string.internal_storage), names(browser("MAIN_FRAGMENT_LOCAL_FILE")).get(0));

        tab(1);
        assertTrue(browser("MAIN_FRAGMENT_REMOTE_FILE").isVisible());
        assertTrue(browser("MAIN_FRAGMENT_LOCAL_FILE").isHidden());
    }

    @Test
    public void withoutStorageAccessThePanelAsksAgainThenSendsToTheSettings() throws Exception {
        ServerBean server = computer("c-101");
        screen = Robolectric.buildActivity(FileTransferActivity.class, new Intent(app, FileTransferActivity.class)
                .putExtra(ServerBean.class.getCanonicalName(), server)).setup();
        FileTransferActivity activity = screen.get();
        ShadowActivity shown = shadowOf(activity);
        View panel = activity.findViewById(R.id.no_permission_view_container);
        View files = activity.findViewById(R.id.fragment_container);
        ShadowActivity.PermissionsRequest asked = shown.getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        // Refused once: the panel explains, and its button asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, files.getVisibility());
        activity.findViewById(R.id.permission_grant_button).performClick();
        assertNotSame(asked, shown.getLastRequestedPermission());
        asked = shown.getLastRequestedPermission();

        // Refused for good: the button opens the app's settings, where the user allows it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        activity.findViewById(R.id.permission_grant_button).performClick();
        Intent settings = shown.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
        screen.pause().stop();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.restart().start().resume();
        idle();

        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, files.getVisibility());
        assertEquals(activity.getString(R.string.internal_storage), names(browser("MAIN_FRAGMENT_LOCAL_FILE")).get(0));
    }

    @Test
    public void aRefusedConnectionShowsWhyAndReconnects() throws Exception {
        JNILib2.HOSTS.put("c-101", new JNILib2.Host(null, true, 0, null, null));
        FileTransferActivity activity = open(computer("c-101"));
        tab(1);
        FileBrowserFragment remote = browser("MAIN_FRAGMENT_REMOTE_FILE");
        TextView message = remote.getView().findViewById(R.id.message);
        Button reconnect = remote.getView().findViewById(R.id.cancel);
        // The computer is busy: the screen says so, and once the user has read it the panel offers to
        // connect again.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("DIALOG_CONNECTION_FAILURE_TAG") != null);
        assertEquals(activity.getString(R.string.prompt_streamer_occupied_content),
                ((TextView) dialog("DIALOG_CONNECTION_FAILURE_TAG").findViewById(android.R.id.message)).getText().toString());
        dialog("DIALOG_CONNECTION_FAILURE_TAG").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> activity.getString(R.string.reconnect).equals(reconnect.getText().toString()));
        assertEquals(View.VISIBLE, remote.getView().findViewById(R.id.panel).getVisibility());
        assertEquals(activity.getString(R.string.connect_failed), message.getText().toString());

        JNILib2.HOSTS.clear();
        reconnect.performClick();
        idleUntil(() -> names(remote).contains("remote-disk"));
        assertEquals(View.GONE, remote.getView().findViewById(R.id.panel).getVisibility());
    }

    @Test
    public void backInTheForegroundTheScreenKeepsItsSessionAndStartsNoOther() throws Exception {
        FileTransferActivity activity = open(computer("c-101"));
        idleUntil(() -> activity.getCurrentSession() != null);
        idle();
        FileTransferSession live = activity.getCurrentSession();
        long started = live.serverBean.getTimestamp();

        screen.pause().stop();
        screen.restart().start().resume();
        // A second start would be answered with the running session, and its start recorded again.
        long settled = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > settled);

        assertEquals(started, live.serverBean.getTimestamp());
    }
}
