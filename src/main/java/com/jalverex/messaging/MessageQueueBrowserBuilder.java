package com.jalverex.messaging;

import com.jalverex.messaging.config.ReceiverPropertyConfiguration;
import com.jalverex.messaging.config.provider.QueueBrowserConfigurationProvider;
import com.jalverex.messaging.config.provider.QueueBrowserPropertiesConfigurationProvider;
import com.jalverex.messaging.receiver.MessageQueueBrowser;
import com.jalverex.messaging.receiver.MessageQueueBrowserImpl;
import com.jalverex.messaging.resources.Queue;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.MessagingServiceInternalView;
import com.jalverex.messaging.util.internal.Validation;

import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Builds MessageQueueBrowser instances.
 */
@ProviderType
public interface MessageQueueBrowserBuilder extends ReceiverPropertyConfiguration {
    /**
     * {@inheritDoc}
     */
    @Override
    MessageQueueBrowserBuilder fromProperties(final Properties configuration);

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
    MessageQueueBrowserBuilder withMessageSelector(final String selectorQueryExpression);

    /**
     * Configures the queue browser's window size.
     * This value represents the highest number of messages the browser is willing to receive over an uninterrupted period.
     *
     * @param windowSize Queue Browser's window size.
     * @throws IllegalArgumentException When the window size is invalid.
     * @return This instance.
     */
    MessageQueueBrowserBuilder withQueueBrowserWindowSize(final int windowSize) throws IllegalArgumentException;


    /**
     * Builds the {@link MessageQueueBrowser} object, based on the configuration of this {@link MessageQueueBrowserBuilder} instance.
     *
     * <p>
     * The returned queue browser is always dedicated to the given endpoint and MUST NOT be used for other endpoints.
     *
     * @param endpointToConsumeFrom The message queue from which to consume messages. Must not be {@code null}.
     *
     * @return The newly built queue browser.
     * @throws PubSubPlusClientException if queue browser cannot be provisioned.
     */
    MessageQueueBrowser build(final Queue endpointToConsumeFrom) throws PubSubPlusClientException;


    /**
     * Implementation of {@link MessageQueueBrowserBuilder}.
     */
    @Internal
    @ProviderType
    class MessageQueueBrowserBuilderImpl extends AbstractConfigurableBuilder implements MessageQueueBrowserBuilder {


        /**
         * Kept so that build can hand the service view to each browser it creates.
         */
        private final MessagingServiceInternalView messagingServiceInternalView;

        /**
         * Constructor.
         *
         * @param messagingServiceInternalView view of the {@link MessagingService} instance that is used to construct
         *                                     a {@link MessageQueueBrowser} implementation object.
         */
        MessageQueueBrowserBuilderImpl(MessagingServiceInternalView messagingServiceInternalView) {
            // The active profile is fixed when the builder is created, and it supplies the
            // defaults from createDefaultConfiguration.
            super(messagingServiceInternalView.getActiveProfile());
            this.messagingServiceInternalView = messagingServiceInternalView;
        }


        /**
         * @inheritDoc
         */
        @Override
        public MessageQueueBrowserBuilder fromProperties(final Properties configuration) {
            // Each configuration call appends a provider and returns this builder. Nothing is
            // combined until build.
            configProviders.add(QueueBrowserPropertiesConfigurationProvider.of(configuration));
            return this;
        }

        @Override
        public MessageQueueBrowserBuilder withMessageSelector(final String selectorQueryExpression) {
            configProviders.add(QueueBrowserConfigurationProvider.messageSelector(selectorQueryExpression));
            return this;
        }

        @Override
        public MessageQueueBrowserBuilder withQueueBrowserWindowSize(final int windowSize) throws IllegalArgumentException {
            // The size is not checked here. The validate method below accepts any configuration.
            configProviders.add(QueueBrowserConfigurationProvider.windowSize(windowSize));
            return this;
        }

        /**
         * @inheritDoc
         */
        @Override
        public MessageQueueBrowser build(final Queue endpointToConsumeFrom) throws PubSubPlusClientException {
            // A null queue is rejected before any configuration is composed.
            Validation.nullIllegal(endpointToConsumeFrom, "endpointToConsumeFrom can't be null");

            // Each build composes the configuration from every provider added so far. One builder
            // can therefore build several browsers.
            TypedProperties configuration = composeConfiguration();
            return new MessageQueueBrowserImpl(messagingServiceInternalView, configuration, endpointToConsumeFrom);
        }

        /**
         * Accepts any configuration without further checks.
         */
        @Override
        void validate(TypedProperties properties) throws IllegalArgumentException {}

        @Override
        TypedProperties createDefaultConfiguration() {
            // These are the defaults for a queue browser; the added providers are composed on top
            // of them.
            return activeProfile.getConfigurationObjectFactory()
                    .createMessageQueueBrowserConfiguration()
                    .getConfiguration();
        }
    }
}
