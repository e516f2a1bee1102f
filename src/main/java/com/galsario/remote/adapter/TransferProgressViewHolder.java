/*
 * Holds the file name text, stop button, progress bar and error icon of a transfer row, found once
 * when the holder is built. The fields are package-private, and TransferProgressAdapter, in the
 * same package, reads them directly.
 */
package com.galsario.remote.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;

public class TransferProgressViewHolder extends RecyclerView.ViewHolder {

    ImageButton stopButton;
    ImageView errorIcon;
    TextView fileNameView;
    ProgressBar progressBar;

    TransferProgressViewHolder(View item) {
        super(item);

        bindViews();
    }

    void bindViews() {
        fileNameView = itemView.findViewById(R.id.sending_file_name);
        stopButton = itemView.findViewById(R.id.stop_transfer);
        progressBar = itemView.findViewById(R.id.tracking_item_progress);
        errorIcon = itemView.findViewById(R.id.transfer_error_icon);
    }
}
