/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp;

/** Reads the messages of a queue in order without taking them. */
public interface Browser {

    /**
     * @param timeoutInMillis how long to wait; 0 waits without limit
     * @return the next message, or {@code null} when none came in time or the browser is closed
     * @throws JCSMPInterruptedException when the waiting thread is interrupted
     */
    BytesXMLMessage getNext(int timeoutInMillis) throws JCSMPException;

    /** @return the next message, or {@code null} when there is none now */
    BytesXMLMessage getNextNoWait() throws JCSMPException;

    void close();
}
