package com.galsario.remote;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galsario.enterprise.CACHATTO2.R;

/**
 * Shown over every screen when the account is logged off by the server. After the user reads the
 * message the app signs out: back to the sign-in screen (redirect), or it closes.
 */
public class ExitActivity extends AppCompatActivity {
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_REDIRECT = "redirect";

    public static void launch(Activity activity, String message, boolean redirect) {
        Intent intent = new Intent(activity, ExitActivity.class);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_REDIRECT, redirect);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean redirect = getIntent().getBooleanExtra(EXTRA_REDIRECT, false);
        new AlertDialog.Builder(this)
                .setMessage(getIntent().getStringExtra(EXTRA_MESSAGE))
                .setCancelable(false)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (redirect) {
                            ((RemoteApp) getApplication()).logoutAndRestart(false, false, false);
                        } else {
                            CachattoExitActivity.startExitTask(ExitActivity.this, true);
                        }
                        finish();
                    }
                })
                .show();
    }
}
