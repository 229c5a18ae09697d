package com.selmedor.selmedor.bean;

/**
 * data: 2 = goods won, anything else = money.
 */
public class LuckBean {

    private int data;

    public int getData() {
        return data;
    }
}
