/*
 * Models a features response: a list of feature entries plus business, classroom and support team
 * blocks, where each team may carry a feature set. Every class is a plain holder filled by JSON
 * deserialization from snake_case keys. Getters return fields as received, so any may be null;
 * isPurchasable is the one that turns a missing value into false.
 */
package com.galsario.fulong.json;

import java.util.List;

public class FulongFeaturesJson {
    private List<FulongFeatureJson> features;
    private FulongTeamJson business_team;
    private FulongTeamJson classroom_team;
    private FulongTeamJson support_team;

    public List<FulongFeatureJson> getFeatures() {
        return features;
    }

    public FulongTeamJson getBusinessTeam() {
        return business_team;
    }

    public FulongTeamJson getClassroomTeam() {
        return classroom_team;
    }

    public FulongTeamJson getSupportTeam() {
        return support_team;
    }

    /**
     * A non-static inner class, so each entry holds a reference to its enclosing
     * FulongFeaturesJson.
     */
    public class FulongFeatureJson {
        /**
         * Held as Long, so values beyond the int range are kept.
         */
        private Long time_left;
        private String code;
        private Integer capacity;
        private String kind;
        /**
         * Kept as the raw string from the payload, with no date parsing. It is exposed through
         * getRenewedAt.
         */
        private String renew_at;
        private Boolean purchasable;

        public Integer getCapacity() {
            return capacity;
        }

        public String getCode() {
            return code;
        }

        public String getKind() {
            return kind;
        }

        public Long getTimeLeft() {
            return time_left;
        }

        public String getRenewedAt() {
            return renew_at;
        }

        /**
         * Returns a primitive, with absent treated as false, so callers need no null check.
         */
        public boolean isPurchasable() {
            return purchasable == null ? false : purchasable;
        }
    }

    /**
     * One team's details. The numeric team_type and the role string are passed through without
     * interpretation.
     */
    public class FulongTeamJson {
        private Integer team_type;
        private String team_name;
        private String owner_email;
        private Integer seats;
        private Integer capacity;
        private String role;
        /**
         * isEnabledSeat and isNonCommercial return these boxed values as they are, so a missing
         * key gives null and unboxing it throws NullPointerException.
         */
        private Boolean enabled_seat;
        private Long time_left;
        private Boolean non_commercial;
        private FulongFeatureSetJson feature_set;

        public Integer getTeamType() {
            return team_type;
        }

        public String getTeamName() {
            return team_name;
        }

        public String getOwnerEmail() {
            return owner_email;
        }

        public Integer getSeats() {
            return seats;
        }

        public Integer getCapacity() {
            return capacity;
        }

        public String getRole() {
            return role;
        }

        public Boolean isEnabledSeat() {
            return enabled_seat;
        }

        public Long getTimeLeft() {
            return time_left;
        }

        public Boolean isNonCommercial() {
            return non_commercial;
        }

        public FulongFeatureSetJson getFeatureSet() {
            return feature_set;
        }
    }

    /**
     * Per-team feature flags, all boxed. Every getter passes null through when the key is missing.
     */
    public class FulongFeatureSetJson {
        private Boolean file_transfer;
        private Boolean remote_print;
        private Boolean chat;
        private Boolean wake_on_lan;
        private Boolean remote_reboot;
        private Boolean audio;
        private Boolean terminal_session;
        private Boolean multi_monitor;
        private Boolean share_screen;
        private Boolean access_schedule;
        /**
         * The only count in this set; every other field is a flag.
         */
        private Integer sos_sessions;
        /**
         * The field name matches the JSON key exactly as spelled, so changing it stops that key
         * from being read.
         */
        private Boolean sos_mutli_monitor;
        private Boolean sos_multi_session;
        private Boolean sos_share_screen;
        private Boolean sos_mobile_device;
        private Boolean multi_session;
        private Boolean sos_customization;
        private Boolean sos_reboot;

        public Integer getSosSessions() {
            return sos_sessions;
        }

        public Boolean isEnableFileTransfer() {return file_transfer;}

        public Boolean isEnableRemotePrint() {return remote_print;}

        public Boolean isEnableChat() {return chat;}

        public Boolean isEnableWakeOnLan() {return wake_on_lan;}

        public Boolean isEnableRemoteReboot() {return remote_reboot;}

        public Boolean isEnableAudio() {return audio;}

        public Boolean isEnableTerminalSession() {return terminal_session;}

        public Boolean isEnableMultiMonitor() {return multi_monitor;}

        public Boolean isEnableShareScreen() {return share_screen;}

        /**
         * Same null pass-through as the isEnable getters, despite the get prefix.
         */
        public Boolean getAccessSchedule() { return access_schedule; }

        public Boolean isEnableSosMutliMonitor() {
            return sos_mutli_monitor;
        }

        public Boolean isEnableSosShareScreen() {
            return sos_share_screen;
        }

        public Boolean isEnableSosMobileDevice() {
            return sos_mobile_device;
        }

        public Boolean isEnableMultiSession() {
            return multi_session;
        }

        public Boolean isEnableSosMultiSession() {
            return sos_multi_session;
        }

        public Boolean isEnableSosCustomization() { return sos_customization;}

        public Boolean isSosReboot() {
            return sos_reboot; }
    }


}
