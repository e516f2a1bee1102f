/*
 * A preference row using the preference_notification layout to show a message text, with an
 * optional color, and an icon. Each setter stores its value only when it differs from the current
 * one, then calls notifyChanged so the list rebinds the row. onBindViewHolder copies the stored
 * values into the layout's text and icon views. Values stay null until set, and a null value
 * leaves its view untouched.
 */
package com.galsario.remote.preference.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.utils.ObjectEquality;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationPreference extends Preference {

    private final Logger LOGGER = LoggerFactory.getLogger("ST-Main");
    /**
     * Boxed types let null mean "not set yet", so binding leaves the layout's own icon or color in
     * place.
     */
    private Integer iconResId;
    private String text;
    private Integer textColor;

    /**
     * Every constructor sets the same layout, so rows created from XML or from code look alike.
     */
    public NotificationPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_notification);
    }

    public NotificationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_notification);
    }

    public NotificationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_notification);
    }

    public NotificationPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setLayoutResource(R.layout.preference_notification);
    }

    /**
     * Comparing against the boxed current value skips redundant rebinds: setting the same resource
     * twice notifies only once.
     */
    public void setIconResource(@DrawableRes int iconRes) {
        if (this.iconResId == null || !this.iconResId.equals(iconRes)) {
            this.iconResId = iconRes;
            notifyDependencyChange(shouldDisableDependents());
            notifyChanged();
        }
    }

    public void setText(@NonNull String text) {
        if (!ObjectEquality.areEqual(this.text, text)) {
            this.text = text;
            notifyDependencyChange(shouldDisableDependents());
            notifyChanged();
        }
    }

    public void setTextColor(@ColorInt int color) {
        // Boxing the color lets it be compared with a null textColor, so the first call while
        // textColor is null counts as a change.
        if (!Integer.valueOf(color).equals(textColor)) {
            this.textColor = color;
            notifyDependencyChange(shouldDisableDependents());
            notifyChanged();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Either view may be missing from the layout, so both lookups are null-checked before use.
        final TextView textView = (TextView)holder.findViewById(R.id.text);
        if (textView != null) {
            textView.setText(this.text);
            if (null != this.textColor) {
                textView.setTextColor(this.textColor);
            }
        }

        final ImageView imageView = (ImageView) holder.findViewById(R.id.icon);
        if (imageView != null && null != this.iconResId) {
            imageView.setImageResource(this.iconResId);
        }
    }
}
