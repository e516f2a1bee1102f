/*
 * Feeds a flat RecyclerView with one row per server, without group sections. setItems shows the
 * given list at once and then fires the internal observable. When sourceItems is set, the observer
 * copies it, passes it through the optional ServerFilter, sorts it with the shared
 * ComputerComparator and replaces items; otherwise items stays as given. Rows with a null server
 * show empty text, at most one row is selected with its actions open, and clicks go to a
 * ServerClickListener.
 */
package com.galsario.remote.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.server.ConnectionPreferences;
import com.galsario.remote.server.ServerFilter;
import com.galsario.remote.server.ServerListItem;
import com.galsario.remote.utils.ComputerComparator;
import com.galsario.remote.utils.ComputerIconHelper;
import com.galsario.remote.utils.VersionUtils;
import com.galsario.remote.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as the click listener on several buttons of every row, so each of those taps ends in
 * onClick.
 */
public class ServerListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private final Logger    log         = LoggerFactory.getLogger("ST-Remote");

    /**
     * Guards only itemFilter, so that setServerFilter and the observer can swap and read it from
     * different threads.
     */
    private final Object lock = new Object();

    private LayoutInflater inflater;

    /**
     * Items shown in the list
     */
    public ArrayList<ServerListItem> items;

    /**
     * Copied while holding its monitor; while it is null, the observer leaves items unchanged.
     */
    private Collection<ServerListItem> sourceItems;

    private final ComputerComparator sorter;

    /**
     * Null means every source item is shown.
     */
    private ServerFilter<ServerListItem> itemFilter;

    private ConnectionPreferences filterOption;

    private ServerClickListener clickListener;

    private ArrayList<ServerListItem> visibleItems = new ArrayList<>();

    private final DataSetObserver dataObserver = new ItemChangeObserver();

    private DataSetObservable dataObservable = new DataSetObservable();

    /**
     * 0 selects the full row layout; any other value selects the compact one.
     */
    private int layoutMode;
    
    /** Whether is in searching status */
    private boolean searching;
    
    private String searchText = "";

    /**
     * Registers the observer, so every later setItems or refresh runs the filter and sort pipeline
     * synchronously.
     */
    public ServerListAdapter(Context context, int mode) {
        super();
        layoutMode = mode;
        inflater = LayoutInflater.from(context);
        sorter = new ComputerComparator();
        dataObservable.registerObserver(dataObserver);
    }
    
    public void setFilterOption(ConnectionPreferences options) {
        filterOption = options; 
    }
    
    public void setSearching(boolean searching) {
        this.searching = searching;
    }
    
    public boolean isSearching() {
        return this.searching;
    }
    
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }
    
    public String getSearchText() {
        return this.searchText;
    }

    public ComputerComparator getSorter() {
        return sorter;
    }

    public void setSourceItems(ArrayList<ServerListItem> items) {
        sourceItems = items;
    }

    /**
     * The RecyclerView is first notified with the raw list. The observer may then replace it with
     * a filtered, sorted copy and notify again, so with sourceItems set the list briefly shown is
     * the unfiltered one.
     */
    public void setItems(ArrayList<ServerListItem> items) {
        this.items = items;
        notifyDataSetChanged();

        dataObservable.notifyChanged();
    }

    /**
     * Shows the list as given, without filtering or sorting.
     */
    public void updateItems(ArrayList<ServerListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Sorts the given list in place, so the caller's list is reordered too; it must be non-null.
     */
    public void setItemsSorted(ArrayList<ServerListItem> items) {
        this.items = items;
        Collections.sort(items, sorter);

        notifyDataSetChanged();
    }

    public void refresh() {
        dataObservable.notifyChanged();
    }

    /**
     * Clears the stored list in place, which empties the caller's list when it came from setItems
     * or updateItems.
     */
    public void clearItems(boolean noti) {
        if (items != null) {
            items.clear();
            if (noti) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((ServerItemViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
        return createItemHolder(container, viewType);
    }

    public ServerItemViewHolder createItemHolder(ViewGroup container, int viewType) {
        ServerItemViewHolder holder = null;
        if (layoutMode == 0)
            holder =  new ServerItemViewHolder(inflater.inflate(R.layout.fragment_main_remote_item_for_no_group, container, false));
        else
            holder =  new ServerItemViewHolder(inflater.inflate(R.layout.fragment_main_remote_item_for_no_group_compact, container, false));
        
        return holder;
    }

    /**
     * Unlike the grouped adapter, this one allows a null server: the text lines become empty, the
     * server type becomes 0 and the version null, and the icon helper receives the null server.
     */
    public void bindItemHolder(ServerItemViewHolder holder, final int position) {
    
        // Set item text
        final ServerListItem item = items.get(position);
        ServerBean server = item.getServer();
        
        // Set icon
        int resId = ComputerIconHelper.getComputerIcon(server, item);
        
        holder.titleView.setText(server == null ? "" : server.getMacName());
        holder.iconView.setImageResource(resId);

        if (filterOption.getHasFileTransfer()) {
            holder.deviceNameView.setVisibility(View.VISIBLE);
            holder.deviceNameView.setText(server == null ? "" : server.getHostName());
        } else
            holder.deviceNameView.setVisibility(View.GONE);

        if (filterOption.getHasKeyboard()) {
            holder.loggedInUserView.setVisibility(View.VISIBLE);
            holder.loggedInUserView.setText(server == null ? "" : server.getLogonDisplayName());
        } else
            holder.loggedInUserView.setVisibility(View.GONE);
        
        // Matching is case-insensitive on each visible line, and each line's text was just reset
        // with setText, so a recycled row keeps no old highlight.
        if (isSearching() && !TextUtils.isEmpty(getSearchText())) {
            final String searchBy = getSearchText().toLowerCase();
            String fullString = holder.titleView.getText().toString();
            if ((fullString != null) && fullString.toLowerCase().contains(searchBy)) {
                ViewUtils.highlightMatch(holder.titleView, fullString, searchBy, 0xffffff00, true, false);
            }
            if (filterOption.getHasKeyboard()) {
                fullString = holder.loggedInUserView.getText().toString();
                if ((fullString != null) && fullString.toLowerCase().contains(searchBy)) {
                    ViewUtils.highlightMatch(holder.loggedInUserView, fullString, searchBy, 0xffffff00, true, false);
                }
            }
            if (filterOption.getHasFileTransfer()) {
                fullString = holder.deviceNameView.getText().toString();
                if ((fullString != null) && fullString.toLowerCase().contains(searchBy)) {
                    ViewUtils.highlightMatch(holder.deviceNameView, fullString, searchBy, 0xffffff00, true, false);
                }
            }
        }
        
    
        // The row's item is stored on the row view's tag, because onClick passes on only the
        // clicked view.
        holder.itemView.setTag(item);
        holder.iconView.setOnClickListener(this);

        holder.contentContainer.setOnClickListener(this);

        holder.connectButton.setOnClickListener(this);

        holder.fileTransferButton.setOnClickListener(this);
        // A null server never shows the file-transfer controls, and its type of 0 also skips the
        // strict-mode check.
        boolean show = server != null && server.isFeatureOne();
        // hidden for server type 3 with a version below 3.3.8.0
        int serverType = server == null ? 0 : server.getServerType();
        String version = server == null ? null : server.getTag();
        if (RemoteApp.isStrictModeEnabled()
        && serverType == 3
        && VersionUtils.compareVersion(version, "3.3.8.0") == -1) {
            show = false;
        }
        holder.fileTransferContainer.setVisibility(show?View.VISIBLE:View.GONE);

        holder.detailButton.setOnClickListener(this);

        holder.expandButton.setImageResource(item.getSelected() ? R.drawable.ic_file_action_more_pressed : R.drawable.ic_file_action_more);

        // Toggles this row and clears every other selected row, so at most one action container is
        // open.
        holder.expandButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                item.setSelected(!item.getSelected());
                deselectOtherItems(item);
            }
        });


        holder.actionContainer.setVisibility(item.getSelected() ? View.VISIBLE : View.GONE);
    }

    /*
     * Turn off other expanded items
     */
    boolean deselectOtherItems(ServerListItem current) {
        boolean dirty = false;
        synchronized(items) {
            for (ServerListItem item: items) {
                if (current==item)
                    continue;
                if (item.getSelected()) {
                    item.setSelected(false);
                    dirty = true;
                }
            }
        }
        if (dirty || current!=null)
            notifyDataSetChanged();
        
        return dirty;
    }

    public void setClickListener(ServerClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onClick(View v) {
        clickListener.onItemClick(v);
    }

    /**
     * The new filter takes effect on the next setItems or refresh; the list is not rebuilt here.
     */
    public void setServerFilter(ServerFilter<ServerListItem> filter) {
        synchronized(lock) {
            this.itemFilter = filter;
        }
    }

    /**
     * Reads the source and the filter each under its own lock, then works only on the local copy.
     */
    private class ItemChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            if (sourceItems != null) {
                //reload filtered items
                ArrayList<ServerListItem> copies = null;
                synchronized (sourceItems) {
                    copies = new ArrayList<ServerListItem>(sourceItems);
                }
                ServerFilter<ServerListItem> filter;
                synchronized(lock) {
                    filter = itemFilter;
                }
                if (filter == null) {
                    visibleItems = copies;
                } else {
                    // Keeps only the items for which accept returns false; for example, 10 copies
                    // with 3 accepted leave 7 rows.
                    int size = copies.size();
                    ArrayList<ServerListItem> filtered = new ArrayList<ServerListItem>();
                    for (int i = 0; i < size; ++i) {
                        ServerListItem item = copies.get(i);
                        if (!filter.accept(item)) {
                            filtered.add(item);
                        }
                    }
                    visibleItems = filtered;
                }
    
                // Sorts the result in place, stores it as items and notifies the RecyclerView.
                setItemsSorted(visibleItems);
            }
            super.onChanged();
        }
    }

    /**
     * Re-sorts the current rows in place; items must be non-null. The shared comparator keeps the
     * order for later observer runs.
     */
    public void setSortKey(String key, String order) {
        sorter.setSort(key, order);
        Collections.sort(items, sorter);
        notifyDataSetChanged();
    }

}
