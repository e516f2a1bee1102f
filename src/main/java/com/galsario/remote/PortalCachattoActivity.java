package com.galsario.remote;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry for a sign-in from a link: PortalFragment, which has no view of its own, signs in with
 * the link's account and shows its dialogs over this screen; once signed in, openMain() hands the
 * link on to the main screen.
 */
public class PortalCachattoActivity extends AppCompatActivity {
    private final Logger log = LoggerFactory.getLogger("ST-Remote");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.trace("");
        if (getSupportFragmentManager().findFragmentByTag("PortalFragment") == null) {
            getSupportFragmentManager().beginTransaction().add(new PortalFragment(), "PortalFragment").commit();
        }
    }

    public void openMain() {
        log.trace("");
        // The link intent goes on as it came, with its action and data, to the main screen.
        startActivity(new Intent(getIntent()).setClass(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
