/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.BytesMessage;

/** Bytes message: the data is the attachment. */
public class BytesMessageImpl extends JCSMPGenericXMLMessage implements BytesMessage {

    public BytesMessageImpl() {
        super(0);
    }

    public BytesMessageImpl(JCSMPGenericXMLMessage wrapped) {
        super(wrapped);
    }

    @Override
    public byte[] getData() {
        return s.attachment;
    }

    /** @param data kept as it is, not copied */
    public void setData(byte[] data) {
        s.attachment = data;
    }
}
