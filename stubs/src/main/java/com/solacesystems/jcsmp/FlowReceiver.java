/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp;

/** Delivers the messages of a queue to a listener once started. */
public interface FlowReceiver {
    void start();

    /** Stops delivery; messages delivered and not acknowledged go back to the queue. */
    void close();
}
