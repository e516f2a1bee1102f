package com.galsario.remote.session;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.task.DiscoveryError;
import com.galsario.fulong.task.TokenQuery;
import com.galsario.remote.JNILib2;
import com.galsario.remote.utils.ServerJsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the connecting screen shows when the computer or the cloud refuses the session.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectFailureTest extends SessionScreenTestBase {

    private Object answered;

    /**
     * The prompt under the tag that came after the last one answered.
     */
    private Dialog shown(String tag) throws Exception {
        idleUntil(() -> dialog(tag) != null && dialog(tag) != answered && ((DialogFragment) dialog(tag)).getDialog() != null
                && ((DialogFragment) dialog(tag)).getDialog().isShowing());
        return ((DialogFragment) dialog(tag)).getDialog();
    }

    private void answer(String tag, int field, String text) throws Exception {
        Dialog prompt = shown(tag);
        answered = dialog(tag);
        ((EditText) prompt.findViewById(field)).setText(text);
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Bob's Lab Server asks for its own password: the cloud's list marks it (extra_info.force_auth),
     * and the computer list makes its entry from that answer.
     */
    @Test
    public void computerPasswordIsAskedForAgainWhenWrong() throws Exception {
        app.getSettings().logout();
        cloud.markPaid("bob@example.com");
        signIn("bob@example.com", "bob-pass");
        DiscoveryError list = new DiscoveryError.Builder(app.getSettings().getFulongContext()).setEnabled(true).build();
        TokenQuery query = new TokenQuery(list);
        query.start();
        assertEquals(2, query.awaitResult());
        JNILib2.HOSTS.put("c-201", new JNILib2.Host("secret", false, 0, null, null));
        open(ServerJsonUtils.toServerBeans(list.getResult().getServers(), 4).get(0));

        answer("DIALOG_PASSWORD_TAG", R.id.pwd_edittext, "guess");
        Dialog again = shown("DIALOG_PASSWORD_TAG");
        TextView warning = again.findViewById(R.id.warning_msg);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(activity.getString(R.string.connect_pwd_wrong), warning.getText().toString());
        answer("DIALOG_PASSWORD_TAG", R.id.pwd_edittext, "secret");

        idleUntil(() -> screen() instanceof SessionFragment2);
    }

    @Test
    public void computerThatWantsItsOsLoginGetsItFromTheUser() throws Exception {
        JNILib2.HOSTS.put("c-101", new JNILib2.Host(null, false, 0, "alice", null));
        open(officePc());

        Dialog login = shown("DIALOG_OSC_LOGIN_TAG");
        ((EditText) login.findViewById(R.id.user_text)).setText("alice");
        ((EditText) login.findViewById(R.id.password_text)).setText("os-pass");
        login.findViewById(R.id.login).performClick();

        idleUntil(() -> screen() instanceof SessionFragment2);
    }

    @Test
    public void computerThatWantsAPersonalCodeGetsIt() throws Exception {
        JNILib2.HOSTS.put("c-101", new JNILib2.Host(null, false, 0, null, "4711"));
        open(officePc());

        answer("DIALOG_PERSONAL_CODE_TAG", R.id.personalcode_text, "4711");

        idleUntil(() -> screen() instanceof SessionFragment2);
    }

    @Test
    public void busyComputerIsReported() throws Exception {
        JNILib2.HOSTS.put("c-101", new JNILib2.Host(null, true, 0, null, null));
        open(officePc());

        Dialog message = shown("DIALOG_CONNECTION_FAILURE_TAG");
        assertEquals(activity.getString(R.string.prompt_streamer_occupied_content),
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
    }
}
