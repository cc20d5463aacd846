package com.briteto.roamtool.bean;

import java.util.List;

/**
 * Reply of api/handleList: the stored layouts, each with its content as Program JSON.
 */
public class CustomCloudLayoutBean {
    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public static class ListBean {
        private int id;
        private String content;
        private int isSystem;

        public String getContent() {
            return content;
        }

        public int getId() {
            return id;
        }

        public int getIsSystem() {
            return isSystem;
        }
    }
}
