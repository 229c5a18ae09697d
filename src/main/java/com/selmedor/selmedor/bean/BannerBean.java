/*
 * Holds a list of entries, each pairing a banner image string with a url string; getData() is null
 * if never set.
 */
package com.selmedor.selmedor.bean;

import java.util.List;

public class BannerBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private String banner;
        private String url;

        public String getBanner() {
            return banner;
        }

        public String getUrl() {
            return url;
        }
    }
}
