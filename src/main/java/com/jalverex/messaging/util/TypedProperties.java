package com.jalverex.messaging.util;

import com.jalverex.messaging.util.internal.Internal;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Configuration properties whose values keep their types.
 */
@ProviderType
public interface TypedProperties {

    /**
     * @param key the property name
     * @return the value as a string, or {@code null} when not set
     */
    String getProperty(String key);

    /**
     * @param key the property name
     * @return the value, or {@code null} when not set
     */
    Object getObjectProperty(String key);

    /**
     * @param key the property name
     * @return the integer value, or {@code null} when not set
     */
    Integer getIntegerProperty(String key);

    /**
     * @param key   the property name
     * @param value the value
     */
    void setProperty(String key, String value);

    /**
     * @param key   the property name
     * @param value the value
     */
    void setObjectProperty(String key, Object value);

    /**
     * @param key   the property name
     * @param value the value
     */
    void setIntegerProperty(String key, int value);

    /**
     * @param key   the property name
     * @param value the value
     */
    void setLongProperty(String key, long value);

    /**
     * @param key   the property name
     * @param value the value
     */
    void setBooleanProperty(String key, boolean value);

    /**
     * @return the names of the properties set
     */
    Set<String> keySet();

    /**
     * Map backed implementation.
     */
    @Internal
    @ProviderType
    class TypedPropertiesImpl implements TypedProperties {

        /**
         * One map holds every value type. Each value keeps the boxed type it was set with:
         * Integer, Long, Boolean, String or any object.
         */
        private final Map<String, Object> values = new HashMap<>();

        @Override
        public String getProperty(String key) {
            Object value = values.get(key);
            // Renders any stored type as text; for example, an int 5 gives "5". An unset key gives
            // null.
            return value == null ? null : value.toString();
        }

        @Override
        public Object getObjectProperty(String key) {
            return values.get(key);
        }

        @Override
        public Integer getIntegerProperty(String key) {
            // A plain cast, with no conversion. A value set as a long or a string throws
            // ClassCastException here; for example, setLongProperty(k, 5) then
            // getIntegerProperty(k) fails.
            return (Integer) values.get(key);
        }

        @Override
        public void setProperty(String key, String value) {
            // A later set of any kind replaces the earlier value and its type. A null value is
            // stored: reads then return null, but keySet still lists the key.
            values.put(key, value);
        }

        @Override
        public void setObjectProperty(String key, Object value) {
            values.put(key, value);
        }

        @Override
        public void setIntegerProperty(String key, int value) {
            values.put(key, value);
        }

        @Override
        public void setLongProperty(String key, long value) {
            values.put(key, value);
        }

        @Override
        public void setBooleanProperty(String key, boolean value) {
            values.put(key, value);
        }

        @Override
        public Set<String> keySet() {
            // A live view of the map, not a copy, so removing a key from it removes the property.
            return values.keySet();
        }
    }

    /**
     * Properties split into those whose type is known and the rest, kept as strings.
     */
    @ProviderType
    class ConfigurationProperties {

        private final TypedProperties typedProperties;
        private final Properties untypedProperties;

        /**
         * @param typedProperties   properties whose type is known
         * @param untypedProperties all other properties
         */
        public ConfigurationProperties(TypedProperties typedProperties, Properties untypedProperties) {
            // Both objects are kept as given, without copying.
            this.typedProperties = typedProperties;
            this.untypedProperties = untypedProperties;
        }

        /**
         * @return properties whose type is known
         */
        public TypedProperties getTypedProperties() {
            return typedProperties;
        }

        /**
         * @return all other properties, as strings
         */
        public Properties getUntypedProperties() {
            return untypedProperties;
        }
    }
}
