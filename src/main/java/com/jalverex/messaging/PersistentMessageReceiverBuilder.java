/*
 * Builds persistent message receivers bound to one queue. Each with* method appends a
 * configuration provider to the inherited configProviders list, or collects topic subscriptions,
 * and returns the same builder so calls can chain. build composes those providers into one
 * TypedProperties, rejects replay on queues that are not both durable and exclusive, and rejects
 * any cached topic subscription. It then hands the configuration, the collected subscriptions and
 * the queue to PersistentMessageReceiverImpl. validate checks the replay and acknowledgement
 * strategy properties, and createDefaultConfiguration supplies the persistent-receiver defaults
 * from the active profile.
 */
package com.jalverex.messaging;

import com.jalverex.messaging.config.MessageAcknowledgementConfiguration;
import com.jalverex.messaging.config.MessageReplayConfiguration;
import com.jalverex.messaging.config.MissingResourcesCreationConfiguration;
import com.jalverex.messaging.config.ReceiverActivationPassivationConfiguration;
import com.jalverex.messaging.config.ReplayStrategy;
import com.jalverex.messaging.config.provider.ReceiverActivationPassivationConfigurationProvider;
import com.jalverex.messaging.config.provider.ReceiverAutoAckConfigurationProvider;
import com.jalverex.messaging.config.provider.ReceiverMessageReplayConfigurationProvider;
import com.jalverex.messaging.config.provider.ReceiverMessageSelectorConfigurationProvider;
import com.jalverex.messaging.config.provider.ReceiverMissingResourcesCreationConfigurationProvider;
import com.jalverex.messaging.config.provider.ReceiverPropertiesConfigurationProvider;
import com.jalverex.messaging.receiver.PersistentMessageReceiver;
import com.jalverex.messaging.receiver.PersistentMessageReceiverImpl;
import com.jalverex.messaging.resources.CachedTopicSubscription;
import com.jalverex.messaging.resources.Queue;
import com.jalverex.messaging.resources.TopicSubscription;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.MessagingServiceInternalView;
import com.solacesystems.jcsmp.impl.ReplicationGroupMessageIdImpl;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Builds {@link PersistentMessageReceiver} instances.
 */
@ProviderType
public interface PersistentMessageReceiverBuilder
        extends MessageReceiverBuilder, ReceiverActivationPassivationConfiguration,
        MessageAcknowledgementConfiguration, MessageReplayConfiguration, MissingResourcesCreationConfiguration {

    /*
     * {@inheritDoc}
     */
    @Override
    PersistentMessageReceiverBuilder withSubscriptions(TopicSubscription... subscriptions);

    /*
     * {@inheritDoc}
     */
    @Override
    PersistentMessageReceiverBuilder fromProperties(final Properties configuration);

    /*
     * {@inheritDoc}
     */
    @Override
    PersistentMessageReceiverBuilder withMissingResourcesCreationStrategy(final MissingResourcesCreationStrategy strategy);

    /*
     * {@inheritDoc}
     */
    @Override
    PersistentMessageReceiverBuilder withActivationPassivationSupport(final ReceiverStateChangeListener receiverStateChangeListener);

    /*
     * {@inheritDoc}
     */
    @Override
    PersistentMessageReceiverBuilder withMessageAutoAcknowledgement();

    /*
     * {@inheritDoc}
     */
    @Override
    PersistentMessageReceiverBuilder withMessageClientAcknowledgement();

    /*
     * {@inheritDoc}
     */
    @Override
    PersistentMessageReceiverBuilder withMessageReplay(ReplayStrategy replayStrategy);

    /**
     * Configures the message selection query.
     *
     * <p>The query expression consists of one or more clauses. Each clause has the syntax: <key-name> <operator> <value>. Whitespace must separate each token or operator in the clause: </p>
     * <p><i>  Sent_On > 1525746000000 </i></p>
     *
     * <p>You can use single (') or double (") quotes around any string or identifier value.</p>
     * <p><i> type = 'trade' </i></p>
     *
     * <p>Multiple clauses are permitted. They must be separated by Boolean operators (AND, OR).</p>
     * <p><i> Sent_On > 1525746000000 AND Sent_On < 1529024400000</i></p>
     *
     * <p>You can group clauses using parentheses.</p>
     *
     * @param selectorQueryExpression The expression to be used for filtering.
     * @return This instance.
     */
    PersistentMessageReceiverBuilder withMessageSelector(final String selectorQueryExpression);

    /**
     * Builds the PersistentMessageReceiver object, based on the configuration of this {@link PersistentMessageReceiverBuilder} instance.
     *
     * <p>
     * The returned message receiver is always dedicated to the given endpoint and MUST NOT be used for other endpoints.
     *
     * @param endpointToConsumeFrom The message queue from which to consume messages.
     * @return The built {@link PersistentMessageReceiver} instance.
     */
    PersistentMessageReceiver build(final Queue endpointToConsumeFrom) throws PubSubPlusClientException;

    /**
     * Implementation of {@link PersistentMessageReceiverBuilder}.
     */
    @Internal
    @ProviderType
    class PersistentMessageReceiverBuilderImpl extends AbstractConfigurableBuilder implements PersistentMessageReceiverBuilder {

        /**
         * Service view passed unchanged into every receiver this builder creates; its active
         * profile also seeds the base builder.
         */
        private final MessagingServiceInternalView messagingServiceInternalView;
        /**
         * Subscriptions accumulate across calls; being copy-on-write, the iteration in build walks
         * a snapshot, so a concurrent add cannot raise ConcurrentModificationException.
         */
        private final List<TopicSubscription> topicSubscriptions = new CopyOnWriteArrayList<>();

        PersistentMessageReceiverBuilderImpl(MessagingServiceInternalView messagingServiceInternalView) {
            // The base builder receives the active profile here, and createDefaultConfiguration
            // later reads its configuration object factory through activeProfile.
            super(messagingServiceInternalView.getActiveProfile());
            this.messagingServiceInternalView = messagingServiceInternalView;
        }
        /**
         *
         * {@inheritDoc}
         */
        @Override
        public PersistentMessageReceiverBuilder withSubscriptions(TopicSubscription... subscriptions) {
            // A null or empty varargs array is a no-op and null entries are skipped, so
            // withSubscriptions((TopicSubscription[]) null) leaves the list unchanged.
            if (subscriptions != null && subscriptions.length > 0) {
                for (TopicSubscription ts : subscriptions) {
                    if (ts != null) {
                        // Appends rather than replaces and does not check duplicates: adding the
                        // same subscription twice stores it twice.
                        topicSubscriptions.add(ts);
                    }
                }
            }
            return this;
        }

        @Override
        public PersistentMessageReceiverBuilder fromProperties(Properties configuration) throws IllegalArgumentException {
            // Like the other with* methods, this only queues a provider; the properties themselves
            // are not read until build composes the configuration.
            configProviders.add(ReceiverPropertiesConfigurationProvider.of(configuration));
            return this;
        }

        @Override
        public PersistentMessageReceiverBuilder withMissingResourcesCreationStrategy(
                MissingResourcesCreationStrategy strategy)
        {
            configProviders.add(ReceiverMissingResourcesCreationConfigurationProvider.of(strategy));
            return this;
        }

        @Override
        public PersistentMessageReceiverBuilder withActivationPassivationSupport(
                ReceiverStateChangeListener receiverStateChangeListener)
        {
            configProviders.add(ReceiverActivationPassivationConfigurationProvider
                    .activationPassivationSupport(receiverStateChangeListener));
            return this;
        }

        @Override
        public PersistentMessageReceiverBuilder withMessageAutoAcknowledgement() {
            // Auto and client acknowledgement are both expressed as providers of the ack strategy
            // setting; calling both methods queues both providers in call order.
            configProviders.add(ReceiverAutoAckConfigurationProvider.autoAck());
            return this;
        }

        @Override
        public PersistentMessageReceiverBuilder withMessageClientAcknowledgement() {
            configProviders.add(ReceiverAutoAckConfigurationProvider.clientAck());
            return this;
        }

        @Override
        public PersistentMessageReceiverBuilder withMessageReplay(final ReplayStrategy replayStrategy) {
            // A replay strategy set here is checked in two places: validate checks the strategy
            // name and its parameters, and build checks it against the target queue's durability
            // and exclusivity.
            configProviders.add(ReceiverMessageReplayConfigurationProvider.replay(replayStrategy));
            return this;
        }

        @Override
        public PersistentMessageReceiverBuilder withMessageSelector(String selectorQueryExpression) {
            configProviders.add(ReceiverMessageSelectorConfigurationProvider.messageSelector(selectorQueryExpression));
            return this;
        }

        /*
         *
         * {@inheritDoc}
         */
        @Override
        public PersistentMessageReceiver build(Queue endpointToConsumeFrom) {
            // Composes all queued providers into one property set; the replay and subscription
            // checks below read from this result.
            TypedProperties configuration = composeConfiguration();

            // Same property key that validate reads; build treats a null or empty value as no
            // replay requested.
            final String replay = configuration.getProperty("solace.messaging.receiver.persistent.replay.strategy");

            // Replay needs a queue that is both durable and exclusive. Example: REPLAY_ALL on a
            // durable but non-exclusive queue fails the second test and throws; with no replay
            // strategy the queue is not inspected here at all.
            if(replay != null && !replay.isEmpty() && (!endpointToConsumeFrom.isDurable() ||
                                                              !endpointToConsumeFrom.isExclusivelyAccessible())) {
                throw new IllegalArgumentException(
                        "Message replay is not supported on non-durable or non-exclusive queues");
            }

            // A single CachedTopicSubscription anywhere in the list aborts the build, even when
            // the other subscriptions are plain ones.
            topicSubscriptions.forEach(topicSubscription -> {
                if(topicSubscription instanceof CachedTopicSubscription) {
                    throw new IllegalArgumentException("Cached topic subscriptions are not supported on persistent " +
                                                       "messaging");
                }
            });
            // The builder's own subscription list instance is passed along; no copy is made at
            // this point.
            return new PersistentMessageReceiverImpl(messagingServiceInternalView, configuration, topicSubscriptions,
                                                     endpointToConsumeFrom);
        }

        /*
         * {@inheritDoc}
         */
        @Override
        void validate(final TypedProperties properties) throws IllegalArgumentException {
            // A null replay strategy skips every replay check; an empty string is not null, so it
            // falls to the default branch and is rejected.
            final String replayStrategy = properties.getProperty("solace.messaging.receiver.persistent.replay.strategy");
            if(replayStrategy != null) {
                switch(replayStrategy) {
                    case "REPLAY_ALL":break;
                    case "REPLAY_TIME_BASED":
                        try {
                            // The start time is read as a plain object and cast, so a value of
                            // another type raises ClassCastException, which the catch below turns
                            // into IllegalArgumentException.
                            ZonedDateTime replayTime =
                                    (ZonedDateTime) properties.getObjectProperty(
                                            "solace.messaging.receiver.persistent.replay.timebased-start-time");
                            if(replayTime == null)
                                throw new IllegalArgumentException("Missing replay time point");
                            break;
                        } catch(Exception e) {
                            // Covers both the failed cast and the null check above with one
                            // message; the original exception is not kept as the cause.
                            throw new IllegalArgumentException("Missing or illegal replay time point");
                        }
                    case "REPLAY_REPLICATION_GROUP_MESSAGE_ID_BASED":
                        try {
                            final String rmidString =
                                    properties.getProperty(
                                            "solace.messaging.receiver.persistent.replay.replication-group-message-id");
                            if(rmidString == null)
                                throw new IllegalArgumentException("Missing or illegal ReplicationGroupMessageId");
                            // Parses the id only to prove it is well formed and discards the
                            // result; a parse failure is rethrown below with the cause attached.
                            ReplicationGroupMessageIdImpl.createReplicationGroupMessageId(rmidString);
                            break;
                        } catch(Exception e) {
                            throw new IllegalArgumentException("Missing or illegal ReplicationGroupMessageId", e);
                        }
                    default:
                        // Matching is exact and case-sensitive, so a lowercase value such as
                        // replay_all lands here and is rejected.
                        throw new IllegalArgumentException(
                                String.format("Unknown message replay strategy: %s", replayStrategy));
                }
            }

            final String ackStrategy = properties.getProperty("solace.messaging.receiver.persistent.ack.strategy");
            // Unlike the replay strategy there is no null guard: switching on a null String throws
            // NullPointerException instead of reaching the default branch, so the composed
            // properties need a value for this key.
            switch(ackStrategy) {
                case "CLIENT_ACK":break;
                case "AUTO_ACK":break;
                default:
                    // Any spelling other than the two exact names, for example auto_ack, is
                    // rejected here.
                    throw new IllegalArgumentException(
                            String.format("Unknown message acknowledgement strategy: %s", ackStrategy));
            }
        }

        @Override
        TypedProperties createDefaultConfiguration() {
            return activeProfile.getConfigurationObjectFactory()
                    .createPersistentReceiverConfiguration()
                    .getConfiguration();
        }
    }
}
