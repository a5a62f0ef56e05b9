package com.jalverex.messaging.util.internal;

import com.jalverex.messaging.receiver.MessageReceiver;
import com.jalverex.messaging.resources.ReceiverInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tells the receive failure listener, if one is set, of a failure while receiving.
 */
@Internal
public class MessageReceiptFailureNotificationDispatcher {

    private static final Log logger = LogFactory.getLog(MessageReceiptFailureNotificationDispatcher.class);

    private final ReceiverInfo receiverInfo;
    /**
     * Volatile so that a listener set on one thread is seen by the receiving thread without
     * locking.
     */
    private volatile MessageReceiver.ReceiveFailureListener listener;

    /**
     * @param receiverInfo the receiver whose failures are told
     */
    public MessageReceiptFailureNotificationDispatcher(ReceiverInfo receiverInfo) {
        this.receiverInfo = receiverInfo;
    }

    /**
     * @param listener the listener, or {@code null} for none
     */
    public void setReceiveFailureListener(MessageReceiver.ReceiveFailureListener listener) {
        this.listener = listener;
    }

    /**
     * Tells the listener, or logs the failure when none is set; an exception the listener throws is only logged.
     *
     * @param event the failure
     */
    public void onFailedReceive(MessageReceiver.FailedReceiveEvent event) {
        // Read once into a local so the null check and the call use the same listener, even if it
        // is replaced meanwhile.
        MessageReceiver.ReceiveFailureListener current = listener;
        try {
            if (current != null) {
                current.onFailedReceive(event);
            } else if (logger.isWarnEnabled()) {
                logger.warn(receiverInfo.getInstanceName() + " failed to receive", event.getException());
            }
        } catch (Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn(receiverInfo.getInstanceName() + ": application code throw an unhandled exception by " +
                        "processing receive failure notification", e);
            }
        }
    }
}
