/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp;

import java.nio.ByteBuffer;

/**
 * A message: headers, a properties map, a content part and an attachment part.
 */
public interface BytesXMLMessage {
    SDTMap getProperties();

    /** @return the content part, or {@code null} */
    byte[] getBytes();

    boolean hasContent();

    int getContentLength();

    boolean hasAttachment();

    /** @return the attachment part, or {@code null} */
    ByteBuffer getAttachmentByteBuffer();

    String getCorrelationId();

    Object getCorrelationKey();

    long getExpiration();

    Long getSequenceNumber();

    int getPriority();

    String getApplicationMessageId();

    String getApplicationMessageType();

    String getHTTPContentType();

    String getHTTPContentEncoding();

    ClassOfService getCos();

    Long getSenderTimestamp();

    String getSenderId();

    Destination getDestination();

    long getReceiveTimestamp();

    boolean getRedelivered();

    boolean getDiscardIndication();

    boolean isCacheMessage();

    ReplicationGroupMessageId getReplicationGroupMessageId();

    /** Acknowledges a received message, which removes it from its queue. */
    void ackMessage();

    /** @param flags {@link #DUMP_PAYLOAD} to include the payload */
    String dump(int flags);

    /** @return all headers and the payload */
    String dump();

    int DUMP_PAYLOAD = 1;
}
