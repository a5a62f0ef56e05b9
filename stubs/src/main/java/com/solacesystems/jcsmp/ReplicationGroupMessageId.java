/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp;

/** Identifies a message spooled by a broker of a replication group. */
public interface ReplicationGroupMessageId {

    /**
     * @return 0 if equal, negative if this one is older, positive otherwise
     * @throws JCSMPNotComparableException when the ids belong to different groups
     */
    int compare(ReplicationGroupMessageId other) throws JCSMPNotComparableException;
}
