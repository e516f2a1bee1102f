/*
 * A list preference that shows the display label of its current choice in the preference_widget
 * area of the row. The label view is captured at bind time. updateValueLabel maps a stored value
 * to its label both then and when the user picks a new value.
 */
package com.galsario.remote.preference.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import com.galsario.enterprise.CACHATTO2.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WidgetListPreference extends ListPreference {

    private static final Logger LOGGER = LoggerFactory.getLogger("ST-View");

    private TextView valueView;

    public WidgetListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWidgetLayoutResource(R.layout.preference_widget);
    }

    public WidgetListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWidgetLayoutResource(R.layout.preference_widget);
    }

    public WidgetListPreference(Context context, AttributeSet attrs) {

        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget);
    }


    @Override
    public boolean callChangeListener(Object newValue) {
        // The label follows newValue whatever the listener returns. The boolean is passed back
        // unchanged, so the base class still decides whether the value is persisted.
        final boolean doSetValue = super.callChangeListener(newValue);
        updateValueLabel((String) newValue);
        return doSetValue;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        valueView = (TextView) holder.findViewById(R.id.rib_value);
        updateValueLabel(getValue());
    }

    /**
     * Finds the index of value among the entry values and shows the entry at that same index. For
     * example, values {"0","1"} with entries {"Off","On"} turn "1" into "On". A null or unmatched
     * value leaves the text as it was.
     */
    private void updateValueLabel(String value) {
        if (null == value) {
            return;
        }
        final CharSequence entries[] = getEntryValues();
        final CharSequence values[] = getEntries();
        boolean match = false;
        String label = "";
        for (int i = 0; i < entries.length; i++) {
            if (value.equals(entries[i])) {
                label = values[i].toString();
                match = true;
                break;
            }
        }
        if (match) {
            valueView.setText(label);
        }
    }
}
