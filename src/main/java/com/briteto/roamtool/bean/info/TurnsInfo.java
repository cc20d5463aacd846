package com.briteto.roamtool.bean.info;

import java.util.List;

/**
 * Reply of api/device/getTurns: the TURN servers to use, each with its credentials.
 */
public class TurnsInfo {
    private List<TurnsBean> turns;

    public List<TurnsBean> getTurns() {
        return turns;
    }

    public static class TurnsBean {
        private String turn_url;
        private String username;
        private String password;

        public String getTurn_url() {
            return turn_url;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }
}
