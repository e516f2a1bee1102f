package com.galsario.fulong.json;

import java.util.List;

/**
 * Answer of a computer's details: its state, live and last sessions, and which actions the user may
 * take on it. Times are "yyyy-MM-dd HH:mm:ss" in UTC, durations in seconds.
 */
public class FulongServerDetailJson {
    private FulongServerInfo info;
    private FulongServerAction actions;

    public FulongServerInfo getInfo() {
        return info;
    }

    public FulongServerAction getActions() {
        return actions;
    }

    public static class FulongServerInfo {
        private Boolean online;
        private String online_since;
        private String last_activity_at;
        private String connected_by;
        private String admin_note;
        private String os_version;
        private Long idle_time;
        private String version;
        private String ip_addr;
        private FulongServerJson.FulongOSLogon os_logon_info;
        private Sessions sessions;
        private FulongServerSessions last_sessions;

        /** False when the key is absent. */
        public Boolean isOnline() {
            return Boolean.TRUE.equals(online);
        }

        public String getOnlineSince() {
            return online_since;
        }

        public String getLastActivityAt() {
            return last_activity_at;
        }

        /** Who holds the session now, if anyone. */
        public String getConnectedBy() {
            return connected_by;
        }

        public String getAdminNote() {
            return admin_note;
        }

        public String getOsVersion() {
            return os_version;
        }

        public Long getIdleTime() {
            return idle_time;
        }

        public String getVersion() {
            return version;
        }

        public String getIpAddr() {
            return ip_addr;
        }

        public FulongServerJson.FulongOSLogon getOsLogonInfo() {
            return os_logon_info;
        }

        public Sessions getSessions() {
            return sessions;
        }

        public FulongServerSessions getLastSessions() {
            return last_sessions;
        }
    }

    /** The live sessions, by kind. */
    public static class Sessions {
        private List<FulongServerSession> remote;
        private List<FulongServerSession> file;
        private List<FulongServerSession> chat;
        private List<FulongServerSession> cmpt;
        private List<FulongServerSession> diagnosis;

        public List<FulongServerSession> getRemote() {
            return remote;
        }

        public List<FulongServerSession> getFile() {
            return file;
        }

        public List<FulongServerSession> getChat() {
            return chat;
        }

        public List<FulongServerSession> getCmpt() {
            return cmpt;
        }

        public List<FulongServerSession> getDiagnosis() {
            return diagnosis;
        }
    }

    /** The last session of each kind. */
    public static class FulongServerSessions {
        private FulongServerSession remote;
        private FulongServerSession file;
        private FulongServerSession chat;
        private FulongServerSession cmpt;

        public FulongServerSession getRemote() {
            return remote;
        }

        public FulongServerSession getFile() {
            return file;
        }

        public FulongServerSession getChat() {
            return chat;
        }

        public FulongServerSession getCmpt() {
            return cmpt;
        }
    }

    public static class FulongServerSession {
        private String connected_at;
        private String connected_by;
        private Long duration;

        public String getConnectedAt() {
            return connected_at;
        }

        public String getConnectedBy() {
            return connected_by;
        }

        /** 0 when the key is absent. */
        public long getDuration() {
            return duration != null ? duration : 0L;
        }
    }

    /** The actions on the computer; an absent one is not offered. */
    public static class FulongServerAction {
        private Action rename;
        private Action note;
        private Action delete;
        private Action disconnect;
        private Action reboot;
        private Action wakeup;

        public Action getRename() {
            return rename;
        }

        public Action getNote() {
            return note;
        }

        public Action getDelete() {
            return delete;
        }

        public Action getDisconnect() {
            return disconnect;
        }

        public Action getReboot() {
            return reboot;
        }

        public Action getWakeup() {
            return wakeup;
        }

        public static class Action {
            private Boolean read_only;
            private List<ActionOptions> options;

            public boolean isReadOnly() {
                return Boolean.TRUE.equals(read_only);
            }

            public List<ActionOptions> getOptions() {
                return options;
            }
        }

        public static class ActionOptions {
            private Integer mode;

            public Integer getMode() {
                return mode;
            }
        }

        /** Reboot modes as the reboot request sends them. */
        public enum ActionRebootModeEnum {
            REMOTE_RESTART(1), REMOTE_REBOOT(2), REMOTE_RESTART_SAFE(3);

            private final int mode;

            ActionRebootModeEnum(int mode) {
                this.mode = mode;
            }

            /** Null for an unknown or absent mode. */
            public static ActionRebootModeEnum parse(Integer mode) {
                for (ActionRebootModeEnum e : values()) {
                    if (mode != null && e.mode == mode) {
                        return e;
                    }
                }
                return null;
            }
        }
    }
}
