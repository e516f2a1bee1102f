package com.galsario.remote;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.adapter.TransferProgressAdapter;
import com.galsario.remote.filemanager.core.FileManager;
import com.galsario.remote.session.builder.FileTransferSession;
import com.galsario.remote.session.filetransfer.model.TransferItem;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the transfers of the file-transfer session with their progress. A row's stop button
 * cancels that transfer; dismissing the dialog tells the activity to show its progress bar again.
 */
public class ProgressDialogFragment extends DialogFragment implements Observer, TransferProgressAdapter.OnStopTransferListener {
    private final Logger logger = LoggerFactory.getLogger("ST-FileTransfer");

    public interface ProgressDialogListener {
        void onTransferItemsChanged();
    }

    private final ArrayList<TransferItem> transferItems = new ArrayList<>();
    private final Handler mainHandler = new Handler();
    private TransferProgressAdapter adapter;
    private long sessionId;
    private FileManager cacheStore;
    private FileTransferSession session;

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setCacheStore(FileManager cacheStore) {
        this.cacheStore = cacheStore;
    }

    public void setSession(FileTransferSession session) {
        this.session = session;
    }

    /**
     * Items saved before the activity was recreated, shown until the session is attached again.
     * Each item carries its own failed state, which the rows show.
     */
    public void setTransferItems(ArrayList<TransferItem> items, boolean hasFailed) {
        transferItems.clear();
        transferItems.addAll(items);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void refresh() {
        if (session != null) {
            transferItems.clear();
            transferItems.addAll(session.getJniClient().getItems());
        }
        logger.trace("sessionId:{} items:{}", sessionId, transferItems.size());
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = new TransferProgressAdapter(getActivity(), transferItems);
        adapter.setStopListener(this);
        RecyclerView transferList = new RecyclerView(getActivity());
        transferList.setLayoutManager(new LinearLayoutManager(getActivity()));
        transferList.setAdapter(adapter);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.transfer_progress_title)
                .setView(transferList)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * Opened from the progress bar the dialog follows the activity's current session; a dialog
     * restored after recreation is given its session by the activity once it reconnects.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (session == null) {
            session = ((FileTransferActivity) getActivity()).getCurrentSession();
        }
        if (session != null) {
            session.getJniClient().attachObserver(this);
        }
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (session != null) {
            session.getJniClient().deleteObserver(this);
        }
    }

    /**
     * Progress arrives on the engine's thread; the list is refreshed on the main thread.
     */
    @Override
    public void update(Observable o, Object arg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    @Override
    public void onStopClick(View view) {
        TransferItem item = (TransferItem) view.getTag();
        cacheStore.cancel(item.getTransferId());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof ProgressDialogListener) {
            ((ProgressDialogListener) getActivity()).onTransferItemsChanged();
        }
    }
}
