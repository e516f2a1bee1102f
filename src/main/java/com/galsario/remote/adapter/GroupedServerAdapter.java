/*
 * Feeds a sectioned RecyclerView in which each group of servers is a header section and its
 * servers are the child rows. Groups arrive through setGroups or through the internal observable:
 * GroupChangeObserver copies sourceGroups, narrows the copy by groupType and groupId, optionally
 * keeps only online servers, sorts each group's children with the shared ComputerComparator and
 * replaces groups. Expand state is kept twice: per section position in SparseBooleanArrays, and as
 * sets of group keys persisted through UserPrefs. bindGroupHolder restores the persisted state on
 * a position's first bind, and getSectionItemCount reads both to hide the children of collapsed
 * groups. Header and row clicks go to a ServerClickListener that must be set before the user taps.
 */
package com.galsario.remote.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.preference.UserPrefs;
import com.galsario.remote.server.ConnectionPreferences;
import com.galsario.remote.server.ServerItem;
import com.galsario.remote.server.ServerListItem;
import com.galsario.remote.utils.AppUtils;
import com.galsario.remote.utils.ComputerComparator;
import com.galsario.remote.utils.ComputerIconHelper;
import com.galsario.remote.utils.VersionUtils;
import com.galsario.remote.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as the click listener on several buttons of every child row, so each of those taps
 * ends in the single onClick below.
 */
public class GroupedServerAdapter extends SectionedAdapter implements View.OnClickListener {

    private final Logger log = LoggerFactory.getLogger("ST-Remote");

    private Activity activity;

    private LayoutInflater inflater;

    /**
     * Master list read by the observer. While it is non-null, setGroups leaves the refresh to the
     * observer, which rebuilds groups from this list and calls notifyDataSetChanged itself.
     */
    private ArrayList<ServerItem> sourceGroups;

    /**
     * Group list
     */
    public ArrayList<ServerItem> groups;

    /**
     * Keyed by section position, not by group key, so an entry describes whichever group currently
     * sits at that index; getSectionItemCount treats a missing entry as expanded.
     */
    private final SparseBooleanArray expandedStates = new SparseBooleanArray();

    /**
     * A missing entry (read with default true) means the position's state has not yet been
     * restored from prefs; restoreGroupState stores false after the first bind, and from then on
     * the in-memory expandedStates entry is used.
     */
    private final SparseBooleanArray touchedStates = new SparseBooleanArray();

    private final ComputerComparator sorter;

    private boolean scheduleMode;

    private ConnectionPreferences filterOption;

    private ServerClickListener clickListener;

    /**
     * Until setGroupType is called, the observer shows every source group.
     */
    private ServerItem.GroupType groupType = ServerItem.GroupType.ALL_PC;

    /**
     * Compared with each group's tag id only when groupType is GROUP.
     */
    private Integer groupId;

    private ArrayList<ServerItem> visibleGroups = new ArrayList<>();

    /**
     * Registered in the constructor. DataSetObservable.notifyChanged calls onChanged directly, so
     * the rebuild runs synchronously on the calling thread.
     */
    private final DataSetObserver dataObserver = new GroupChangeObserver();

    private DataSetObservable dataObservable = new DataSetObservable();

    private final UserPrefs settings;

    /**
     * 0 selects the full row layout; any other value selects the compact one.
     */
    private int layoutMode;

    /**
     * While set, every section shows its children regardless of the other checks; reset after the
     * last header is bound or when a group is toggled.
     */
    private boolean selectAll = false;

    /**
     * While set (and selectAll is not), every section hides its children.
     */
    private boolean deselectAll = false;

    /** Whether is in searching status */
    private boolean searching;

    private String searchText = "";

    public GroupedServerAdapter(Context context, int mode, UserPrefs settings) {
        this(context, mode, settings, false);
    }

    /**
     * The context is cast to Activity, so passing any other Context throws ClassCastException; the
     * Activity is later used to read the display width.
     */
    public GroupedServerAdapter(Context context, int mode, UserPrefs settings, boolean schedule) {
        super();
        layoutMode = mode;
        activity = (Activity) context;
        this.settings = settings;
        inflater = LayoutInflater.from(context);
        sorter = new ComputerComparator();
        dataObservable.registerObserver(dataObserver);
        scheduleMode = schedule;
    }

    public void setSourceGroups(ArrayList<ServerItem> groups) {
        sourceGroups = groups;
    }

    public void setGroupType(ServerItem.GroupType groupType, Integer groupId) {
        this.groupType = groupType;
        this.groupId = groupId;
    }

    /**
     * The observer runs first. If sourceGroups is set, it overwrites the list just stored with a
     * filtered, sorted one and notifies the RecyclerView. Only without sourceGroups is the given
     * list shown as-is. The observer path also reads filterOption, so setFilterOption must come
     * first.
     */
    public void setGroups(ArrayList<ServerItem> groups) {
        this.groups = groups;
        dataObservable.notifyChanged();
        if (sourceGroups == null) {
            notifyDataSetChanged();
        }
    }

    /**
     * Shows the list as given, without the observer's filtering or sorting.
     */
    public void updateGroups(ArrayList<ServerItem> groups) {
        this.groups = groups;
        notifyDataSetChanged();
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

    private String getSearchText() {
        return this.searchText;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    /**
     * Setting true rewrites the persisted sets so that no group is collapsed and every current
     * group's key is expanded, and marks every position expanded. groups must be non-null. Setting
     * false changes only the flag.
     */
    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
        if (selectAll) {
            // Works on new HashSets, so the sets handed out by settings are not touched until they
            // are written back below.
            HashSet<String> collapsedGroups = new HashSet<>(settings.getCollapsedGroupsTagId());
            HashSet<String> expandedGroups = new HashSet<>(settings.getExpandedGroupsTagId());
            collapsedGroups.clear();
            int index = 0;
            String groupKey;
            for (ServerItem item : groups) {
                Integer tagId = item.getTagId();
                // Group key: the tag id as a string for ordinary groups (tag 12 gives "12"), the
                // enum's toString for the default group. Non-default groups therefore need a
                // non-null tag id, or unboxing throws.
                groupKey = (item.getType() != ServerItem.GroupType.DEFAULT_GROUP) ? Integer.toString(tagId) : ServerItem.GroupType.DEFAULT_GROUP.toString();
                expandedGroups.add(groupKey);
                expandedStates.put(index,true);
                index++;
            }
            settings.setCollapsedGroupsTagId(collapsedGroups);
            settings.setExpandedGroupsTagId(expandedGroups);
        }
    }

    public boolean isDeselectAll() {
        return deselectAll;
    }

    /**
     * Mirror of setSelectAll: setting true persists every current group as collapsed, clears the
     * expanded set and marks every position collapsed.
     */
    public void setDeselectAll(boolean deselectAll) {
        this.deselectAll = deselectAll;
        if (deselectAll) {
            HashSet<String> collapsedGroups = new HashSet<>(settings.getCollapsedGroupsTagId());
            HashSet<String> expandedGroups = new HashSet<>(settings.getExpandedGroupsTagId());
            expandedGroups.clear();
            int index = 0;
            String groupKey;
            for (ServerItem item : groups) {
                Integer tagId = item.getTagId();
                groupKey = (item.getType() != ServerItem.GroupType.DEFAULT_GROUP) ? Integer.toString(tagId) : ServerItem.GroupType.DEFAULT_GROUP.toString();
                collapsedGroups.add(groupKey);
                expandedStates.put(index, false);
                index++;
            }
            settings.setCollapsedGroupsTagId(collapsedGroups);
            settings.setExpandedGroupsTagId(expandedGroups);
        }
    }

    /**
     * Clears the stored list in place; when that list came from setGroups or updateGroups, the
     * caller's own list is emptied too.
     */
    public void clearGroups(boolean noti) {
        if (groups != null) {
            groups.clear();
            if (noti) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    protected int getSectionCount() {
        return AppUtils.isListEmpty(groups) ? 0 : groups.size();
    }

    /**
     * Returns 0 when the section's position is marked collapsed, when deselect-all is active, or
     * when the key is persisted as collapsed and the position has not been restored yet;
     * select-all overrides all three. Example: section 2 with 5 children and expandedStates 2 set
     * to false gives 0; with selectAll true it gives 5.
     */
    @Override
    protected int getSectionItemCount(int section) {
        int count = groups.get(section).children.size();
        //check collapsed/expand group status when set select all, or doing deselect all, or expand/collapse
        ServerItem item = groups.get(section);
        Integer tagId = item.getTagId();
        String groupKey = (item.getType() != ServerItem.GroupType.DEFAULT_GROUP) ? Integer.toString(tagId) : ServerItem.GroupType.DEFAULT_GROUP.toString();
        HashSet<String> collapsedGroups = (HashSet<String>) settings.getCollapsedGroupsTagId();
        boolean isCollapsed = collapsedGroups != null && collapsedGroups.contains(groupKey);
        if ((!expandedStates.get(section, true) || isDeselectAll() || (isCollapsed && touchedStates.get(section, true))) && !isSelectAll()) {
            count = 0;
        }

        // Empty or missing children always yield 0, even under select-all.
        return (AppUtils.isListEmpty(groups.get(section).children)) ? 0 : count;
    }

    @Override
    protected boolean hasFooter(int section) {
        return false;
    }

    protected HeaderViewHolder createGroupHolder(ViewGroup container, int viewType) {
        // Schedule mode uses its own header layout.
        return new HeaderViewHolder(inflater.inflate((scheduleMode ? R.layout.fragment_main_remote_schedule_header : R.layout.fragment_main_remote_header), container, false));
    }

    protected ServerItemViewHolder createChildHolder(ViewGroup container, int viewType) {
        ServerItemViewHolder holder = null;
        if (layoutMode == 0)
            holder = new ServerItemViewHolder(inflater.inflate(R.layout.fragment_main_remote_item, container, false));
        else
            holder = new ServerItemViewHolder(inflater.inflate(R.layout.fragment_main_remote_item_compact, container, false));

        return holder;
    }

    /**
     * Restores the persisted expand state before the arrow icon reads expandedStates, so the first
     * bind of a position already shows the stored state.
     */
    protected void bindGroupHolder(HeaderViewHolder holder, final int position) {

        ServerItem item = groups.get(position);

        Integer tagId = item.getTagId();
        final String groupKey = (item.getType() != ServerItem.GroupType.DEFAULT_GROUP) ? Integer.toString(tagId) : ServerItem.GroupType.DEFAULT_GROUP.toString();

        holder.headerLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The position and key are captured when the header is bound, and clickListener
                // must be non-null when the header is tapped.
                clickListener.onGroupClick(position, groupKey);
            }
        });

        restoreGroupState(position, groupKey, groups.get(position).getName());

        holder.titleView.setText(groups.get(position).getName());

        // Caps the title at two thirds of the display width, e.g. 720 px on a 1080 px wide
        // display.
        int maxWidth = activity.getWindowManager().getDefaultDisplay().getWidth() * 2 / 3;
        holder.titleView.setMaxWidth(maxWidth);

        // Shows the total number of children, even while the section is collapsed.
        holder.amountView.setText("(" + groups.get(position).children.size() + ")");

        holder.moreButton.setImageResource(expandedStates.get(position)?R.drawable.ic_group_arrow_down:R.drawable.ic_group_arrow_right);

        // Select-all and deselect-all last for one full bind pass: once the last header is bound,
        // both flags drop back to false. With false, those setters leave the persisted sets alone.
        if (groups.size() > 0 && (position==groups.size()-1)) {
            setSelectAll(false);
            setDeselectAll(false);
        }
    }

    /**
     * Clears both bulk flags so that the per-position state decides again, then flips the
     * position. A missing entry counts as expanded, so the first toggle of a fresh position
     * collapses it.
     */
    public void toggleGroup(int sectionIndex, String groupKey) {
        //reset select all / deselect all status after expand/collapse items
        setSelectAll(false);
        setDeselectAll(false);

        boolean isExpanded = expandedStates.get(sectionIndex, true);
        expandedStates.put(sectionIndex, !isExpanded);

        // Passes the state from before the flip: true means the group has just been collapsed.
        saveGroupState(groupKey, isExpanded);

        notifyDataSetChanged();
    }

    /**
     * Moves the key into the collapsed set when isExpanded is true, and into the expanded set
     * otherwise, removing it from the other set so that it sits in only one of them.
     */
    private void saveGroupState(String groupKey, boolean isExpanded) {
        HashSet<String> collapsedGroups = new HashSet<>(settings.getCollapsedGroupsTagId());
        HashSet<String> expandedGroups = new HashSet<>(settings.getExpandedGroupsTagId());

        if (isExpanded) {
            collapsedGroups.add(groupKey);
            //remove group ID from the expanded group id list
            if (expandedGroups.contains(groupKey)) {
                expandedGroups.remove(groupKey);
            }
        } else {
            expandedGroups.add(groupKey);
            //remove group ID from the collapsed group id list
            if (collapsedGroups.contains(groupKey)) {
                collapsedGroups.remove(groupKey);
            }
        }
        settings.setCollapsedGroupsTagId(collapsedGroups);
        settings.setExpandedGroupsTagId(expandedGroups);
    }

    /**
     * Acts only on a position's first bind. A key stored in the expanded set restores as expanded;
     * a key only in the collapsed set restores as collapsed. A group with no stored key opens
     * unless it has no children. Later binds keep whatever toggleGroup set in memory.
     */
    private void restoreGroupState(int position, String groupKey, String groupName) {
        HashSet<String> collapsedGroups = new HashSet<>(settings.getCollapsedGroupsTagId());
        HashSet<String> expandedGroups = new HashSet<>(settings.getExpandedGroupsTagId());

        boolean hasNewGroup = touchedStates.get(position, true);
        //check the stored collapsed / expanded states of this group
        boolean isNewCollapsedGroup = collapsedGroups.contains(groupKey);
        boolean isNewExpandedGroup = expandedGroups.contains(groupKey);
        boolean isNewGroup = (isNewCollapsedGroup || isNewExpandedGroup) ? true : false;
        if (hasNewGroup) {
            if (isNewGroup) {
                //restore the stored expand state of this group
                expandedStates.put(position, (isNewExpandedGroup ? true : false));
            } else {
                // expand new created group unless it is empty
                expandedStates.put(position, (AppUtils.isListEmpty(groups.get(position).children) ? false : true));
            }
        }
        touchedStates.put(position, false);

    }

    /**
     * Each child here must carry a non-null server, since its fields are read without a check, and
     * filterOption must be set before any row is bound.
     */
    protected void bindChildHolder(ServerItemViewHolder holder, final int groupPosition, final int childPosition) {

        // Set item text
        final ServerListItem item = groups.get(groupPosition).children.get(childPosition);
        ServerBean server = item.getServer();

        int resId = ComputerIconHelper.getComputerIcon(server, item);
        holder.titleView.setText(server.getMacName());
        holder.iconView.setImageResource(resId);
        if (filterOption.getHasFileTransfer()) {
            holder.deviceNameView.setVisibility(View.VISIBLE);
            holder.deviceNameView.setText(server.getHostName());
        } else
            holder.deviceNameView.setVisibility(View.GONE);

        if (filterOption.getHasKeyboard()) {
            holder.loggedInUserView.setVisibility(View.VISIBLE);
            holder.loggedInUserView.setText(server.getLogonDisplayName());
        } else
            holder.loggedInUserView.setVisibility(View.GONE);


        // Matching is case-insensitive and runs on each visible text line separately. Each line's
        // text was just replaced with setText, so a highlight from a recycled row is not carried
        // over.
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


        // The row's item is stored on the row view's tag, because the shared onClick passes on
        // only the clicked view.
        holder.itemView.setTag(item);
        holder.iconView.setOnClickListener(this);

        holder.contentContainer.setOnClickListener(this);

        holder.connectButton.setOnClickListener(this);

        holder.fileTransferButton.setOnClickListener(this);
        // The file-transfer controls start from the server's isFeatureOne flag before the
        // strict-mode check below.
        boolean show = server.isFeatureOne();
        // hidden for server type 3 with a version below 3.3.8.0
        int serverType = server.getServerType();
        String version = server.getTag();
        if (RemoteApp.isStrictModeEnabled()
         && serverType == 3
         && VersionUtils.compareVersion(version, "3.3.8.0") == -1) {
            show = false;
        }
        holder.fileTransferContainer.setVisibility(show?View.VISIBLE:View.GONE);

        holder.detailButton.setOnClickListener(this);

        // Tapping the expand button toggles this row's selection and clears the selection of every
        // other row in all groups, so at most one row shows its action container.
        holder.expandButton.setImageResource(item.getSelected() ? R.drawable.ic_file_action_more_pressed : R.drawable.ic_file_action_more);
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
        synchronized(groups) {
            for (ServerItem group: groups) {
                for (ServerListItem item: group.children) {
                    if (current==item)
                        continue;
                    if (item.getSelected()) {
                        item.setSelected(false);
                        dirty = true;
                    }
                }
            }
        }
        if (dirty || current != null)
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
     * When filtering is off, groups becomes the given list itself. The observer's copy is shallow,
     * so sorting then reorders the child lists of the ServerItems that sourceGroups also holds.
     */
    private void setGroupsSorted(boolean enableFilter, ArrayList<ServerItem> items) {
        if (enableFilter)
            filterGroups(items);
        else
            groups = items;

        for (ServerItem group : groups) {
            Collections.sort(group.children, sorter);
        }
        notifyDataSetChanged();
    }

    /**
     * Builds a new ServerItem for each group with the same type, favorite, name, tag id and count,
     * and keeps only children whose server is present and online. The inputs are left untouched.
     * No refresh is sent here, so direct callers must notify the RecyclerView themselves.
     */
    public void filterGroups(ArrayList<ServerItem> items) {
        ArrayList<ServerItem> filteredGroups = new ArrayList<>();
        ServerItem folder;
        for (ServerItem group: items) {
            folder = new ServerItem(group.getType(), group.getFavorite(), group.getName(), group.getTagId(), group.getCount());
            for (ServerListItem server : group.children) {
                if (server.getServer()==null)
                    continue;

                if (server.getServer().isMacOnline())
                    folder.children.add(server);
            }

            if (folder.children.size()>=0)
                filteredGroups.add(folder);
        }
        groups = filteredGroups;
    }

    /**
     * Reruns the observer's copy, filter and sort pipeline against the current sourceGroups and
     * settings.
     */
    public void refresh() {
        dataObservable.notifyChanged();
    }

    /**
     * Nothing is rebuilt while sourceGroups is null; otherwise the list is copied while holding
     * its monitor before being narrowed.
     */
    private class GroupChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            //reload filtered items
            ArrayList<ServerItem> sourceTemp = new ArrayList<>();
            if (sourceGroups != null) {
                ArrayList<ServerItem> copies = null;
                synchronized (sourceGroups) {
                    copies = new ArrayList<>(sourceGroups);
                }
                //screen filtered group
                visibleGroups = sourceTemp;
                switch (groupType) {
                    case SCHEDULE:
                    case ALL_PC:
                        visibleGroups = copies;
                        break;
                    // Keeps only the first group whose tag id equals groupId.
                    case GROUP:
                        for (ServerItem group : sourceGroups) {
                            Integer tagId = group.getTagId();
                            if (tagId != null && tagId.equals(groupId)) {
                                sourceTemp.add(group);
                                visibleGroups = sourceTemp;
                                break;
                            }
                        }
                        break;
                    // Keeps only the first group of type DEFAULT_GROUP.
                    case DEFAULT_GROUP:
                        for (ServerItem group : sourceGroups) {
                            if (group.getType().equals(ServerItem.GroupType.DEFAULT_GROUP)) {
                                sourceTemp.add(group);
                                visibleGroups = sourceTemp;
                                break;
                            }
                        }
                        break;
                }
                //perform items filter and sorter
                setGroupsSorted(!filterOption.getHasClipboard(), visibleGroups);
            }
            super.onChanged();
        }
    }

    /**
     * The comparator is shared, so the new key also applies to later observer runs; groups must be
     * non-null when this is called.
     */
    public void setSortKey(String key, String order) {
        sorter.setSort(key, order);
        for (ServerItem group : groups) {
            Collections.sort(group.children, sorter);
        }
        notifyDataSetChanged();
    }

    public ComputerComparator getSorter() {
        return sorter;
    }

    /**
     * hasFooter is false for every section, so these footer hooks have nothing to build or bind.
     */
    @Override
    protected RecyclerView.ViewHolder createFooterView(ViewGroup container, int viewType) {
        return null;
    }

    @Override
    protected void bindFooterView(RecyclerView.ViewHolder holder, int section) {

    }

    @Override
    protected void bindItemView(RecyclerView.ViewHolder holder, int section, int position) {
        // The cast relies on createItemView producing ServerItemViewHolder.
        bindChildHolder((ServerItemViewHolder)holder, section, position);
    }

    @Override
    protected void bindHeaderView(RecyclerView.ViewHolder holder, int section) {
        // The cast relies on createHeaderView producing HeaderViewHolder.
        bindGroupHolder((HeaderViewHolder)holder, section);
    }

    @Override
    protected RecyclerView.ViewHolder createItemView(ViewGroup container, int viewType) {
        return createChildHolder(container, viewType);
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderView(ViewGroup container, int viewType) {
        return createGroupHolder(container, viewType);
    }
}
