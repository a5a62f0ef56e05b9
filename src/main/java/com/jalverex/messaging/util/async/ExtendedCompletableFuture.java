package com.jalverex.messaging.util.async;

import com.jalverex.messaging.util.CompletionListener;
import com.jalverex.messaging.util.internal.Internal;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link CompletableFuture} with the helpers that Java 8 lacks.
 *
 * @param <T> type of the result
 */
@Internal
public class ExtendedCompletableFuture<T> extends CompletableFuture<T> {

    private static final Log logger = LogFactory.getLog(ExtendedCompletableFuture.class);

    /**
     * @param throwable the failure
     * @param <T>       type of the result
     * @return a future already completed with the failure
     */
    public static <T> ExtendedCompletableFuture<T> failedFuture(Throwable throwable) {
        // Completed before it is returned, so callbacks attached later run at once on the
        // attaching thread.
        ExtendedCompletableFuture<T> future = new ExtendedCompletableFuture<>();
        future.completeExceptionally(throwable);
        return future;
    }

    /**
     * Runs the action when the future is cancelled.
     *
     * @param future the future to watch
     * @param action run with the future's value and the cancellation when it is cancelled
     * @param <T>    type of the result
     * @return the given future
     */
    public static <T> CompletableFuture<T> onCancellation(CompletableFuture<T> future,
            BiConsumer<? super T, ? super Throwable> action) {
        // Only cancellation runs the action; normal and other exceptional completions are ignored.
        // The given future is returned so calls can be chained.
        future.whenComplete((value, throwable) -> {
            if (throwable instanceof CancellationException) {
                action.accept(value, throwable);
            }
        });
        return future;
    }

    /**
     * Tells the listener when the future completes: with its value, or with the cause of its failure. An
     * exception that the listener throws is only logged.
     *
     * @param future   the future to watch
     * @param listener the application's listener
     * @param <T>      type of the result
     */
    public static <T> void notifyOnCompletion(CompletableFuture<T> future, CompletionListener<T> listener) {
        future.whenComplete((value, throwable) -> {
            try {
                // The listener gets the failure's cause rather than the failure itself, so a
                // CompletionException wrapper is removed. On success both the value and null pass
                // through.
                listener.onCompletion(value, throwable == null ? null : throwable.getCause());
            } catch (Exception e) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Application code throw an unhandled exception by processing completion notification",
                            e);
                }
            }
        });
    }
}
