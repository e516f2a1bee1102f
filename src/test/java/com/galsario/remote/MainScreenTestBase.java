package com.galsario.remote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;

import com.galsario.fulong.CloudTestBase;
import com.galsario.remote.login2.LoginArgument;
import com.galsario.remote.login2.LoginOption;
import com.galsario.remote.server.ServerProbe;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The main screen's tests (on a screen tall enough to lay out every row) begin signed in to the cloud stand-in as alice, the way the sign-in
 * screen leaves the app, and open MainActivity as sign-in does.
 */
@Config(qualifiers = "w400dp-h1000dp")
public abstract class MainScreenTestBase extends CloudTestBase {
    protected RemoteApp app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void releaseSingletonsBefore() {
        releaseSingletons();
        app = (RemoteApp) RuntimeEnvironment.getApplication();
    }

    /** Signs in as the sign-in screen does, through the app's own session. */
    protected void signIn(String email, String password) {
        AccountItem account = new AccountItem.AccountItemBuilder()
                .setEmail(email).setPassword(password).setServerUrl(cloud.getUrl()).build();
        app.getSettings().login(new LoginArgument.Builder()
                .account(account).option(new LoginOption.Builder().globalLookUp(false).build()).build());
        awaitThat(() -> !app.getSettings().isLoginNeeded());
    }

    @After
    public void releaseSingletons() {
        ServerProbe.release();
        AnalyticsTracker.getInstance().clear();
    }

    protected MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        return main;
    }

    protected static void awaitThat(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The computer list's row that shows the computer's name. */
    protected View row(String name) {
        idle();
        RecyclerView list = main.findViewById(R.id.remote_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_title);
            if (title != null && name.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Opens the row's actions and taps one of them, as the user does. */
    protected void rowAction(String name, int action) {
        tap(row(name).findViewById(R.id.item_expand_action));
        tap(row(name).findViewById(action));
    }

    /** Presses a button of the dialog the fragment of that tag shows. */
    protected void press(String tag, int which) {
        idle();
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** A finger's tap on the view: the list's touch listener sees it before the click. */
    protected static void tap(View view) {
        int[] at = new int[2];
        View list = view;
        while (!(list.getParent() instanceof RecyclerView)) {
            list = (View) list.getParent();
        }
        View recycler = (View) list.getParent();
        float x = list.getLeft() + 1, y = list.getTop() + 1;
        long now = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
