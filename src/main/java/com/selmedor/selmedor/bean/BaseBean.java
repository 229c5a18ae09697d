package com.selmedor.selmedor.bean;

/**
 * Envelope {"code":int,"data":...}: 0 = ok, 10000 = no (more) data.
 */
public class BaseBean {

    private int code;

    public int getCode() {
        return code;
    }
}
