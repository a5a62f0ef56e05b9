package com.jalverex.messaging.util;

import com.jalverex.messaging.resources.ReceiverInfo;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A receiver that describes itself.
 */
@ProviderType
public interface ManageableReceiver {

    /**
     * @return information about this receiver
     */
    ReceiverInfo receiverInfo();

    /**
     * Information about a receiver that consumes from a persistent resource.
     */
    @ProviderType
    interface PersistentReceiverInfo extends ReceiverInfo {

        /**
         * @return information about the resource consumed from
         * @throws IllegalStateException when the resource is not known
         */
        ResourceInfo getResourceInfo() throws IllegalStateException;

        /**
         * Information about a resource, such as a queue.
         */
        @ProviderType
        interface ResourceInfo {

            /**
             * @return {@code true} when the resource outlives the session
             */
            boolean isDurable();

            /**
             * @return the resource's name
             */
            String getName();
        }
    }
}
