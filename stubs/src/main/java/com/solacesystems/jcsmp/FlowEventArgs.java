/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp;

/** A flow event with its cause. */
public class FlowEventArgs {
    private final FlowEvent event;
    private final Exception exception;

    public FlowEventArgs(FlowEvent event, Exception exception) {
        this.event = event;
        this.exception = exception;
    }

    public FlowEvent getEvent() {
        return event;
    }

    public Exception getException() {
        return exception;
    }
}
