/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp;

/** The broker refused a request; the subcode tells why (20: the queue doesn't exist). */
public class JCSMPErrorResponseException extends JCSMPException {
    private static final long serialVersionUID = 1L;

    /** Subcode of a request on a queue that doesn't exist. */
    public static final int UNKNOWN_QUEUE_NAME = 20;

    private final int subcode;

    public JCSMPErrorResponseException(int subcode, String message) {
        super(message);
        this.subcode = subcode;
    }

    public int getSubcodeEx() {
        return subcode;
    }
}
