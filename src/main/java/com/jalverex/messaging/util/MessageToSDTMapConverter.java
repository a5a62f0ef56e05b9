package com.jalverex.messaging.util;

import com.jalverex.messaging.PubSubPlusClientException;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.MapMessage;
import com.solacesystems.jcsmp.SDTMap;

/**
 * Converter that reads the structured map of a map message. It needs the whole message, not its bytes, so
 * {@code InboundMessage#getAndConvertPayload} hands the message to {@link #get(BytesXMLMessage)}.
 */
public class MessageToSDTMapConverter implements Converter.BytesToObject<SDTMap> {

    /**
     * Bytes alone don't carry the map's structure.
     *
     * @throws PubSubPlusClientException.IncompatibleMessageException always
     */
    @Override
    public SDTMap convert(byte[] source) {
        // Thrown on every call because raw bytes lose the map's structure; callers must use get
        // with the whole message.
        throw new PubSubPlusClientException.IncompatibleMessageException("SDT map needs the whole message");
    }

    /**
     * @param message the received message
     * @return the map of a map message, {@code null} for any other message
     */
    public SDTMap get(BytesXMLMessage message) {
        // A message that is not a map message gives null rather than an exception, so callers must
        // check the result.
        return message instanceof MapMessage ? ((MapMessage) message).getMap() : null;
    }
}
