package com.jalverex.messaging.util;

import com.jalverex.messaging.PubSubPlusClientException;

import java.util.concurrent.CompletableFuture;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Asynchronous forms of {@link Connectable#connect()}.
 */
@ProviderType
public interface AsyncConnectable {

    /**
     * Connects without blocking.
     *
     * @param <T> type of the connected object
     * @return a future completed with the connected object
     * @throws PubSubPlusClientException when the connection can't be attempted
     */
    <T> CompletableFuture<T> connectAsync() throws PubSubPlusClientException;

    /**
     * Connects without blocking and tells the listener when done.
     *
     * @param listener told with the connected object or the failure
     * @param <T>      type of the connected object
     * @throws PubSubPlusClientException when the connection can't be attempted
     */
    <T> void connectAsync(CompletionListener<T> listener) throws PubSubPlusClientException;
}
