/*
 * Lists file transfers, each row showing a progress bar or an error icon and a stop button. Each
 * bind reads a TransferItem's status and its transferred and total sizes. The stop button carries
 * the transfer as its tag, and every stop click goes to one listener, so the listener can tell
 * from the view which transfer was hit.
 */
package com.galsario.remote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.filemanager.FileManagerJni;
import com.galsario.remote.session.filetransfer.model.FileInfo;
import com.galsario.remote.session.filetransfer.model.TransferItem;

import java.util.ArrayList;

public class TransferProgressAdapter extends RecyclerView.Adapter<TransferProgressViewHolder> implements View.OnClickListener{

    private Context context;
    /**
     * The empty list set here is replaced by the constructor's argument, which may be null;
     * getItemCount then reports zero.
     */
    private ArrayList<TransferItem> transfers = new ArrayList<>();
    private LayoutInflater inflater;
    private OnStopTransferListener stopListener;

    public TransferProgressAdapter(Context context, ArrayList<TransferItem> transfers) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.transfers = transfers;
    }

    @NonNull
    @Override
    public TransferProgressViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.fragment_filetransfer_progress_item, viewGroup, false);
        return new TransferProgressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TransferProgressViewHolder viewHolder, int i) {
        TransferItem transfer = transfers.get(i);
        FileInfo file = transfer.getFile();
        // A failed transfer shows only the error icon; every other status shows the progress bar.
        boolean isError = transfer.getStatus() == FileManagerJni.TransferStatus.FTC_TX_FAILED;
        if (isError) {
            viewHolder.errorIcon.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setVisibility(View.GONE);
        } else {
            viewHolder.errorIcon.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            long total = file.getSize();
            long transferred = transfer.getTransferredSize();
            // The percentage is computed in long arithmetic before conversion, so it is truncated:
            // 1,500 of 4,000 bytes gives 37. A zero total gives 0 instead of dividing by zero.
            float progress = (total == 0)? 0 : ((transferred * 100) / total);
            viewHolder.progressBar.setProgress((int)progress);
        }
        viewHolder.fileNameView.setText(file.getName());
        viewHolder.stopButton.setTag(transfer);
        viewHolder.stopButton.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return (transfers == null)? 0 : transfers.size();
    }

    @Override
    public void onClick(View v) {
        // Must be set through setStopListener before any click, because it is called without a
        // null check.
        stopListener.onStopClick(v);
    }

    public void setStopListener(OnStopTransferListener listener) {
        this.stopListener = listener;
    }

    public interface OnStopTransferListener {
        void onStopClick(View view);
    }
}
