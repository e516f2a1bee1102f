/*
 * Holds the title, summary and gateway texts and the edit button of the navigation header, looked
 * up once in the constructor. Unlike the content row it has no icon view but has an ImageButton
 * that can take a click handler.
 */
package com.galsario.remote.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;

public class MainNavHeaderViewHolder extends RecyclerView.ViewHolder {

    public TextView  titleView, summaryView, gatewayView;
    public ImageButton editButton;

    public MainNavHeaderViewHolder(@NonNull View item) {
        super(item);

        bindViews();
    }

    private void bindViews() {
        titleView = itemView.findViewById(R.id.main_nav_header_title);
        summaryView = itemView.findViewById(R.id.main_nav_header_summary);
        gatewayView = itemView.findViewById(R.id.main_nav_header_gateway);
        editButton  = itemView.findViewById(R.id.main_nav_account_edit_button);

    }
}
