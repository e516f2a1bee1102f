package com.galsario.fulong.json;

/**
 * Answer of a team request: the business and support teams of the account; a team the account has
 * not paid for is absent.
 */
public class FulongTeamsJson {
    private FulongTeamJson business_team;
    private FulongTeamJson support_team;

    public FulongTeamJson getBusinessTeam() {
        return business_team;
    }

    public FulongTeamJson getSupportTeam() {
        return support_team;
    }
}
