/*
 * Holds a list of lines, each a goods_id with a number, name, cover and shop and market prices;
 * GoodsParamBean holds the same set of values under other names.
 */
package com.selmedor.selmedor.bean;

import java.util.List;

public class TrolleyBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private int goods_id;
        private int number;
        private String goods_name;
        private String cover;
        private int shop_price;
        private int market_price;

        public int getGoods_id() {
            return goods_id;
        }

        public int getNumber() {
            return number;
        }

        public String getGoods_name() {
            return goods_name;
        }

        public String getCover() {
            return cover;
        }

        public int getShop_price() {
            return shop_price;
        }

        public int getMarket_price() {
            return market_price;
        }
    }
}
