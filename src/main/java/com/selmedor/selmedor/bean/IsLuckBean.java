/*
 * Holds a list of entries that carry only an int id; getData() is null if never set.
 */
package com.selmedor.selmedor.bean;

import java.util.List;

public class IsLuckBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private int id;

        public int getId() {
            return id;
        }
    }
}
