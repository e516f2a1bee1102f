package com.galsario.remote.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.task.ServerDetailTask;
import com.galsario.fulong.task.TokenQuery;
import com.galsario.remote.FileTransferActivity;
import com.galsario.remote.JNILib2;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionCmdBean;
import com.galsario.remote.session.builder.Session;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The session screen's toolbar: each panel's choice reaches the remote computer, the cloud or the
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarTest extends SessionScreenTestBase {
    private SessionFragment2 live;
    private JNILib2.Connection remote;

    @Before
    public void openSession() throws Exception {
        live = openLive(officePc());
        remote = JNILib2.getConnection(live.getArguments().getLong("INTENT_KEY_SESSION_ID"));
    }

    /**
     * Clicks a toolbar button (or a row of the panel it opened) and gives the panel now shown.
     */
    private View click(View button) throws Exception {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup.getContentView() : null;
    }

    private View toolbar(int id) {
        return live.getView().findViewById(id);
    }

    private List<Session.Command> commands() {
        List<Session.Command> sent = new ArrayList<>();
        for (Object o : remote.sent) {
            if (o instanceof SessionCmdBean) {
                sent.add(((SessionCmdBean) o).command);
            }
        }
        return sent;
    }

    @Test
    public void videoPanelSetsTheFrameRateLocksTheOrientationAndSwitchesTheMonitor() throws Exception {
        View menu = click(toolbar(R.id.toolbar_video));
        View fps = click(menu.findViewById(R.id.tob_view_frame_rate));
        ListView modes = fps.findViewById(R.id.listView);
        modes.performItemClick(null, 1, 1);
        idleUntil(() -> commands().contains(Session.Command.VIDEO_DISPLAY_MODE));
        assertEquals(1, ((SessionCmdBean) remote.sent.get(remote.sent.size() - 1)).argument);

        menu = click(toolbar(R.id.toolbar_video));
        click(menu.findViewById(R.id.tob_settings_lock_orientation));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        assertTrue(ShadowToast.shownToastCount() > 0);

        menu = click(toolbar(R.id.toolbar_video));
        ListView monitors = menu.findViewById(R.id.listView);
        monitors.performItemClick(null, 1, 1);
        idleUntil(() -> commands().contains(Session.Command.VIDEO_SWITCH_MONITOR_NEXT));
    }

    @Test
    public void sessionPanelRestartsTheComputerAndTheScreenWaitsForIt() throws Exception {
        View session = click(toolbar(R.id.toolbar_session));
        View options = click(session.findViewById(R.id.session_reboot));
        click(options.findViewById(R.id.reboot_normal));

        idleUntil(() -> {
            ServerDetailTask detail = new ServerDetailTask(app.getSettings().getFulongContext(), "c-101");
            TokenQuery query = new TokenQuery(detail);
            query.start();
            return query.awaitResult() == 2 && !detail.getServerDetail().getInfo().isOnline();
        });
        // The restarting computer drops the link; the connecting screen says what it waits for.
        remote.drop(Session.DisconnectReason.DISCON_REASON_HEARTBEAT_TIMEOUT);
        idleUntil(() -> screen() instanceof SessionFragment && dialog("DIALOG_CONNECTION_PROGRESS_TAG") != null
                && ((DialogFragment) dialog("DIALOG_CONNECTION_PROGRESS_TAG")).getDialog() != null);
        TextView message = ((DialogFragment) dialog("DIALOG_CONNECTION_PROGRESS_TAG")).getDialog().findViewById(R.id.message);
        assertEquals(activity.getString(R.string.connect_wait_remoet_device_reboot), message.getText().toString());
    }

    @Test
    public void settingsPanelPinchesOnTheRemoteComputerOrPansWithOneFinger() throws Exception {
        // In multi-touch mode with the remote pinch, both fingers of a pinch reach the computer.
        click(toolbar(R.id.toolbar_gesture));
        View settings = click(toolbar(R.id.toolbar_settings));
        click(settings.findViewById(R.id.tob_onscreen_remote_pinch));
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(MotionEvent.ACTION_DOWN, new float[]{100, 300});
        touch(second, new float[]{100, 300}, new float[]{200, 300});
        touch(MotionEvent.ACTION_MOVE, new float[]{80, 300}, new float[]{220, 300});
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{80, 300}, new float[]{220, 300});
        touch(MotionEvent.ACTION_UP, new float[]{80, 300});
        // The gesture has reached the computer once the last finger's lift (sent as y,x) has.
        idleUntil(() -> inputs(remote).contains("1:220,300") && inputs(remote).contains("0:300,80"));

        // With one-finger pan a drag moves the picture and sends nothing.
        click(settings.findViewById(R.id.tob_enable_one_finger_pan));
        int sent = inputs(remote).size();
        touch(MotionEvent.ACTION_DOWN, new float[]{100, 300});
        touch(MotionEvent.ACTION_MOVE, new float[]{160, 300});
        touch(MotionEvent.ACTION_UP, new float[]{160, 300});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(sent, inputs(remote).size());
        // and a tap still clicks
        touch(MotionEvent.ACTION_DOWN, new float[]{150, 300});
        touch(MotionEvent.ACTION_UP, new float[]{150, 300});
        idleUntil(() -> inputs(remote).size() == sent + 2);
    }

    @Test
    public void settingsPanelHidesTheRemoteCursor() throws Exception {
        View settings = click(toolbar(R.id.toolbar_settings));
        click(settings.findViewById(R.id.tob_hide_remote_cursor));

        idleUntil(() -> commands().contains(Session.Command.CURSOR_HIDE));
        assertEquals(1, ((SessionCmdBean) remote.sent.get(remote.sent.size() - 1)).argument);
    }

    @Test
    public void functionPanelSwitchesToFileTransfer() throws Exception {
        View functions = click(toolbar(R.id.toolbar_function));
        click(functions.findViewById(R.id.tob_file_transfer));

        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileTransferActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("c-101", ((ServerBean) started.getSerializableExtra(ServerBean.class.getCanonicalName())).getMacUid());
        assertFalse(activity.isFinishing());
    }
}
