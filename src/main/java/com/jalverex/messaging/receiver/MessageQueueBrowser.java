package com.jalverex.messaging.receiver;

import com.jalverex.messaging.PubSubPlusClientException;

import java.util.concurrent.CompletableFuture;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Interface for receiving messages from a Queue destination.
 * <p>
 * <b>When a message is consumed from a Queue using a Queue Browser it is not removed from the Queue.</b>
 * </p>
 */
@ProviderType
public interface MessageQueueBrowser extends MessageReceiver {

    /**
     * Similar to {@link MessageReceiver#start()}.
     * Initialization or recovery operation can fail
     * because of unavailability or invalid configuration of the underlying resource.
     *
     * @throws PubSubPlusClientException                         when the operation fails
     * @throws IllegalStateException                             when service is already running
     */
    @Override
    MessageQueueBrowser start() throws PubSubPlusClientException, IllegalStateException;

    /**
     * Returns an asynchronous {@link CompletableFuture} for initialization or recovery operation, which
     * can potentially be completed exceptionally by running potentially time consuming operation "in background",
     * while still tracking its result in the return value. Successfully initialized/recovered instance is
     * returned asynchronously, or operation can return exceptionally.
     *
     * @return {@link CompletableFuture} that is completed when initialization or recovery operation completes,
     * comprising the result of the operation
     * @throws PubSubPlusClientException                         when the operation fails
     * @throws IllegalStateException                             when service is already running
     */
    @Override
    <MessageQueueBrowser> CompletableFuture<MessageQueueBrowser> startAsync() throws PubSubPlusClientException,
            IllegalStateException;

    /**
     * Blocking operation that retrieves next InboundMessage from the queue.
     * When the queue is not empty, the next InboundMessage is returned and it is not removed from the queue,
     * when queue is empty, the operation blocks until the new messages appear in the queue.
     *
     * @return next InboundMessage
     * @throws PubSubPlusClientException                         When an irrecoverable/critical error with queue occurs
     * @throws PubSubPlusClientException.RequestInterruptedException When the operation was interrupted
     */
    InboundMessage receiveMessage() throws PubSubPlusClientException,
            PubSubPlusClientException.RequestInterruptedException;

    /**
     * Blocking operation that retrieves next InboundMessage from the queue, waiting at most the given timeout.
     * <p>
     * When the queue is not empty, the next InboundMessage is returned and it is not removed from the queue.
     *
     * @param timeOutInMillis the maximum wait timeout in milliseconds
     * @return next InboundMessage
     * @throws PubSubPlusClientException                         When an irrecoverable/critical error with queue occurs
     * @throws PubSubPlusClientException.RequestInterruptedException When the operation was interrupted
     */
    InboundMessage receiveMessage(long timeOutInMillis) throws PubSubPlusClientException,
            PubSubPlusClientException.RequestInterruptedException;

    /**
     * Non-blocking operation that retrieves next InboundMessage from the queue or fallback InboundMessage supplied by
     * the provided fallback supplier when the queue is empty.
     *
     * @param inboundMessageSupplier onEmpty fallback supplier
     * @return next InboundMessage or onEmpty fallback supplier
     */
    InboundMessage receiveOrElse(MessageReceiver.InboundMessageSupplier inboundMessageSupplier);

    /**
     * Removes a message from queue according to provided InboundMessage.
     * Use this method to remove the message from the queue once the message was processed.
     *
     * @param inboundMessage InboundMessage to be removed from the queue.
     * @throws PubSubPlusClientException when the operation fails
     */
    void remove(InboundMessage inboundMessage) throws PubSubPlusClientException;


}
