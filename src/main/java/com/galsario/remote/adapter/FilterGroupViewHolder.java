/*
 * Holds the layout, name text, divider and radio button of a filter group row, all looked up from
 * the item view when the holder is built.
 */
package com.galsario.remote.adapter;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;

public class FilterGroupViewHolder extends RecyclerView.ViewHolder {

    public View groupLayout, dividerView;
    public TextView nameView;
    public RadioButton radioButton;

    public FilterGroupViewHolder(View item) {
        super(item);

        bindViews();
    }

    /**
     * Public, so code outside the holder can run it again; each call repeats the same lookups and
     * overwrites the fields.
     */
    public void bindViews() {
        groupLayout = itemView.findViewById(R.id.filter_group_layout);
        nameView = itemView.findViewById(R.id.filter_group_name);
        dividerView = itemView.findViewById(R.id.group_filter_divider);
        radioButton = itemView.findViewById(R.id.group_filter_radio_button);
    }
}
