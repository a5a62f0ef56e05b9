package com.jalverex.messaging.receiver;

import com.jalverex.messaging.Message;
import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.util.AsyncLifecycleControl;
import com.jalverex.messaging.util.Converter;
import com.jalverex.messaging.util.LifecycleControl;
import com.jalverex.messaging.util.ManageableReceiver;
import com.jalverex.messaging.util.MessageToSDTMapConverter;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;
import com.solacesystems.jcsmp.BytesMessage;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPNotComparableException;
import com.solacesystems.jcsmp.TextMessage;
import com.solacesystems.jcsmp.impl.BytesMessageImpl;
import com.solacesystems.jcsmp.impl.JCSMPGenericXMLMessage;
import com.solacesystems.jcsmp.impl.TextMessageImpl;

import java.io.Serializable;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The {@code MessageReceiver} receives messages from the messaging service.
 * <p>
 * <b><i>Note: This interface should not be implemented</i></b>
 * </p>
 */
@ProviderType
public interface MessageReceiver extends LifecycleControl, AsyncLifecycleControl, ManageableReceiver {

    /**
     * Starts messaging service operation.
     * Initialization or recovery operation can fail
     * because of unavailability or invalid configuration of the underlying resource.
     *
     * @throws PubSubPlusClientException                         when the operation fails
     * @throws IllegalStateException                             when service is already running
     */
    @Override
    MessageReceiver start() throws PubSubPlusClientException, IllegalStateException;

    /**
     * Returns an asynchronous {@link CompletableFuture} for initialization or recovery operation, which
     * can potentially be completed exceptionally by running potentially time consuming operation "in background",
     * while still tracking its result in the return value. Successfully initialized/recovered instance is
     * returned asynchronously, or operation can return exceptionally.
     * <br>
     * Example:
     * <pre>
     *     receiver.startAsync().whenCompleteAsync((t, f)->{...}, Executors.newSingleThreadExecutor());
     * </pre>
     *
     * @return {@link CompletableFuture} that is completed when initialization or recovery operation completes,
     * comprising the result of the operation
     * @throws PubSubPlusClientException                         when the operation fails
     * @throws IllegalStateException                             when service is already running
     */
    @Override
    <MessageReceiver> CompletableFuture<MessageReceiver> startAsync() throws PubSubPlusClientException,
            IllegalStateException;

    /**
     * Sets a failure listener for the {@code MessageReceiver}.
     *
     * @param listener The {@link ReceiveFailureListener} to use.
     */
    void setReceiveFailureListener(ReceiveFailureListener listener);

    /**
     * Listener for failed asynchronous receive failure event.
     */
    interface ReceiveFailureListener {

        /**
         * The callback will be used to notify the user of
         * an asynchronous receive failure outcome.
         *
         * @param failedReceiveEvent the failed receive event
         */
        void onFailedReceive(FailedReceiveEvent failedReceiveEvent);
    }

    /**
     * Handler for received messages.
     */
    @FunctionalInterface
    interface MessageHandler {

        /**
         * Called for each received message.
         *
         * @param message the received {@link InboundMessage}
         */
        void onMessage(InboundMessage message);
    }

    /**
     * Result for an asynchronous {@link com.jalverex.messaging.receiver.MessageReceiver} receive failure
     * containing information about the event and exception.
     */
    @ProviderType
    class FailedReceiveEvent implements Serializable {

        private final long timeStamp;
        private final PubSubPlusClientException exception;

        /**
         * Creates a {@link com.jalverex.messaging.receiver.MessageReceiver.FailedReceiveEvent}.
         *
         * @param exception the exception of the failure
         * @param timeStamp the moment when the failure occurred,
         *                  defined as a Unix Epoch.
         */
        public FailedReceiveEvent(PubSubPlusClientException exception, long timeStamp) {
            this.timeStamp = timeStamp;
            this.exception = exception;
        }

        /**
         * Creates a {@link com.jalverex.messaging.receiver.MessageReceiver.FailedReceiveEvent}
         * stamped with the current time.
         *
         * @param exception the exception of the failure
         */
        public FailedReceiveEvent(PubSubPlusClientException exception) {
            // Stamps the event with the current wall-clock time in epoch milliseconds, e.g.
            // 1700000000000.
            this(exception, Instant.now().toEpochMilli());
        }

        /**
         * @return the Unix Epoch which represents the time the failed receive
         * operation occurred.
         */
        public long getTimeStamp() {
            return timeStamp;
        }

        /**
         * @return the {@link PubSubPlusClientException} which represents the type of a
         * receive failure exception.
         */
        public PubSubPlusClientException getException() {
            return exception;
        }

        @Override
        public String toString() {
            return "FailedReceiveEvent{" +
                    "timeStamp=" + timeStamp +
                    ", exception=" + exception +
                    '}';
        }
    }

    /**
     * Supplier of {@link InboundMessage} instances
     */
    @ProviderType
    interface InboundMessageSupplier extends Supplier<InboundMessage> {

        /**
         * Supplier returning {@code null} for {@link InboundMessage}
         */
        static InboundMessageSupplier nullMessageSupplier() {
            // The supplier is called only when the browser queue is empty, so receiveOrElse then
            // returns null.
            return () -> null;
        }

        /**
         * Supplier of a message carrying the given bytes as payload
         */
        static InboundMessageSupplier byteMessageSupplier(byte[] message) {
            return () -> {
                // The empty anonymous subclass makes it possible to create an instance of the
                // generic message; each get() call builds a new message, so fallback messages are
                // never shared.
                JCSMPGenericXMLMessage jcsmpGenericXMLMessage = new JCSMPGenericXMLMessage(4096) {
                };
                BytesMessageImpl bytesMessage = new BytesMessageImpl(jcsmpGenericXMLMessage);
                // The array is handed to setData and is not copied here, so later changes to it by
                // the caller may show in the message.
                bytesMessage.setData(message);
                return new InboundMessageImpl(bytesMessage);
            };
        }

        /**
         * Supplier of a message carrying the given text as payload
         */
        static InboundMessageSupplier stringMessageSupplier(String message) {
            return () -> {
                JCSMPGenericXMLMessage jcsmpGenericXMLMessage = new JCSMPGenericXMLMessage(4096) {
                };
                TextMessage textMessage = new TextMessageImpl(jcsmpGenericXMLMessage);
                // A text message is not a BytesMessage, so getAndConvertPayload on this fallback
                // works only with a MessageToSDTMapConverter; any other converter throws
                // IncompatibleMessageException.
                textMessage.setText(message);
                return new InboundMessageImpl(textMessage);
            };
        }
    }

    @Internal
    @ProviderType
    class InboundMessageImpl extends Message.SolaceMessageImpl implements InboundMessage {

        private static final long serialVersionUID = 3942883399970901822L;
        private final MessageDiscardNotification discardNotification;
        /**
         * Starts as false and only indicateDiscard sets it, never back; it is atomic so the
         * receiving thread and a reader see the same flag.
         */
        private final AtomicBoolean internalDiscardIndicator = new AtomicBoolean(false);

        protected InboundMessageImpl(BytesXMLMessage solaceMessage) {
            super(solaceMessage);
            discardNotification = new MessageDiscardNotification() {
                private static final long serialVersionUID = 5255957937771863494L;
                // The notification keeps its own reference to the flag, so its view stays live
                // after indicateDiscard is called.
                final AtomicBoolean d = internalDiscardIndicator;

                @Override
                public String toString() {
                    return "MessageDiscardNotification{" +
                            "hasBrokerDiscardIndication=" + hasBrokerDiscardIndication() +
                            ", hasInternalDiscardIndication=" + hasInternalDiscardIndication() +
                            '}';
                }

                @Override
                public boolean hasBrokerDiscardIndication() {
                    // Read from the underlying message on every call and not cached, so it
                    // reflects the message at the time of the call.
                    return InboundMessageImpl.this.solaceMessage.getDiscardIndication();
                }

                @Override
                public boolean hasInternalDiscardIndication() {
                    return d.get();
                }

            };
        }

        /**
         * Marks possible loss seen by internal processing; once set, hasInternalDiscardIndication
         * stays true.
         */
        public void indicateDiscard() {
            internalDiscardIndicator.set(true);
        }

        @Override
        public boolean isRedelivered() {
            return solaceMessage.getRedelivered();
        }

        @Override
        public MessageDiscardNotification getMessageDiscardNotification() {
            return this.discardNotification;
        }

        @Override
        public <T extends Serializable> T getAndConvertPayload(Converter.BytesToObject<T> converter, Class<T> outputType) {
            Validation.nullIllegal(converter, "Converter can't be null");
            Validation.nullIllegal(outputType, "Output type parameter can't be null");
            // The SDT map converter reads the whole message, so it is checked first and works for
            // non-bytes messages too.
            if (converter instanceof MessageToSDTMapConverter) {
                MessageToSDTMapConverter sdtConverter = (MessageToSDTMapConverter) converter;
                // Unchecked cast: the caller's T must match what the SDT converter returns, or a
                // ClassCastException shows up at the point of use.
                return (T) sdtConverter.get(solaceMessage);
            }
            // Any other converter needs a raw byte payload; other message kinds fall through to
            // IncompatibleMessageException.
            if (solaceMessage instanceof BytesMessage) {
                byte[] b = ((BytesMessage) solaceMessage).getData();
                return converter.convert(b);
            }
            throw new PubSubPlusClientException.IncompatibleMessageException("Incompatible message, " +
                    "provided converter can't be used");
        }

        @Override
        public String getDestinationName() {
            Destination d = solaceMessage.getDestination();
            // A message without a destination gives null instead of throwing.
            return d != null ? d.getName() : null;
        }

        @Override
        public long getTimeStamp() {
            return solaceMessage.getReceiveTimestamp();
        }

        @Override
        public boolean isCached() {
            return solaceMessage.isCacheMessage();
        }

        @Override
        public ReplicationGroupMessageId getReplicationGroupMessageId() {

            com.solacesystems.jcsmp.ReplicationGroupMessageId rgmid = solaceMessage.getReplicationGroupMessageId();
            if (rgmid == null) {
                return null;
            }
            // Converted through the string form so the public type wraps its own parsed copy and
            // does not expose the library type.
            return ReplicationGroupMessageId.of(rgmid.toString());
        }

        @Override
        public int getClassOfService() {
            // A missing class of service is reported as 0, not null.
            return solaceMessage.getCos() != null ? solaceMessage.getCos().value() : 0;
        }

        @Override
        public String getApplicationMessageType() {
            return solaceMessage.getApplicationMessageType();
        }

        @Override
        public Long getSenderTimestamp() {
            return solaceMessage.getSenderTimestamp();
        }

        @Override
        public String getSenderId() {
            return solaceMessage.getSenderId();
        }


        @Override
        public String toString() {
            // dump() prints the whole message, so this string can grow large for large payloads.
            return "InboundMessage{" +
                    ", discardNotification=" + discardNotification +
                    ", solaceMessage=" + solaceMessage.dump() +
                    '}';
        }

        /**
         * Package-private, so acknowledgment is triggered only from within this package.
         */
        void doAck() {
            solaceMessage.ackMessage();
        }

        public static InboundMessage toInboundMessage(BytesXMLMessage rawMessage) throws PubSubPlusClientException {
            return new InboundMessageImpl(rawMessage);
        }

        @Internal
        @ProviderType
        static class ReplicationGroupMessageIdImpl implements ReplicationGroupMessageId {

            private static final String RMID_NULL = "Replication Group Message ID is null";

            private final com.solacesystems.jcsmp.ReplicationGroupMessageId mRmid;

            private ReplicationGroupMessageIdImpl(com.solacesystems.jcsmp.ReplicationGroupMessageId rmid) {
                mRmid = rmid;
            }

            /*
             * Create ReplicationGroupMessageId.
             */
            static ReplicationGroupMessageId create(String replicationGroupMessageIdString) throws IllegalArgumentException {
                if (replicationGroupMessageIdString == null) {
                    throw new NullPointerException(RMID_NULL);
                }
                try {
                    return new ReplicationGroupMessageIdImpl(
                            com.solacesystems.jcsmp.impl.ReplicationGroupMessageIdImpl.createReplicationGroupMessageId(replicationGroupMessageIdString));
                } catch (JCSMPException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
            }

            /*
             * Compare with another ReplicationGroupMessageId. Note that this is only possible between ReplicationGroupMessageIds
             * belonging to the same replication group.
             */
            @Override
            public int compare(ReplicationGroupMessageId replicationGroupMessageId) throws IllegalArgumentException {
                try {
                    // Only ids made by this class can be compared; any other
                    // ReplicationGroupMessageId causes a ClassCastException, which is reported as
                    // IllegalArgumentException.
                    return mRmid.compare(((ReplicationGroupMessageIdImpl) replicationGroupMessageId).mRmid);
                } catch (JCSMPNotComparableException | ClassCastException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
            }

            /*
             * Get String representation of the Replication Group Message ID
             */
            @Override
            public String toString() {
                // Returns the library's own string form, the one create() accepts, so toString
                // followed by of gives an equivalent id.
                return mRmid.toString();
            }
        }
    }
}
