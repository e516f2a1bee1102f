package com.galsario.remote.adapter;

import android.view.View;

/**
 * Receives the clicks of the server list adapters: a row's buttons (the row's ServerListItem is
 * the item view's tag) and a group header.
 */
public interface ServerClickListener {

    void onItemClick(View view);

    void onGroupClick(int groupIndex, String groupKey);
}
