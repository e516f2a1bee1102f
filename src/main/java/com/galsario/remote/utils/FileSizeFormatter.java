/*
 * Turns byte counts into short readable size strings, and formats dates and child counts for file
 * lists. computeSizeParts scales the count through 1024-based units and picks a precision,
 * returning the number and the localized unit separately. formatSizeWithOptions joins them with a
 * space, and formatSize calls it with format 0.
 */
package com.galsario.remote.utils;

import android.content.Context;
import android.content.res.Resources;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.session.filetransfer.model.FileInfo;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FileSizeFormatter {

    public static class FormattedSize {
        public final String value;
        public final String unit;

        public FormattedSize(String value, String unit) {
            this.value = value;
            this.unit = unit;
        }
    }

    public static String formatSize(Context context, long size) {
        return formatSizeWithOptions(context, size, 0);
    }

    /**
     * Returns "" for a null context, since the unit text comes from its resources.
     */
    public static String formatSizeWithOptions(Context context, long sizeBytes, int format) {
        if (context == null) {
            return "";
        }

        FormattedSize formattedSize = computeSizeParts(context.getResources(), sizeBytes, format);
        return String.format(Locale.getDefault(), "%1$s %2$s", formattedSize.value, formattedSize.unit);
    }

    public static FormattedSize computeSizeParts(Resources resources, long sizeBytes, int format) {
        boolean negative = sizeBytes < 0;
        float value = negative ? -sizeBytes : sizeBytes;
        int suffixResId = R.string.byteShort;
        long mult = 1;
        // Each step moves up one unit once the value exceeds 900 rather than 1024, so 950 bytes
        // shows as 0.93 KB, and 1536 bytes becomes 1.5 with mult 1024. Negative sizes are scaled
        // by their magnitude and the sign is restored afterwards.
        if (value > 900) {
            suffixResId = R.string.kilobyteShort;
            mult = TB_IN_BYTES / 1024 / 1024 / 1024;
            value = value / 1024;
        }
        if (value > 900) {
            suffixResId = R.string.megabyteShort;
            mult = TB_IN_BYTES / 1024 / 1024;
            value = value / 1024;
        }
        if (value > 900) {
            suffixResId = R.string.gigabyteShort;
            mult = TB_IN_BYTES / 1024;
            value = value / 1024;
        }
        if (value > 900) {
            suffixResId = R.string.terabyteShort;
            mult = TB_IN_BYTES;
            value = value / 1024;
        }
        if (value > 900) {
            suffixResId = R.string.petabyteShort;
            mult = TB_IN_BYTES * 1024;
            value = value / 1024;
        }
        String roundFormat = "%.0f";
        // Bytes, and values of 100 or more, get no decimals, and values below 1 get two. From 1 to
        // under 10 there are two, or one with format bit 1. From 10 to under 100 there are two, or
        // none with the bit. So 1536 bytes gives "1.50", or "1.5" with bit 1.
        if (mult != 1 && !(value >= 100)) {
            if (!(value < 1)) {
                if (value < 10) {
                    if ((format & 1) != 0) {
                        roundFormat = "%.1f";
                    } else {
                        roundFormat = "%.2f";
                    }
                } else if ((format & 1) == 0) {
                    roundFormat = "%.2f";
                }
            } else {
                roundFormat = "%.2f";
            }
        }

        float sizeResult = negative ? -value : value;

        String sizeValue = String.format(roundFormat, sizeResult);
        String sizeUnit = resources.getString(suffixResId);
        return new FormattedSize(sizeValue, sizeUnit);
    }

    private static final long TB_IN_BYTES = 0x10000000000L;

    public static String formatDate(long time) {
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        return sdf.format(time);
    }


    /**
     * Uses the plural unit above 1 and the singular one for 0 or 1, appended directly after the
     * number with no separator.
     */
    public static String formatItemCount(Context context, FileInfo fileInfo) {
        final long childCount = fileInfo.getChildCount();
        return childCount + context.getResources().getString(childCount > 1 ? R.string.item_units : R.string.item_unit);
    }
}
