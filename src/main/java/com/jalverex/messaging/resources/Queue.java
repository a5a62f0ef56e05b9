package com.jalverex.messaging.resources;

import com.jalverex.messaging.util.internal.Internal;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A queue on the broker.
 */
@ProviderType
public interface Queue {

    /**
     * @return the queue's name, {@code null} for a non-durable queue whose name the broker gives
     */
    String getName();

    /**
     * @return {@code true} when only one receiver at a time gets its messages
     */
    boolean isExclusivelyAccessible();

    /**
     * @return {@code true} when the queue outlives the sessions of its receivers
     */
    boolean isDurable();

    /**
     * @param name the queue's name
     * @return a durable queue whose messages go to one receiver at a time
     */
    static Queue durableExclusiveQueue(String name) {
        // The argument order is name, exclusive, durable. Swapping the two booleans still compiles
        // but changes the kind of queue.
        return new QueueResourceImpl(name, true, true);
    }

    /**
     * @param name the queue's name
     * @return a durable queue whose messages are shared among its receivers
     */
    static Queue durableNonExclusiveQueue(String name) {
        // Shared among receivers: the exclusive flag is false and the durable flag is true.
        return new QueueResourceImpl(name, false, true);
    }

    /**
     * @return a non-durable queue whose name the broker gives
     */
    static Queue nonDurableExclusiveQueue() {
        // A null name marks the queue as named by the broker, so getName returns null for it.
        return new QueueResourceImpl(null, true, false);
    }

    /**
     * @param name the queue's name
     * @return a non-durable queue of the given name
     */
    static Queue nonDurableExclusiveQueue(String name) {
        // This is the same kind of queue as the nameless form, but the caller chooses the name.
        return new QueueResourceImpl(name, true, false);
    }

    /**
     * Implementation of {@link Queue}.
     */
    @Internal
    @ProviderType
    final class QueueResourceImpl implements Queue {

        private final String name;
        private final boolean exclusivelyAccessible;
        private final boolean durable;

        /**
         * Private, so instances are made only through the factory methods of Queue.
         */
        private QueueResourceImpl(String name, boolean exclusivelyAccessible, boolean durable) {
            this.name = name;
            this.exclusivelyAccessible = exclusivelyAccessible;
            this.durable = durable;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isExclusivelyAccessible() {
            return exclusivelyAccessible;
        }

        @Override
        public boolean isDurable() {
            return durable;
        }
    }
}
