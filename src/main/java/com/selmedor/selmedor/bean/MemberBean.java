/*
 * Holds data as a plain list of strings, with no wrapper objects.
 */
package com.selmedor.selmedor.bean;

import java.util.List;

public class MemberBean {

    private List<String> data;

    public List<String> getData() {
        return data;
    }
}
