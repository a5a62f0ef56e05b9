/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Properties of a session. */
public class JCSMPProperties {
    /** Host of the broker; the in-memory broker of that name in this process. */
    public static final String HOST = "host";
    public static final String VPN_NAME = "vpn_name";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    /** Name the broker knows the client by. */
    public static final String CLIENT_NAME = "client_name";

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void setProperty(String name, Object value) {
        values.put(name, value);
    }

    /** @return the value as a string, or {@code null} when not set */
    public String getStringProperty(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }
}
