/*
 * Shows recent servers as a RecyclerView list with per-row session state, optional device and user
 * lines, checkboxes for a selection mode and a disconnect button. setServers stores the list,
 * redraws, then fires the private observable. Its ServerListObserver, registered in the
 * constructor, copies sourceServers when that is set, drops the items the filter accepts, and
 * passes the result to updateServers, which sorts it and redraws again. Container and disconnect
 * clicks go through onClick to one RecentServerItemClickListener, and unchecking a row is reported
 * to the OnCheckChangeListener.
 */
package com.galsario.remote.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.server.ServerFilter;
import com.galsario.remote.server.ServerListItem;
import com.galsario.remote.utils.ComputerComparator;
import com.galsario.remote.utils.ComputerIconHelper;
import com.galsario.remote.utils.RecentSessionTracker;
import com.galsario.remote.utils.TimeFormatUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecentServerAdapter extends RecyclerView.Adapter implements View.OnClickListener
{
    private final Logger logger = LoggerFactory.getLogger("ST-RecentServerListAdapter");
    private LayoutInflater inflater;
    private ComputerComparator comparator;

    private ServerFilter<ServerListItem> filter;
    /**
     * The observer reads filter while holding this lock.
     */
    private final Object lock = new Object();

    private boolean checkable = false;

    private Context context;
    private boolean showDeviceName = false;
    private boolean showLoggedInUser = false;

    public ArrayList<ServerListItem> servers;

    private RecentServerItemClickListener itemClickListener;
    private OnCheckChangeListener checkChangeListener;

    public RecentServerAdapter(Context context)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        comparator = new ComputerComparator();

        // Registering here means that each observable.notifyChanged call from setServers runs
        // ServerListObserver.onChanged on the calling thread.
        observable.registerObserver(observer);
    }

    public void setCheckable(boolean checkable)
    {
        this.checkable = checkable;
    }

    public boolean isCheckable()
    {
        return checkable;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindItem((RecentServerViewHolder) holder, position);
    }

    public RecentServerViewHolder createItemViewHolder(ViewGroup parent, int viewType)
    {
        return new RecentServerViewHolder(inflater.inflate(R.layout.fragment_main_recent, parent, false));
    }

    public void bindItem(RecentServerViewHolder holder, int position)
    {
        // The listener is cleared first because the holder may be recycled. Without this,
        // setChecked below would fire the previous item's listener, changing that item's enabled
        // flag and possibly reporting an uncheck.
        holder.checkBox.setOnCheckedChangeListener(null);

        final ServerListItem item = servers.get(position);
        ServerBean server = item.getServer();

        int icon = ComputerIconHelper.getComputerIcon(server, item);
        holder.titleView.setText(server.getMacName());
        holder.sessionTimeView.setText(TimeFormatUtils.format(server.getTimestamp(), null));
        holder.icon.setImageResource(icon);

        boolean hasSession = RecentSessionTracker.getInstance(context).hasSessionId(server);
        // The disconnect button shows for any server with the session flag, except in checkable
        // mode; the accent background also needs a session id in RecentSessionTracker.
        holder.disconnectButton.setVisibility(server.getSessionFlag() && !isCheckable() ? View.VISIBLE : View.GONE);
        holder.container.setBackgroundColor(server.getSessionFlag() && hasSession ? context.getResources().getColor(R.color.colorAccent) : context.getResources().getColor(R.color.background_window));
        holder.disconnectButton.setOnClickListener(this);

        if (isShowDeviceName())
        {
            holder.deviceNameView.setVisibility(View.VISIBLE);
            holder.deviceNameView.setText(server.getHostName());
        }
        else
        {
            holder.deviceNameView.setVisibility(View.GONE);
        }
        if (isShowLoggedInUser())
        {
            holder.loggedInUserView.setVisibility(View.VISIBLE);
            holder.loggedInUserView.setText(server.getLogonDisplayName());
        }
        else
        {
            holder.loggedInUserView.setVisibility(View.GONE);
        }

        // A row with a tracked session never gets a checkbox, and because checked also requires
        // visibility, a hidden checkbox is left unchecked: an enabled item that has a session
        // shows no tick.
        holder.checkBox.setVisibility(isCheckable() && !hasSession ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(item.getEnabled() && holder.checkBox.getVisibility() == View.VISIBLE);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                item.setEnabled(isChecked);
                // Only unchecking is reported, always with false; checking a row only sets the
                // item's flag. checkChangeListener must be set before any uncheck.
                if (!isChecked)
                {
                    checkChangeListener.onCheckChanged(false);
                }
            }
        });

        // The item goes on itemView's tag while the click listener sits on container, so the
        // listener receives the container view, not the tagged view.
        holder.itemView.setTag(item);
        holder.container.setOnClickListener(this);
    }
    
    /**
     * Flags every item but signals no change, so bound checkboxes keep their old state until the
     * next notify; servers must be non-null.
     */
    public void selectAll(boolean select)
    {
        Iterator<ServerListItem> it = servers.iterator();
        while (it.hasNext())
        {
            ServerListItem serverListItem = it.next();
            serverListItem.setEnabled(select);
        }
    }

    public boolean isShowDeviceName()
    {
        return showDeviceName;
    }

    /**
     * These display switches signal no change and take effect as rows are next bound.
     */
    public void setShowDeviceName(boolean showDeviceName)
    {
        this.showDeviceName = showDeviceName;
    }

    public boolean isShowLoggedInUser()
    {
        return showLoggedInUser;
    }

    public void setShowLoggedInUser(boolean showLoggedInUser)
    {
        this.showLoggedInUser = showLoggedInUser;
    }

    /**
     * The RecyclerView is told about the list as given first; the observer may then replace
     * servers with a filtered, sorted copy and redraw again.
     */
    public void setServers(ArrayList<ServerListItem> servers)
    {
        this.servers = servers;
        
        notifyDataSetChanged();
        
        observable.notifyChanged();
    }

    public ArrayList<ServerListItem> getServers()
    {
        return servers;
    }

    /**
     * Sorts the given list in place with ComputerComparator, so the caller's list is reordered
     * too.
     */
    public void updateServers(ArrayList<ServerListItem> servers)
    {
        this.servers = servers;
        Collections.sort(servers, comparator);
        notifyDataSetChanged();
    }

    /**
     * Empties the shared list in place, which also empties the caller's list. With update false,
     * the view is not told that the count dropped.
     */
    public void clearServers(boolean update)
    {
        if (servers != null)
        {
            servers.clear();
            if (update) notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount()
    {
        return servers == null ? 0 : servers.size();
    }

    public interface OnCheckChangeListener
    {
        public void onCheckChanged(boolean isChecked);
    }

    public interface RecentServerItemClickListener
    {
        public void onItemClick(View view);
    }

    public void setOnItemClickListener(RecentServerItemClickListener listener)
    {
        this.itemClickListener = listener;
    }

    public void setOnCheckChangeListener(OnCheckChangeListener listener)
    {
        this.checkChangeListener = listener;
    }

    @Override
    public void onClick(View view)
    {
        itemClickListener.onItemClick(view);
    }

    private Collection<ServerListItem> sourceServers;

    private DataSetObservable observable = new DataSetObservable();
    private final DataSetObserver observer = new ServerListObserver();

    private class ServerListObserver extends DataSetObserver
    {
        @Override
        public void onChanged()
        {
            // Nothing happens unless sourceServers is set. It is copied while holding its own
            // monitor, so a writer synchronising on it cannot change it mid-copy.
            if (sourceServers != null)
            {
                ArrayList<ServerListItem> serverList = null;
                synchronized (sourceServers)
                {
                    serverList = new ArrayList<ServerListItem>(sourceServers);
                }

                ServerFilter<ServerListItem> serverFilter;
                synchronized (lock)
                {
                    serverFilter = filter;
                }

                // Items the filter accepts are left out: with items A, B and C and a filter
                // accepting only B, the list becomes A, C. With no filter, every item passes.
                if (serverFilter != null)
                {
                    int Count = serverList.size();
                    final ArrayList<ServerListItem> newList = new ArrayList<ServerListItem>();
                    for (int index = 0; index < Count; index++)
                    {
                        ServerListItem item = serverList.get(index);
                        if (!serverFilter.accept(item))
                        {
                            newList.add(item);
                        }
                    }
                    serverList = newList;
                }
                updateServers(serverList);
            }
            super.onChanged();
        }
    }

}
