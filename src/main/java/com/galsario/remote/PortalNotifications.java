/*
 * Holds the latest verify response and notification response in static fields and answers queries
 * about them. It reports two capability bits of the backend info, whether any notification exists,
 * and which unexpired notifications to display for the system kind or the other kind. A stored
 * notification response takes priority over the list inside the verify response, and reset clears
 * both. Expiry compares each item's until time, read as GMT, with the current time.
 */
package com.galsario.remote;

import com.galsario.fulong.json.FulongNotificationJson;
import com.galsario.fulong.json.FulongVerifyJson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PortalNotifications {
    private static final Logger log = LoggerFactory.getLogger("ST-Remote");

    private static FulongVerifyJson verifyJson = null;
    /**
     * Non-null only after setNotificationJson; while set, getNotifications returns just this one
     * item.
     */
    private static FulongNotificationJson notificationJson = null;

    public static void reset() {
        verifyJson = null;
        notificationJson = null;
    }

    /**
     * 0x2000 is 1 << 13; the result is false whenever no verify response or backend info is
     * stored.
     */
    public static boolean hasCapabilityBit13() {
        return (verifyJson != null && verifyJson.getBackendInfo() != null &&
                (verifyJson.getBackendInfo().getSrcCapability() & 0x2000L) != 0);
    }

    /**
     * 0x8000 is 1 << 15; for example a capability value of 0x8001 has this bit set.
     */
    public static boolean hasCapabilityBit15() {
        return (verifyJson != null && verifyJson.getBackendInfo() != null &&
                (verifyJson.getBackendInfo().getSrcCapability() & 0x8000L) != 0);
    }

    public static void setVerifyJson(FulongVerifyJson json) {
        verifyJson = json;
    }

    public static void setNotificationJson(FulongNotificationJson json) {
        // Null is ignored, so only reset clears a stored notification.
        if (json == null)
            return;

        notificationJson = json ;
    }

    public static boolean hasNotifications() {
        // True when a notification response is stored or the verify list is non-empty; unlike
        // hasNotificationOfKind, expiry is not checked here.
        return !(notificationJson == null &&
                (verifyJson == null || verifyJson.getNotifications() == null || verifyJson.getNotifications().size() <= 0));
    }

    public static boolean hasNotificationOfKind(boolean typeIsSystem) {
        List<FulongNotificationJson> notifications = getNotifications();
        if (notifications == null)
            return false;

        for (FulongNotificationJson each : notifications) {
            if (each == null)
                continue;
            if (isExpired(each))
                continue;
            // Any kind other than "system" counts as the non-system kind.
            boolean cmp = each.getKind().equals("system");
            if (typeIsSystem == cmp)
                return true;
        }
        return false;
    }

    public static List<FulongNotificationJson> getDisplayNotifications(boolean typeIsSystem) {
        if (!hasNotificationOfKind(typeIsSystem))
            return null;

        List<FulongNotificationJson> all = getNotifications();
        if (all == null || all.size() == 0)
            return null;

        // Sorts the list returned by getNotifications in place, highest id first.
        Collections.sort(all, new NotificationIdComparator());

        List<FulongNotificationJson> ret = new ArrayList<>();
        if (typeIsSystem) {
            for (FulongNotificationJson each : all) {
                if (each == null)
                    continue;
                if (isExpired(each))
                    continue;
                if (each.getKind().equals("system"))
                    ret.add(each);
            }
        } else {
            // Example for the non-system kind: unexpired ids 40, 3360 and 12 sort to 3360, 40, 12;
            // 3360 is held aside, legacy becomes 40, 12, and the result is 40 followed by 3360.
            List<FulongNotificationJson> legacy = new ArrayList<>();
            FulongNotificationJson personal = null;
            for (FulongNotificationJson each : all) {
                if (each == null || isExpired(each) || each.getKind().equals("system"))
                    continue;
                // Notification 3360 is kept apart and listed after the first other one
                if (each.getId() == 3360) {
                    personal = each;
                } else {
                    legacy.add(each);
                }
            }

            // Only the first legacy entry is shown, which is the one with the highest id.
            if (legacy.size() > 0)
                ret.add(legacy.get(0));
            if (personal != null)
                ret.add(personal);
        }

        // Null when nothing of the kind is unexpired; otherwise a new list.
        return ret;
    }

    public static List<FulongNotificationJson> getNotifications() {
        if (notificationJson != null) {
            // A fixed-size list wrapping the single response: it cannot grow or shrink, but
            // sorting it works.
            return Arrays.asList(notificationJson);
        }
        if (verifyJson != null && verifyJson.getNotifications() != null) {
            return verifyJson.getNotifications();
        }
        return null;
    }

    public static boolean isAfter(Date date, Date compare) {
        // Strictly later only; equal dates, or a null on either side, give false.
        return !(null == date || null == compare) && (date.compareTo(compare) > 0);
    }

    /**
     * A null or unparseable until leaves compare null, so such a notification counts as not
     * expired.
     */
    public static boolean isExpired(FulongNotificationJson notification) {
        String until = notification.getUntil();
        // A fresh formatter per call, since SimpleDateFormat keeps mutable parse state; GMT-0
        // makes until read as UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));

        Date current = new Date();
        Date compare = null;

        try {
            compare = dateFormat.parse(until);
        } catch (ParseException e) {
            log.error("ParseException:\n", e);
        } catch (Exception e) {
            log.error("Exception:\n", e);
        }

        return isAfter(current, compare);
    }

    // Sorts by id, highest first
    public static class NotificationIdComparator implements Comparator {
        /**
         * Raw Comparator, so every element must be a FulongNotificationJson or the cast throws.
         */
        public int compare(Object o1, Object o2) {
            return compareIds((FulongNotificationJson) o1,
                    (FulongNotificationJson) o2);
        }

        public int compareIds(FulongNotificationJson model1,
                              FulongNotificationJson model2) {
            int id1 = model1.getId();
            int id2 = model2.getId();

            // Compares instead of subtracting, so extreme ids cannot overflow; ids 5 and 9 give 1,
            // which places 9 before 5.
            if (id2 < id1) {
                return -1;
            } else if (id2 > id1) {
                return 1;
            } else {
                return 0;
            }

        }
    }
}
