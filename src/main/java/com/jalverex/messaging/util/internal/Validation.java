package com.jalverex.messaging.util.internal;

/**
 * Argument checks; each throws {@link IllegalArgumentException} with the given message.
 */
@Internal
public final class Validation {

    /**
     * Private because the class holds only static checks and is never instantiated.
     */
    private Validation() {
    }

    /**
     * @param value   the argument
     * @param message the exception message
     * @throws IllegalArgumentException when the value is {@code null}
     */
    public static void nullIllegal(Object value, String message) throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @param value   the argument
     * @param message the exception message
     * @throws IllegalArgumentException when the value is {@code null} or empty
     */
    public static void nullOrEmptyIllegal(String value, String message) throws IllegalArgumentException {
        // An empty string is refused, but a blank one such as a single space passes.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @param min     the smallest allowed value
     * @param max     the largest allowed value
     * @param value   the argument
     * @param message the exception message
     * @throws IllegalArgumentException when the value lies outside of min to max
     */
    public static void outOfRangeIllegal(long min, long max, long value, String message)
            throws IllegalArgumentException {
        // Both bounds are inclusive. With min 1 and max 255, the values 1 and 255 pass, while 0
        // and 256 throw.
        if (value < min || value > max) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @param min     the smallest allowed value
     * @param value   the argument
     * @param message the exception message
     * @throws IllegalArgumentException when the value is smaller than min
     */
    public static void smallerThanNumbersIllegal(long min, long value, String message)
            throws IllegalArgumentException {
        // min itself is allowed; only values below it throw.
        if (value < min) {
            throw new IllegalArgumentException(message);
        }
    }
}
