/*
 * Holds a list of group-buy items with team price, total, count, end time, sales and images;
 * entries are Serializable so one item can be passed alone.
 */
package com.selmedor.selmedor.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Prices in fen, end_time in seconds.
 */
public class GroupBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean implements Serializable {

        private int id;
        /**
         * Int fen like market_price: team_price 1990 against market_price 2990 reads 19.90 against
         * 29.90.
         */
        private int team_price;
        private int total;
        private int count;
        /**
         * Seconds, so compare it with System.currentTimeMillis() / 1000, not the raw millisecond
         * value.
         */
        private long end_time;
        private String cover;
        private String goods_name;
        private int market_price;
        private int sale_count;
        private List<String> banner;
        private List<String> detail;

        public int getId() {
            return id;
        }

        public int getTeam_price() {
            return team_price;
        }

        public int getTotal() {
            return total;
        }

        public int getCount() {
            return count;
        }

        public long getEnd_time() {
            return end_time;
        }

        public String getCover() {
            return cover;
        }

        public String getGoods_name() {
            return goods_name;
        }

        public int getMarket_price() {
            return market_price;
        }

        public int getSale_count() {
            return sale_count;
        }

        public List<String> getBanner() {
            return banner;
        }

        public List<String> getDetail() {
            return detail;
        }
    }
}
