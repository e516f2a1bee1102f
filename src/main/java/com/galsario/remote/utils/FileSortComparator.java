/*
 * Orders file-list entries by name, modification time, size or extension, ascending or descending.
 * compare casts both arguments to FileItem, and compareFiles dispatches on the sort type to one of
 * four comparisons on the wrapped FileInfo. Each comparison puts directories before other entries
 * whatever the order. Date, size and type fall back to the case-insensitive name comparison on a
 * tie. The nested enums map stored integers back to sort settings.
 */
package com.galsario.remote.utils;

import java.util.Comparator;

import com.galsario.remote.filelist.FileItem;
import com.galsario.remote.session.filetransfer.model.FileInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSortComparator implements Comparator
{
    /**
     * Defaults used by the no-argument constructor: by name, ascending.
     */
    private SortType sortType = SortType.SORT_BY_FILE_NAME;
    private SortOrder sortOrder = SortOrder.ASCENDING_ORDER;

    @Override
    public int compare(Object o1, Object o2)
    {
        return compareFiles((FileItem) o1, (FileItem) o2);
    }

    public FileSortComparator()
    {
    }

    /**
     * fromValue can return null, and a null sortType makes the switch in compareFiles throw, so
     * check settings before passing them here.
     */
    public FileSortComparator(SortType sortType, SortOrder sortOrder)
    {
        this.sortType = sortType;
        this.sortOrder = sortOrder;
    }

    public int compareFiles(FileItem fileInfoA, FileItem fileInfoB)
    {
        switch (this.sortType) {
            case SORT_BY_FILE_TYPE:
                return compareByType(fileInfoA.getEntry(), fileInfoB.getEntry());
            case SORT_BY_FILE_DATE:
                return compareByDate(fileInfoA.getEntry(), fileInfoB.getEntry());
            case SORT_BY_FILE_SIZE:
                return compareBySize(fileInfoA.getEntry(), fileInfoB.getEntry());
            case SORT_BY_FILE_NAME:
            default:
                return compareByName(fileInfoA.getEntry(), fileInfoB.getEntry());
        }
    }

    private int compareByName(FileInfo a, FileInfo b)
    {
        boolean aIsFolder = FileInfo.FileType.DIRECTORY == a.getType();
        boolean bIsFolder = FileInfo.FileType.DIRECTORY == b.getType();
        // The folder test runs before the sort order is applied. Descending order therefore
        // reverses names among folders and among files, but still lists folders first.
        if (aIsFolder != bIsFolder)
            return aIsFolder ? -1 : 1;
        int result = a.getName().compareToIgnoreCase(b.getName());

        switch (sortOrder) {
            case DESCENDING_ORDER:
                return result * -1;
            case ASCENDING_ORDER:
            default:
                return result;
        }
    }

    private int compareByDate(FileInfo a, FileInfo b)
    {
        boolean aIsFolder = FileInfo.FileType.DIRECTORY == a.getType();
        boolean bIsFolder = FileInfo.FileType.DIRECTORY == b.getType();
        if (aIsFolder != bIsFolder)
            return aIsFolder ? -1 : 1;

        long aa = a.getModifiedTime();
        long bb = b.getModifiedTime();
        // Inside this branch the times differ, so the <= test acts as <, and equal times go to the
        // name comparison. For example, ascending with times 100 and 200 returns -1 for (100,
        // 200).
        if (aa != bb) {
            switch (sortOrder) {
                case DESCENDING_ORDER:
                    return aa > bb ? -1 : 1;
                case ASCENDING_ORDER:
                    return aa <= bb ? -1 : 1;
            }
        }

        return compareByName(a, b);
    }

    private int compareByType(FileInfo a, FileInfo b)
    {
        boolean aIsFolder = FileInfo.FileType.DIRECTORY == a.getType();
        boolean bIsFolder = FileInfo.FileType.DIRECTORY == b.getType();
        if (aIsFolder != bIsFolder)
            return aIsFolder ? -1 : 1;

        String nameA = a.getName();
        String nameB = b.getName();
        String aa = getExtension(nameA);
        String bb = getExtension(nameB);
        // Entries without an extension get "", which sorts before any extension when ascending.
        // Extensions that are equal ignoring case go to the name comparison.
        int result = aa.compareToIgnoreCase(bb);

        if (!aa.equalsIgnoreCase(bb)) {
            switch (sortOrder) {
                case DESCENDING_ORDER:
                    return result * -1;
                case ASCENDING_ORDER:
                    return result;
            }
        }

        return compareByName(a, b);
    }

    private int compareBySize(FileInfo a, FileInfo b)
    {
        boolean aIsFolder = FileInfo.FileType.DIRECTORY == a.getType();
        boolean bIsFolder = FileInfo.FileType.DIRECTORY == b.getType();
        if (aIsFolder != bIsFolder)
            return aIsFolder ? -1 : 1;

        long aa = a.getSize();
        long bb = b.getSize();
        // Same scheme as the date comparison: the smaller size comes first when ascending, the
        // larger when descending, and name decides a tie.
        if (aa != bb) {
            switch (sortOrder) {
                case DESCENDING_ORDER:
                    return aa > bb ? -1 : 1;
                case ASCENDING_ORDER:
                    return aa <= bb ? -1 : 1;
            }
        }

        return compareByName(a, b);
    }

    /**
     * Returns the text after the last dot. It returns "" when there is no dot, the dot is last, or
     * the name is null or empty. "a.tar.gz" gives "gz" and ".profile" gives "profile".
     */
    private String getExtension(String fileName)
    {
        String extension = "";
        if ((fileName != null) && (fileName.length() > 0)) {
            int i = fileName.lastIndexOf('.');

            if ((i > -1) && (i < (fileName.length() - 1))) {
                extension = fileName.substring(i + 1);
            }
        }

        return extension;
    }

    public enum SortType
    {
        SORT_BY_FILE_NAME, SORT_BY_FILE_DATE, SORT_BY_FILE_SIZE, SORT_BY_FILE_TYPE;

        private static final Logger logger = LoggerFactory.getLogger("ST-FileSortStrategy");

        /**
         * Maps an ordinal to a constant, so 2 gives SORT_BY_FILE_SIZE. An out-of-range or negative
         * index throws inside values()[...]; that is caught and logged, and null is returned.
         */
        public static SortType fromValue(int type)
        {
            SortType sortType = null;
            try {
                sortType = SortType.values()[type];
            } catch (Exception e) {
                logger.error("FileSortType unknown type:{}", type);
            }
            return sortType;
        }
    }

    public enum SortOrder
    {
        ASCENDING_ORDER, DESCENDING_ORDER;

        private static final Logger logger = LoggerFactory.getLogger("ST-FileSortStrategy");

        /**
         * Same ordinal lookup: 0 is ascending, 1 descending, and any other value logs and returns
         * null.
         */
        public static SortOrder fromValue(int order)
        {
            SortOrder sortOrder = null;
            try {
                sortOrder = SortOrder.values()[order];
            } catch (Exception e) {
                logger.error("FileSortOrder unknown type:{}", order);
            }
            return sortOrder;
        }
    }
}
