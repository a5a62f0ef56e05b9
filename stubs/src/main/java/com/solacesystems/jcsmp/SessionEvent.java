/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp;

/** What happened to a session. */
public enum SessionEvent {
    /** The broker ended the session. */
    DOWN_ERROR
}
