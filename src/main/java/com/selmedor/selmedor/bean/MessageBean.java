/*
 * Holds a list of messages, each a content string with a long created time; getData() is null if
 * never set.
 */
package com.selmedor.selmedor.bean;

import java.util.List;

public class MessageBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private String content;
        private long created;

        public String getContent() {
            return content;
        }

        public long getCreated() {
            return created;
        }
    }
}
