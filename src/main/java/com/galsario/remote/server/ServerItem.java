/*
 * Describes one group in the server list: its kind, display name, server count, selection and
 * favorite flags, an optional tag id, and the child entries under it. It can be built from a
 * schedule, from a stored record, or from explicit values. ServerComparator orders groups for
 * display.
 */
package com.galsario.remote.server;

import com.galsario.fulong.json.FulongScheduleServerJson;
import com.galsario.remote.bean.ServerRecord;
import com.galsario.remote.utils.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public class ServerItem implements Serializable {
	/**
	 * Ordinal order matters: ServerComparator sorts by it, and ConnectionPreferences saves a
	 * selection as its ordinal.
	 */
	public enum GroupType {
		ALL_PC, DEFAULT_GROUP, GROUP, SCHEDULE,
	}

	private GroupType type;
	private String name;
	private int count;

	private boolean selected;
	private boolean favorite = false;

	private Integer	tagId;

	public ArrayList<ServerListItem> children = new ArrayList<ServerListItem>();

	/**
	 * Schedule groups start with a count of 0. The name is formatted from the schedule, and the
	 * tag id comes from the schedule's id.
	 */
	public ServerItem(GroupType type, boolean favorite, FulongScheduleServerJson item) {
		this.type = type;
		this.favorite = favorite;
		this.name = AppUtils.formatSchedule(item);
		this.count = 0;
		this.tagId = item.getId();
	}

	public ServerItem(GroupType type, boolean favorite, ServerRecord record) {
		this.type = type;
		this.favorite = favorite;
		this.name = record.getName();
		this.count = record.getCount();
		this.tagId = record.getTagId();
	}

	public ServerItem(GroupType type, boolean favorite, String name, Integer tagId, int count) {
		this.type = type;
		this.favorite = favorite;
		this.name = name;
		this.count = count;
		this.tagId = tagId;
	}

	public GroupType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public Integer getTagId() {
		return tagId;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean getFavorite() {
		return favorite;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String toString() {
		StringBuffer stringfyData = new StringBuffer();

		stringfyData.append("Type:"+type);
		stringfyData.append(" Name:"+name);
		stringfyData.append(" TagId:"+tagId);
		stringfyData.append(" Cnt:"+count);

		return stringfyData.toString();
	}

	public static class ServerComparator implements Comparator {

		@Override
		public int compare(Object server0, Object server1) {
			return compareItems((ServerItem)server0, (ServerItem)server1);
		}

		/**
		 * Orders by GroupType ordinal, then puts non-favorites before favorites, then sorts by
		 * name ignoring case. Example: for two GROUP items, "beta" (favorite) and "Alpha" (not
		 * favorite), Alpha comes first because of the favorite rule, before names are compared.
		 */
		public int compareItems(ServerItem server0, ServerItem server1) {
			if (server0.getType().ordinal() < server1.getType().ordinal()) {
				return -1;
			} else if (server0.getType().ordinal() > server1.getType().ordinal()) {
				return 1;
			}

			if( server0.getFavorite() && !server1.getFavorite() ){
				return 1;
			}else if( server1.getFavorite() && !server0.getFavorite() ){
				return -1;
			}

			String name0 = server0.getName();
			String name1 = server1.getName();
			if (name1.compareToIgnoreCase(name0) < 0) {
				return 1;
			}
			if (name1.compareToIgnoreCase(name0) > 0) {
				return -1;
			}
			return 0;
		}
	}

}
