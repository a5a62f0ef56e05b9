package com.jalverex.messaging.util;

import com.jalverex.messaging.PubSubPlusClientException;

import java.util.concurrent.CompletableFuture;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Asynchronous forms of the {@link LifecycleControl} operations.
 */
@ProviderType
public interface AsyncLifecycleControl {

    /**
     * Starts the object without blocking.
     *
     * @param <T> type of the started object
     * @return a future completed with the started object
     * @throws PubSubPlusClientException when the start fails
     * @throws IllegalStateException     when the object is already terminated
     */
    <T> CompletableFuture<T> startAsync() throws PubSubPlusClientException, IllegalStateException;

    /**
     * Starts the object without blocking and tells the listener when done.
     *
     * @param listener told with the started object or the failure
     * @param <T>      type of the started object
     * @throws PubSubPlusClientException when the start fails
     * @throws IllegalStateException     when the object is already terminated
     */
    <T> void startAsync(CompletionListener<T> listener) throws PubSubPlusClientException, IllegalStateException;

    /**
     * Terminates the object without blocking.
     *
     * @param gracePeriod time in ms given to finish pending work
     * @return a future completed when terminated
     * @throws PubSubPlusClientException when the termination fails
     * @throws IllegalStateException     when the object can't be terminated in its state
     */
    CompletableFuture<Void> terminateAsync(long gracePeriod) throws PubSubPlusClientException, IllegalStateException;

    /**
     * Terminates the object without blocking and tells the listener when done.
     *
     * @param listener    told when terminated, or of the failure
     * @param gracePeriod time in ms given to finish pending work
     * @throws PubSubPlusClientException when the termination fails
     * @throws IllegalStateException     when the object can't be terminated in its state
     */
    void terminateAsync(CompletionListener<Void> listener, long gracePeriod)
            throws PubSubPlusClientException, IllegalStateException;
}
