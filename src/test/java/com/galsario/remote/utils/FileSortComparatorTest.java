package com.galsario.remote.utils;

import static org.junit.Assert.assertEquals;

import com.galsario.remote.filelist.FileItem;
import com.galsario.remote.session.filetransfer.model.FileInfo;
import com.galsario.remote.utils.FileSortComparator.SortOrder;
import com.galsario.remote.utils.FileSortComparator.SortType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSortComparatorTest {

    private static FileItem item(String name, FileInfo.FileType type, long size, long modified) {
        return new FileItem(new FileInfo.Builder().setName(name).setPath("/r/" + name).setType(type)
                .setSize(size).setModifiedTime(modified).build());
    }

    private static final List<FileItem> FILES = Arrays.asList(
            item("b.txt", FileInfo.FileType.FILE, 30, 100),
            item("Zeta", FileInfo.FileType.DIRECTORY, 0, 50),
            item("a.pdf", FileInfo.FileType.FILE, 10, 300),
            item("c.doc", FileInfo.FileType.FILE, 20, 200),
            item("alpha", FileInfo.FileType.DIRECTORY, 0, 400));

    private static List<String> sorted(SortType type, SortOrder order) {
        List<FileItem> items = new ArrayList<>(FILES);
        Collections.sort(items, new FileSortComparator(type, order));
        List<String> names = new ArrayList<>();
        for (FileItem item : items) {
            names.add(item.getEntry().getName());
        }
        return names;
    }

    @Test
    public void foldersComeFirstAndEachKeySortsBothWays() {
        assertEquals(Arrays.asList("alpha", "Zeta", "a.pdf", "b.txt", "c.doc"),
                sorted(SortType.SORT_BY_FILE_NAME, SortOrder.ASCENDING_ORDER));
        assertEquals(Arrays.asList("Zeta", "alpha", "c.doc", "b.txt", "a.pdf"),
                sorted(SortType.SORT_BY_FILE_NAME, SortOrder.DESCENDING_ORDER));
        assertEquals(Arrays.asList("Zeta", "alpha", "b.txt", "c.doc", "a.pdf"),
                sorted(SortType.SORT_BY_FILE_DATE, SortOrder.ASCENDING_ORDER));
        assertEquals(Arrays.asList("alpha", "Zeta", "a.pdf", "c.doc", "b.txt"),
                sorted(SortType.SORT_BY_FILE_DATE, SortOrder.DESCENDING_ORDER));
        assertEquals(Arrays.asList("alpha", "Zeta", "a.pdf", "c.doc", "b.txt"),
                sorted(SortType.SORT_BY_FILE_SIZE, SortOrder.ASCENDING_ORDER));
        assertEquals(Arrays.asList("Zeta", "alpha", "b.txt", "c.doc", "a.pdf"),
                sorted(SortType.SORT_BY_FILE_SIZE, SortOrder.DESCENDING_ORDER));
        assertEquals(Arrays.asList("alpha", "Zeta", "c.doc", "a.pdf", "b.txt"),
                sorted(SortType.SORT_BY_FILE_TYPE, SortOrder.ASCENDING_ORDER));
        assertEquals(Arrays.asList("Zeta", "alpha", "b.txt", "a.pdf", "c.doc"),
                sorted(SortType.SORT_BY_FILE_TYPE, SortOrder.DESCENDING_ORDER));
    }
}
