/*
 * Holds a team's name, alias and optional detail as Serializable value objects, copying the detail
 * fields and the nested user out of a FulongTeamJson so that the result depends only on
 * Serializable types.
 */
package com.galsario.remote.preference;

import com.galsario.fulong.json.FulongTeamJson;

import java.io.Serializable;

public class TeamInfo implements Serializable {

    /**
     * The current user's membership in the team. Only role can be read back, while spid and status
     * are kept only as serialized state.
     */
    public static class TeamUser implements Serializable {
        private String spid;
        private String role;
        private Boolean status;

        public String getRole() {
            return role;
        }

        public void setSpid(final String spid) {
            this.spid = spid;
        }

        public void setRole(final String role) {
            this.role = role;
        }

        public void setStatus(final Boolean status) {
            this.status = status;
        }
    }

    /**
     * Team detail copied from the JSON. Only name and user can be read back, while the other
     * fields are kept only as serialized state.
     */
    public static class TeamDetail implements Serializable {
        private Integer id;
        private String name;
        private String owner;
        private Integer timeLeft;
        private Integer capacity;
        private TeamUser user;

        public String getName() {
            return name;
        }

        public TeamUser getUser() {
            return user;
        }

        public void setId(final Integer id) {
            this.id = id;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public void setOwner(final String owner) {
            this.owner = owner;
        }

        public void setTimeLeft(final Integer timeLeft) {
            this.timeLeft = timeLeft;
        }

        public void setCapacity(final Integer capacity) {
            this.capacity = capacity;
        }

        public void setUser(final TeamUser user) {
            this.user = user;
        }
    }

    private String name;
    private String alias;
    private TeamDetail detail;

    public TeamInfo(String name, String alias, FulongTeamJson detail) {
        this.name = name;
        this.alias = alias;

        // A null JSON detail leaves detail null, so getDetail callers must check it. Likewise,
        // getUser is null when the JSON has no user.
        if (detail != null) {
            this.detail = new TeamDetail();
            this.detail.setCapacity(detail.getCapacity());
            this.detail.setId(detail.getId());
            this.detail.setName(detail.getName());
            this.detail.setOwner(detail.getOwner());
            this.detail.setTimeLeft(detail.getTimeLeft());
            FulongTeamJson.FulongUserJson userJson = detail.getUser();
            if (userJson != null) {
                TeamUser user = new TeamUser();
                user.setRole(userJson.getRole());
                user.setSpid(userJson.getSpid());
                user.setStatus(userJson.getStatus());
                this.detail.setUser(user);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public TeamDetail getDetail() {
        return detail;
    }
}
