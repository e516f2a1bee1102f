/*
 * Chained filter: an item passes if this filter is enabled and matches, or if the next filter
 * accepts it.
 */
package com.galsario.remote.server;

public abstract class ServerFilter<T> {

	private ServerFilter<T>	next		= null;
	private boolean			enabled	= false;

	public boolean accept(T server) {
		boolean res = enabled && matches(server);
		return res || next != null && next.accept(server);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	protected abstract boolean matches(T server);
}
