/*
 * Pairs a server address with a port, given directly or read from a cursor's Address and Port
 * columns, and turns the pair into a ServerBean.
 */
package com.galsario.remote.bean;

import android.database.Cursor;

import java.io.Serializable;

public class ServerAddressBean implements Serializable {
	private String address;
	private int port;

	public ServerAddressBean(String address, int port) {
		super();

		this.address = address;
		this.port = port;
	}

	public ServerAddressBean(Cursor cursor) {
		this(cursor.getString(cursor.getColumnIndex("Address")),
			cursor.getInt(cursor.getColumnIndex("Port")));
	}

	public ServerBean toServerBean() {
		ServerBean server = new ServerBean();
		// trim() needs a non-null address; the name "N/A" and work type 1 are fixed values.
		server.setMacAddr(address.trim());
		server.setMacPort(port);
		server.setMacName("N/A");
		server.setMacWorkType(1);

		return server;
	}
}
