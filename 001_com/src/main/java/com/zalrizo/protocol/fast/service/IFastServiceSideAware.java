/*
 * Lets a component be told whether it serves the inward or the outward side.
 */
package com.zalrizo.protocol.fast.service;

public interface IFastServiceSideAware {

    public static enum Side {
        Inward,
        Outward
    }

    void setSide(Side side);
}
