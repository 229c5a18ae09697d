/*
 * Holds a list of items with prices, timing, people count, cover, name and banner/detail image
 * lists; entries are Serializable so one can be passed between screens alone.
 */
package com.selmedor.selmedor.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Prices in fen, times in seconds.
 */
public class BiddingBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean implements Serializable {

        private int id;
        /**
         * Int fen: 12990 is 129.90 yuan, so divide by 100.0 rather than 100 or integer division
         * drops the .90.
         */
        private int spot_price;
        private int range_price;
        private int pledge_ratio;
        /**
         * Seconds, so multiply by 1000 before handing it to anything that expects milliseconds,
         * such as java.util.Date.
         */
        private long start_time;
        private long created;
        private int market_price;
        private int people_number;
        private String cover;
        private String goods_name;
        /**
         * For an entry to serialize, the runtime lists behind banner and detail must themselves be
         * Serializable, as ArrayList is.
         */
        private List<String> banner;
        private List<String> detail;

        public int getId() {
            return id;
        }

        public int getSpot_price() {
            return spot_price;
        }

        public int getRange_price() {
            return range_price;
        }

        public int getPledge_ratio() {
            return pledge_ratio;
        }

        public long getStart_time() {
            return start_time;
        }

        public long getCreated() {
            return created;
        }

        public int getMarket_price() {
            return market_price;
        }

        public int getPeople_number() {
            return people_number;
        }

        public String getCover() {
            return cover;
        }

        public String getGoods_name() {
            return goods_name;
        }

        public List<String> getBanner() {
            return banner;
        }

        public List<String> getDetail() {
            return detail;
        }
    }
}
