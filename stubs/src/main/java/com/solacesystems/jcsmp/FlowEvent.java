/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp;

/** What happened to a flow or browser. */
public enum FlowEvent {
    FLOW_UP, FLOW_DOWN, FLOW_RECONNECTING, FLOW_RECONNECTED,
    /** The flow became the one that receives the messages of its exclusive queue. */
    FLOW_ACTIVE,
    /** The flow waits while another one receives the messages of its exclusive queue. */
    FLOW_INACTIVE
}
