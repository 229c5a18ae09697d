/*
 * Holds a list of goods, each with shop and market prices, a sales count, cover, name and
 * banner/detail image lists; entries are Serializable so one can be passed on its own.
 */
package com.selmedor.selmedor.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Prices in fen.
 */
public class FirstGoodsBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean implements Serializable {

        private int id;
        /**
         * Both prices are int fen: shop_price 5990 against market_price 8990 reads 59.90 against
         * 89.90.
         */
        private int shop_price;
        private String cover;
        private String goods_name;
        private int market_price;
        private int sale_count;
        private List<String> banner;
        private List<String> detail;

        public int getId() {
            return id;
        }

        public int getShop_price() {
            return shop_price;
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
