/*
 * Chooses the drawable resource id shown for a server in the computer list. File-transfer sessions
 * get a two-state icon from the online-with-status flag. Every other case, including a null
 * server, goes through getComputerIconForDesktop. That returns the SOS icon for a null server or
 * category 8, and otherwise indexes iconTable by a state row from getIconRow and an OS column from
 * getIconColumn. For example, an online server with permission 1, an active session and OS code 3
 * maps to row 5, column 2, which is pc_mac_on.
 */
package com.galsario.remote.utils;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.flavor.FlavorPolicy;
import com.galsario.remote.server.ServerListItem;
import com.galsario.remote.session.builder.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComputerIconHelper {
    private static final Logger logger = LoggerFactory.getLogger("ST-Remote");
    /**
     * Rows are indexed by getIconRow values 0 to 5 and columns by getIconColumn values 0 to 4, in
     * the order generic, Windows, Mac, Android, Linux; the two any-host rows reuse the generic
     * icon in the Linux column.
     */
    private static final int[][] iconTable = new int[][] {
            /* default */
            {
                R.drawable.pc_all_off,
                R.drawable.pc_win_off,
                R.drawable.pc_mac_off,
                R.drawable.android_icon_off,
                R.drawable.pc_linux_off,
            },
            /* logic off */
            {
                R.drawable.pc_all_power_off,
                R.drawable.pc_win_power_off,
                R.drawable.pc_mac_power_off,
                R.drawable.android_icon_off,
                R.drawable.pc_linux_power_off,
            },
            /* initial on */
            {
                R.drawable.pc_all,
                R.drawable.pc_win,
                R.drawable.pc_mac,
                R.drawable.android_icon,
                R.drawable.pc_linux
            },
            /* any host works but is offline */
            {
                R.drawable.pc_all_any,
                R.drawable.pc_win_any,
                R.drawable.pc_mac_any,
                R.drawable.android_icon_any,
                R.drawable.pc_all_any,
            },
            /* any host works and is online */
            {
                R.drawable.pc_all_any_on,
                R.drawable.pc_win_any_on,
                R.drawable.pc_mac_any_on,
                R.drawable.android_icon_any_on,
                R.drawable.pc_all_any_on,
            },
            /* computer online with status */
            {
                R.drawable.pc_all_on,
                R.drawable.pc_win_on,
                R.drawable.pc_mac_on,
                R.drawable.android_icon_on,
                R.drawable.pc_linux_on,
            },
    };

    /**
     * @return 0 for default
     * 1 for OFF
     * 2 for computer online but session off
     * 3 for the any host mode works but is offline
     * 4 for the any host mode works and is online
     * 5 for session on
     */
    private static final int getIconRow(ServerBean server, ServerListItem item) {
        final boolean isMacOnline = server.isMacOnline();
        final boolean isSessionOn = server.isMacOnlineWithStatus();

        // The edition comes from a fixed code, not from the server, so it is the same on every
        // call. When it is null the warning is only logged; STP.equals(null) is then false, and
        // permission 2 uses the default rows.
        final FlavorPolicy.Edition edition = FlavorPolicy.Edition.fromCode("ste");
        if (edition == null) {
            logger.warn("Invalid flavor productline:{}", "");
        }

        int ret;
        if (isMacOnline) {
            switch(server.getAccessPermission()) {
                case 2:
                    if (FlavorPolicy.Edition.STP.equals(edition)) {
                        // Rows 3 and 4 are reachable only for permission 2 under the STP edition.
                        ret = isSessionOn ? 4 : 3;
                        break;
                    }
                    // falls through for other editions
                default:
                    ret = isSessionOn ? 5 : 2;
                    break;
            }
        } else {
            // Row 1 is used only when the server does not ignore power-off and the list item
            // reports everything offline; otherwise an offline server gets row 0.
            ret = (!server.isIgnorePowerOff() && item.isAllOffline()) ? 1 : 0;
        }

        return ret;
    }

    /**
     * Given the os value of mac, return the column of the icon table.
     */
    private static final int getIconColumn(ServerBean server) {
        int ret = 0;
        // OS codes 2 to 5 map to the Android, Mac, Linux and Windows columns; any other code uses
        // column 0.
        switch (server.getMacOs()) {
            case 2:
                ret = 3;// android
                break;
            case 3:
                ret = 2;// mac
                break;
            case 4:
                ret = 4;// linux
                break;
            case 5:
                ret = 1;// windows
                break;
            default:
                ret = 0;// default
                break;
        }
        return ret;
    }

    public static int getComputerIcon(ServerBean serverBean, ServerListItem listItem){
        int iconId = 0;
        // A null server yields a null type and falls to the desktop path, which returns the SOS
        // icon for it.
        Session.SESSION_TYPE type = serverBean == null ? null : serverBean.getSessionType();
        if(type == Session.SESSION_TYPE.DESKTOP){
            iconId = getComputerIconForDesktop(serverBean, listItem);
        }else if(type == Session.SESSION_TYPE.FILE_TRANSFER){
            iconId = getFileTransferIcon(serverBean, listItem);
        }else{
            iconId = getComputerIconForDesktop(serverBean, listItem);
        }
        return iconId;
    }

    public static int getComputerIconForDesktop(ServerBean server, ServerListItem item) {
        int ret = R.drawable.pc_sos;
        if (null != server) {
            // type 8 keeps the SOS icon
            if(server.getCategory() != 8) {
                ret = iconTable[getIconRow(server, item)][getIconColumn(server)];
            }
        }
        return ret;
    }

    public static int getFileTransferIcon(ServerBean server, ServerListItem item){
        // The server must be non-null here; getComputerIcon calls this only after reading a
        // FILE_TRANSFER type from a non-null server.
        return server.isMacOnlineWithStatus() ? R.drawable.ic_recent_file_transfer_on : R.drawable.ic_recent_file_transfer_off;
    }
}
