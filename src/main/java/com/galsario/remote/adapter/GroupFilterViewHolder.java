/*
 * Holds the container, name text and arrow image of a group filter row, looked up once when the
 * holder is built, so binding code can set them without searching the view tree.
 */
package com.galsario.remote.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;

public class GroupFilterViewHolder extends RecyclerView.ViewHolder {

    public View groupView;
    public TextView nameView;
    public ImageView arrowView;

    public GroupFilterViewHolder(View item) {
        super(item);

        bindViews();
    }

    private void bindViews() {
        groupView = itemView.findViewById(R.id.group_filter_layout);
        nameView = itemView.findViewById(R.id.group_filter_name);
        arrowView = itemView.findViewById(R.id.group_filter_arrow);
    }
}
