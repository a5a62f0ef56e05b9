package com.jalverex.messaging.util;

import java.io.Serializable;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Gives access to the parts of a message that other protocols read.
 */
@ProviderType
public interface InteroperabilitySupport {

    /**
     * @return the REST interoperability view of this message
     */
    RestInteroperabilitySupport getRestInteroperabilitySupport();

    /**
     * The HTTP content type and encoding of a message.
     */
    @ProviderType
    interface RestInteroperabilitySupport extends Serializable {

        /**
         * @return the HTTP content type, or {@code null}
         */
        String getHTTPContentType();

        /**
         * @return the HTTP content encoding, or {@code null}
         */
        String getHTTPContentEncoding();
    }
}
