/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp;

/** A message whose payload is an XML document. */
public interface XMLContentMessage extends BytesXMLMessage {
}
