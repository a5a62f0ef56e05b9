package com.jalverex.messaging.config;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Replay of the messages a queue received before.
 */
@ProviderType
public interface MessageReplayConfiguration {

    /**
     * @param replayStrategy where the replay starts
     * @return this builder
     */
    MessageReplayConfiguration withMessageReplay(ReplayStrategy replayStrategy);
}
