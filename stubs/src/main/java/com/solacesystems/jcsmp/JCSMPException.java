/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp;

/** Failure reported by the client package. */
public class JCSMPException extends Exception {
    private static final long serialVersionUID = 1L;

    public JCSMPException(String message) {
        super(message);
    }

    public JCSMPException(String message, Throwable cause) {
        super(message, cause);
    }
}
