/*
 * Turns a replay strategy into receiver configuration entries. It writes a strategy name under the
 * replay strategy key and, for the two positioned kinds, the start point under its own key. The
 * static factory is the only way to get an instance: it checks for null, creates an empty provider
 * and fills the provider's inherited configuration according to the strategy's runtime class.
 */
package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.ReplayStrategy;
import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Configuration provider for the message replay of a persistent receiver: the strategy, and its start time or
 * replication group message id.
 */
@Internal
@ProviderType
public class ReceiverMessageReplayConfigurationProvider extends ReceiverConfigurationProvider
{
    private ReceiverMessageReplayConfigurationProvider() {}

    public static ReceiverMessageReplayConfigurationProvider replay(ReplayStrategy replayStrategy)
    {
        Validation.nullIllegal(replayStrategy, "Replay strategy can't be null");
        ReceiverMessageReplayConfigurationProvider provider = new ReceiverMessageReplayConfigurationProvider();
        TypedProperties configuration = provider.configuration;
        // The checks run in this order, and any strategy that is neither time based nor
        // replication group message id based falls through to the REPLAY_ALL branch.
        if (replayStrategy instanceof ReplayStrategy.TimeBasedReplay) {
            configuration.setProperty(SolaceProperties.ReceiverProperties.PERSISTENT_REPLAY_STRATEGY, "REPLAY_TIME_BASED");
            // The replay date is stored as an object. The receiver later casts it to ZonedDateTime
            // and converts it to epoch milliseconds for the flow's replay start location.
            configuration.setObjectProperty(SolaceProperties.ReceiverProperties.PERSISTENT_REPLAY_TIME_BASED_START_TIME,
                    ((ReplayStrategy.TimeBasedReplay) replayStrategy).getReplayDate());
        } else if (replayStrategy instanceof ReplayStrategy.ReplicationGroupMessageIdReplay) {
            configuration.setProperty(SolaceProperties.ReceiverProperties.PERSISTENT_REPLAY_STRATEGY,
                    "REPLAY_REPLICATION_GROUP_MESSAGE_ID_BASED");
            // getProperty gives its string form, which validate parses back.
            configuration.setObjectProperty(
                    SolaceProperties.ReceiverProperties.PERSISTENT_REPLAY_REPLICATION_GROUP_MESSAGE_ID,
                    ((ReplayStrategy.ReplicationGroupMessageIdReplay) replayStrategy).getReplicationGroupMessageId());
        } else {
            // No start point is written here, so the receiver's REPLAY_ALL branch needs only the
            // strategy name.
            configuration.setProperty(SolaceProperties.ReceiverProperties.PERSISTENT_REPLAY_STRATEGY, "REPLAY_ALL");
        }
        return provider;
    }
}
