/*
 * Holds a device's policy document as read and written by Gson: the top level carries the device
 * uuid, a readonly flag, backend info, system info and one FulongPolicy. FulongPolicy groups
 * per-feature entries. Most entries are FulongPolicyItemJson pairs of a setting string and a mode
 * string, and three are FulongPolicyScheduleJson schedules. A mode is always held as text: either
 * the ordinal of a POLICY_MODE or a raw string passed through. The custom HTTP header is kept as
 * an untyped value and wrapped only when read.
 */
package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

public class FulongPolicysJson
{

    private String dev_uuid;

    private FulongPolicy policy;

    @SerializedName("backend_info")
    private FulongBackendInfoJson backendInfo;

    /**
     * Boxed so an absent key stays null; getReadonly returns that null unchanged, so a caller that
     * unboxes it must check first.
     */
    private Boolean readonly;

    private FulongSysInfo sys_info;

    public Boolean getReadonly()
    {
        return this.readonly;
    }

    public FulongPolicy getPolicy()
    {
        return policy;
    }

    public String getDevUuid()
    {
        return dev_uuid;
    }

    public void setDevUuid(String uuid)
    {
        this.dev_uuid = uuid;
    }

    public void setReadonly(Boolean readonly)
    {
        this.readonly = readonly;
    }

    public FulongBackendInfoJson getBackendInfo()
    {
        return backendInfo;
    }

    public void setBackendInfo(FulongBackendInfoJson backendInfoJson)
    {
        this.backendInfo = backendInfoJson;
    }

    public void setPolicy(FulongPolicy policy)
    {
        this.policy = policy;
    }

    public FulongSysInfo getSysInfo()
    {
        return sys_info;
    }

    public void setSysInfo(FulongSysInfo sys_info)
    {
        this.sys_info = sys_info;
    }
    /**
     * Device OS version and time zone, both plain strings stored as sent; nothing here parses or
     * checks their format.
     */
    public static class FulongSysInfo
    {
        private String os_version;
        private String time_zone;
        public String getOsVersion()
        {
            return os_version;
        }
        public void setOsVersion(String os_version)
        {
            this.os_version = os_version;
        }
        public String getTimeZone()
        {
            return time_zone;
        }
        public void setTimeZone(String time_zone)
        {
            this.time_zone = time_zone;
        }
    }
    public static class FulongPolicyItemJson
    {
        /**
         * The POLICY_MODE setter stores a constant's ordinal, so the order of these constants is
         * part of the wire format: HIDDEN is "0", RO "1", RW "2". Inserting or reordering
         * constants changes what is sent.
         */
        public enum POLICY_MODE
        {
            HIDDEN, RO, RW
        }

        public enum SHARING_SETTINGS
        {
            NOT_SHARED,
            SHARED_ENTIRE,
            SHARED_MEMBER,
            SHARED_ADMIN,
            SHARED_OWNER
        }

        private String setting;

        /**
         * Kept as a string so that both setMode overloads can share one field; it holds whatever
         * the last setter or the JSON supplied.
         */
        private String mode;

        public void setSetting(String setting)
        {
            this.setting = setting;
        }

        // Stores the mode as the string form of its ordinal
        public void setMode(POLICY_MODE mode)
        {
            // For example, RO has ordinal 1 and ends up as "1"; a null mode throws
            // NullPointerException at ordinal().
            this.mode = String.valueOf(mode.ordinal());
        }

        /**
         * Stores the text as given with no check against POLICY_MODE, so values outside "0" to "2"
         * pass through unchanged.
         */
        public void setMode(String modeStr)
        {
            this.mode = modeStr;
        }

        public String getSetting()
        {
            return setting;
        }

        public String getMode()
        {
            return mode;
        }
    }
    public static class FulongPolicy
    {

        private FulongPolicyItemJson dev_name;

        private FulongPolicyItemJson sharing;

        private FulongPolicyItemJson meeting;

        private FulongPolicyItemJson local_relay;

        private FulongPolicyItemJson inventory;

        @SerializedName("remote_session")
        private FulongPolicyItemJson remoteSession;

        @SerializedName("file_session")
        private FulongPolicyItemJson fileSession;

        @SerializedName("chat_session")
        private FulongPolicyItemJson chatSession;

        @SerializedName("cmpt_session")
        private FulongPolicyItemJson cmptSession;

        @SerializedName("diagnosis_session")
        private FulongPolicyItemJson diagnosisSession;

        @SerializedName("scheduled_reboot")
        private FulongPolicyScheduleJson scheduledReboot;

        @SerializedName("scheduled_apk")
        private FulongPolicyScheduleJson scheduledApk;

        /**
         * The key scheduled_file_android is read into scheduleFile, so the Java name does not
         * match the key.
         */
        @SerializedName("scheduled_file_android")
        private FulongPolicyScheduleJson scheduleFile;

        /**
         * Typed as Object so Gson accepts whatever JSON value arrives under this key; it becomes a
         * FulongCustomHttpHeader only in getCustomHttpHeader.
         */
        @SerializedName("custom_http_header")
        private Object custom_http_header;

        public void setDevName(FulongPolicyItemJson policyItem)
        {
            this.dev_name = policyItem;
        }

        public void setSharing(FulongPolicyItemJson policyItem)
        {
            this.sharing = policyItem;
        }

        public void setMeeting(FulongPolicyItemJson policyItem)
        {
            this.meeting = policyItem;
        }

        public void setLocalRelay(FulongPolicyItemJson policyItem)
        {
            this.local_relay = policyItem;
        }

        public void setInventory(FulongPolicyItemJson policyItem)
        {
            this.inventory = policyItem;
        }

        public FulongPolicyItemJson getDevName()
        {
            return this.dev_name;
        }

        public FulongPolicyItemJson getSharing()
        {
            return this.sharing;
        }

        public FulongPolicyItemJson getLocalRelay()
        {
            return this.local_relay;
        }

        public FulongPolicyItemJson getRemoteSession()
        {
            return remoteSession;
        }

        public void setRemoteSession(FulongPolicyItemJson remoteSession)
        {
            this.remoteSession = remoteSession;
        }

        public FulongPolicyItemJson getFileSession()
        {
            return fileSession;
        }

        public void setFileSession(FulongPolicyItemJson fileSession)
        {
            this.fileSession = fileSession;
        }

        public FulongPolicyItemJson getChatSession()
        {
            return chatSession;
        }

        public void setChatSession(FulongPolicyItemJson chatSession)
        {
            this.chatSession = chatSession;
        }

        public FulongPolicyItemJson getCmptSession()
        {
            return cmptSession;
        }

        public void setCmptSession(FulongPolicyItemJson cmptSession)
        {
            this.cmptSession = cmptSession;
        }

        public FulongPolicyItemJson getDiagnosisSession()
        {
            return diagnosisSession;
        }

        public void setDiagnosisSession(FulongPolicyItemJson diagnosisSession)
        {
            this.diagnosisSession = diagnosisSession;
        }

        public FulongPolicyItemJson getInventory()
        {
            return this.inventory;
        }

        public FulongCustomHttpHeader getCustomHttpHeader()
        {
            // Builds a new FulongCustomHttpHeader from the stored value's toString on every call,
            // so repeated calls return distinct instances; returns null when nothing was set or
            // received.
            return custom_http_header != null ? new FulongCustomHttpHeader(custom_http_header.toString()) : null;
        }

        public void setCustomHttpHeader(String httpHeader)
        {
            // Stores the string itself, so a later getCustomHttpHeader wraps exactly this text.
            custom_http_header = httpHeader;
        }

        public FulongPolicyScheduleJson getScheduledReboot()
        {
            return scheduledReboot;
        }

        public void setScheduledReboot(FulongPolicyScheduleJson scheduledReboot)
        {
            this.scheduledReboot = scheduledReboot;
        }

        public FulongPolicyScheduleJson getScheduledApk()
        {
            return scheduledApk;
        }

        public void setScheduledApk(FulongPolicyScheduleJson scheduledApk)
        {
            this.scheduledApk = scheduledApk;
        }

        public FulongPolicyScheduleJson getScheduleFile() {return scheduleFile;}

        public void setScheduleFile(FulongPolicyScheduleJson scheduleFile) {this.scheduleFile = scheduleFile; }
    }
}
