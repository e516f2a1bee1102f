package com.galsario.remote.preference;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.galsario.enterprise.CACHATTO2.R;

/**
 * Settings opened from the sign-in screen, before any sign-in: PortalSettingsFragment, and the
 * pages it opens in its place (about, send logs).
 */
public class PreferencePortalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.preference_content, createSettingsFragment()).commit();
        }
    }

    protected Fragment createSettingsFragment() {
        return new PortalSettingsFragment();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
