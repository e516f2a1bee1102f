/*
 * Holds the views of one server row: the icon, the title, device name and logged-in user texts, an
 * expand button, and the connect, file transfer and detail buttons with their containers. Every
 * lookup happens once, when the holder is built.
 */
package com.galsario.remote.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;

public class ServerItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * The fields and the constructor are package-private, so only code in this adapter package can
     * create the holder or read these views.
     */
    ImageView iconView;
    TextView  titleView, deviceNameView, loggedInUserView;
    ImageButton expandButton, connectButton, fileTransferButton, detailButton;
    LinearLayout contentContainer, actionContainer, fileTransferContainer;

    ServerItemViewHolder(View item) {
        super(item);

        bindViews();
    }

    /**
     * Any id missing from the inflated layout leaves its field null, so the layout must define all
     * eleven views.
     */
    private void bindViews() {
        iconView = itemView.findViewById(R.id.item_icon);
        titleView = itemView.findViewById(R.id.item_title);
        deviceNameView = itemView.findViewById(R.id.item_device_name);
        loggedInUserView = itemView.findViewById(R.id.item_logged_in_user);
        expandButton = itemView.findViewById(R.id.item_expand_action);
        contentContainer = itemView.findViewById(R.id.item_content_container);
        actionContainer = itemView.findViewById(R.id.item_action_container);
        connectButton = itemView.findViewById(R.id.action_connect);
        fileTransferButton = itemView.findViewById(R.id.action_file_transfer);
        detailButton = itemView.findViewById(R.id.action_detail);
        fileTransferContainer = itemView.findViewById(R.id.action_file_transfer_container);
    }
}
