package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galsario.enterprise.CACHATTO2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The banner above the computer list with the account's portal notification.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationBannerTest extends MainScreenTestBase {

    @Test
    public void theBannerOpensItsLinkAndStaysAwayOnceDismissedForGood() {
        // A system notice read at sign-in would take the account's place, so this sign-in reads
        // the status from where the stand-in serves none.
        System.setProperty("fulong.status.url", cloud.getUrl() + "/no-status");
        signIn("alice@example.com", "alice-pass");
        startMain();
        View banner = main.findViewById(R.id.smc_view);
        awaitThat(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("Your plan renews on 1 June.",
                ((TextView) main.findViewById(R.id.smc_notification_content_view)).getText().toString());

        main.findViewById(R.id.smc_link).performClick();
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.com/plans", link.getDataString());

        main.findViewById(R.id.smc_never_remind).performClick();
        assertEquals(View.GONE, banner.getVisibility());

        controller.pause().stop().destroy();
        startMain();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.smc_view).getVisibility());
    }
}
