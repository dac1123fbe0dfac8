/*
 * Integer machine type codes, where -1 stands for none.
 */
package com.ys.springboard.control;

public class TcnDriveType {

    public final static int MACHINE_TYPE_NONE   = -1;
    public final static int MACHINE_TYPE_5INCH  = 0x0100;
}
