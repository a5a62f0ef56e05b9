/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.XMLContentMessage;

import java.nio.charset.StandardCharsets;

/** XML message: the document is the attachment, as UTF-8. */
public class XMLContentMessageImpl extends JCSMPGenericXMLMessage implements XMLContentMessage {

    public XMLContentMessageImpl() {
        super(0);
    }

    public void setXMLContent(String xml) {
        // Stub uses the attachment; the real client uses the XML part.
        s.attachment = xml == null ? null : xml.getBytes(StandardCharsets.UTF_8);
    }
}
