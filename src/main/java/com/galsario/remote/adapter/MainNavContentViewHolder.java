/*
 * Holds the icon and the title, summary and gateway texts of a navigation content row, all found
 * once from the item view when the holder is created, so binding code can set them directly.
 */
package com.galsario.remote.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;

public class MainNavContentViewHolder extends RecyclerView.ViewHolder {

    public ImageView iconView;
    public TextView  titleView, summaryView, gatewayView;

    public MainNavContentViewHolder(@NonNull View item) {
        super(item);

        bindViews();
    }

    private void bindViews() {
        iconView = itemView.findViewById(R.id.main_nav_content_icon);
        titleView = itemView.findViewById(R.id.main_nav_content_title);
        summaryView = itemView.findViewById(R.id.main_nav_content_summary);
        gatewayView = itemView.findViewById(R.id.main_nav_content_gateway);
    }

}
