/*
 * Three-level tree: each top entry has a name, an int code and a child list, the children repeat
 * that shape, and the innermost SonBean level has no children.
 */
package com.selmedor.selmedor.bean;

import java.util.List;

/**
 * Province / city / district tree.
 */
public class AreaBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * Any son list stays null if never set, so walking down, as in
     * getData().get(i).getSon().get(j).getSon(), needs a null check at each level.
     */
    public static class DataBean {

        private String name;
        private int code;
        private List<SonBeanX> son;

        public String getName() {
            return name;
        }

        public int getCode() {
            return code;
        }

        public List<SonBeanX> getSon() {
            return son;
        }

        public static class SonBeanX {

            private String name;
            private int code;
            private List<SonBean> son;

            public String getName() {
                return name;
            }

            public int getCode() {
                return code;
            }

            public List<SonBean> getSon() {
                return son;
            }

            public static class SonBean {

                private String name;
                private int code;

                public String getName() {
                    return name;
                }

                public int getCode() {
                    return code;
                }
            }
        }
    }
}
