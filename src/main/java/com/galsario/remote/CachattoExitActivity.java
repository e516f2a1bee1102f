package com.galsario.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galsario.remote.service.ClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ends the app. It starts in a new task that replaces every open screen, and finishes at once,
 * leaving nothing on screen. With clearData the client service is closed for good as well.
 */
public class CachattoExitActivity extends Activity {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Main");
    private static final String EXTRA_CLEAR_DATA = "EXTRA_CLEAR_DATA";

    public static void startExitTask(Context context, boolean clearData) {
        LOG.info("exit app, clearData:{}", clearData);
        Intent intent = new Intent(context, CachattoExitActivity.class);
        intent.putExtra(EXTRA_CLEAR_DATA, clearData);
        // NEW_TASK is needed from a non-activity context; CLEAR_TASK closes the screens in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(EXTRA_CLEAR_DATA, false)) {
            ClientService.requestClose(this, true);
        }
        finishAndRemoveTask();
    }
}
