package com.galsario.remote.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.AccountItem;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.dialog.ProgressDialogFragment;
import com.galsario.remote.login2.LoginArgument;
import com.galsario.remote.login2.LoginOption;
import com.galsario.remote.service.ClientService;
import com.galsario.remote.session.builder.Session;

import cloud.CloudStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SessionSingleActivityTest {
    private CloudStandIn cloud;
    private RemoteApp app;

    @Before
    public void signInAndProvideTheService() throws Exception {
        cloud = CloudStandIn.start(0);
        // A remote computer is reached through the relay, which only a paid account may use.
        cloud.markPaid("alice@example.com");
        app = (RemoteApp) RuntimeEnvironment.getApplication();
        AccountItem account = new AccountItem.AccountItemBuilder()
                .setEmail("alice@example.com").setUserName("alice-pass").setServerUrl(cloud.getUrl()).build();
        app.getSettings().addStateListener(new LoginArgument.Builder()
                .account(account).option(new LoginOption.Builder().globalLookUp(false).build()).build());
        for (int i = 0; i < 100 && app.getSettings().isLoginNeeded(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The screen binds the client service; Robolectric hands it the service's own binder.
        ServiceController<ClientService> service = Robolectric.buildService(ClientService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ClientService.class),
                service.get().onBind(new Intent(app, ClientService.class)));
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void openedFromTheComputerListItConnectsThenShowsTheSession() throws Exception {
        // As MainActivity.onSessionRequested starts it for a computer of the list.
        ServerBean server = new ServerBean().setMacUid("c-101").setMacName("Office PC").setMacOnline(true)
                .setCategory(4).setSharedToken("share-101");
        SessionConfig config = new SessionConfig.SessionConfigBuilder().setSessionType(Session.SESSION_TYPE.DESKTOP).build();
        Intent intent = new Intent(app, SessionSingleActivity.class)
                .putExtra(ServerBean.class.getCanonicalName(), server)
                .putExtra(SessionConfig.class.getCanonicalName(), config);
        ActivityController<SessionSingleActivity> controller = Robolectric.buildActivity(SessionSingleActivity.class, intent);
        final List<Class<?>> shown = new ArrayList<>();
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
                shown.add(f.getClass());
            }
        }, false);

        SessionSingleActivity activity = controller.setup().get();
        for (int i = 0; i < 50 && !(activity.getSupportFragmentManager().findFragmentById(R.id.session_layout) instanceof SessionFragment2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        // The connecting screen came first, then the live session with the remote picture.
        assertEquals(SessionFragment.class, shown.get(0));
        assertTrue(shown.contains(ProgressDialogFragment.class));
        Fragment live = activity.getSupportFragmentManager().findFragmentById(R.id.session_layout);
        assertTrue(live instanceof SessionFragment2);
        assertTrue(((ViewGroup) live.getView().findViewById(R.id.session_video)).getChildCount() > 0);
    }
}
