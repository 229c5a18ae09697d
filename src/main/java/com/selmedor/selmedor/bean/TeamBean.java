/*
 * Holds a list of entries, each with an id, a name, an int money_total and a long created time;
 * getData() is null if never set.
 */
package com.selmedor.selmedor.bean;

import java.util.List;

public class TeamBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private int id;
        private String name;
        private int money_total;
        private long created;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getMoney_total() {
            return money_total;
        }

        public long getCreated() {
            return created;
        }
    }
}
