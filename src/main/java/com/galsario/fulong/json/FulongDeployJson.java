/*
 * Models a deployment payload made of a team code, a settings block and a customization block, all
 * built from setting nodes. Each node keeps the raw setting, mode, prefix and color strings.
 * getModeValue parses mode as an integer, and getModeEnum maps that integer onto SETTING_MODE by
 * position. Parse and range errors are logged and give null instead of reaching the caller.
 */
package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FulongDeployJson {
    private String team_code;
    private FulongDeploySettingsJson deployment_settings;
    private FulongDeployCustomizationJson customization;

    public String getTeamCode() { return team_code; }

    public FulongDeploySettingsJson getDeploymentSettings() {
        return deployment_settings;
    }

    public FulongDeployCustomizationJson getCustomization() {
        return customization;
    }

    /**
     * A non-static inner class, so each instance holds a reference to its enclosing
     * FulongDeployJson.
     */
    public class FulongDeploySettingsJson {
        private FulongDeploySettingNode sharing;
        private FulongDeploySettingNode ssu_check;
        private FulongDeploySettingNode auto_launch;
        private FulongDeploySettingNode idle_session_timeout;
        private FulongDeploySettingNode audio;
        private FulongDeploySettingNode osc_auth;
        private FulongDeploySettingNode os_auth;
        private FulongDeploySettingNode lock_km;
        private FulongDeploySettingNode lock_screen;
        private FulongDeploySettingNode conn_perm;
        private FulongDeploySettingNode dev_name;
        private FulongDeploySettingNode tag_id;
        private FulongDeploySettingNode hide_tray_icon;
        /**
         * Read from key direct_connection. The field itself uses camelCase, unlike its neighbours.
         */
        @SerializedName(value = "direct_connection")
        private FulongDeploySettingNode directConnection;
        private FulongDeploySettingNode admin_only;
        @SerializedName(value = "custom_http_header")
        private Object custom_http_header;

        public FulongDeploySettingNode getDevName() {
            return dev_name;
        }

        public FulongDeploySettingNode getSharing() {
            return sharing;
        }

        public FulongDeploySettingNode getSsuCheck() {
            return ssu_check;
        }

        public FulongDeploySettingNode getAutoLaunch() {
            return auto_launch;
        }

        public FulongDeploySettingNode getIdleSessionTimeout() {
            return idle_session_timeout;
        }

        public FulongDeploySettingNode getAudio() {
            return audio;
        }

        public FulongDeploySettingNode getOscAuth() {
            return osc_auth;
        }

        public FulongDeploySettingNode getOsAuth() {
            return os_auth;
        }

        public FulongDeploySettingNode getConnPerm() {
            return conn_perm;
        }

        public FulongDeploySettingNode getLockScreen() {
            return lock_screen;
        }

        public FulongDeploySettingNode getLockKm() {
            return lock_km;
        }

        public FulongDeploySettingNode getHideTrayIcon() { return hide_tray_icon; }

        public FulongDeploySettingNode getDirectConnection() {
            return directConnection;
        }

        public FulongDeploySettingNode getAdminOnly() { return admin_only; }

        public FulongDeploySettingNode getTagId() { return tag_id; }

        /**
         * Builds a new FulongCustomHttpHeader from the raw value's toString() on every call. A
         * missing key gives null.
         */
        public FulongCustomHttpHeader getCustomHttpHeader() {
            return (custom_http_header != null ? new FulongCustomHttpHeader(custom_http_header.toString()) : null);
        }
    }

    /**
     * Static nested class, so the settings and customization blocks can both hold nodes without an
     * enclosing instance.
     */
    public static class FulongDeploySettingNode {

        /**
         * The constant order is significant: getModeEnum indexes values() by the parsed mode. So
         * "0" gives HIDDEN, "1" gives RO and "2" gives RW, and reordering the constants changes
         * what every stored mode means.
         */
        public enum SETTING_MODE {
            HIDDEN,
            RO,
            RW
        }

        public enum SETTING_ENUM {
            DISABLED,
            ENABLED
        }

        public enum REQUIRE_PERMISSION_SETTING_ENUM {
            OFF,
            REJECT,
            ALLOW
        }

        public enum AUDIO_SETTING_ENUM {
            BOTH,
            REMOTE,
            LOCAL
        }

        public enum DEV_NAME_PREFIX_ENUM {
            SETTING_NAME_AS_CSRS_NAME,
            SETTING_NAME_AND_DEV_NAME
        }


        /**
         * Kept as raw strings from the payload. Only mode is interpreted here, through
         * getModeValue and getModeEnum.
         */
        private String setting;
        private String mode;
        private String prefix;
        private String color;

        /**
         * transient, so Gson leaves it out of serialization and deserialization, and each node
         * builds its own logger reference.
         */
        private final transient Logger mLogger = LoggerFactory.getLogger("ST-Fulong");

        public String getSetting() { return setting; }

        public String getMode() { return mode; }

        /**
         * Gives null both when mode is absent and when it is not a valid integer. For example, "x"
         * or " 1" (Integer.valueOf does not trim) is logged and gives null.
         */
        public Integer getModeValue() {
            try {
                if (mode != null)
                    return Integer.valueOf(mode);
            } catch (NumberFormatException e) {
                mLogger.error("Exception\n", e);
            }
            return null;
        }

        /**
         * An out-of-range value such as "3" or "-1" makes the array lookup throw. That exception
         * is caught, logged, and null is returned. A null mode returns null without logging.
         */
        public SETTING_MODE getModeEnum() {
            try {
                Integer value = getModeValue();
                if (value != null)
                    return SETTING_MODE.values()[value];
            } catch (Exception e) {
                mLogger.error("Exception\n", e);
            }
            return null;
        }

        public String getPrefix() { return prefix; }

        public String getColor() { return color; }
    }

    /**
     * Inner class holding the customization nodes, read from the payload's customization key.
     */
    public class FulongDeployCustomizationJson {

        private FulongDeploySettingNode asrs_caption;
        private FulongDeploySettingNode asrs_banner;
        private FulongDeploySettingNode asrs_bgcolor;
        private FulongDeploySettingNode asrs_info;
        private FulongDeploySettingNode asrs_support_link;

        public FulongDeploySettingNode getAsrsCaption() {
            return asrs_caption;
        }

        public FulongDeploySettingNode getAsrsBanner() {
            return asrs_banner;
        }

        public FulongDeploySettingNode getAsrsBgcolor() {
            return asrs_bgcolor;
        }

        public FulongDeploySettingNode getAsrsInfo() {
            return asrs_info;
        }

        public FulongDeploySettingNode getAsrsSupportLink() {
            return asrs_support_link;
        }

    }
}
