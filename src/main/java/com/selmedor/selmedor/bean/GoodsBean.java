/*
 * Mutable flat row filled through setters: created and money match TeamDetailBean.DataBean, and
 * the goods_* fields match its DetailsBean, so one log entry together with one of its detail lines
 * fits in a single object.
 */
package com.selmedor.selmedor.bean;

/**
 * One row of TeamDetailActivity (not parsed from JSON).
 */
public class GoodsBean {

    /**
     * Long like the matching TeamDetailBean field, so copying it across needs no cast.
     */
    private long created;
    private int money;
    private int goods_id;
    private String goods_img;
    private String goods_name;
    private int goods_num;
    private int goods_price;

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public int getGoods_id() {
        return goods_id;
    }

    public void setGoods_id(int goods_id) {
        this.goods_id = goods_id;
    }

    public String getGoods_img() {
        return goods_img;
    }

    public void setGoods_img(String goods_img) {
        this.goods_img = goods_img;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public void setGoods_name(String goods_name) {
        this.goods_name = goods_name;
    }

    public int getGoods_num() {
        return goods_num;
    }

    public void setGoods_num(int goods_num) {
        this.goods_num = goods_num;
    }

    public int getGoods_price() {
        return goods_price;
    }

    public void setGoods_price(int goods_price) {
        this.goods_price = goods_price;
    }
}
