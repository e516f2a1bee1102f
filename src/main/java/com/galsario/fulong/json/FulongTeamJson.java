package com.galsario.fulong.json;

/**
 * One team of the account: seats, owner, time left and this user's place in it.
 */
public class FulongTeamJson {
    private Integer team_id;
    private String team_name;
    private String owner_email;
    private Integer capacity;
    private Integer time_left;
    private FulongUserJson user;

    public Integer getCapacity() {
        return capacity;
    }

    public Integer getId() {
        return team_id;
    }

    public String getName() {
        return team_name;
    }

    public String getOwner() {
        return owner_email;
    }

    /** Seconds. */
    public Integer getTimeLeft() {
        return time_left;
    }

    public FulongUserJson getUser() {
        return user;
    }

    /** This user in the team. */
    public static class FulongUserJson {
        private String role;
        private String spid;
        private Boolean status;

        public String getRole() {
            return role;
        }

        public String getSpid() {
            return spid;
        }

        /** Whether the user holds an active seat. */
        public Boolean getStatus() {
            return status;
        }
    }
}
