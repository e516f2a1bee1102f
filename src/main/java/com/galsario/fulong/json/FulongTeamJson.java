package com.galsario.fulong.json;

/**
 * One team of the account: seats, owner, time left and this user's place in it.
 */
public class FulongTeamJson {
    private String team_code;
    private String team_name;
    private String owner_email;
    private Integer capacity;
    private Long time_left;
    private FulongUserJson user;

    public Integer getCapacity() {
        return capacity;
    }

    public String getId() {
        return team_code;
    }

    public String getName() {
        return team_name;
    }

    public String getOwner() {
        return owner_email;
    }

    public Long getTimeLeft() {
        return time_left;
    }

    public FulongUserJson getUser() {
        return user;
    }

    /** This user in the team. */
    public static class FulongUserJson {
        private Integer role;
        private String spid;
        private Integer status;

        public Integer getRole() {
            return role;
        }

        public String getSpid() {
            return spid;
        }

        public Integer getStatus() {
            return status;
        }
    }
}
