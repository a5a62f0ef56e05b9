/*
 * Checks how received broker messages are wrapped as InboundMessage. Each test builds a
 * client-package message and wraps it through received. It then asserts what the wrapper returns
 * for the payload, properties and headers. Other tests cover payload conversion, the fallback
 * messages made by suppliers, and the parsing and ordering of replication group message ids. The
 * tests share no state, since each one builds its own messages.
 */
package com.jalverex.messaging.receiver;

import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.util.MessageToSDTMapConverter;
import com.solacesystems.jcsmp.ClassOfService;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.impl.BytesMessageImpl;
import com.solacesystems.jcsmp.impl.JCSMPGenericXMLMessage;
import com.solacesystems.jcsmp.impl.MapMessageImpl;
import com.solacesystems.jcsmp.impl.TextMessageImpl;
import com.solacesystems.jcsmp.impl.XMLContentMessageImpl;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InboundMessageTest {

    /**
     * Every test that wraps a message goes through this helper, so a change to how the wrapper is
     * created needs making only here.
     */
    private static InboundMessage received(JCSMPGenericXMLMessage message) {
        return MessageReceiver.InboundMessageImpl.toInboundMessage(message);
    }

    /**
     * Gives the expected byte form of a string. The text "héllo" has a non-ASCII letter, so a
     * payload decoded with another charset would fail these comparisons.
     */
    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void readsATextMessageWithItsHeadersAndProperties() {
        TextMessageImpl text = new TextMessageImpl();
        text.setText("héllo");
        SDTMap properties = new SDTMap();
        properties.putString("type", "trade");
        // A long-valued property, which the assertions below expect to be present but unreadable
        // as a string.
        properties.putLong("Sent_On", 1525746000000L);
        text.setProperties(properties);
        text.setCorrelationId("c-1");
        text.setPriority(4);
        // COS_2 carries the value 2, which getClassOfService is expected to return as a plain int.
        text.setCos(ClassOfService.COS_2);
        text.setHTTPContentType("text/plain");

        InboundMessage message = received(text);

        assertEquals("héllo", message.getPayloadAsString());
        assertArrayEquals(utf8("héllo"), message.getPayloadAsBytes());
        // a value that is not a string is left out of the map and read as null
        assertEquals(Collections.singletonMap("type", "trade"), message.getProperties());
        assertTrue(message.hasProperty("Sent_On"));
        assertNull(message.getProperty("Sent_On"));
        assertFalse(message.hasProperty("missing"));
        assertThrows(IllegalArgumentException.class, () -> message.getProperty(null));
        assertEquals("c-1", message.getCorrelationId());
        assertEquals(4, message.getPriority());
        assertEquals(2, message.getClassOfService());
        // No sequence number was set on the message, and the wrapper is expected to report -1 for
        // that.
        assertEquals(-1, message.getSequenceNumber());
        assertEquals("text/plain", message.getRestInteroperabilitySupport().getHTTPContentType());
        assertFalse(message.isRedelivered());
        assertFalse(message.getMessageDiscardNotification().hasInternalDiscardIndication());
        assertTrue(message.dump().contains("héllo"));
    }

    @Test
    void readsThePayloadOfEachKind() {
        BytesMessageImpl bytes = new BytesMessageImpl();
        bytes.setData(new byte[] {0x68, 0x69});
        assertEquals("hi", received(bytes).getPayloadAsString());

        XMLContentMessageImpl xml = new XMLContentMessageImpl();
        xml.setXMLContent("<a/>");
        assertArrayEquals(utf8("<a/>"), received(xml).getPayloadAsBytes());
        assertEquals("<a/>", received(xml).getPayloadAsString());

        MapMessageImpl map = new MapMessageImpl();
        SDTMap entries = new SDTMap();
        entries.putString("k", "v");
        map.setMap(entries);
        // A map payload has no byte form here: the bytes come back empty, while the string form is
        // the map's own toString, "{k=v}".
        assertArrayEquals(new byte[0], received(map).getPayloadAsBytes());
        assertEquals("{k=v}", received(map).getPayloadAsString());

        // the content part alone, without an attachment
        TextMessageImpl content = new TextMessageImpl();
        // setBytes fills only the content part, so with no attachment the payload is read from
        // that part.
        content.setBytes(utf8("body"));
        assertTrue(received(content).hasContent());
        assertEquals("body", received(content).getPayloadAsString());
        assertArrayEquals(utf8("body"), received(content).getPayloadAsBytes());
    }

    @Test
    void refusesAMessageWithContentAndAttachment() {
        TextMessageImpl both = new TextMessageImpl();
        both.setText("attachment");
        both.setBytes(utf8("content"));
        InboundMessage message = received(both);
        // Both parts are set, so there is no single payload; each getter is expected to throw
        // rather than pick one part.
        assertThrows(PubSubPlusClientException.class, message::getPayloadAsBytes);
        assertThrows(PubSubPlusClientException.class, message::getPayloadAsString);
    }

    @Test
    void convertsPayloads() {
        BytesMessageImpl bytes = new BytesMessageImpl();
        bytes.setData(utf8("42"));
        assertEquals("42", received(bytes).getAndConvertPayload(b -> new String(b, StandardCharsets.UTF_8),
                String.class));

        MapMessageImpl map = new MapMessageImpl();
        SDTMap entries = new SDTMap();
        map.setMap(entries);
        // assertSame requires the converter to hand back the message's own map object, not an
        // equal one.
        assertSame(entries, received(map).getAndConvertPayload(new MessageToSDTMapConverter(), SDTMap.class));

        TextMessageImpl text = new TextMessageImpl();
        text.setText("not bytes");
        // A converter over bytes cannot apply to a text message, so the wrapper throws
        // IncompatibleMessageException.
        assertThrows(PubSubPlusClientException.IncompatibleMessageException.class,
                () -> received(text).getAndConvertPayload(b -> b.length, Integer.class));
    }

    @Test
    void fallbackMessagesCarryTheirPayload() {
        // Suppliers build a message without any broker message. The converter parses this one's
        // payload "7" to 7.
        InboundMessage bytes = MessageReceiver.InboundMessageSupplier.byteMessageSupplier(utf8("7")).get();
        assertEquals(7, bytes.getAndConvertPayload(b -> Integer.valueOf(new String(b, StandardCharsets.UTF_8)),
                Integer.class));
        InboundMessage text = MessageReceiver.InboundMessageSupplier.stringMessageSupplier("fallback").get();
        assertEquals("fallback", text.getPayloadAsString());
        // The null supplier yields no message at all, rather than an empty one.
        assertNull(MessageReceiver.InboundMessageSupplier.nullMessageSupplier().get());
    }

    @Test
    void parsesAndComparesReplicationGroupMessageIds() {
        InboundMessage.ReplicationGroupMessageId first =
                InboundMessage.ReplicationGroupMessageId.of("rgmid1:0000abcd-0000000000000001");
        InboundMessage.ReplicationGroupMessageId second =
                InboundMessage.ReplicationGroupMessageId.of("rgmid1:0000abcd-0000000000000002");
        // These ids share everything but their last digit, 1 and 2, so the first orders before the
        // second.
        assertTrue(first.compare(second) < 0);
        // Parsing the output of toString gives an id that compares equal, so the string form
        // round-trips.
        assertEquals(0, second.compare(InboundMessage.ReplicationGroupMessageId.of(second.toString())));
        InboundMessage.ReplicationGroupMessageId otherGroup =
                InboundMessage.ReplicationGroupMessageId.of("rgmid1:0000ffff-0000000000000001");
        // A different group part makes the ids not comparable, and this is reported as
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> first.compare(otherGroup));
        assertThrows(IllegalArgumentException.class, () -> InboundMessage.ReplicationGroupMessageId.of("bad id"));
        // Null input throws NullPointerException, unlike malformed text, which throws
        // IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> InboundMessage.ReplicationGroupMessageId.of(null));
    }
}
