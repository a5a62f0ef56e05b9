/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp;

/** A session event with its description and cause. */
public class SessionEventArgs {
    private final SessionEvent event;
    private final String info;
    private final JCSMPException exception;

    public SessionEventArgs(SessionEvent event, String info, JCSMPException exception) {
        this.event = event;
        this.info = info;
        this.exception = exception;
    }

    public SessionEvent getEvent() {
        return event;
    }

    public String getInfo() {
        return info;
    }

    public JCSMPException getException() {
        return exception;
    }
}
