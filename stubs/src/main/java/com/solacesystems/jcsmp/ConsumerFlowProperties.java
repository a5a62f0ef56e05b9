/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp;

/** Properties of a flow. */
public class ConsumerFlowProperties {
    private Queue endpoint;
    private String selector;
    private boolean activeFlowIndication;
    private ReplayStartLocation replayStartLocation;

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

    public boolean isActiveFlowIndication() {
        return activeFlowIndication;
    }

    /** @param activeFlowIndication whether the flow is told by FLOW_ACTIVE and FLOW_INACTIVE events */
    public void setActiveFlowIndication(boolean activeFlowIndication) {
        this.activeFlowIndication = activeFlowIndication;
    }

    public ReplayStartLocation getReplayStartLocation() {
        return replayStartLocation;
    }

    /** @param replayStartLocation where the queue's log is replayed from when the flow binds */
    public void setReplayStartLocation(ReplayStartLocation replayStartLocation) {
        this.replayStartLocation = replayStartLocation;
    }
}
