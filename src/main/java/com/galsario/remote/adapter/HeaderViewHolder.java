/*
 * Holds a header row's layout, title, item count text and overflow button, found once in the
 * constructor; the fields are public so binding code can fill them and attach click handlers.
 */
package com.galsario.remote.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {

    public View headerLayout;
    public TextView titleView, amountView;
    public ImageView moreButton;

    public HeaderViewHolder(View item) {
        super(item);

        bindViews();
    }

    private void bindViews() {
        headerLayout = itemView.findViewById(R.id.header_layout);
        titleView = itemView.findViewById(R.id.header_title);
        amountView = itemView.findViewById(R.id.server_items_amount);
        moreButton = itemView.findViewById(R.id.header_action_more);
    }
}
