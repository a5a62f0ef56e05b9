package com.jalverex.messaging.util;

/**
 * Told when an asynchronous operation completes.
 *
 * @param <T> type of the operation's result
 */
@FunctionalInterface
public interface CompletionListener<T> {

    /**
     * @param result    the result, {@code null} on failure
     * @param throwable the failure, {@code null} on success
     */
    void onCompletion(T result, Throwable throwable);
}
