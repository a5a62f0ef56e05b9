/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.common.util;

import java.util.UUID;

/** Names of broker-side destinations. */
public final class DestinationUtil {

    private DestinationUtil() {
    }

    /**
     * @param virtualRouterName the broker's router name
     * @param queueName         the name an application gave, or {@code null} for a generated one
     * @return the broker-side name of a non-durable queue
     */
    public static String createNonDurQueueTrbTopic(String virtualRouterName, String queueName) {
        return "#tmp/" + virtualRouterName + "/" + (queueName != null ? queueName : UUID.randomUUID().toString());
    }
}
