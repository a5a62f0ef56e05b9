package com.jalverex.messaging.config;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Telling a receiver on an exclusive queue when it becomes the one that gets the queue's messages, and when it
 * stops being it.
 */
@ProviderType
public interface ReceiverActivationPassivationConfiguration {

    /**
     * @param receiverStateChangeListener told of each change
     * @return this builder
     */
    ReceiverActivationPassivationConfiguration withActivationPassivationSupport(
            ReceiverStateChangeListener receiverStateChangeListener);

    /**
     * Told when a receiver becomes active or passive.
     */
    @FunctionalInterface
    interface ReceiverStateChangeListener {

        /**
         * @param oldState   the state before
         * @param newState   the state now
         * @param changeTime time in ms of the change
         */
        void onStateChange(ReceiverState oldState, ReceiverState newState, long changeTime);

        /**
         * State of a receiver on an exclusive queue.
         */
        enum ReceiverState {
            /**
             * Gets the queue's messages.
             */
            ACTIVE,
            /**
             * Waits while another receiver gets them.
             */
            PASSIVE
        }
    }
}
