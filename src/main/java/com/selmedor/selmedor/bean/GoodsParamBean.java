/*
 * Mutable order line: the caller fills it through setters and hands it on as Serializable; its
 * fields parallel TrolleyBean.DataBean's goods_id, number, shop_price, market_price, cover and
 * goods_name.
 */
package com.selmedor.selmedor.bean;

import java.io.Serializable;

/**
 * One line of an order on its way to PaymentActivity (not parsed from JSON).
 */
public class GoodsParamBean implements Serializable {

    private int id;
    private int number;
    private int goods_price;
    private int market_price;
    private String goods_img;
    private String goods_name;
    /**
     * False on every new instance; as an ordinary field it is serialized with the rest, so the
     * flag survives being passed through an Intent.
     */
    private boolean select;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getGoods_price() {
        return goods_price;
    }

    public void setGoods_price(int goods_price) {
        this.goods_price = goods_price;
    }

    public int getMarket_price() {
        return market_price;
    }

    public void setMarket_price(int market_price) {
        this.market_price = market_price;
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

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
