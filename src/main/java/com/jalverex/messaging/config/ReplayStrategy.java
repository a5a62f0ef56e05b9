package com.jalverex.messaging.config;

import com.jalverex.messaging.receiver.InboundMessage;

import java.time.ZonedDateTime;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Where a replay of a queue's messages starts.
 */
@ProviderType
public abstract class ReplayStrategy {

    /**
     * Only the nested classes can call this constructor, so the three kinds below are the whole
     * set, and callers tell them apart with instanceof.
     */
    private ReplayStrategy() {
    }

    /**
     * @return a replay of all messages the queue keeps
     */
    public static ReplayStrategy allMessages() {
        // Each call gives a new instance, so callers compare strategies by type, not by identity.
        return new AllMessagesReplay();
    }

    /**
     * @param replayDate messages the queue received from this time on are replayed
     * @return a replay from a time
     */
    public static ReplayStrategy timeBased(ZonedDateTime replayDate) {
        // The date is stored as given; getReplayDate returns the same object.
        return new TimeBasedReplay(replayDate);
    }

    /**
     * @param replicationGroupMessageId messages the queue received after this one are replayed
     * @return a replay after a message
     */
    public static ReplayStrategy replicationGroupMessageIdBased(
            InboundMessage.ReplicationGroupMessageId replicationGroupMessageId) {
        // The id is stored as given and returned by getReplicationGroupMessageId.
        return new ReplicationGroupMessageIdReplay(replicationGroupMessageId);
    }

    /**
     * Replay of all messages.
     */
    public static final class AllMessagesReplay extends ReplayStrategy {
        private AllMessagesReplay() {
        }
    }

    /**
     * Replay from a time.
     */
    public static final class TimeBasedReplay extends ReplayStrategy {
        private final ZonedDateTime replayDate;

        private TimeBasedReplay(ZonedDateTime replayDate) {
            this.replayDate = replayDate;
        }

        /**
         * @return the time the replay starts from
         */
        public ZonedDateTime getReplayDate() {
            return replayDate;
        }
    }

    /**
     * Replay after a message.
     */
    public static final class ReplicationGroupMessageIdReplay extends ReplayStrategy {
        private final InboundMessage.ReplicationGroupMessageId replicationGroupMessageId;

        private ReplicationGroupMessageIdReplay(InboundMessage.ReplicationGroupMessageId replicationGroupMessageId) {
            this.replicationGroupMessageId = replicationGroupMessageId;
        }

        /**
         * @return the message the replay starts after
         */
        public InboundMessage.ReplicationGroupMessageId getReplicationGroupMessageId() {
            return replicationGroupMessageId;
        }
    }
}
