/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.ClassOfService;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.ReplicationGroupMessageId;
import com.solacesystems.jcsmp.SDTMap;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Message of no particular kind. The kinds wrap one ({@code new TextMessageImpl(generic)}) and share its state;
 * the broker delivers copies.
 */
public abstract class JCSMPGenericXMLMessage implements BytesXMLMessage, Cloneable {

    /** Everything a message holds; shared by a message and the kinds that wrap it. */
    static final class State implements Cloneable {
        SDTMap properties;
        byte[] content;
        byte[] attachment;
        SDTMap map;
        String correlationId;
        Object correlationKey;
        long expiration;
        Long sequenceNumber;
        int priority;
        String applicationMessageId;
        String applicationMessageType;
        String httpContentType;
        String httpContentEncoding;
        ClassOfService cos;
        Long senderTimestamp;
        String senderId;
        // set by the broker
        Destination destination;
        long receiveTimestamp;
        boolean redelivered;
        boolean discardIndication;
        ReplicationGroupMessageId replicationGroupMessageId;
        Runnable acknowledgement;

        State copy() {
            try {
                return (State) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    State s;

    /**
     * @param attachmentCapacity expected attachment size; the stand-in allocates on each write instead
     */
    public JCSMPGenericXMLMessage(int attachmentCapacity) {
        s = new State();
    }

    /**
     * @param wrapped message whose state this one shares
     */
    protected JCSMPGenericXMLMessage(JCSMPGenericXMLMessage wrapped) {
        s = wrapped.s;
    }

    /** @return a copy of this message of the same kind, with state of its own */
    JCSMPGenericXMLMessage copy() {
        try {
            JCSMPGenericXMLMessage copy = (JCSMPGenericXMLMessage) clone();
            copy.s = s.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public SDTMap getProperties() {
        return s.properties;
    }

    public void setProperties(SDTMap properties) {
        s.properties = properties;
    }

    @Override
    public byte[] getBytes() {
        return s.content;
    }

    /** Sets the content part, apart from the attachment. */
    public void setBytes(byte[] content) {
        s.content = content;
    }

    @Override
    public boolean hasContent() {
        return getContentLength() > 0;
    }

    @Override
    public int getContentLength() {
        return s.content == null ? 0 : s.content.length;
    }

    @Override
    public boolean hasAttachment() {
        return s.attachment != null;
    }

    @Override
    public ByteBuffer getAttachmentByteBuffer() {
        return s.attachment == null ? null : ByteBuffer.wrap(s.attachment);
    }

    @Override
    public String getCorrelationId() {
        return s.correlationId;
    }

    public void setCorrelationId(String correlationId) {
        s.correlationId = correlationId;
    }

    @Override
    public Object getCorrelationKey() {
        return s.correlationKey;
    }

    public void setCorrelationKey(Object correlationKey) {
        s.correlationKey = correlationKey;
    }

    @Override
    public long getExpiration() {
        return s.expiration;
    }

    public void setExpiration(long expiration) {
        s.expiration = expiration;
    }

    @Override
    public Long getSequenceNumber() {
        return s.sequenceNumber;
    }

    public void setSequenceNumber(Long sequenceNumber) {
        s.sequenceNumber = sequenceNumber;
    }

    @Override
    public int getPriority() {
        return s.priority;
    }

    public void setPriority(int priority) {
        s.priority = priority;
    }

    @Override
    public String getApplicationMessageId() {
        return s.applicationMessageId;
    }

    public void setApplicationMessageId(String applicationMessageId) {
        s.applicationMessageId = applicationMessageId;
    }

    @Override
    public String getApplicationMessageType() {
        return s.applicationMessageType;
    }

    public void setApplicationMessageType(String applicationMessageType) {
        s.applicationMessageType = applicationMessageType;
    }

    @Override
    public String getHTTPContentType() {
        return s.httpContentType;
    }

    public void setHTTPContentType(String httpContentType) {
        s.httpContentType = httpContentType;
    }

    @Override
    public String getHTTPContentEncoding() {
        return s.httpContentEncoding;
    }

    public void setHTTPContentEncoding(String httpContentEncoding) {
        s.httpContentEncoding = httpContentEncoding;
    }

    @Override
    public ClassOfService getCos() {
        return s.cos;
    }

    public void setCos(ClassOfService cos) {
        s.cos = cos;
    }

    @Override
    public Long getSenderTimestamp() {
        return s.senderTimestamp;
    }

    public void setSenderTimestamp(Long senderTimestamp) {
        s.senderTimestamp = senderTimestamp;
    }

    @Override
    public String getSenderId() {
        return s.senderId;
    }

    public void setSenderId(String senderId) {
        s.senderId = senderId;
    }

    @Override
    public Destination getDestination() {
        return s.destination;
    }

    @Override
    public long getReceiveTimestamp() {
        return s.receiveTimestamp;
    }

    @Override
    public boolean getRedelivered() {
        return s.redelivered;
    }

    @Override
    public boolean getDiscardIndication() {
        // Nothing sets this flag, so it always reads false here; the real client reports true when
        // messages before this one were discarded.
        return s.discardIndication;
    }

    /** The in-memory broker keeps no cache, so no message comes from one. */
    @Override
    public boolean isCacheMessage() {
        return false;
    }

    @Override
    public ReplicationGroupMessageId getReplicationGroupMessageId() {
        return s.replicationGroupMessageId;
    }

    /** Acknowledges a message the broker delivered; does nothing for a message that no broker delivered. */
    @Override
    public void ackMessage() {
        if (s.acknowledgement != null) {
            s.acknowledgement.run();
        }
    }

    @Override
    public String dump() {
        return dump(DUMP_PAYLOAD);
    }

    @Override
    public String dump(int flags) {
        StringBuilder out = new StringBuilder(getClass().getSimpleName()).append('\n');
        line(out, "Destination", s.destination);
        line(out, "ReplicationGroupMessageId", s.replicationGroupMessageId);
        line(out, "Redelivered", s.redelivered ? Boolean.TRUE : null);
        line(out, "CorrelationId", s.correlationId);
        line(out, "ApplicationMessageId", s.applicationMessageId);
        line(out, "ApplicationMessageType", s.applicationMessageType);
        line(out, "Priority", s.priority);
        line(out, "Properties", s.properties);
        if ((flags & DUMP_PAYLOAD) != 0) {
            line(out, "Content", s.content == null ? null : Arrays.toString(s.content));
            line(out, "Attachment", s.attachment == null ? null : new String(s.attachment, StandardCharsets.UTF_8));
            line(out, "Map", s.map);
        }
        return out.toString();
    }

    private static void line(StringBuilder out, String name, Object value) {
        if (value != null) {
            out.append(name).append(": ").append(value).append('\n');
        }
    }
}
