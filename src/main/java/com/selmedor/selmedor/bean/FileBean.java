/*
 * Holds one file result as a single data object, not a list, with two strings: url and real_url.
 */
package com.selmedor.selmedor.bean;

public class FileBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String url;
        private String real_url;

        public String getUrl() {
            return url;
        }

        public String getReal_url() {
            return real_url;
        }
    }
}
