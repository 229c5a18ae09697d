/*
 * Holds one data object with an int versionCode, a url string and an int is_coerce; unset ints
 * read 0 and the url reads null.
 */
package com.selmedor.selmedor.bean;

public class VersionBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int versionCode;
        private String url;
        private int is_coerce;

        public int getVersionCode() {
            return versionCode;
        }

        public String getUrl() {
            return url;
        }

        public int getIs_coerce() {
            return is_coerce;
        }
    }
}
