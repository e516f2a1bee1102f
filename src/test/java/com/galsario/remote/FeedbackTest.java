package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.preference.SettingsTestSupport;
import com.galsario.remote.session.TrackingHub;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cloud.CloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The feedback page of the main screen's menu: the ratings and the comment go to usage
 * statistics and into the mail to support.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void ratingsAndCommentReachTrackingAndTheMail() throws Exception {
        CloudStandIn cloud = CloudStandIn.start(0);
        System.setProperty("fulong.status.url", cloud.getUrl());
        RemoteApp app = (RemoteApp) RuntimeEnvironment.getApplication();
        SettingsTestSupport.signIn(app, cloud, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.menu_feedback);
        SettingsTestSupport.idle();
        Fragment feedback = main.getSupportFragmentManager().findFragmentByTag("FeedbackFragment");
        feedback.getView().findViewById(R.id.ol_not_good).performClick();
        feedback.getView().findViewById(R.id.vq_fair).performClick();
        ((EditText) feedback.getView().findViewById(R.id.more_input)).setText("the picture stutters");
        SettingsTestSupport.forgetFileProviderRoots();
        feedback.getView().findViewById(R.id.send).performClick();

        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getSupportEmail(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("Overall: 4"));
        assertTrue(body.endsWith("the picture stutters"));
        assertTrue(body.contains("alice@example.com"));
        // sending ends the page
        SettingsTestSupport.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("FeedbackFragment"));

        // The tracking service gets the ratings with the next upload of the statistics.
        BlockingQueue<String> uploads = new LinkedBlockingQueue<>();
        HttpServer tracking = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tracking.createContext("/", exchange -> {
            uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        tracking.start();
        TrackingHub.CasTrackingManager statistics = TrackingHub.CasTrackingManager.getInstance();
        statistics.setUrl("http://127.0.0.1:" + tracking.getAddress().getPort() + "/");
        statistics.flush();
        String upload = uploads.poll(20, TimeUnit.SECONDS);
        statistics.setUrl(null);
        tracking.stop(0);
        assertTrue(upload, upload.contains("feedback"));
        assertTrue(upload, upload.matches("(?s).*\"overall\"\\s*:\\s*\"4\".*\"video_quality\"\\s*:\\s*\"6\".*"));

        app.getSettings().logout();
        cloud.stop();
    }
}
