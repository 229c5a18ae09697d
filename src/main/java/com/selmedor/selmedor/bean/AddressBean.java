/*
 * Holds a list of address entries; each carries names with int codes for province, city and area,
 * plus a contact name, mobile, street address and an is_default value.
 */
package com.selmedor.selmedor.bean;

import java.io.Serializable;
import java.util.List;

public class AddressBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * Serializable, so a single entry can go into an Intent or Bundle; the outer wrapper is not,
     * so pass entries rather than the whole bean.
     */
    public static class DataBean implements Serializable {

        private int id;
        private String user_name;
        private String mobile;
        private String province;
        private int province_code;
        private String city;
        private int city_code;
        private String area;
        private int area_code;
        private String address;
        /**
         * An int, not a boolean; a field never set stays 0, so a missing value reads the same as
         * 0.
         */
        private int is_default;

        public int getId() {
            return id;
        }

        public String getUser_name() {
            return user_name;
        }

        public String getMobile() {
            return mobile;
        }

        public String getProvince() {
            return province;
        }

        public int getProvince_code() {
            return province_code;
        }

        public String getCity() {
            return city;
        }

        public int getCity_code() {
            return city_code;
        }

        public String getArea() {
            return area;
        }

        public int getArea_code() {
            return area_code;
        }

        public String getAddress() {
            return address;
        }

        public int getIs_default() {
            return is_default;
        }
    }
}
