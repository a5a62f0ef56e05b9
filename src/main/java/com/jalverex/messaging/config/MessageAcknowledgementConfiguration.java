package com.jalverex.messaging.config;

import org.osgi.annotation.versioning.ProviderType;

/**
 * How received messages are acknowledged.
 */
@ProviderType
public interface MessageAcknowledgementConfiguration {

    /**
     * Each message is acknowledged once the message handler returns.
     *
     * @return this builder
     */
    MessageAcknowledgementConfiguration withMessageAutoAcknowledgement();

    /**
     * Messages are acknowledged only when the application acknowledges them.
     *
     * @return this builder
     */
    MessageAcknowledgementConfiguration withMessageClientAcknowledgement();
}
