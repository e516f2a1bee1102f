/*
 * Orders ServerListItem entries by each server's name, OS code or online flag, with the key and
 * the direction chosen through setSort. compare casts both arguments to ServerListItem, so any
 * other element type throws ClassCastException. When two OS codes or two online flags are equal,
 * the order falls back to the name comparison, so such items still sort alphabetically in the
 * current direction.
 */
package com.galsario.remote.utils;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.server.ServerListItem;

import java.util.Comparator;

/**
 * The sort order comparison for computer view
 */
public class ComputerComparator implements Comparator {
    /**
     * The defaults give ascending name order until setSort is called; keys that compareByKey does
     * not recognise also fall back to name order.
     */
    private String sortKey = "SORT_BY_COMPUTER_NAME";
    private String sortOder = "SORT_IN_Ascending_ORDER";


    @Override
    public int compare(Object server1, Object server2) {
        return compareByKey((ServerListItem) server1, (ServerListItem) server2);
    }


    /**
     * @param key   SORT_BY_COMPUTER_NAME,SORT_BY_COMPUTER_OS,SORT_BY_COMPUTER_STATUS
     * @param order SORT_IN_Ascending_ORDER,SORT_IN_Descending_ORDER
     */
    public void setSort(final String key, final String order) {
        // A null key makes the switch in compareByKey throw NullPointerException, and a null order
        // does the same in the compare helpers.
        this.sortKey = key;
        this.sortOder = order;
    }

    public int compareByKey(final ServerListItem serverListItem1, final ServerListItem serverListItem2) {
        int result = 0;
        switch (sortKey) {
            case "SORT_BY_COMPUTER_NAME":
                result = compareByName(serverListItem1, serverListItem2);
                break;
            case "SORT_BY_COMPUTER_OS":
                result = compareByOs(serverListItem1, serverListItem2);
                break;
            case "SORT_BY_COMPUTER_STATUS":
                result = compareByStatus(serverListItem1, serverListItem2);
                break;
            default:
                result = compareByName(serverListItem1, serverListItem2);
                break;
        }
        return result;
    }

    private int compareByName(ServerListItem item1, ServerListItem item2) {
        final ServerBean o1 = item1.getServer();
        final ServerBean o2 = item2.getServer();
        int result = 0;
        // compareToIgnoreCase treats Alpha and alpha as equal; a null name on either server throws
        // NullPointerException.
        result = o1.getMacName().compareToIgnoreCase(o2.getMacName());
        // An unrecognised order keeps the ascending result.
        switch (sortOder) {
            case "SORT_IN_Ascending_ORDER":
                break;
            case "SORT_IN_Descending_ORDER":
                result *= -1;
                break;
            default:
                break;
        }
        return result;
    }

    private int compareByOs(ServerListItem item1, ServerListItem item2) {
        final ServerBean o1 = item1.getServer();
        final ServerBean o2 = item2.getServer();
        final int os1 = o1.getMacOs();//mac os code
        final int os2 = o2.getMacOs();
        int result = 0;
        if (os1 != os2) {
            switch (sortOder) {
                case "SORT_IN_Ascending_ORDER":
                    // Ascending places the larger OS code first: os1 of 5 and os2 of 3 give -1, so
                    // the first item sorts ahead.
                    result = os1 > os2 ? -1 : 1;
                    break;
                case "SORT_IN_Descending_ORDER":
                    result = os1 > os2 ? 1 : -1;
                    break;
                default:
                    // An unrecognised order with different OS codes uses name order instead.
                    result = compareByName(item1, item2);
                    break;
            }
        } else {
            result = compareByName(item1, item2);
        }
        return result;
    }


    private int compareByStatus(ServerListItem item1, ServerListItem item2) {
        final ServerBean o1 = item1.getServer();
        final ServerBean o2 = item2.getServer();
        // Online maps to 1, so ascending lists online servers before offline ones.
        final int status1 = o1.isMacOnline() ? 1 : 0;
        final int status2 = o2.isMacOnline() ? 1 : 0;
        int result = 0;
        if (status1 != status2) {
            switch (sortOder) {
                case "SORT_IN_Ascending_ORDER":
                    result = status1 > status2 ? -1 : 1;
                    break;
                case "SORT_IN_Descending_ORDER":
                    result = status1 > status2 ? 1 : -1;
                    break;
                default:
                    result = compareByName(item1, item2);
                    break;
            }
        } else {
            result = compareByName(item1, item2);
        }
        return result;
    }

}
