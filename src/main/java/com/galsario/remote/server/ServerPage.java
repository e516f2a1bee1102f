/*
 * Holds one page of server groups with its index and size. The constructor starts the item list
 * empty.
 */
package com.galsario.remote.server;

import java.util.ArrayList;

public class ServerPage {
	public ArrayList<ServerItem>	items;
	public int						pageIndex;
	public int						pageSize;

	public ServerPage(int pageIndex, int pageSize) {
		items = new ArrayList<ServerItem>();
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
	}
}
