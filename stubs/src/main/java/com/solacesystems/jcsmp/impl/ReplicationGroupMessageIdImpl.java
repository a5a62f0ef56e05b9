/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPNotComparableException;
import com.solacesystems.jcsmp.ReplicationGroupMessageId;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Replication group message id: the group of the spooling broker and the message's spool sequence. */
public final class ReplicationGroupMessageIdImpl implements ReplicationGroupMessageId {

    private static final Pattern FORMAT = Pattern.compile("rgmid1:([0-9a-f]{8})-([0-9a-f]{16})");

    final String group;
    final long sequence;

    ReplicationGroupMessageIdImpl(String group, long sequence) {
        this.group = group;
        this.sequence = sequence;
    }

    /**
     * @param id the form {@link #toString()} gives
     * @throws JCSMPException when the string is not such a form
     */
    public static ReplicationGroupMessageIdImpl createReplicationGroupMessageId(String id) throws JCSMPException {
        Matcher matcher = FORMAT.matcher(id);
        if (!matcher.matches()) {
            throw new JCSMPException("Invalid replication group message id: " + id);
        }
        return new ReplicationGroupMessageIdImpl(matcher.group(1), Long.parseUnsignedLong(matcher.group(2), 16));
    }

    @Override
    public int compare(ReplicationGroupMessageId other) throws JCSMPNotComparableException {
        if (!(other instanceof ReplicationGroupMessageIdImpl) || !group.equals(((ReplicationGroupMessageIdImpl) other).group)) {
            throw new JCSMPNotComparableException("Replication group message ids of different groups: " + this + ", " + other);
        }
        return Long.compare(sequence, ((ReplicationGroupMessageIdImpl) other).sequence);
    }

    @Override
    public String toString() {
        return String.format("rgmid1:%s-%016x", group, sequence);
    }
}
