/*
 * Holds an int single value and an int count, both -1 until the constructor sets them, with plain
 * getters and setters that make no checks.
 */
package com.ys.springboard.mdb;

public class MdbInfoBean {
    private int iSingleValue = -1;
    private int iCount = -1;

    public MdbInfoBean(int singleValue, int count) {
        this.iSingleValue = singleValue;
        this.iCount = count;
    }

    public void setSingleValue(int iSingleValue) {
        this.iSingleValue = iSingleValue;
    }

    public int getSingleValue() {
        return iSingleValue;
    }

    public void setCount(int iCount) {
        this.iCount = iCount;
    }

    public int getCount() {
        return iCount;
    }
}
