/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Structured map whose values keep their types: used for message properties and map payloads. */
public class SDTMap implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> entries = new LinkedHashMap<>();

    public void putString(String key, String value) {
        entries.put(key, value);
    }

    public void putLong(String key, Long value) {
        entries.put(key, value);
    }

    /** @return the value, of whichever type it was put */
    public Object get(String key) {
        return entries.get(key);
    }

    /** @throws SDTException when the value is not a string */
    public String getString(String key) throws SDTException {
        Object value = entries.get(key);
        if (value != null && !(value instanceof String)) {
            throw new SDTException("Value of " + key + " is not a string: " + value.getClass().getSimpleName());
        }
        return (String) value;
    }

    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public Set<String> keySet() {
        return entries.keySet();
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
