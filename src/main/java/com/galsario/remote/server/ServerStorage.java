/*
 * Reads and writes the stored per-server settings of a ServerListItem or ServerBean for a given
 * Context.
 */
package com.galsario.remote.server;

import android.content.Context;

import com.galsario.remote.bean.ServerBean;

public interface ServerStorage {
    public void readItem(Context context, ServerListItem item);

    public void writeItem(Context context, ServerListItem item);

    public void writeServer(Context context, ServerBean server);
}
