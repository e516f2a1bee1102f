package com.galsario.remote.widget;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.remote.adapter.AccountSwitchAdapter;

/**
 * Swiping a row of the saved-account list to either side deletes that account.
 */
public class AccountSwipeCallback extends ItemTouchHelper.SimpleCallback {
    private final AccountSwitchAdapter adapter;

    public AccountSwipeCallback(Context context, AccountSwitchAdapter adapter) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.removeAccount(viewHolder.getAdapterPosition());
    }
}
