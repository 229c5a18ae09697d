/*
 * Holds one tracking result: data is an object with com, nu and its own inner data list of
 * context/time steps, so the key data appears at two levels with different shapes.
 */
package com.selmedor.selmedor.bean;

import java.util.List;

public class LogisticsBean {

    private DataBeanX data;

    public DataBeanX getData() {
        return data;
    }

    public static class DataBeanX {

        private String com;
        private String nu;
        private List<DataBean> data;

        public String getCom() {
            return com;
        }

        public String getNu() {
            return nu;
        }

        public List<DataBean> getData() {
            return data;
        }

        public static class DataBean {

            private String context;
            /**
             * A String, not a long, so it can only be shown or parsed as text.
             */
            private String time;

            public String getContext() {
                return context;
            }

            public String getTime() {
                return time;
            }
        }
    }
}
