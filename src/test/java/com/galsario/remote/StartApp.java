package com.galsario.remote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.galsario.enterprise.CACHATTO2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cloud.CloudStandIn;

/**
 * The README's start command (not part of the test run): starts the cloud stand-in on 127.0.0.1,
 * starts the app from its launcher activity with its Application, types the stand-in's address
 * into the gateway field as a user would, and saves a screenshot of the screen
 * (-Dstart.screenshot, default target/start-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        CloudStandIn cloud = CloudStandIn.start(0);
        System.setProperty("fulong.status.url", cloud.getUrl());
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), LoginPortalActivity.class.getName());
            LoginPortalActivity activity = Robolectric.buildActivity(LoginPortalActivity.class, launch).setup().get();
            ((EditText) activity.findViewById(R.id.portal_gateway_text)).setText(cloud.getUrl());
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("cloud stand-in on " + cloud.getUrl() + ", screenshot of "
                    + activity.getClass().getSimpleName() + " saved to " + file.getAbsolutePath());
        } finally {
            cloud.stop();
        }
    }
}
