package com.jalverex.messaging;

import com.jalverex.messaging.util.InteroperabilitySupport;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;
import com.solacesystems.jcsmp.BytesMessage;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.MapMessage;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.TextMessage;
import com.solacesystems.jcsmp.XMLContentMessage;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

/**
 * Represents a message that is either published or received.
 */
@ProviderType
public interface Message extends InteroperabilitySupport, Serializable {

    /**
     * Retrieves the map of application-provided properties.
     *
     * @return A map of application-provided properties
     */
    Map<String, String> getProperties();

    /**
     * Checks whether the given property name exists among application-provided properties.
     * <p>
     * An {@link IllegalArgumentException} is thrown if the parameter value is {@code null}.
     *
     * @param name    The name of the sought property.
     * @return        {@code true} if the message has a property with a given name, otherwise {@code false}
     */
    boolean hasProperty(String name);

    /**
     * Retrieves the property value assigned through the given property name.
     * <p>
     * An {@link IllegalArgumentException} is thrown if the parameter value is {@code null}.
     *
     * @param name    The name of the sought property.
     * @return        The value of the property associated with a given name
     */
    String getProperty(String name);

    /**
     * Retrieves the body of the message in byte format.
     *
     * @return byte[]   The message body
     */
    byte[] getPayloadAsBytes();

    /**
     * Retrieves the body of the message in String format.
     *
     * @return String   The message body
     */
    String getPayloadAsString();

    /**
     * Retrieves the correlation ID of the message that can be used to map a given request to its reply.
     *
     * @return String   The correlation ID value
     */
    String getCorrelationId();

    /**
     * Retrieves the correlation key of the message that can be used to associate with a particular
     * message or a flow in account independent of the message Id.
     *
     * @return Object   The correlation key value
     */
    Object getCorrelationKey();

    /**
     * Retrieves the absolute time, in milliseconds, at which the message expires.
     *
     * @return long     The time in epoch millis
     */
    long getExpiration();

    /**
     * Retrieves the sender's sequence number.
     *
     * @return long     The sender's sequence number
     */
    long getSequenceNumber();

    /**
     * Retrieves the message priority.
     *
     * @return int      The message priority
     */
    int getPriority();

    boolean hasContent();

    String getApplicationMessageId();
    String getApplicationMessageType();

    /**
     * Returns the string representation of the message
     * @return The string
     */
    String dump();

    /**
     * Internal implementation.
     */
    @Internal
    @ProviderType
    class SolaceMessageImpl implements Message {
        private static final long serialVersionUID = 8994429587490021533L;
        /**
         * The field is transient, so it is not part of the serialized form and is null in a
         * deserialized instance.
         */
        protected final transient BytesXMLMessage solaceMessage;
        private static final String EMPTY_STRING = "";
        private final RestInteroperabilitySupport restInteroperabilitySupport;
        /**
         * Returned by getSequenceNumber when the wrapped message carries no sequence number.
         */
        private static final long NO_LONG_VALUE = -1L;
        private static final Log logger = LogFactory.getLog(SolaceMessageImpl.class);
        /**
         * A shared zero-length array can be returned to any caller, because it has no element that
         * could be changed.
         */
        private static final byte[] ZERO_BYTES = new byte[0];

        /**
         * Creates a message
         *
         * @param solaceMessage Solace Message to wrap.
         */
        protected SolaceMessageImpl(BytesXMLMessage solaceMessage) {
            // Rejecting a null wrapped message here lets every getter below dereference
            // solaceMessage without checks.
            Validation.nullIllegal(solaceMessage, "Message can't be null");

            this.solaceMessage = solaceMessage;
            // This view reads the wrapped message on every call, so it always shows that message's
            // current HTTP content type and encoding.
            this.restInteroperabilitySupport = new RestInteroperabilitySupportImpl();
        }

        @Override
        public String toString() {
            return "MessageImpl{" + "solaceMessage=" + solaceMessage + '}';
        }

        @Override
        public Map<String, String> getProperties() {
            // A fresh map is built on each call, so changes to it never reach the wrapped message.
            return toMap(solaceMessage.getProperties());
        }

        @Override
        public boolean hasProperty(final String name) {
            Validation.nullIllegal(name, "'null' is an illegal property name value.");
            // A message without a property map reports false instead of failing on the null map.
            if (solaceMessage.getProperties() == null) {
                return false;
            }
            return solaceMessage.getProperties().containsKey(name);
        }

        @Override
        public String getProperty(final String name) {
            Validation.nullIllegal(name, "'null' is an illegal property name value.");
            // Any failure, such as a missing property map or a value that cannot be read as a
            // string, yields null. Null therefore means absent or unreadable.
            try {
                return solaceMessage.getProperties().getString(name);
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        public byte[] getPayloadAsBytes() {
            // A message carrying both content and an attachment is refused, so neither part is
            // silently dropped.
            if (solaceMessage.getContentLength() > 0 && solaceMessage.hasAttachment()) {
                throw new PubSubPlusClientException("multiple payloads");
            }
            if (solaceMessage.hasAttachment()) {
                if(solaceMessage instanceof TextMessage) {
                    String stringPayload = ((TextMessage) solaceMessage).getText();
                    // Text is encoded as UTF-8. Null text gives an empty array rather than null.
                    if (stringPayload != null)
                        return stringPayload.getBytes(StandardCharsets.UTF_8);
                    return ZERO_BYTES;
                }
                if(solaceMessage instanceof XMLContentMessage) {
                    // array() returns the buffer's backing array as it is, not a copy.
                    return ((XMLContentMessage)solaceMessage).getAttachmentByteBuffer() == null ? ZERO_BYTES :
                            ((XMLContentMessage)solaceMessage).getAttachmentByteBuffer().array();
                }
                if(solaceMessage instanceof BytesMessage) {
                    return ((BytesMessage)solaceMessage).getData();
                }
                if(solaceMessage instanceof MapMessage) {
                    // Map messages are not converted to bytes
                    return ZERO_BYTES;
                }
                // Any other message type falls back to the raw attachment buffer, or to an empty
                // array when there is none.
                return solaceMessage.getAttachmentByteBuffer() == null ? ZERO_BYTES :
                        solaceMessage.getAttachmentByteBuffer().array();
            }
            // Without an attachment, the bytes come from the content part of the wrapped message.
            return solaceMessage.getBytes();
        }

        @Override
        public String getPayloadAsString() {
            // Same rule as getPayloadAsBytes, but here the test uses hasContent instead of the
            // content length.
            if (solaceMessage.hasContent() && solaceMessage.hasAttachment()) {
                throw new PubSubPlusClientException("multiple payloads");
            }

            if (solaceMessage.hasAttachment()) {
                if (solaceMessage instanceof TextMessage) {
                    // Unlike the other branches, this one passes a null text through as null
                    // instead of an empty string.
                    return ((TextMessage) solaceMessage).getText();
                }
                if (solaceMessage instanceof XMLContentMessage) {
                    return ((XMLContentMessage) solaceMessage).getAttachmentByteBuffer() == null ? EMPTY_STRING :
                            new String(((XMLContentMessage) solaceMessage).getAttachmentByteBuffer().array(),
                                       StandardCharsets.UTF_8);
                }
                if (solaceMessage instanceof BytesMessage) {
                    BytesMessage bytesMessage = (BytesMessage) solaceMessage;
                    byte[] bytesPayload = bytesMessage.getData();
                    if (bytesPayload == null)
                        return EMPTY_STRING;
                    // Malformed UTF-8 sequences are replaced rather than rejected. For example,
                    // bytes 0x68 0x69 decode to "hi".
                    return new String(bytesPayload, StandardCharsets.UTF_8);
                }
                if (solaceMessage instanceof MapMessage) {
                    MapMessage mapMessage = (MapMessage)solaceMessage;
                    SDTMap mapPayload = mapMessage.getMap();
                    if (mapPayload == null)
                        return EMPTY_STRING;
                    // If the map cannot be rendered, the failure is logged and an empty string is
                    // returned, so this getter does not throw for map messages.
                    try {
                        return mapPayload.toString();
                    } catch(Exception e) {
                        if(logger.isWarnEnabled()) {
                            logger.warn("SDT message PayloadAsString conversion failed.", e);
                        }
                        return EMPTY_STRING;
                    }
                }
                return solaceMessage.getAttachmentByteBuffer() == null ? EMPTY_STRING : new String(solaceMessage
                                .getAttachmentByteBuffer()
                                .array(), StandardCharsets.UTF_8);
            }

            // No attachment: the content part is decoded as UTF-8, and a null content gives an
            // empty string.
            byte[] bytesPayload = solaceMessage.getBytes();
            if (bytesPayload == null)
                return EMPTY_STRING;
            return new String(bytesPayload, StandardCharsets.UTF_8);
        }

        @Override
        public String getCorrelationId() {
            return solaceMessage.getCorrelationId();
        }

        @Override
        public Object getCorrelationKey() { return solaceMessage.getCorrelationKey();}

        @Override
        public long getExpiration() {
            return solaceMessage.getExpiration();
        }

        @Override
        public long getSequenceNumber() {
            Long value = solaceMessage.getSequenceNumber();
            // For example, a message with no sequence number yields -1.
            return value != null ? value.longValue() : NO_LONG_VALUE;
        }

        @Override
        public int getPriority() {
            return solaceMessage.getPriority();
        }

        /**
         * Reports only the content part of the wrapped message, not its attachment.
         */
        @Override
        public boolean hasContent() {
            return solaceMessage.hasContent();
        }

        @Override
        public String getApplicationMessageId() {
            return solaceMessage.getApplicationMessageId();
        }

        @Override
        public String getApplicationMessageType() {
            return solaceMessage.getApplicationMessageType();
        }

        @Internal
        private Map<String, String> toMap(SDTMap map) {
            // Entries whose value cannot be read as a string are logged and left out. The result
            // can therefore hold fewer keys than the source map.
            final Map<String, String> output = new HashMap<>();
            if (map == null || map.isEmpty()) {
                return output;
            }

            map.keySet().forEach(k -> {
                try {
                    output.put(k, map.getString(k));
                } catch (Exception e) {
                    if(logger.isWarnEnabled()) {
                        logger.warn("SDTMap to java Map conversion failed.", e);
                    }
                }
            });

            return output;
        }

        @Override
        public RestInteroperabilitySupport getRestInteroperabilitySupport() {
            return restInteroperabilitySupport;
        }

        @Override
        public String dump() {
            return solaceMessage.dump(1);
        }

        /**
         * Internal.
         */
        @Internal
        @ProviderType
        private class RestInteroperabilitySupportImpl implements RestInteroperabilitySupport {
            /**
             * This is a non-static inner class, so every instance is tied to the enclosing message
             * and reads its solaceMessage.
             */
            private static final long serialVersionUID = 2263860666621884603L;

            public RestInteroperabilitySupportImpl() {}

            @Override
            public String getHTTPContentType() {
                return solaceMessage.getHTTPContentType();
            }

            @Override
            public String getHTTPContentEncoding() {
                return solaceMessage.getHTTPContentEncoding();
            }

            @Override
            public String toString() {
                return "RestInteroperabilitySupport{" + "httpContentType='" + solaceMessage.getHTTPContentType() + '\'' +
                        ", httpContentEncoding='" + solaceMessage.getHTTPContentEncoding() + '\'' + '}';
            }
        }
    }
}
