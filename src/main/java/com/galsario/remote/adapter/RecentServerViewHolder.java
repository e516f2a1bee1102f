/*
 * Holds the views of one recent-server row, found once at construction so the adapter's bind code
 * can set them through package-visible fields without repeated lookups.
 */
package com.galsario.remote.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;

public class RecentServerViewHolder extends RecyclerView.ViewHolder
{
    ImageView    icon;
    TextView     titleView;
    TextView     deviceNameView;
    TextView     loggedInUserView;
    TextView     sessionTimeView;
    CheckBox     checkBox;
    ImageButton  disconnectButton;
    View         container;

    RecentServerViewHolder(View root)
    {
        super(root);
        bindViews();
    }
    
    /**
     * Runs after super(root) because itemView is only set by the superclass constructor; container
     * is kept as a plain View because the adapter only sets its click listener and background.
     */
    private void bindViews()
    {
        icon = (ImageView) itemView.findViewById(R.id.item_icon);
        titleView = (TextView) itemView.findViewById(R.id.item_title);
        deviceNameView = (TextView) itemView.findViewById(R.id.item_device_name);
        loggedInUserView = (TextView) itemView.findViewById(R.id.item_logged_in_user);
        sessionTimeView = (TextView) itemView.findViewById(R.id.item_session_time);
        checkBox = (CheckBox) itemView.findViewById(R.id.item_select_checkbox);
        disconnectButton = (ImageButton) itemView.findViewById(R.id.disconnect_button);
        container = itemView.findViewById(R.id.content_linear_container);
    }
}
