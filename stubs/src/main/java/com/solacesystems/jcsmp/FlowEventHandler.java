/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp;

/** Told of the events of a flow or browser. */
public interface FlowEventHandler {
    void handleEvent(Object source, FlowEventArgs event);
}
