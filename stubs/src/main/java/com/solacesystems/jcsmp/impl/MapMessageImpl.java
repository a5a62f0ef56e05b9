/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.MapMessage;
import com.solacesystems.jcsmp.SDTMap;

/** Map message: the map is the attachment. */
public class MapMessageImpl extends JCSMPGenericXMLMessage implements MapMessage {

    public MapMessageImpl() {
        super(0);
    }

    @Override
    public SDTMap getMap() {
        return s.map;
    }

    public void setMap(SDTMap map) {
        s.map = map;
    }

    @Override
    public boolean hasAttachment() {
        return s.map != null || super.hasAttachment();
    }
}
