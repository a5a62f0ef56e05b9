package com.jalverex.messaging.util;

import java.io.Serializable;

/**
 * Conversions of message payloads.
 */
public interface Converter {

    /**
     * Converts payload bytes to an object.
     *
     * @param <T> type of the object
     */
    @FunctionalInterface
    interface BytesToObject<T extends Serializable> {

        /**
         * @param source the payload bytes
         * @return the converted object
         */
        T convert(byte[] source);
    }
}
