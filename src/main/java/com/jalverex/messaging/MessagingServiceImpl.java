/*
 * Wraps one ClientSession built from the builder's properties, and serves both as the public
 * MessagingService and, through MessagingServiceInternalView, as the service that the persistent
 * receiver and queue browser builders are given. Connecting, disconnecting, the connection state
 * and live property updates go straight to that session, with JCSMP connect failures rethrown as
 * PubSubPlusClientException. The application id is a random UUID fixed for the instance's life,
 * and the client name, when none is given, is derived from it.
 */
package com.jalverex.messaging;

import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.config.profile.ConfigurationProfile;
import com.jalverex.messaging.publisher.OutboundMessageBuilder;
import com.jalverex.messaging.util.CompletionListener;
import com.jalverex.messaging.util.async.ExtendedCompletableFuture;
import com.jalverex.messaging.util.internal.ClientSession;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.MessagingServiceInternalView;
import com.jalverex.messaging.util.internal.Validation;
import com.solacesystems.jcsmp.JCSMPException;

import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

/**
 * Implementation of {@link MessagingService}: one {@link ClientSession} with the broker that its properties name.
 */
@Internal
@ProviderType
class MessagingServiceImpl implements MessagingService, MessagingServiceInternalView {

    private static final Log logger = LogFactory.getLog(MessagingServiceImpl.class);

    private final ConfigurationProfile activeProfile;
    /**
     * Generated once per instance, so two services built from the same properties still differ in
     * id.
     */
    private final String applicationId = UUID.randomUUID().toString();
    private final String clientName;
    private final ClientSession clientSession;
    /**
     * Kept for the receivers; the in-memory broker's sessions never reconnect, so nothing tells them yet.
     */
    private final List<ReconnectionAttemptListener> reconnectionAttemptListeners = new CopyOnWriteArrayList<>();

    /**
     * @param activeProfile the profile whose defaults the builders start from
     * @param properties    the service properties; a missing client name is generated
     */
    MessagingServiceImpl(ConfigurationProfile activeProfile, Properties properties) {
        this.activeProfile = activeProfile;
        // Example: with no CLIENT_NAME set and an applicationId of abc, the name becomes
        // client/abc; a supplied name is kept unchanged.
        this.clientName = properties.getProperty(SolaceProperties.ServiceProperties.CLIENT_NAME,
                "client/" + applicationId);
        // The copy keeps the caller's Properties, which the builder also holds, from being changed
        // when the resolved name is written in.
        Properties sessionProperties = new Properties();
        sessionProperties.putAll(properties);
        // Writes the resolved name back so the session uses the same name that getClientName
        // returns, whether it was given or generated.
        sessionProperties.setProperty(SolaceProperties.ServiceProperties.CLIENT_NAME, clientName);
        this.clientSession = new ClientSession(sessionProperties);
    }

    @Override
    public MessagingService connect() throws PubSubPlusClientException {
        try {
            clientSession.connect();
        } catch (JCSMPException e) {
            // Wraps the checked JCSMP exception in the unchecked API exception; the debug line
            // below runs only after a successful connect.
            throw new PubSubPlusClientException("Messaging service failed to connect", e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(clientName + " is connected");
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <S> CompletableFuture<S> connectAsync() throws PubSubPlusClientException {
        // Runs the blocking connect on the common fork-join pool, so a failure completes the
        // future exceptionally instead of being thrown here; the cast is unchecked, so a wrong S
        // fails only where the result is used.
        return CompletableFuture.supplyAsync(() -> (S) connect());
    }

    @Override
    public <S> void connectAsync(CompletionListener<S> listener) throws PubSubPlusClientException {
        Validation.nullIllegal(listener, "Connection listener can't be null");
        // A null listener fails before any connection starts; otherwise the future from
        // connectAsync and the listener go to ExtendedCompletableFuture.notifyOnCompletion.
        ExtendedCompletableFuture.notifyOnCompletion(this.<S>connectAsync(), listener);
    }

    @Override
    public void disconnect() {
        // Closes the session without checking whether it is connected; what a repeated close does
        // depends on ClientSession.
        clientSession.close();
        if (logger.isDebugEnabled()) {
            logger.debug(clientName + " is disconnected");
        }
    }

    @Override
    public boolean isConnected() {
        return clientSession.isConnected();
    }

    @Override
    public DirectMessageReceiverBuilder createDirectMessageReceiverBuilder() {
        return new DirectMessageReceiverBuilder() {};
    }

    @Override
    public DirectMessagePublisherBuilder createDirectMessagePublisherBuilder() {
        return new DirectMessagePublisherBuilder() {};
    }

    @Override
    public PersistentMessageReceiverBuilder createPersistentMessageReceiverBuilder() {
        // Passes this service, whose internal view offers getClientSession and getActiveProfile to
        // the builder.
        return new PersistentMessageReceiverBuilder.PersistentMessageReceiverBuilderImpl(this);
    }

    @Override
    public PersistentMessagePublisherBuilder createPersistentMessagePublisherBuilder() {
        return new PersistentMessagePublisherBuilder() {};
    }

    @Override
    public MessageQueueBrowserBuilder createMessageQueueBrowserBuilder() {
        return new MessageQueueBrowserBuilder.MessageQueueBrowserBuilderImpl(this);
    }

    @Override
    public RequestReplyMessagingService requestReply() {
        return new RequestReplyMessagingService() {
            @Override
            public RequestReplyMessageReceiverBuilder createRequestReplyMessageReceiverBuilder() {
                return new RequestReplyMessageReceiverBuilder() {};
            }

            @Override
            public RequestReplyMessagePublisherBuilder createRequestReplyMessagePublisherBuilder() {
                return new RequestReplyMessagePublisherBuilder() {};
            }
        };
    }

    @Override
    public OutboundMessageBuilder messageBuilder() {
        return new OutboundMessageBuilder() {};
    }

    @Override
    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String getClientName() {
        return clientName;
    }

    /**
     * Changes a key of {@link SolaceProperties.ServiceProperties} on the live session.
     */
    @Override
    public void updateProperty(String property, Object value) throws PubSubPlusClientException {
        Validation.nullIllegal(property, "Property name can't be null");
        // Only a null name is rejected here; the value, null or not, is passed on to the session,
        // which decides whether it is allowed.
        clientSession.updateProperty(property, value);
    }

    @Override
    public ConfigurationProfile getActiveProfile() {
        return activeProfile;
    }

    @Override
    public ClientSession getClientSession() {
        return clientSession;
    }

    @Override
    public void addReconnectionAttemptListener(ReconnectionAttemptListener listener) {
        // The copy-on-write list lets listeners be added or removed while another thread iterates
        // over it; duplicates are kept, and remove drops only the first equal entry.
        reconnectionAttemptListeners.add(listener);
    }

    @Override
    public void removeReconnectionAttemptListener(ReconnectionAttemptListener listener) {
        reconnectionAttemptListeners.remove(listener);
    }
}
