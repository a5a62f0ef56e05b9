package com.jalverex.messaging.util.internal;

import com.jalverex.messaging.util.LifecycleControl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tells the termination listener, if one is set, of an unsolicited termination.
 */
@Internal
public class TerminationNotificationDispatcher {

    private static final Log logger = LogFactory.getLog(TerminationNotificationDispatcher.class);

    /**
     * Volatile so that a listener set on one thread is seen by the thread that calls
     * onTermination.
     */
    private volatile LifecycleControl.TerminationNotificationListener listener;

    /**
     * @param listener the listener, or {@code null} for none
     */
    public void setTerminationNotificationListener(LifecycleControl.TerminationNotificationListener listener) {
        this.listener = listener;
    }

    /**
     * Tells the listener; an exception it throws is only logged.
     *
     * @param event what ended the object
     */
    public void onTermination(LifecycleControl.TerminationEvent event) {
        // Read once into a local, so that setting the listener to null between the check and the
        // call cannot cause a NullPointerException.
        LifecycleControl.TerminationNotificationListener current = listener;
        if (current == null) {
            return;
        }
        // Only Exception is caught, so an Error thrown by the listener still propagates to the
        // caller.
        try {
            current.onTermination(event);
        } catch (Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn("Application code throw an unhandled exception by processing termination notification", e);
            }
        }
    }
}
