/*
 * Serializable named group with a path and an id, holding a list of AccountInfo entries that
 * callers fill directly.
 */
package com.galsario.remote.view;

import com.galsario.remote.bean.AccountInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class ComputerGroup implements Serializable {
    /**
     * The reference is final, but the list is public and mutable, so callers add and remove
     * entries directly.
     */
    public final ArrayList<AccountInfo> computers = new ArrayList<>();
    private String name;
    private String path;
    private String id;

    public ComputerGroup(String name, String path, String id) {
        this.name = name;
        this.path = path;
        this.id = id;
    }
    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

	public String getId() {
		return id;
	}
}
