/*
 * Shows server filter choices as a sectioned list, a header row followed by one radio-button row
 * per ServerItem, and records the choice as selected flags on the ServerItem objects themselves.
 * setGroups fills the single section, and each notifyDataSetChanged makes SectionedAdapter rebuild
 * its position index from getSectionCount and getSectionItemCount. A tap on a row reaches onClick
 * through the row's tag, which calls applyFilter and then tells the FilterListener. applyFilter
 * reads section 0, so setGroups must run before any filtering.
 */
package com.galsario.remote.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.server.ServerItem;
import com.galsario.remote.server.ServerPage;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 選擇群組資訊的 RecyclerView Adapter
 * 
 * 
 */
public class GroupFilterAdapter extends SectionedAdapter<GroupFilterViewHolder, FilterGroupViewHolder, RecyclerView.ViewHolder> implements View.OnClickListener {
	private final Logger logger = LoggerFactory.getLogger("ST-Remote");

    // computer's items
    public ArrayList<ServerPage> groups;
    /**
     * Expanded flag per section index; a section with no entry reads as expanded, and both the
     * item count and the header arrow rely on that default.
     */
    private final SparseBooleanArray expandedStates = new SparseBooleanArray();;

    private LayoutInflater inflater;
    private Context context;
    private Activity activity;
    private FilterListener listener;

    public GroupFilterAdapter(Context context) {
        this.context = context;
        // The context must be an Activity or this cast throws ClassCastException; the Activity's
        // window manager is used later to size the header text.
        this.activity = (Activity) this.context;
        this.inflater = LayoutInflater.from(context);
        this.groups = new ArrayList<ServerPage>();
    }

    /**
     * Replaces all content with one section holding the given list; the list object itself is
     * kept, so later selection flags are set on the caller's ServerItems.
     */
    public void setGroups(ArrayList<ServerItem> computers) {
        groups.clear();

        ServerPage entry = new ServerPage(R.string.computer_list_group, R.drawable.ic_computer_default);
        entry.items = computers;
        groups.add(entry);

        notifyDataSetChanged();
    }

    /**
     * With unselect true every flag is cleared and selected is never read, so it may be null.
     * Otherwise ALL_PC and DEFAULT_GROUP rows match by type, and GROUP rows match by tag id: for a
     * GROUP item with tag 7, a row tagged 7 is selected while rows tagged 3 or with no tag are
     * cleared. Any other type leaves the flags as they were.
     */
    public void applyFilter(ServerItem selected, boolean unselect) {
    	logger.trace("");
        for (ServerItem server : groups.get(0).items) {
            if (unselect) {
                server.setSelected(false);
                continue;
            }

            ServerItem.GroupType newType = selected.getType();
            Integer newTagId = selected.getTagId();

            switch (newType) {
            case ALL_PC:
            case DEFAULT_GROUP:
                if (server.getType().equals(newType)) {
                    server.setSelected(true);
                } else {
                    server.setSelected(false);
                }
                break;
            case GROUP:
                if ((server.getTagId() != null) && (server.getTagId().equals(newTagId))) {
                    server.setSelected(true);
                } else {
                    server.setSelected(false);
                }
                break;
            default:
                break;
            }
        }

        notifyDataSetChanged();
    }

    public void setFilterListener(FilterListener listener) {
        this.listener = listener;
    }

    public interface FilterListener {
        public void onFilterSelected(ServerItem item);
    }

    @Override
    public void onClick(View item) {
    	logger.trace("");
        // The tag is the ServerItem stored when the row was bound; selection flags are updated
        // before the listener hears of the choice.
        ServerItem selected = (ServerItem) item.getTag();
        applyFilter(selected, false);

        if (listener != null) {
            listener.onFilterSelected(selected);
        }
    }

    // 頭的部份的處理
    @Override
    protected int getSectionCount() {
        return (groups == null) ? 0 : groups.size();
    }

    // 子項的數量
    @Override
    protected int getSectionItemCount(int section) {
        // A collapsed section reports zero items, so SectionedAdapter lays out only its header.
        return expandedStates.get(section, true) && groups != null ? groups.get(section).items	.size()
                : 0;
    }

    @Override
    protected boolean hasFooter(int section) {
        // No section has a footer, so SectionedAdapter never creates or binds footer views here,
        // and the two footer methods at the end are not reached through it.
        return false;
    }

    // 基類的各種覆載，這些方法是自己添加的
    @Override
    protected GroupFilterViewHolder createHeaderView(ViewGroup parent, int type) {
        return createGroupHeader(parent, type);
    }

    @Override
    protected FilterGroupViewHolder createItemView(ViewGroup parent, int type) {
        return createServerItem(parent, type);
    }

    @Override
    protected void bindHeaderView(GroupFilterViewHolder holder, int section) {
        bindGroupHeader(holder, section);
    }

    @Override
    protected void bindItemView(FilterGroupViewHolder holder, int section, int index) {
        bindServerItem(holder, section, index);
    }

    // implementation for GroupFilterAdapter

    // derive from SectionedAdapter.onCreateViewHolder
    protected GroupFilterViewHolder createGroupHeader(ViewGroup parent, int i) {
        View itemView = inflater.inflate(R.layout.layout_group_filter_header, parent, false);

        return new GroupFilterViewHolder(itemView);
    }

    protected FilterGroupViewHolder createServerItem(ViewGroup parent, int i) {
        View itemView = inflater.inflate(R.layout.server_filter_item_layout, parent, false);
        return new FilterGroupViewHolder(itemView);
    }

    // derive from SectionedAdapter.onBindViewHolder
    @SuppressWarnings("deprecation")
    protected void bindGroupHeader(GroupFilterViewHolder holder, final int section) {
        final ServerPage entry = groups.get(section);

        // The header gets a listener that does nothing, so tapping it changes no expansion state.
        holder.groupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View item) {
            }
        });

        // pageIndex supplies the title, and pageSize is passed as the drawable resource for the
        // left icon.
        holder.nameView.setText(entry.pageIndex);
        holder.nameView.setCompoundDrawablesWithIntrinsicBounds(entry.pageSize, 0, 0, 0);

        // limit the name width to two thirds of the display width
        int dw = activity.getWindowManager().getDefaultDisplay().getWidth();
        // On a display 1080 pixels wide, the name is capped at 720 pixels.
        int max = dw * 2 / 3;
        holder.nameView.setMaxWidth(max);

        // The down arrow marks an expanded section, which includes every section without a stored
        // flag.
        if (expandedStates.get(section, true)) {
            holder.arrowView.setImageResource(R.drawable.ic_group_arrow_down);
        } else {
            holder.arrowView.setImageResource(R.drawable.ic_group_arrow_right);
        }
    }

    // derive from SectionedAdapter.onBindViewHolder
    @SuppressWarnings("deprecation")
    protected void bindServerItem(FilterGroupViewHolder holder, int section, int index) {
        final ServerItem server = groups.get(section).items.get(index);
        // The ALL_PC row shows a fixed localized label instead of a server name.
        if (server.getType().equals(ServerItem.GroupType.ALL_PC)) {
            holder.nameView.setText(context.getResources().getString(R.string.tag_list_all_groups));
        } else {
            holder.nameView.setText(server.getName());
        }

        holder.radioButton.setChecked(server.getSelected());

        holder.nameView.setTextColor(Color.BLACK);

        // The divider is shown only on the DEFAULT_GROUP row and hidden on the others, which also
        // resets recycled rows.
        if (server.getType().equals(ServerItem.GroupType.DEFAULT_GROUP)) {
            holder.dividerView.setVisibility(View.VISIBLE);
        } else {
            holder.dividerView.setVisibility(View.GONE);
        }

        // 把点击事件通知回去单击件
        holder.groupLayout.setTag(server);
        holder.groupLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logger.trace("");
				
			}
		});
        // Because it is set last, the adapter itself is the row's click handler, and onClick finds
        // this row's ServerItem in the tag.
        holder.groupLayout.setOnClickListener(this);
    }

	@Override
	protected void bindFooterView(RecyclerView.ViewHolder holder, int section) {
		
	}

	@Override
	protected RecyclerView.ViewHolder createFooterView(ViewGroup parent, int type) {
		return null;
	}
}
