package com.galsario.remote.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * Small helpers for views: sizes, system bars and text styling.
 */
public class ViewUtils {

    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * A large or extra-large screen counts as a tablet.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * The screen height in pixels, with the navigation bar's height left out unless withNavigationBar,
     * plus offset.
     */
    public static int getScreenHeight(Activity activity, boolean withNavigationBar, int offset) {
        DisplayMetrics metrics = new DisplayMetrics();
        if (withNavigationBar) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        return metrics.heightPixels + offset;
    }

    /**
     * The activity a view is shown in, or null when its context leads to none.
     */
    public static Activity findActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Id of a drawable of the platform by name, 0 when there is none.
     */
    public static int getResourceId(String name) {
        return Resources.getSystem().getIdentifier(name, "drawable", "android");
    }

    public static void enterImmersive(View view) {
        view.setSystemUiVisibility(view.getSystemUiVisibility() | IMMERSIVE_FLAGS);
    }

    public static void exitImmersive(View view) {
        view.setSystemUiVisibility(view.getSystemUiVisibility() & ~IMMERSIVE_FLAGS);
    }

    public static void hideSystemUi(View view) {
        enterImmersive(view);
    }

    /**
     * Keeps the screen on while an overlay is shown; releaseView undoes it.
     */
    public static void prepareView(View view) {
        view.setKeepScreenOn(true);
    }

    public static void releaseView(View view) {
        view.setKeepScreenOn(false);
    }

    /**
     * Lets a bottom dialog's content lay out above the system bars.
     */
    public static void adjustView(View view) {
        view.setFitsSystemWindows(true);
        view.requestApplyInsets();
    }

    public static void styleAsLink(TextView view) {
        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Shows text with each occurrence of match (or only the first, with firstOnly) on a background of
     * color.
     */
    public static void highlightMatch(TextView view, String text, String match, int color, boolean ignoreCase, boolean firstOnly) {
        if (text == null) {
            view.setText(null);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        if (match != null && !match.isEmpty()) {
            String haystack = ignoreCase ? text.toLowerCase(Locale.getDefault()) : text;
            String needle = ignoreCase ? match.toLowerCase(Locale.getDefault()) : match;
            int from = haystack.indexOf(needle);
            while (from >= 0 && from + needle.length() <= text.length()) {
                spannable.setSpan(new BackgroundColorSpan(color), from, from + needle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (firstOnly) {
                    break;
                }
                from = haystack.indexOf(needle, from + needle.length());
            }
        }
        view.setText(spannable);
    }
}
