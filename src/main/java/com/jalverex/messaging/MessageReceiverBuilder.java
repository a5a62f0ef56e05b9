package com.jalverex.messaging;

import com.jalverex.messaging.config.ReceiverPropertyConfiguration;
import com.jalverex.messaging.resources.TopicSubscription;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Builds message receivers.
 */
@ProviderType
public interface MessageReceiverBuilder extends ReceiverPropertyConfiguration {

    /**
     * @param subscriptions topics whose messages the receiver gets
     * @return this builder
     */
    MessageReceiverBuilder withSubscriptions(TopicSubscription... subscriptions);
}
