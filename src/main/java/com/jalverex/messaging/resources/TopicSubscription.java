package com.jalverex.messaging.resources;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A subscription to the topics that match an expression: levels separated by '/', '*' matching within a level
 * and '>' as the last level matching the rest.
 */
@ProviderType
public class TopicSubscription {

    private final String name;

    /**
     * Protected so that subclasses such as CachedTopicSubscription can reuse it; other code goes
     * through of.
     */
    protected TopicSubscription(String name) {
        this.name = name;
    }

    /**
     * @param expression the topic expression
     * @return the subscription
     */
    public static TopicSubscription of(String expression) {
        // The expression is not parsed or checked here.
        return new TopicSubscription(expression);
    }

    /**
     * @return the topic expression
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Returns the bare expression, so logs show the topic itself.
        return name;
    }
}
