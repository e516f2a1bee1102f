/*
 * Stores one account's interface settings in a SharedPreferences file chosen per account:
 * auto-connect target, selected group, server and file sorting, display toggles, last open tabs,
 * collapsed and expanded group tags, and dismissed notification ids. The constructor derives the
 * file name from the account. The paired accessors then each read or write one key in that file,
 * and every write is committed asynchronously through apply. Getters supply defaults for missing
 * keys, and resetToDefaults writes a subset of those defaults back.
 */
package com.galsario.remote.preference;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.galsario.fulong.util.UrlUtils;
import com.galsario.remote.AccountItem;
import com.galsario.remote.session.TrackingHub.CasTrackingManager;
import com.galsario.remote.crypto.HashUtils;
import com.galsario.remote.flavor.FlavorPolicy;
import com.galsario.remote.utils.ByteUtils;
import com.galsario.remote.utils.FileSortComparator;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class UserPrefs {

    public static final String SP_KEY_AUTO_CONNECT_UUID = "SP_KEY_AUTO_CONNECT_UUID";

    public static final String CURRENT_SELECTED_GROUP_TAG_ID = "CURRENT_SELECTED_GROUP_TAG_ID";
    private static final String CURRENT_SELECTED_GROUP_ID = "CURRENT_SELECTED_GROUP_ID";
    private static final String DO_PRE_GROUP_FILTER = "DO_PRE_GROUP_FILTER";

    public static final String LAST_ACCESS_SCHEDULE = "LAST_ACCESS_SCHEDULE";

    private static final String NEVER_REMIND_SMC_NOTIFICATION_SET = "NEVER_REMIND_SMC_NOTIFICATION_SET";

    static final String SERVERS_DISPLAY_WITH_OFFLINE_MODE = "SERVERS_DISPLAY_WITH_OFFLINE_MODE";
    public static final String SERVERS_COMPACT_DISPLAY_MODE = "SERVERS_COMPACT_DISPLAY_MODE";
    public static final String SERVERS_DISPLAY_PATTERN = "SERVERS_DISPLAY_PATTERN";

    public static final String SERVERS_DISPLAY_SHOW_DEVICE_NAME_MODE =
            "SERVERS_DISPLAY_SHOW_DEVICE_NAME_MODE";
    public static final String SERVERS_DISPLAY_SHOW_LOGON_USER_MODE =
            "SERVERS_DISPLAY_SHOW_LOGON_USER_MODE";

    public static final String SERVERS_SORT_TYPE = "SERVERS_SORT_TYPE";

    public static final String FILE_SORT_TYPE = "FILE_SORT_TYPE";
    /**
     * File sort settings are stored as enum ordinals, so reordering the SortType or SortOrder
     * constants changes what saved numbers mean. getFileSortType and getFileSortOrder map the
     * numbers back through fromValue.
     */
    public static final int DEFAULT_FILE_SORT_TYPE =
            FileSortComparator.SortType.SORT_BY_FILE_NAME.ordinal();

    public static final String SERVERS_SORT_ORDER = "SERVERS_SORT_ORDER";

    public static final String FILE_SORT_ORDER = "FILE_SORT_ORDER";
    public static final int DEFAULT_FILE_SORT_ORDER =
            FileSortComparator.SortOrder.ASCENDING_ORDER.ordinal();

    public static final String USER_LAST_STAY_TAB = "USER_LAST_STAY_TAB";
    public static final String LAST_STAY_TAB_REMOTE = "LAST_STAY_TAB_REMOTE";

    public static final String USER_LAST_STAY_FILE_TAB = "USER_LAST_STAY_FILE_TAB";
    public static final String LAST_STAY_TAB_FILE_LOCAL = "LAST_STAY_TAB_FILE_LOCAL";

    /**
     * Key strings are persisted exactly as written, so changing one leaves values saved under the
     * old spelling unreachable.
     */
    private static final String COLLPASED_GROUPS_TAG_ID = "COLLPASED_GROUPS_TAG_ID";
    private static final String EXPANDED_GROUPS_TAG_ID = "EXPANDED_GROUPS_TAG_ID";

    /**
     * Bound once in the constructor to the account's own preferences file and shared by all
     * accessors.
     */
    private SharedPreferences prefs;

    /**
     * Both arguments are required: null for either throws IllegalArgumentException before any file
     * is opened.
     */
    public UserPrefs(final Context context, final AccountItem accountItem) {
        if (null == context) {
            throw new IllegalArgumentException("UserPrefs Context should not be null");
        }
        if (null == accountItem) {
            throw new IllegalArgumentException("UserPrefs AccountItem should not be null");
        }

        final String loginName = accountItem.email;
        final String serverUrl = accountItem.serverUrl;

        // The preferences file is per account: a hash of the login name (plus the server address for STE) and the package name
        String preferencesName = "";
        try {
            String userData = loginName + context.getPackageName();
            final FlavorPolicy.Edition edition = FlavorPolicy.Edition.fromCode("ste");
            // For the STE edition, the server host and port are added to the login, so the same
            // login on two servers gets two files. A URL without an explicit port uses its scheme
            // default; for example, an https address for host h yields "h:443". An exception in
            // parsing or hashing is printed, and the name keeps its initial value.
            if (edition == FlavorPolicy.Edition.STE) {
                URL url = UrlUtils.toHttpUrl(serverUrl);
                int port = (url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
                userData = loginName + url.getHost() + ":" + port + context.getPackageName();
            }
            // The hash bytes are hex-encoded to form a plain text name, and the "_preferences"
            // suffix is appended.
            String sha = ByteUtils.toHex(HashUtils.hash(userData.getBytes()));
            preferencesName = sha + "_preferences";
        } catch (Exception e) {
            e.printStackTrace();
        }

        // MODE_PRIVATE makes the file readable only by this app.
        prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public String getAutoConnectUuid() {
        return prefs.getString(SP_KEY_AUTO_CONNECT_UUID, null);
    }

    public void setAutoConnectUuid(String uuid) {
        prefs.edit().putString(SP_KEY_AUTO_CONNECT_UUID, uuid).apply();
    }

    public void setCurrentSelectedGroupTagId(String tagId) {
        prefs.edit().putString(CURRENT_SELECTED_GROUP_TAG_ID, tagId).apply();
    }

    public String getCurrentSelectedGroupTagId() {
        return prefs
                .getString(CURRENT_SELECTED_GROUP_TAG_ID, null);
    }

    public void setDoPreGroupFilter(boolean enable) {
        prefs.edit().putBoolean(DO_PRE_GROUP_FILTER, enable).apply();
    }

    public void setCurrentSelectedGroupId(int groupId) {
        prefs.edit().putInt(CURRENT_SELECTED_GROUP_ID, groupId).apply();
    }

    /**
     * getInt throws ClassCastException when the key holds a value of another type. That case, like
     * a missing key, yields group 0.
     */
    public int getCurrentSelectedGroupId() {
        int grpId = 0;
        try {
            grpId = prefs.getInt(CURRENT_SELECTED_GROUP_ID, 0);
        } catch (Exception ex) {
            grpId = 0;
        }

        return grpId;
    }

    /**
     * Server sort type and order are stored as strings, unlike file sorting, which uses ordinals.
     * The same default literals are repeated in resetToDefaults and must stay in step with these.
     */
    public String getServersSortType() {
        return prefs.getString(SERVERS_SORT_TYPE,
                "SORT_BY_COMPUTER_NAME");
    }

    public void setServersSortType(String type) {
        prefs.edit().putString(SERVERS_SORT_TYPE, type).apply();
    }

    public FileSortComparator.SortType getFileSortType() {
        return FileSortComparator.SortType.fromValue(prefs.getInt(FILE_SORT_TYPE,
                DEFAULT_FILE_SORT_TYPE));
    }

    public void setFileSortType(int sortType) {
        prefs.edit().putInt(FILE_SORT_TYPE, sortType).apply();
    }

    public String getServersSortOrder() {
        return prefs
                .getString(SERVERS_SORT_ORDER,
                        "SORT_IN_Ascending_ORDER");
    }

    public void setServersSortOrder(String order) {
        prefs.edit().putString(SERVERS_SORT_ORDER, order).apply();
    }

    public FileSortComparator.SortOrder getFileSortOrder() {
        return FileSortComparator.SortOrder.fromValue(prefs.getInt(FILE_SORT_ORDER,
                DEFAULT_FILE_SORT_ORDER));
    }

    public void setFileSortOrder(int order) {
        prefs.edit().putInt(FILE_SORT_ORDER, order).apply();
    }

    public void setServersDisplayPattern(int pattern) {
        prefs.edit().putInt(SERVERS_DISPLAY_PATTERN, pattern).apply();
    }

    /**
     * As in getCurrentSelectedGroupId, a missing or wrongly typed value gives pattern 0.
     */
    public int getServersDisplayPattern() {
        int pattern = 0;
        try {
            pattern = prefs.getInt(SERVERS_DISPLAY_PATTERN, 0);
        } catch (Exception ex) {
        }

        return pattern;
    }

    /**
     * Exposes the underlying preferences object; the public key constants above name entries that
     * callers can read from it.
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    public void setLastAccessSchedule(boolean isSchedule) {
        prefs.edit().putBoolean(LAST_ACCESS_SCHEDULE, isSchedule).apply();
    }

    public boolean isLastAccessSchedule() {
        return prefs.getBoolean(LAST_ACCESS_SCHEDULE, false);
    }

    /**
     * putStringSet stores the given set. The sets returned by the getters are the preferences' own
     * instances, which the Android documentation says must not be modified. Copy a set before
     * adding or removing ids, then pass the copy back.
     */
    public void setNeverRemindSmcNotificationSet(Set<String> smcIds) {
        prefs.edit().putStringSet(NEVER_REMIND_SMC_NOTIFICATION_SET, smcIds).apply();
    }

    public @NonNull
    Set<String> getNeverRemindSmcNotificationSet() {
        // A new empty set is the default when nothing is stored, so the result is not null.
        return prefs.getStringSet(NEVER_REMIND_SMC_NOTIFICATION_SET, new HashSet<String>());
    }

    public void setServersCompactDisplayMode(boolean isCompact) {
        prefs.edit().putBoolean(SERVERS_COMPACT_DISPLAY_MODE, isCompact).apply();
    }

    public boolean isServersCompactDisplayMode() {
        return prefs.getBoolean(SERVERS_COMPACT_DISPLAY_MODE, false);
    }

    public void setServersDisplayWithOfflineMode(boolean isWithOffline) {
        prefs.edit().putBoolean(SERVERS_DISPLAY_WITH_OFFLINE_MODE, isWithOffline).apply();
    }

    /**
     * Unlike the other display toggles, which default to false, showing offline servers defaults
     * to true.
     */
    public boolean isServersDisplayWithOfflineMode() {
        return prefs.getBoolean(SERVERS_DISPLAY_WITH_OFFLINE_MODE, true);
    }

    public void setServersDisplayShowDeviceNameMode(boolean isShowDeviceName) {
        prefs.edit().putBoolean(SERVERS_DISPLAY_SHOW_DEVICE_NAME_MODE, isShowDeviceName)
                .apply();
    }

    public boolean isServersDisplayShowDeviceNameMode() {
        return prefs.getBoolean(SERVERS_DISPLAY_SHOW_DEVICE_NAME_MODE, false);
    }

    public void setServersDisplayShowLogonUserMode(boolean isShowLogonUser) {
        prefs.edit().putBoolean(SERVERS_DISPLAY_SHOW_LOGON_USER_MODE, isShowLogonUser).apply();
    }

    public boolean isServersDisplayShowLogonUserMode() {
        return prefs.getBoolean(SERVERS_DISPLAY_SHOW_LOGON_USER_MODE, false);
    }

    public void setUserLastStayTab(String type) {
        prefs.edit().putString(USER_LAST_STAY_TAB, type).apply();
    }

    /**
     * Each call first flushes the CasTrackingManager singleton, which is a side effect of reading
     * this value. The remote tab is the default.
     */
    public String getUserLastStayTab() {
        CasTrackingManager.getInstance().flush();
        return prefs.getString(USER_LAST_STAY_TAB, LAST_STAY_TAB_REMOTE);
    }

    public void setUserLastStayFileTab(String type) {
        prefs.edit().putString(USER_LAST_STAY_FILE_TAB, type).apply();
    }

    public String getUserLastStayFileTab() {
        return prefs.getString(USER_LAST_STAY_FILE_TAB, LAST_STAY_TAB_FILE_LOCAL);
    }

    public void setCollapsedGroupsTagId(@NonNull Set<String> tagIds) {
        prefs.edit().putStringSet(COLLPASED_GROUPS_TAG_ID, tagIds).apply();
    }

    public @NonNull Set<String> getCollapsedGroupsTagId() {
        return prefs.getStringSet(COLLPASED_GROUPS_TAG_ID, new HashSet<String>());
    }

    public void setExpandedGroupsTagId(@NonNull Set<String> tagIds) {
        prefs.edit().putStringSet(EXPANDED_GROUPS_TAG_ID, tagIds).apply();
    }

    public @NonNull
    Set<String> getExpandedGroupsTagId() {
        return prefs.getStringSet(EXPANDED_GROUPS_TAG_ID, new HashSet<String>());
    }

    /**
     * Flushes tracking, then writes each default through its setter, one apply per key. Only the
     * keys listed here are reset. File sorting, the last file tab, collapsed and expanded group
     * tags and the never-remind set keep their values.
     */
    public void resetToDefaults() {
        CasTrackingManager.getInstance().flush();

        setUserLastStayTab(LAST_STAY_TAB_REMOTE);
        setServersDisplayWithOfflineMode(true);
        setCurrentSelectedGroupId(0);
        // Putting a null string removes the key, so the getter falls back to its null default.
        // setAutoConnectUuid(null) below works the same way.
        setCurrentSelectedGroupTagId(null);
        setServersCompactDisplayMode(false);
        setServersDisplayPattern(0);
        setServersSortOrder(
                "SORT_IN_Ascending_ORDER");
        setServersSortType("SORT_BY_COMPUTER_NAME");
        setDoPreGroupFilter(false);
        setAutoConnectUuid(null);
    }

}
