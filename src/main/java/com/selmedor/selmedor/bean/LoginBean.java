/*
 * Holds one user record as a single data object, with a token, profile strings, money totals and
 * counters; the record is Serializable so it can be passed or stored whole.
 */
package com.selmedor.selmedor.bean;

import java.io.Serializable;

public class LoginBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {

        private String token;
        private int id;
        private String name;
        private String real_img;
        /**
         * The only long number here; read it into a long, not an int, or large values are cut off.
         */
        private long created;
        private String invite;
        private int type;
        private int is_new;
        private String mobile;
        /**
         * money_total, money_expend and money_remain are three separate ints; nothing here keeps
         * remain equal to total minus expend, so read each one as given.
         */
        private int money_total;
        private int money_expend;
        private int money_remain;
        private int up_remain_count;
        private int team_count;
        /**
         * Int flags such as is_new and is_offline_admin stay 0 when unset, so a missing key reads
         * exactly like 0.
         */
        private int is_offline_admin;
        private int area_order_award;

        public String getToken() {
            return token;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getReal_img() {
            return real_img;
        }

        public long getCreated() {
            return created;
        }

        public String getInvite() {
            return invite;
        }

        public int getType() {
            return type;
        }

        public int getIs_new() {
            return is_new;
        }

        public String getMobile() {
            return mobile;
        }

        public int getMoney_total() {
            return money_total;
        }

        public int getMoney_expend() {
            return money_expend;
        }

        public int getMoney_remain() {
            return money_remain;
        }

        public int getUp_remain_count() {
            return up_remain_count;
        }

        public int getTeam_count() {
            return team_count;
        }

        public int getIs_offline_admin() {
            return is_offline_admin;
        }

        public int getArea_order_award() {
            return area_order_award;
        }
    }
}
