/*
 * Gson-shaped layout data: a bean holds programs, and a program holds widgets. JSON keys are the
 * field names, so renaming a field changes the stored format CacheManager reads back. Program and
 * ViewData are Serializable; the outer list bean is not.
 */
package com.briteto.roamtool.bean;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of button layouts (programs). A program is saved and sent as its Gson JSON.
 */
public class CustomLayoutBean {
    /**
     * Starts empty, and Gson keeps this value when the JSON lacks the key, since a no-argument
     * constructor exists. getProgramList hands out the live list, which updateRecentLayout edits
     * in place.
     */
    private List<Program> programList = new ArrayList<>();

    public List<Program> getProgramList() {
        return programList;
    }

    public static class Program implements Serializable {
        /**
         * Together with programName, this is the identity CacheManager.updateRecentLayout uses to
         * drop duplicates.
         */
        private int id;
        private String programName;
        private String gameName;
        /**
         * Serialised as "isGamePad", the field name, not the getter's gamePad.
         */
        private boolean isGamePad;
        private boolean isSystem;
        /**
         * Null until set; no empty list is made for it.
         */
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

        /**
         * Named setIsSystem while the getter is isSystem; the stored key is "isSystem".
         */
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
            // A new Gson is made on each call; the output is the same field-name JSON that
            // CacheManager parses with its own Gson.
            return new Gson().toJson(this);
        }
    }

    /**
     * One widget of a program: its kind, the key it sends, and its place and size in percent of
     * the screen (0-100).
     */
    public static class ViewData implements Serializable {
        private String type;
        private String resName;
        private String label;
        private int keyCode;
        /**
         * Only setBounds writes these, so all four are replaced together.
         */
        private float left, top, width, height;
        /**
         * New widgets, and JSON without an alpha key, keep 1.
         */
        private float alpha = 1f;
        /**
         * 0 unless set.
         */
        private int zoomMultiple;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getResName() {
            return resName;
        }

        public void setResName(String resName) {
            this.resName = resName;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public int getKeyCode() {
            return keyCode;
        }

        public void setKeyCode(int keyCode) {
            this.keyCode = keyCode;
        }

        public float getLeft() {
            return left;
        }

        public float getTop() {
            return top;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public void setBounds(float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        public float getAlpha() {
            return alpha;
        }

        public void setAlpha(float alpha) {
            this.alpha = alpha;
        }

        public int getZoomMultiple() {
            return zoomMultiple;
        }

        public void setZoomMultiple(int zoomMultiple) {
            this.zoomMultiple = zoomMultiple;
        }
    }
}
