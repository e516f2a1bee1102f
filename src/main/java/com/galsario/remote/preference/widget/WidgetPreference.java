/*
 * A preference whose widget area holds a value text and an image view from preference_widget.
 * setValue stores a new string and triggers a rebind only when it differs from the current one.
 * onBindViewHolder captures the two views and copies the stored state into them through
 * updateViews.
 */
package com.galsario.remote.preference.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.galsario.enterprise.CACHATTO2.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WidgetPreference extends Preference {

    private final Logger LOGGER = LoggerFactory.getLogger("ST-Main");

    private TextView valueView;
    private ImageView imageView;
    private String value;
    private Integer imageResId;

    public WidgetPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_widget);
    }

    public WidgetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget);
    }

    public WidgetPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWidgetLayoutResource(R.layout.preference_widget);
    }

    public WidgetPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWidgetLayoutResource(R.layout.preference_widget);
    }

    public void setValue(String value) {

        // The change test is null-aware: null to "A" and "A" to null both count as changes, while
        // null to null and "A" to "A" do not. Equal values therefore cause no redraw.
        boolean doSetValue = false;
        if (this.value == null && value != null) {
            this.value = value;
            doSetValue = true;
        } else if (this.value != null && !this.value.equals(value)) {
            this.value = value;
            doSetValue = true;
        }

        if (doSetValue) {
            notifyDependencyChange(shouldDisableDependents());
            notifyChanged();
        }
    }

    /**
     * The views are looked up again on every bind, because the list may hand this preference a
     * different recycled row each time.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        valueView = (TextView) holder.findViewById(R.id.rib_value);
        imageView = (ImageView) holder.findViewById(R.id.rib_image);
        updateViews();
    }

    /**
     * Either view may be absent from the layout. The image is set only when a resource id is held;
     * otherwise the layout's own image stays.
     */
    private void updateViews() {
        if (null != valueView) {
            valueView.setText(value);
        }
        if (null != imageView && imageResId != null) {
            imageView.setImageResource(imageResId);
        }
    }
}
