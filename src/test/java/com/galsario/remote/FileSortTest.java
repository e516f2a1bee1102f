package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.galsario.enterprise.CACHATTO2.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sorting a folder by name, date, size and type in both orders from the sort popup.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSortTest extends FileScreenTestBase {

    private void sortBy(int... choices) {
        menu(R.id.menu_sort);
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        for (int choice : choices) {
            popup.findViewById(choice).performClick();
        }
        popup.findViewById(R.id.submit_sort).performClick();
        idle();
    }

    private void file(String name, int size, long modified) throws Exception {
        File file = new File(storage, "Sort/" + name);
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(modified);
    }

    @Test
    public void sortsByEachKeyBothWaysWithFoldersFirst() throws Exception {
        new File(storage, "Sort/Zeta").mkdirs();
        file("b.txt", 30, 2_000_000_000_000L);
        file("a.pdf", 10, 3_000_000_000_000L);
        file("c.doc", 20, 1_000_000_000_000L);
        FileTransferActivity activity = open(computer("c-101"));
        FileBrowserFragment local = browser("MAIN_FRAGMENT_LOCAL_FILE");
        openRow(local, activity.getString(R.string.internal_storage), "Sort");
        openRow(local, "Sort", "a.pdf");

        sortBy(R.id.sortby_size, R.id.sortby_descending);
        assertEquals(Arrays.asList("Zeta", "b.txt", "c.doc", "a.pdf"), names(local));
        sortBy(R.id.sortby_date, R.id.sortby_ascending);
        assertEquals(Arrays.asList("Zeta", "c.doc", "b.txt", "a.pdf"), names(local));
        sortBy(R.id.sortby_type);
        assertEquals(Arrays.asList("Zeta", "c.doc", "a.pdf", "b.txt"), names(local));
        sortBy(R.id.sortby_name, R.id.sortby_descending);
        assertEquals(Arrays.asList("Zeta", "c.doc", "b.txt", "a.pdf"), names(local));

        // The choice is kept: a reloaded folder comes back in the same order.
        file("d.bin", 1, 1_000L);
        menu(R.id.menu_refresh);
        idleUntil(() -> names(local).size() == 5);
        assertEquals(Arrays.asList("Zeta", "d.bin", "c.doc", "b.txt", "a.pdf"), names(local));
    }
}
