/*
 * Holds the title, checkbox, radio button and divider of one view-pattern row, looked up by id
 * once when the holder is built so binding can set them directly. setItemEnabled enables or
 * disables the title and both selection widgets together and leaves the divider unchanged.
 */
package com.galsario.remote.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;

public class ViewPatternHolder extends RecyclerView.ViewHolder   {

    public TextView title;
    public CheckBox checkBox;
    public RadioButton radioButton;
    public View divider;

    public ViewPatternHolder(View view) {
        super(view);
        bindViews();
    }

    public void bindViews() {
        title = (TextView) itemView.findViewById(R.id.view_pattern_name);
        checkBox = (CheckBox) itemView.findViewById(R.id.view_pattern_checkbox);
        radioButton = (RadioButton) itemView.findViewById(R.id.view_pattern_radio_button);
        divider = (View) itemView.findViewById(R.id.view_pattern_divider);
    }

    public void setItemEnabled(boolean enabled) {
        title.setEnabled(enabled);
        checkBox.setEnabled(enabled);
        radioButton.setEnabled(enabled);
    }
}
