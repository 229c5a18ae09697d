/*
 * Holds one string under data, with no list or nested object.
 */
package com.selmedor.selmedor.bean;

public class TextBean {

    private String data;

    public String getData() {
        return data;
    }
}
