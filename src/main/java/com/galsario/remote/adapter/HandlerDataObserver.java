/*
 * Watches a RecyclerView adapter, and on each full data change it posts the refresh controller's
 * checkEmptyState onto the given Handler, so the check runs later on that Handler's thread instead
 * of inside the notify call.
 */
package com.galsario.remote.adapter;

import android.os.Handler;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.remote.ServerListFragment;

public class HandlerDataObserver extends RecyclerView.AdapterDataObserver {
    private final Handler handler;
	private final ServerListFragment.RefreshController listener;
	
	public HandlerDataObserver(Handler handler, ServerListFragment.RefreshController listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void onChanged() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.checkEmptyState();
            }
        });

        super.onChanged();
    }
}
