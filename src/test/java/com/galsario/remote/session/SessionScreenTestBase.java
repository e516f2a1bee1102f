package com.galsario.remote.session;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.AccountItem;
import com.galsario.remote.JNILib2;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.bean.InputEvent;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.login2.LoginArgument;
import com.galsario.remote.login2.LoginOption;
import com.galsario.remote.service.ClientService;
import com.galsario.remote.session.builder.Session;

import cloud.CloudStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Signs alice in against the cloud stand-in, gives the screens the client service, and opens the
 * session screen for a computer as the computer list does.
 */
public abstract class SessionScreenTestBase {
    protected CloudStandIn cloud;
    protected RemoteApp app;
    protected ActivityController<SessionSingleActivity> controller;
    protected SessionSingleActivity activity;

    @Before
    public void signInAndProvideTheService() throws Exception {
        JNILib2.HOSTS.clear();
        cloud = CloudStandIn.start(0);
        System.setProperty("fulong.status.url", cloud.getUrl());
        // A remote computer is reached through the relay, which only a paid account may use.
        cloud.markPaid("alice@example.com");
        app = (RemoteApp) RuntimeEnvironment.getApplication();
        signIn("alice@example.com", "alice-pass");
        // The screen binds the client service; Robolectric hands it the service's own binder.
        ServiceController<ClientService> service = Robolectric.buildService(ClientService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ClientService.class),
                service.get().onBind(new Intent(app, ClientService.class)));
    }

    /** Signs in as the sign-in screen does, through the app's own session. */
    protected void signIn(String email, String password) throws Exception {
        AccountItem account = new AccountItem.AccountItemBuilder()
                .setEmail(email).setPassword(password).setServerUrl(cloud.getUrl()).build();
        app.getSettings().login(new LoginArgument.Builder()
                .account(account).option(new LoginOption.Builder().globalLookUp(false).build()).build());
        idleUntil(() -> !app.getSettings().isLoginNeeded());
    }

    @After
    public void stopCloud() {
        JNILib2.HOSTS.clear();
        cloud.stop();
    }

    /**
     * Alice's Office PC, as the computer list hands it to the session screen.
     */
    protected static ServerBean officePc() {
        return new ServerBean().setMacUid("c-101").setMacName("Office PC").setMacOnline(true)
                .setCategory(4).setSharedToken("share-101");
    }

    /**
     * The session screen for the computer as MainActivity.onSessionRequested starts it, not yet
     * created.
     */
    protected ActivityController<SessionSingleActivity> build(ServerBean server) {
        SessionConfig config = new SessionConfig.SessionConfigBuilder().setSessionType(Session.SESSION_TYPE.DESKTOP).build();
        Intent intent = new Intent(app, SessionSingleActivity.class)
                .putExtra(ServerBean.class.getCanonicalName(), server)
                .putExtra(SessionConfig.class.getCanonicalName(), config);
        controller = Robolectric.buildActivity(SessionSingleActivity.class, intent);
        return controller;
    }

    protected SessionSingleActivity open(ServerBean server) {
        if (controller == null) {
            build(server);
        }
        activity = controller.setup().get();
        return activity;
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.session_layout);
    }

    /**
     * Opens the session screen and waits for the live session with its picture.
     */
    protected SessionFragment2 openLive(ServerBean server) throws Exception {
        open(server);
        idleUntil(() -> screen() instanceof SessionFragment2 && screen().getView() != null
                && ((android.view.ViewGroup) screen().getView().findViewById(R.id.session_video)).getChildCount() > 0);
        return (SessionFragment2) screen();
    }

    private long downTime;

    /**
     * One touch event on the session screen; each pointer is {x, y}, its id its index.
     */
    protected void touch(int action, float[]... pointers) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][0];
            coords[i].y = pointers[i][1];
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, pointers.length, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * The pointer events the remote computer got, as {index, x, y}.
     */
    protected static List<String> inputs(JNILib2.Connection remote) {
        List<String> events = new ArrayList<>();
        for (Object sent : remote.sent.toArray()) {
            if (sent instanceof InputEvent) {
                InputEvent event = (InputEvent) sent;
                events.add(event.index + ":" + event.x + "," + event.y);
            }
        }
        return events;
    }

    protected Fragment dialog(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
