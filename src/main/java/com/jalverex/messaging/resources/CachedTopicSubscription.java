package com.jalverex.messaging.resources;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A topic subscription served from a cache of messages; persistent receivers refuse it.
 */
@ProviderType
public class CachedTopicSubscription extends TopicSubscription {

    /**
     * @param expression the topic expression
     */
    public CachedTopicSubscription(String expression) {
        // Only the type differs from a plain subscription; the expression is stored unchanged.
        super(expression);
    }
}
