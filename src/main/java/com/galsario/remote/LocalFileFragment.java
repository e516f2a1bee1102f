/*
 * Lists local files through the shared file-browser base and keeps the list in step with storage
 * media. onCreate builds a filter for media broadcasts and starts the loader. onStart registers a
 * receiver for that filter and onStop unregisters it. Each matching broadcast reloads the list.
 */
package com.galsario.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.session.file.transfer.local.MediaSessionLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalFileFragment extends FileBrowserFragment {
    private final Logger logger = LoggerFactory.getLogger("ST-FileTransfer");

    private IntentFilter mediaFilter;

    private MediaEventReceiver mediaReceiver;

    public LocalFileFragment() {
        // Marks the browser as the local side before any lifecycle method runs.
        setLocal(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            // When the base setup fails, the receiver and filter stay null, so onStart and onStop
            // both skip registration.
            logger.error("show local fragment error \n", e);
            return;
        }
        mediaReceiver = new MediaEventReceiver();
        mediaFilter = new IntentFilter();

        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file: URI as their data. A filter with actions but no data
        // scheme would match none of them.
        mediaFilter.addDataScheme("file");

        fileOperator = new MediaSessionLoader(server);
        // Loading starts here, before any view exists. onCreateView loads the list again with
        // false once the view is built.
        fileOperator.load(this, null, 0L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        loadFiles(false);
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mediaReceiver != null) {
            // Pairs with the registration in onStart. Receiver and filter are created together, so
            // the two null checks agree.
            getActivity().unregisterReceiver(mediaReceiver);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mediaFilter != null)
            getActivity().registerReceiver(mediaReceiver, mediaFilter);
    }

    class MediaEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED)
                    || action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL)
                    || action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {
                // Removal, unmount, bad removal and eject reload the list and show the SD card
                // unavailable toast. A mount only reloads.
                loadFiles(true);
                Toast.makeText(getActivity(), getString(R.string.sdcard_unavailable), Toast.LENGTH_SHORT)
                        .show();

            } else if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED))
                loadFiles(true);
        }
    }

}
