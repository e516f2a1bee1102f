package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.service.ClientService;
import com.galsario.remote.service.ServiceRegistry;
import com.galsario.remote.session.SessionFragment2;
import com.galsario.remote.session.SessionSingleActivity;
import com.galsario.remote.session.builder.Session;
import com.google.android.material.tabs.TabLayout;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The support (SOS) tab of MainActivity: the customer joins a technician's session by its code.
 */
@RunWith(RobolectricTestRunner.class)
public class SosTest extends MainScreenTestBase {

    private void openSos(boolean paid) {
        if (paid) {
            cloud.markPaid("alice@example.com");
        }
        signIn("alice@example.com", "alice-pass");
        startMain();
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(2).select();
        idle();
    }

    private void type(EditText field, String keys) {
        for (char key : keys.toCharArray()) {
            field.append(String.valueOf(key));
        }
        idle();
    }

    /** The session screen that Join started, as the app starts it, with the client service to bind. */
    private SessionSingleActivity openSession(Intent session) {
        // Robolectric hands the screen the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ClientService.class),
                Robolectric.buildService(ClientService.class).create().get().onBind(new Intent(app, ClientService.class)));
        return Robolectric.buildActivity(SessionSingleActivity.class, session).setup().get();
    }

    @Test
    public void theTwelveDigitCodeJoinsTheTechniciansSession() {
        openSos(true);
        EditText code = main.findViewById(R.id.sos_code_text);
        TextView join = main.findViewById(R.id.sos_button_join);
        assertFalse(join.isEnabled());

        type(code, "4052779");
        assertEquals("405 277 9", code.getText().toString());
        type(code, "13068");
        assertEquals("405 277 913 068", code.getText().toString());
        type(code, "3");
        assertEquals("405 277 913 068", code.getText().toString());
        assertTrue(join.isEnabled());
        join.performClick();

        Intent session = shadowOf(app).getNextStartedActivity();
        assertEquals(SessionSingleActivity.class.getName(), session.getComponent().getClassName());
        ServerBean computer = (ServerBean) session.getSerializableExtra(ServerBean.class.getCanonicalName());
        assertEquals("405277913068", computer.getSharedToken());
        assertEquals(8, computer.getCategory());
        SessionConfig config = (SessionConfig) session.getSerializableExtra(SessionConfig.class.getCanonicalName());
        assertEquals(Session.SESSION_TYPE.DESKTOP, config.sessionType);

        // The cloud knows the code: the session with Bob's computer that offers it goes live.
        SessionSingleActivity screen = openSession(session);
        awaitThat(() -> screen.getSupportFragmentManager().findFragmentById(R.id.session_layout) instanceof SessionFragment2);
        Session live = ((ServiceRegistry) app.getServiceHandle()).getSessions().values().iterator().next();
        assertEquals("c-201", live.serverBean.getMacUid());

        // The code is kept for the next time.
        controller.pause().stop().destroy();
        startMain();
        assertEquals("405 277 913 068", ((EditText) main.findViewById(R.id.sos_code_text)).getText().toString());
    }

    @Test
    public void aCodeTheCloudDoesNotKnowIsInvalid() {
        openSos(true);
        type(main.findViewById(R.id.sos_code_text), "111122223333");
        main.findViewById(R.id.sos_button_join).performClick();

        SessionSingleActivity screen = openSession(shadowOf(app).getNextStartedActivity());
        awaitThat(() -> screen.getSupportFragmentManager().findFragmentByTag("DIALOG_CONNECTION_FAILURE_TAG") != null);
        Dialog failure = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("DIALOG_CONNECTION_FAILURE_TAG")).getDialog();
        assertEquals(app.getString(R.string.sos_join_invalid_token_title),
                ((TextView) failure.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void theHelpLinkPointsAtTheGatewayAndSharesTheInvitation() {
        openSos(true);
        TextView help = main.findViewById(R.id.sos_help_link);
        URLSpan[] links = ((Spanned) help.getText()).getSpans(0, help.getText().length(), URLSpan.class);
        assertEquals(cloud.getUrl() + "/sos/", links[0].getURL());

        help.performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(cloud.getUrl() + "/sos/"));
    }

    @Test
    public void anAccountWithoutSupportSessionsIsSentToTheSubscriptionPage() {
        openSos(false);
        assertEquals(app.getString(R.string.sos_gateway_invalid),
                ((TextView) main.findViewById(R.id.sos_subscription_invalid)).getText().toString());
        main.findViewById(R.id.sos_subscription_learn_more).performClick();
        Intent learnMore = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, learnMore.getAction());
        assertEquals(app.getString(R.string.sos_gateway_learn_link), learnMore.getDataString());
    }
}
