/*
 * Tests the converters that turn string properties into typed ones. toTypedProperties keeps only
 * message keys, each parsed to its type: priority to an Integer, expiration to a Long, and the
 * correlation id kept as a String. toMixedProperties types the message keys and leaves every other
 * key untyped, either from a whole Properties object or from a single key and value.
 * QueueBrowserPropertiesConverter types only queue browser keys. Values that cannot be parsed, and
 * a null source, throw IllegalArgumentException.
 */
package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.util.TypedProperties;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessagePropertiesConverterTest {

    private static final String PRIORITY = SolaceProperties.MessageProperties.PRIORITY;
    private static final String EXPIRATION = SolaceProperties.MessageProperties.EXPIRATION;
    private static final String CORRELATION_ID = SolaceProperties.MessageProperties.CORRELATION_ID;

    private static Properties properties(String... keysAndValues) {
        Properties properties = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Keys and values alternate, so an odd number of arguments would run past the end of
            // the array.
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }

    @Test
    void typesMessageKeysAndSetsTheOthersApart() {
        Properties source = properties(PRIORITY, "3", EXPIRATION, "1700000000000", CORRELATION_ID, "c-1",
                "application.key", "v", SolaceProperties.QueueBrowserProperties.QUEUE_BROWSER_WINDOW_SIZE, "9");

        TypedProperties typed = MessagePropertiesConverter.toTypedProperties(source);
        assertEquals(3, typed.getObjectProperty(PRIORITY));
        assertEquals(1700000000000L, typed.getObjectProperty(EXPIRATION));
        assertEquals("c-1", typed.getObjectProperty(CORRELATION_ID));
        // Only the three message keys survive; the application key and the browser window size are
        // dropped.
        assertEquals(3, typed.keySet().size());

        TypedProperties.ConfigurationProperties mixed = MessagePropertiesConverter.toMixedProperties(source);
        assertEquals(3, mixed.getTypedProperties().getObjectProperty(PRIORITY));
        assertEquals("v", mixed.getUntypedProperties().getProperty("application.key"));
        // a key of another builder is not a message key, so it stays untyped
        assertEquals("9", mixed.getUntypedProperties()
                .getProperty(SolaceProperties.QueueBrowserProperties.QUEUE_BROWSER_WINDOW_SIZE));

        // The single-pair form types a known message key, "5" becoming 5L, and leaves the untyped
        // side empty.
        TypedProperties.ConfigurationProperties single = MessagePropertiesConverter.toMixedProperties(EXPIRATION, "5");
        assertEquals(5L, single.getTypedProperties().getObjectProperty(EXPIRATION));
        assertTrue(single.getUntypedProperties().isEmpty());
        // An unknown key goes only to the untyped side and is absent from the typed one.
        assertEquals("x", MessagePropertiesConverter.toMixedProperties("custom", "x").getUntypedProperties()
                .getProperty("custom"));
        assertNull(MessagePropertiesConverter.toMixedProperties("custom", "x").getTypedProperties()
                .getObjectProperty("custom"));

        assertTrue(MessagePropertiesConverter.isTypedProperty(PRIORITY));
        assertFalse(MessagePropertiesConverter.isTypedProperty("custom"));
        // A null key counts as untyped rather than throwing.
        assertFalse(MessagePropertiesConverter.isTypedProperty(null));
    }

    @Test
    void refusesBadlyTypedValues() {
        // " 5" is refused, because the leading space is not trimmed before parsing.
        assertThrows(IllegalArgumentException.class,
                () -> MessagePropertiesConverter.toTypedProperties(properties(PRIORITY, " 5")));
        assertThrows(IllegalArgumentException.class,
                () -> MessagePropertiesConverter.toMixedProperties(properties(EXPIRATION, "soon")));
        // 2147483648 is one more than Integer.MAX_VALUE, so it does not fit the integer priority
        // and is refused.
        assertThrows(IllegalArgumentException.class,
                () -> MessagePropertiesConverter.toMixedProperties(PRIORITY, "2147483648"));
        assertThrows(IllegalArgumentException.class, () -> MessagePropertiesConverter.toTypedProperties(null));
    }

    @Test
    void typesQueueBrowserKeys() {
        TypedProperties typed = QueueBrowserPropertiesConverter.toTypedProperties(properties(
                SolaceProperties.QueueBrowserProperties.QUEUE_BROWSER_WINDOW_SIZE, "9", PRIORITY, "3"));
        assertEquals(9, typed.getIntegerProperty(SolaceProperties.QueueBrowserProperties.QUEUE_BROWSER_WINDOW_SIZE));
        // Priority is not a queue browser key, so this converter leaves it out.
        assertNull(typed.getObjectProperty(PRIORITY));
    }
}
