package com.galsario.remote.bean;

/**
 * One group (tag) of the computer list and how many of the account's computers are in it.
 */
public class ServerRecord {
    private final Integer tagId;
    private final String name;
    private final int count;

    public ServerRecord(Integer tagId, String name, int count) {
        this.tagId = tagId;
        this.name = name;
        this.count = count;
    }

    public Integer getTagId() {
        return tagId;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
