package com.jalverex.messaging.receiver;

import com.jalverex.messaging.PubSubPlusClientException;

import java.util.concurrent.CompletableFuture;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Receives the messages of a queue; each stays on the queue until it is acknowledged.
 */
@ProviderType
public interface PersistentMessageReceiver extends MessageReceiver, AsyncReceiverSubscriptions {

    /**
     * {@inheritDoc}
     */
    @Override
    PersistentMessageReceiver start() throws PubSubPlusClientException, IllegalStateException;

    /**
     * {@inheritDoc}
     */
    @Override
    <PersistentMessageReceiver> CompletableFuture<PersistentMessageReceiver> startAsync()
            throws PubSubPlusClientException, IllegalStateException;

    /**
     * Hands each message of the queue to the handler, on a thread of the receiver, once it is started.
     *
     * @param messageHandler the handler
     */
    void receiveAsync(MessageReceiver.MessageHandler messageHandler);

    /**
     * Acknowledges a message this receiver received, which removes it from the queue. With automatic
     * acknowledgement, messages are acknowledged once the handler returns.
     *
     * @param message the message
     * @throws PubSubPlusClientException when the acknowledgement fails
     */
    void ack(InboundMessage message) throws PubSubPlusClientException;
}
