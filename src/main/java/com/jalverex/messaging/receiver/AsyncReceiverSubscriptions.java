package com.jalverex.messaging.receiver;

import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.resources.TopicSubscription;
import com.jalverex.messaging.util.internal.Internal;
import com.solacesystems.jcsmp.JCSMPResponseListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

/**
 * Receiver extension interface, providing ability to attach/detach subscription to the receiver 'on-the-fly'
 */
@ProviderType
public interface AsyncReceiverSubscriptions {

    /**
     * Adds the specified {@code TopicSubscription} to receiver asynchronously.
     * The provided {@link SubscriptionChangeListener#onSubscriptionChange} is invoked with a
     * {@link SubscriptionChangeListener.SubscriptionOperation#ADDED} value once the operation completes;
     * on failure the exception argument carries the error, otherwise it is {@code null}.
     * The caller can use {@link TopicSubscription#equals(Object)} inside
     * the listener to determine which subscriptions were added successfully or not.
     *
     * @param topicSubscription  the topic subscription on which to begin receiving messages.
     * @param changeListener     the SubscriptionChangeListener for the specified topic.
     * @throws PubSubPlusClientException                         when the operation fails
     */
    void addSubscriptionAsync(TopicSubscription topicSubscription, SubscriptionChangeListener changeListener)
            throws PubSubPlusClientException;

    /**
     * Removes from the receiver topic subscription asynchronously.
     * <p>
     * The provided {@link SubscriptionChangeListener#onSubscriptionChange} is invoked with a
     * {@link SubscriptionChangeListener.SubscriptionOperation#REMOVED} value once the operation completes;
     * on failure the exception argument carries the error, otherwise it is {@code null}.
     * The caller can use {@link TopicSubscription#equals(Object)} inside
     * the listener to determine which subscriptions were removed successfully or not.
     * </p>
     *
     * @param topicSubscription  the topic subscription to remove.
     * @param changeListener     the SubscriptionChangeListener for the specified topic pattern.
     * @throws PubSubPlusClientException                         when the operation fails
     */
    void removeSubscriptionAsync(TopicSubscription topicSubscription, SubscriptionChangeListener changeListener)
            throws PubSubPlusClientException;

    /**
     * Listener to receive the result of a subscription change.
     */
    @FunctionalInterface
    interface SubscriptionChangeListener {

        /**
         * Called with the result of a subscription change request.
         *
         * @param subscription  The requested operation's {@link TopicSubscription} to add or remove.
         * @param operation     The {@link SubscriptionOperation} that was requested.
         * @param exception     If the request failed, this will contain the error. Otherwise,
         *                      it will be {@code null}
         */
        void onSubscriptionChange(TopicSubscription subscription, SubscriptionOperation operation,
                                  PubSubPlusClientException exception);

        /**
         * Enum provided by a {@link SubscriptionChangeListener}
         * to specify which operation is being confirmed.
         */
        enum SubscriptionOperation {
            /**
             * The provided {@link TopicSubscription} was requested to be added.
             */
            ADDED,
            /**
             * The provided {@link TopicSubscription} was requested to be removed.
             */
            REMOVED
        }
    }

    /*
     * This listener implements the JCSMP Async response listener interface; a null exception indicates
     * a successful event and a PubSubPlusClientException wrapping the cause signifies a failure.
     */
    @Internal
    @ProviderType
    class AddSubscriptionListenerAdapter implements JCSMPResponseListener {

        private static final Log logger = LogFactory.getLog(AddSubscriptionListenerAdapter.class);

        private final SubscriptionChangeListener listener;
        /**
         * Package-private so other code in this package can read which subscription this adapter
         * reports on.
         */
        final TopicSubscription subscription;

        AddSubscriptionListenerAdapter(SubscriptionChangeListener listener, TopicSubscription subscription) {
            this.listener = listener;
            this.subscription = subscription;
        }

        @Override
        public void handleSuccess(Object key) {
            // Both outcomes report ADDED; only the exception argument tells success from failure,
            // so the listener must check it for null.
            try {
                // Runs on the thread that delivers the response; an exception escaping here would
                // reach that thread, so it is caught and only logged.
                listener.onSubscriptionChange(subscription, SubscriptionChangeListener.SubscriptionOperation.ADDED,
                        null);
            } catch (Exception e) {
                // A listener exception is logged at warn level and then dropped; the caller gets
                // no other notice of it.
                if (logger.isWarnEnabled()) {
                    logger.warn("Application code throw an unhandled exception by processing 'subscription added' " +
                            "notification: " + subscription, e);
                }
            }
        }

        @Override
        public void handleError(Object key, Exception cause) {
            // The cause is wrapped so the listener only ever sees a PubSubPlusClientException,
            // never the raw cause type.
            try {
                // The operation stays ADDED on failure, so a listener that ignores the exception
                // argument would take a failed add as a success.
                listener.onSubscriptionChange(subscription, SubscriptionChangeListener.SubscriptionOperation.ADDED,
                        new PubSubPlusClientException(cause));
            } catch (Exception e) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Application code throw an unhandled exception by processing failed " +
                            "'subscription added' notification: " + subscription, e);
                }
            }
        }
    }

    @Internal
    @ProviderType
    class RemoveSubscriptionListenerAdapter implements JCSMPResponseListener {

        private final SubscriptionChangeListener listener;
        final TopicSubscription subscription;
        private static final Log logger = LogFactory.getLog(RemoveSubscriptionListenerAdapter.class);

        /**
         * One adapter serves one subscription and one listener; the key passed to the handle
         * methods is never read, so the subscription reported is always the one given here.
         */
        RemoveSubscriptionListenerAdapter(SubscriptionChangeListener listener, TopicSubscription topicSubscription) {
            this.listener = listener;
            this.subscription = topicSubscription;
        }

        @Override
        public void handleSuccess(Object key) {
            try {
                // Mirrors the add adapter with REMOVED; a listener exception is caught so it
                // cannot reach the thread delivering the response.
                listener.onSubscriptionChange(subscription, SubscriptionChangeListener.SubscriptionOperation.REMOVED,
                        null);
            } catch (Exception e) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Application code throw an unhandled exception by processing '" +
                            "remove subscription' notification: " + subscription, e);
                }
            }
        }

        @Override
        public void handleError(Object key, Exception cause) {
            try {
                // Failure still reports REMOVED; only a non-null exception marks the removal as
                // failed.
                listener.onSubscriptionChange(subscription, SubscriptionChangeListener.SubscriptionOperation.REMOVED,
                        new PubSubPlusClientException(cause));
            } catch (Exception e) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Application code throw an unhandled exception by processing failed " +
                            "'remove subscription' notification: " + subscription, e);
                }
            }
        }
    }

}
