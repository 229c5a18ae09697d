/*
 * Each row has a created time, an int money amount and a nested order whose details list names the
 * goods; GoodsBean holds one row plus one detail line in flat form.
 */
package com.selmedor.selmedor.bean;

import java.util.List;

/**
 * Money log rows.
 */
public class TeamDetailBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private long created;
        private int money;
        private OrderBean order;

        public long getCreated() {
            return created;
        }

        public int getMoney() {
            return money;
        }

        public OrderBean getOrder() {
            return order;
        }

        /**
         * A nested type that shares its simple name with bean.OrderBean; a file using both must
         * qualify one, e.g. TeamDetailBean.DataBean.OrderBean.
         */
        public static class OrderBean {

            /**
             * Null when unset, so check both getOrder() and getDetails() before reading goods.
             */
            private List<DetailsBean> details;

            public List<DetailsBean> getDetails() {
                return details;
            }

            public static class DetailsBean {

                private int goods_id;
                private String goods_img;
                private String goods_name;
                private int goods_num;
                private int goods_price;

                public int getGoods_id() {
                    return goods_id;
                }

                public String getGoods_img() {
                    return goods_img;
                }

                public String getGoods_name() {
                    return goods_name;
                }

                public int getGoods_num() {
                    return goods_num;
                }

                public int getGoods_price() {
                    return goods_price;
                }
            }
        }
    }
}
