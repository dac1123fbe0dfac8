/*
 * Holds only the board-type names, with NONE at index 0 for a port without a board.
 */
package com.ys.springboard;

public class TcnConstant {

    /**
     * Board types an app passes to VendProtoControl.initialize for each serial port: [1] a spring
     * board, [2] a lattice board; anything else means no board on that port.
     */
    public static final String[] DEVICE_CONTROL_TYPE = {"NONE", "SPRING", "LATTICE"};
}
