/*
 * Holds the command fields that come from a JSON payload. Gson reads snake_case fields by their
 * own names and the others through @SerializedName keys. Most flag getters turn a missing key
 * (null) into false, while isCopyPaster, isRemotePrint and isFileTransfer pass null through.
 * getReboot turns a missing value into -1 and get2SVMethod gives the number as a string. Lists and
 * action objects are returned as received, so any of them may be null.
 */
package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FulongCommandJson {
    /**
     * With no annotation, Gson matches each of these fields to the JSON key with the same name, so
     * renaming a field stops that key from being read.
     */
    private Boolean api_tracking;
    private Boolean force_logoff;
    private Boolean change_uuid;
    private Boolean force_disconn;
    private Boolean update_policy;
    private Boolean auto_update;
    private Integer reboot;
    private Integer two_step_verification;
    private List<FulongWakeupJson> wake_up;
    private Boolean copy_paster;
    private Boolean remote_print;
    private Boolean file_transfer;
    private Boolean device_auth;
    private Boolean upload_log;
    private Boolean rm_rmm;
    private Boolean terminal_session;
    private Boolean multi_monitor;
    private Boolean gateway_relay;

    @SerializedName(value = "report_inventory")
    private List<FulongReportInventory> reportInventory;

    /**
     * This key string has to match the payload's spelling exactly as written here, or
     * updatePreference stays null.
     */
    @SerializedName(value = "udpate_preference")
    private Integer updatePreference;

    @SerializedName(value = "action_apk")
    private FulongActionJson actionApk;

    /**
     * The field is named actionFile, but it is read from the Android-specific key.
     */
    @SerializedName(value = "action_file_android")
    private FulongActionJson actionFile;

    @SerializedName(value = "action_reboot")
    private FulongActionJson actionReboot;

    public boolean isForceLogOff() {
        return force_logoff != null ? force_logoff : false;
    }

    public boolean isUpdatePolicy() {
        return update_policy != null ? update_policy : false;
    }

    public boolean isForceDisconn() {
        return (force_disconn != null) ? force_disconn : false;
    }

    /**
     * -1 stands for "absent". A missing key gives -1, while {"reboot":0} gives 0, so callers can
     * tell the two apart.
     */
    public Integer getReboot() {
        return reboot != null ? reboot : -1;
    }

    public List<FulongWakeupJson> getWakeUp() {
        return wake_up;
    }

    public boolean isApiTracking() {
        return api_tracking != null ? api_tracking : false;
    }

    /**
     * Turns the stored integer into text, for example 2 becomes "2". A missing key gives null
     * rather than a default.
     */
    public String get2SVMethod() {
        return (two_step_verification == null) ? null : two_step_verification.toString();
    }

    /**
     * Unlike most getters here, this returns null when the key is missing, so unboxing it into a
     * boolean would throw NullPointerException.
     */
    public Boolean isCopyPaster() {
        return copy_paster;
    }

    public Boolean isRemotePrint() {
        return remote_print;
    }

    public Boolean isFileTransfer() {
        return file_transfer;
    }

    /**
     * The return type is boxed, but the fallback means this never returns null.
     */
    public Boolean isChangeUuid() { return change_uuid != null ? change_uuid : false; }

    public Boolean isAutoUpdate() { return auto_update != null ? auto_update : false; }

    public Boolean isDeviceAuth() {
        return device_auth != null ? device_auth : false;
    }

    public Boolean isUploadLog() { return upload_log != null ? upload_log : false; }

    public Boolean isRemoveRmm() {
        return rm_rmm != null ? rm_rmm : false;
    }

    public Boolean isTerminalSession() { return terminal_session != null ? terminal_session : false; }

    public Boolean isMultiMonitor() { return multi_monitor != null ? multi_monitor : false; }

    public Boolean isGatewayRelay() { return gateway_relay != null ? gateway_relay : false; }

    public List<FulongReportInventory> getReportInventory() { return reportInventory; }

    public FulongActionJson getActionReboot() { return actionReboot; }

    public FulongActionJson getActionApk() { return actionApk; }

    public FulongActionJson getActionFile() { return actionFile; }

    public Integer getUpdatePreference() { return updatePreference; }
}
