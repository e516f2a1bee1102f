package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.login2.LoginArgument;
import com.galsario.remote.login2.LoginOption;
import com.galsario.remote.login2.RemoteSession;
import com.galsario.remote.service.ClientService;
import com.galsario.remote.session.builder.Session;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class FileTransferActivityTest {
    private CloudStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start(0);
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** Signs in as the sign-in screen does before the computer list opens. */
    private void signIn(RemoteApp app) throws InterruptedException {
        AccountItem account = new AccountItem.AccountItemBuilder().setEmail("alice@example.com")
                .setUserName("alice-pass").setServerUrl(cloud.getUrl()).build();
        app.getSettings().addStateListener(new LoginArgument.Builder().account(account)
                .option(new LoginOption.Builder().globalLookUp(false).build()).build());
        long end = System.currentTimeMillis() + 20000;
        while (app.getSettings().getState() != RemoteSession.SessionState.ST_LOGGED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(RemoteSession.SessionState.ST_LOGGED, app.getSettings().getState());
    }

    @Test
    public void opensOnThisDeviceBesideTheRemoteComputerTab() throws Exception {
        RemoteApp app = (RemoteApp) RuntimeEnvironment.getApplication();
        signIn(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ClientService service = Robolectric.buildService(ClientService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ClientService.class),
                service.onBind(new Intent(app, ClientService.class)));

        // As MainActivity.onSessionRequested starts it for a computer of the list.
        ServerBean server = new ServerBean().setMacName("Office PC").setMacUid("c-101");
        Intent intent = new Intent().setClassName(app, "com.galsario.remote.FileTransferActivity");
        intent.putExtra(ServerBean.class.getCanonicalName(), server);
        intent.putExtra(SessionConfig.class.getCanonicalName(),
                new SessionConfig.SessionConfigBuilder().setSessionType(Session.SESSION_TYPE.FILE_TRANSFER).build());
        FileTransferActivity activity = Robolectric.buildActivity(FileTransferActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.bottom_nav_local_title), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.bottom_nav_remote_title), tabs.getTabAt(1).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals("Office PC", activity.getSupportActionBar().getTitle().toString());

        RecyclerView files = activity.findViewById(R.id.file_view);
        files.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        files.layout(0, 0, 480, 800);
        TextView firstName = files.getChildAt(0).findViewById(R.id.file_name);
        assertEquals(activity.getString(R.string.internal_storage), firstName.getText().toString());

        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT_REMOTE_FILE").isVisible());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT_LOCAL_FILE").isHidden());
    }
}
