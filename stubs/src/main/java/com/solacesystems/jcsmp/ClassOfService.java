/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp;

/** Class of service of a message. */
public enum ClassOfService {
    COS_1(1), COS_2(2), COS_3(3);

    private final int value;

    ClassOfService(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
