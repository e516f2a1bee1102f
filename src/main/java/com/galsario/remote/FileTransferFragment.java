/*
 * Shows the remote side of a file browser in a file transfer screen, with a panel over the list
 * that reports the connection state. The constructor passes false to setLocal. onCreateView binds
 * the panel views and wires the button. It loads files if a data source is already set, then sets
 * viewCreated. setDataSource loads at once when the view exists, or leaves loading to
 * onCreateView. setConnectState stores the new state and redraws the panel, and the button calls
 * back into the hosting FileTransferActivity to cancel or restart the session.
 */
package com.galsario.remote;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.session.transfer.remote.source.TransferDataSource;
import com.galsario.remote.session.filetransfer.operator.callback.SessionViewHost;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferFragment extends FileBrowserFragment {
    private View        panelView;
    private View        progressView;
    private TextView    messageView;
    private Button      cancelButton;

    private final Logger log = LoggerFactory.getLogger("ST-FileTransfer");
    private String      errorMessage;
    private boolean     viewCreated = false;

    public FileTransferFragment() {
        // Calls setLocal(false) at construction, so the flag is in place before onCreate runs.
        setLocal(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        log.trace("");
        // Any exception from the parent's onCreate is logged and swallowed, so this method still
        // returns normally and the lifecycle goes on.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            log.error("show remote fragment error \n", e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log.trace("");
        View   view = super.onCreateView(inflater, container, savedInstanceState);

        // These lookups must come before isAllSelected and isSelecting, which use these views;
        // isSelecting returns early while panelView is still null.
        panelView    = view.findViewById(R.id.panel);
        progressView = view.findViewById(R.id.progress);
        messageView  = view.findViewById(R.id.message);
        cancelButton = view.findViewById(R.id.cancel);

        // Attaches the click handler to cancelButton, so the layout must contain a view with that
        // id.
        isAllSelected();

        // setDataSource may have set fileOperator before the view existed; in that case the files
        // load here instead.
        if (fileOperator != null) {
            loadFiles(false);
        }
        // Set last, so setDataSource loads files directly only once the views above are bound.
        viewCreated = true;
        return view;
    }

    @Override
    public void onResume() {
        log.trace("");

        // Redraws the panel from the latest connectionState, but only while the fragment is shown.
        if (isVisible()) {
            isSelecting();
        }

        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean value) {
        super.onHiddenChanged(value);
    }

    // Updates the connection panel for the current connection state
    private void isSelecting() {
        if (panelView == null) return;

        // Any state not listed here leaves the panel as it was.
        switch (connectionState) {
            case CONNECTING:
                panelView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.VISIBLE);
                messageView.setText(R.string.connecting);
                cancelButton.setText(R.string.cancel_button);
                break;
            case CONNECT_SUCCESS:
            case UNINIT:
                panelView.setVisibility(View.GONE);
                break;
            case CONNECT_FAILED:
                panelView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
                // A null or empty errorMessage falls back to the generic failure text; a message
                // stored by renameSelected replaces it.
                messageView.setText(TextUtils.isEmpty(errorMessage) ? getString(R.string.connect_failed) : errorMessage);
                cancelButton.setText(R.string.reconnect);
                break;
        }
    }

    @Override
    public void onPause() {
        log.trace("");
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        log.trace("");
        // Cleared so that a later setDataSource does not load into views that are gone;
        // onCreateView sets it again.
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        log.trace("");
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        log.trace("");
        super.onDetach();
    }

    // Cancels while connecting, reconnects after a failure
    private void isAllSelected() {
        // The button's action is chosen from connectionState at click time, not at bind time;
        // states other than the two below ignore the click.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (panelView == null)
                    return;

                switch (connectionState) {
                    // The cast requires the fragment to be hosted by a FileTransferActivity, or
                    // the click throws ClassCastException.
                    case CONNECTING:
                        ((FileTransferActivity) getActivity()).cancelConnecting();
                        break;
                    case CONNECT_FAILED:
                        ((FileTransferActivity) getActivity()).startSession();
                        break;
                }
            }
        });
    }

    @Override
    public void setConnectState(FileTransferActivity.ConnectState state) {
        // The parent must store the state first, because isSelecting reads connectionState.
        super.setConnectState(state);
        log.error("");
        isSelecting();
    }

    public void renameSelected(String message) {
        // Only stored here; it appears the next time isSelecting runs while the state is
        // CONNECT_FAILED.
        errorMessage = message;
    }

    public void setDataSource(TransferDataSource status) {
        // The same reference means no reload; a new source reloads only if the view exists, and
        // otherwise onCreateView loads it.
        if (fileOperator == status) {
            return;
        }

        fileOperator = status;

        if (viewCreated) {
            loadFiles(false);
        }
    }

    public SessionViewHost getPendingOperation() {
        // Returns the fragment itself, typed as a SessionViewHost.
        return this;
    }

}
