/*
 * Holds a list of orders; each order carries int status codes, amounts, logistics and address
 * strings, two times and a list of detail lines, each line naming one goods item. Both levels are
 * Serializable, so one order can be passed between screens together with its details.
 */
package com.selmedor.selmedor.bean;

import java.io.Serializable;
import java.util.List;

public class OrderBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * Serializing an order writes its details list too, so DetailsBean must stay Serializable and
     * the runtime list must be a Serializable type such as ArrayList, or writing fails with
     * NotSerializableException.
     */
    public static class DataBean implements Serializable {

        private String sn;
        /**
         * type, order_status, status, user_allow_delivery and pay_type are separate int codes;
         * unset ones read 0, so a missing key cannot be told apart from a real code of 0.
         */
        private int type;
        private int order_status;
        private int status;
        private int user_allow_delivery;
        private int pay_type;
        /**
         * Two separate amounts; nothing here ties pay_amount to order_amount.
         */
        private int order_amount;
        private int pay_amount;
        private String logistics_sn;
        private String logistics_code;
        private String user_name;
        private String user_phone;
        private String province;
        private String city;
        private String area;
        private String address;
        private long created;
        /**
         * Long like created; stays 0 when never set.
         */
        private long send_time;
        private List<DetailsBean> details;

        public String getSn() {
            return sn;
        }

        public int getType() {
            return type;
        }

        public int getOrder_status() {
            return order_status;
        }

        public int getStatus() {
            return status;
        }

        public int getUser_allow_delivery() {
            return user_allow_delivery;
        }

        public int getPay_type() {
            return pay_type;
        }

        public int getOrder_amount() {
            return order_amount;
        }

        public int getPay_amount() {
            return pay_amount;
        }

        public String getLogistics_sn() {
            return logistics_sn;
        }

        public String getLogistics_code() {
            return logistics_code;
        }

        public String getUser_name() {
            return user_name;
        }

        public String getUser_phone() {
            return user_phone;
        }

        public String getProvince() {
            return province;
        }

        public String getCity() {
            return city;
        }

        public String getArea() {
            return area;
        }

        public String getAddress() {
            return address;
        }

        public long getCreated() {
            return created;
        }

        public long getSend_time() {
            return send_time;
        }

        public List<DetailsBean> getDetails() {
            return details;
        }

        /**
         * Each line has its own type and is_comment ints, separate from the order-level type, and
         * carries an sn under the same key as the order plus its own son_sn.
         */
        public static class DetailsBean implements Serializable {

            private int goods_id;
            private String goods_img;
            private String goods_name;
            private int goods_price;
            private int goods_num;
            private int is_comment;
            private String sn;
            private String son_sn;
            private int type;

            public int getGoods_id() {
                return goods_id;
            }

            public String getGoods_img() {
                return goods_img;
            }

            public String getGoods_name() {
                return goods_name;
            }

            public int getGoods_price() {
                return goods_price;
            }

            public int getGoods_num() {
                return goods_num;
            }

            public int getIs_comment() {
                return is_comment;
            }

            public String getSn() {
                return sn;
            }

            public String getSon_sn() {
                return son_sn;
            }

            public int getType() {
                return type;
            }
        }
    }
}
