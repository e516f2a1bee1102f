package com.galsario.remote.preference;

import androidx.fragment.app.Fragment;

/**
 * Settings of the signed-in user: SettingsFragment, which reads the page to open from the extra
 * ARG_KEY_PREFS_CODE, and the pages it opens in its place. A page may take over the up button.
 */
public class PreferenceViewActivity extends PreferencePortalActivity {

    public interface NavigateUpListener {
        void onNavigateUp();
    }

    private NavigateUpListener navigateUpListener;

    public void setNavigateUpListener(NavigateUpListener listener) {
        navigateUpListener = listener;
    }

    @Override
    protected Fragment createSettingsFragment() {
        return new SettingsFragment();
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (navigateUpListener != null) {
            navigateUpListener.onNavigateUp();
            return true;
        }
        return super.onSupportNavigateUp();
    }
}
