/*
 * Holds a slot number and its price exactly as given, with getters only; the price stays text and
 * is never parsed here.
 */
package com.ys.springboard.control;

/**
 * One slot as the app knows it: its number and its price text.
 */
public class Coil_info {

    private int coil_id;
    private String par_price;

    public Coil_info(int coil_id, String par_price) {
        this.coil_id = coil_id;
        this.par_price = par_price;
    }

    public int getCoil_id() {
        return coil_id;
    }

    public String getPar_price() {
        return par_price;
    }
}
