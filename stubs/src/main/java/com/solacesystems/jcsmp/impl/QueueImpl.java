/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.Queue;

/** A queue named by its name on the broker. */
public final class QueueImpl implements Queue {

    private final String name;
    private final boolean durable;

    private QueueImpl(String name, boolean durable) {
        this.name = name;
        this.durable = durable;
    }

    /** @param virtualRouterName router of the queue; the in-memory broker has one router */
    public static QueueImpl createWithInit(String name, boolean durable, String virtualRouterName) {
        return new QueueImpl(name, durable);
    }

    /** As {@link #createWithInit}, for a name an application gave. */
    public static QueueImpl userCreateWithInit(String name, boolean durable, String virtualRouterName) {
        return new QueueImpl(name, durable);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDurable() {
        return durable;
    }

    @Override
    public String toString() {
        return name;
    }
}
