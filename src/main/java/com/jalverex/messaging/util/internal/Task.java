package com.jalverex.messaging.util.internal;

/**
 * A piece of work run on a given object.
 *
 * @param <T> the type of the object
 */
@Internal
@FunctionalInterface
public interface Task<T> {

    /**
     * @param target the object to work on
     */
    void run(T target);
}
