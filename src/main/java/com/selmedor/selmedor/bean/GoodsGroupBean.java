/*
 * Holds a list of groups for one item, each with id, total, team_count, code and a nested userinfo
 * carrying a name.
 */
package com.selmedor.selmedor.bean;

import java.util.List;

/**
 * Open groups of a group-buy item; code = group password, 0 = none.
 */
public class GoodsGroupBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private int id;
        private int total;
        private int team_count;
        private int code;
        /**
         * Null if the response omits it, so check it before calling getUserinfo().getName().
         */
        private UserinfoBean userinfo;

        public int getId() {
            return id;
        }

        public int getTotal() {
            return total;
        }

        public int getTeam_count() {
            return team_count;
        }

        public int getCode() {
            return code;
        }

        public UserinfoBean getUserinfo() {
            return userinfo;
        }

        public static class UserinfoBean {

            private String name;

            public String getName() {
                return name;
            }
        }
    }
}
