/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp;

/** Where a replay of a queue's log starts: its beginning, a time, or after a message. */
public final class ReplayStartLocation {
    private final Long fromTime;
    private final ReplicationGroupMessageId after;

    private ReplayStartLocation(Long fromTime, ReplicationGroupMessageId after) {
        this.fromTime = fromTime;
        this.after = after;
    }

    public static ReplayStartLocation beginning() {
        return new ReplayStartLocation(null, null);
    }

    /** @param epochMillis messages spooled at or after this time are replayed */
    public static ReplayStartLocation from(long epochMillis) {
        return new ReplayStartLocation(epochMillis, null);
    }

    /** @param id messages spooled after this one are replayed */
    public static ReplayStartLocation after(ReplicationGroupMessageId id) {
        return new ReplayStartLocation(null, id);
    }

    public Long getFromTime() {
        return fromTime;
    }

    public ReplicationGroupMessageId getAfter() {
        return after;
    }
}
