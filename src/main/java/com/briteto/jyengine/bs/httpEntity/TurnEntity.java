package com.briteto.jyengine.bs.httpEntity;

/**
 * One TURN server of a session, as the game server hands it out.
 */
public class TurnEntity {
    private String turn_url;
    private String turn_user;
    private String turn_password;

    public TurnEntity(String turn_url, String turn_user, String turn_password) {
        this.turn_url = turn_url;
        this.turn_user = turn_user;
        this.turn_password = turn_password;
    }

    public String getTurn_url() {
        return turn_url;
    }

    public String getTurn_user() {
        return turn_user;
    }

    public String getTurn_password() {
        return turn_password;
    }
}
