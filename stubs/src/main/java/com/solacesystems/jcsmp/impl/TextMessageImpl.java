/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.TextMessage;

import java.nio.charset.StandardCharsets;

/** Text message: the text is the attachment, as UTF-8. */
public class TextMessageImpl extends JCSMPGenericXMLMessage implements TextMessage {

    public TextMessageImpl() {
        super(0);
    }

    public TextMessageImpl(JCSMPGenericXMLMessage wrapped) {
        super(wrapped);
    }

    @Override
    public String getText() {
        // Raw UTF-8 here; the real client stores an SDT-encoded string.
        return s.attachment == null ? null : new String(s.attachment, StandardCharsets.UTF_8);
    }

    @Override
    public void setText(String text) {
        s.attachment = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }
}
