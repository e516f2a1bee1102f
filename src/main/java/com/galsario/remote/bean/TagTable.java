package com.galsario.remote.bean;

import java.util.List;

/**
 * The groups of the computer list with their sizes: every computer, the ungrouped ones, and one
 * record per group.
 */
public class TagTable {
    private final int allCount;
    private final int defaultCount;
    private final List<ServerRecord> records;

    public TagTable(int allCount, int defaultCount, List<ServerRecord> records) {
        this.allCount = allCount;
        this.defaultCount = defaultCount;
        this.records = records;
    }

    public int getAllCount() {
        return allCount;
    }

    public int getDefaultCount() {
        return defaultCount;
    }

    public List<ServerRecord> getRecords() {
        return records;
    }
}
