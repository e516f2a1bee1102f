package com.galsario.remote.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.galsario.remote.session.filetransfer.model.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileSizeFormatterTest {

    @Test
    public void sizesShowTheirValueAndUnit() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("512 B", FileSizeFormatter.formatSize(context, 512));
        assertEquals("0.93 KB", FileSizeFormatter.formatSize(context, 950));
        assertEquals("1.50 KB", FileSizeFormatter.formatSize(context, 1536));
        assertEquals("200 KB", FileSizeFormatter.formatSize(context, 200 * 1024));
        assertEquals("15.00 MB", FileSizeFormatter.formatSize(context, 15L * 1024 * 1024));
    }

    @Test
    public void folderCountsTakeTheSingularOrPluralUnit() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1 item", FileSizeFormatter.formatItemCount(context, new FileInfo.Builder().setChildCount(1).build()));
        assertEquals("3 items", FileSizeFormatter.formatItemCount(context, new FileInfo.Builder().setChildCount(3).build()));
    }
}
