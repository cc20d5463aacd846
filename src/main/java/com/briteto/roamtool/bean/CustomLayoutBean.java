package com.briteto.roamtool.bean;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of button layouts (programs). A program is saved and sent as its Gson JSON.
 */
public class CustomLayoutBean {
    private List<Program> programList = new ArrayList<>();

    public List<Program> getProgramList() {
        return programList;
    }

    public static class Program implements Serializable {
        private int id;
        private String programName;
        private String gameName;
        private boolean isGamePad;
        private boolean isSystem;
        private List<ViewData> viewDataList;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getProgramName() {
            return programName;
        }

        public void setProgramName(String programName) {
            this.programName = programName;
        }

        public String getGameName() {
            return gameName;
        }

        public void setGameName(String gameName) {
            this.gameName = gameName;
        }

        public boolean isGamePad() {
            return isGamePad;
        }

        public void setGamePad(boolean gamePad) {
            isGamePad = gamePad;
        }

        public boolean isSystem() {
            return isSystem;
        }

        public void setIsSystem(boolean system) {
            isSystem = system;
        }

        public List<ViewData> getViewDataList() {
            return viewDataList;
        }

        public void setViewDataList(List<ViewData> viewDataList) {
            this.viewDataList = viewDataList;
        }

        public String toJson() {
            return new Gson().toJson(this);
        }
    }

    public static class ViewData implements Serializable {
        private int zoomMultiple;

        public int getZoomMultiple() {
            return zoomMultiple;
        }
    }
}
