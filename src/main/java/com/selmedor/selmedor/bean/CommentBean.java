/*
 * Holds a list of comments, each with a nested author, a created time, text and an image list; the
 * key img means a list of strings per comment but a single string on the author.
 */
package com.selmedor.selmedor.bean;

import java.util.List;

public class CommentBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private UserInfoBean userInfo;
        private long created;
        private String content;
        /**
         * Stays null for a comment whose response never set it, so check before iterating.
         */
        private List<String> img;

        public UserInfoBean getUserInfo() {
            return userInfo;
        }

        public long getCreated() {
            return created;
        }

        public String getContent() {
            return content;
        }

        public List<String> getImg() {
            return img;
        }

        public static class UserInfoBean {

            private String img;
            private String name;

            public String getImg() {
                return img;
            }

            public String getName() {
                return name;
            }
        }
    }
}
