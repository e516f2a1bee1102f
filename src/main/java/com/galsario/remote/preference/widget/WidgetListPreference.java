package com.galsario.remote.preference.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.l;

import com.galsario.enterprise.CACHATTO2.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WidgetListPreference extends ListPreference {

    private static final Logger LOGGER = LoggerFactory.getLogger("ST-View");

    private TextView valueView;

    public WidgetListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        b(R.layout.preference_widget);
    }

    public WidgetListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        b(R.layout.preference_widget);
    }

    public WidgetListPreference(Context context, AttributeSet attrs) {

        super(context, attrs);
        b(R.layout.preference_widget);
    }


    @Override
    public boolean b(Object newValue) {
        final boolean doSetValue = super.b(newValue);
        updateValueLabel((String) newValue);
        return doSetValue;
    }

    @Override
    public void a(l holder) {
        super.a(holder);
        valueView = (TextView) holder.a(R.id.rib_value);
        updateValueLabel(o());
    }

    private void updateValueLabel(String value) {
        if (null == value) {
            return;
        }
        final CharSequence entries[] = m();
        final CharSequence values[] = l();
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
