package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.galsario.enterprise.CACHATTO2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginPortalActivityTest {

    @Test
    public void launcherShowsTheSignInForm() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RemoteApp);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LoginPortalActivity.class.getName());
        ActivityController<LoginPortalActivity> controller = Robolectric.buildActivity(LoginPortalActivity.class, launch).setup();
        LoginPortalActivity activity = controller.get();

        for (int id : new int[] {R.id.portal_email_text, R.id.portal_gateway_text, R.id.portal_password_text}) {
            EditText field = activity.findViewById(id);
            assertTrue(field.isShown());
        }
        Button signIn = activity.findViewById(R.id.portal_login_button);
        assertTrue(signIn.isShown());
        // Nothing typed yet: the code's own check keeps the button off.
        assertFalse(signIn.isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.portal_login_trial).getVisibility());

        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int id : new int[] {R.id.menu_setting, R.id.menu_help, R.id.menu_contact}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        assertFalse(menu.findItem(R.id.menu_test).isVisible());
    }
}
