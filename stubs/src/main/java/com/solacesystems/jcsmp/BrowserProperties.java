/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp;

/** Properties of a browser. */
public class BrowserProperties {
    private Queue endpoint;
    private String selector;
    private int transportWindowSize;
    private int reconnectTries;
    private int reconnectRetryIntervalInMsecs;

    public Queue getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Queue endpoint) {
        this.endpoint = endpoint;
    }

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    /** Messages that may be in transit at once; the in-memory broker hands them over directly. */
    public void setTransportWindowSize(int transportWindowSize) {
        this.transportWindowSize = transportWindowSize;
    }

    /** The in-memory broker's sessions don't reconnect. */
    public void setReconnectTries(int reconnectTries) {
        this.reconnectTries = reconnectTries;
    }

    /** The in-memory broker's sessions don't reconnect. */
    public void setReconnectRetryIntervalInMsecs(int reconnectRetryIntervalInMsecs) {
        this.reconnectRetryIntervalInMsecs = reconnectRetryIntervalInMsecs;
    }
}
