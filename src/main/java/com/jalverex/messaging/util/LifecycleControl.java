package com.jalverex.messaging.util;

import com.jalverex.messaging.PubSubPlusClientException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Controls the life cycle of an object that is started once and terminated once.
 */
@ProviderType
public interface LifecycleControl {

    /**
     * Starts the object, blocking until it is started.
     *
     * @return the started object
     * @throws PubSubPlusClientException when the start fails
     * @throws IllegalStateException     when the object is already terminated
     */
    LifecycleControl start() throws PubSubPlusClientException, IllegalStateException;

    /**
     * Terminates the object, blocking until it is terminated.
     *
     * @param gracePeriod time in ms given to finish pending work; 0 terminates at once
     * @throws PubSubPlusClientException when the termination fails
     * @throws IllegalStateException     when the object can't be terminated in its state
     */
    void terminate(long gracePeriod) throws PubSubPlusClientException, IllegalStateException;

    /**
     * @return {@code true} when started and not terminating or terminated
     */
    boolean isRunning();

    /**
     * @return {@code true} when terminated
     */
    boolean isTerminated();

    /**
     * @return {@code true} while a termination is in progress
     */
    boolean isTerminating();

    /**
     * Sets the listener told when the object is terminated without being asked to.
     *
     * @param listener the listener
     */
    void setTerminationNotificationListener(TerminationNotificationListener listener);

    /**
     * Listener told of an unsolicited termination.
     */
    @FunctionalInterface
    interface TerminationNotificationListener {

        /**
         * @param terminationEvent what ended the object
         */
        void onTermination(TerminationEvent terminationEvent);
    }

    /**
     * Describes an unsolicited termination.
     */
    @ProviderType
    interface TerminationEvent {

        /**
         * @return time in ms, as {@link System#currentTimeMillis()}, when the termination happened
         */
        long getTimestamp();

        /**
         * @return a description of the termination
         */
        String getMessage();

        /**
         * @return the cause of the termination, may be {@code null}
         */
        PubSubPlusClientException getCause();
    }
}
