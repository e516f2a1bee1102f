package com.galsario.fulong.json;

/**
 * A scheduled job of a device policy (reboot, APK or file at set times).
 */
public class FulongPolicyScheduleJson {
}
