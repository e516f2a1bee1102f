package com.galsario.remote.preference;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galsario.enterprise.CACHATTO2.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The about page: the app's name and version.
 */
public class FragmentAbout extends Fragment {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Main");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_about, container, false);
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.error("getPackageInfo exception:\n", e);
        }
        ((TextView) root.findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.about_title);
        }
    }
}
