package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.publisher.OutboundMessageBuilder;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.PropertiesKey;
import com.jalverex.messaging.util.internal.Validation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Converts {@link Properties} object with user properties to {@link TypedProperties}.
 */
@Internal
@ProviderType
public final class MessagePropertiesConverter
{
    /**
     * Filled once by the static initializer and only read afterwards. Keyed by the constant's
     * string value, not the field name, and holds only keys whose PropertiesKey target is
     * OutboundMessageBuilder.
     */
    private static final Map<String,MappingInfo> CONVERTER_MAP = new HashMap<>();

    /**
     * Keys of every target, for the conversions of other builders' properties.
     */
    private static final Map<String,MappingInfo> ALL_KEYS_MAP = new HashMap<>();

    static {
        // getClasses returns only the public member classes and interfaces of SolaceProperties,
        // one level deep. Constants in deeper nested types are never registered.
        Class<?>[] innerInterfaces = SolaceProperties.class.getClasses();
        for (Class<?> c :innerInterfaces) {
            for (Field f : c.getDeclaredFields()) {
                int fieldModifiers = f.getModifiers();
                // Only public static final String constants can name a property key. Any other
                // field is skipped, so it is never treated as typed.
                if (f.isSynthetic() || !Modifier.isStatic(fieldModifiers) || !Modifier.isPublic(fieldModifiers)
                        || !Modifier.isFinal(fieldModifiers) || !String.class.equals(f.getType())) {
                    continue;
                }
                try {
                    PropertiesKey directMapper = f.getAnnotation(PropertiesKey.class);
                    if (directMapper != null) {
                        // The receiver is null because the field is static. The key is the
                        // constant's value.
                        String propertyId = (String)f.get(null);
                        Class<?> targetType = directMapper.target();
                        // Keys annotated for any other target are left out of the map. The
                        // conversions below then drop them, or keep them untyped.
                        if (OutboundMessageBuilder.class.equals(targetType)) {
                            // If two constants share a value, the later put wins. Reflection order
                            // is unspecified, so which MappingInfo survives is unspecified.
                            CONVERTER_MAP.put(propertyId, new MappingInfo(targetType, directMapper.valueType(), directMapper.required()));
                        }
                        ALL_KEYS_MAP.put(propertyId, new MappingInfo(targetType, directMapper.valueType(), directMapper.required()));
                    }

                } catch(IllegalAccessException e) {
                    // ignore - failed to load property key
                }
            }
        }
    }

    /**
     * Converts {@link Properties} object to {@link TypedProperties} instance.
     * This method keeps same collection of properties, but every property is stored in key-value pair where
     * appropriate type is automatically recognized based on key's property.
     *
     * @param source user properties in generic Properties objects, it can't be null.
     * @return typed properties map which holds all property values in key-value pairs where value is tightly
     * typed.
     */
    public static TypedProperties toTypedProperties(Properties source)
    {
        return toTypedProperties(source, OutboundMessageBuilder.class);
    }

    /**
     * Converts, as {@link #toTypedProperties(Properties)} does, the keys whose target is the given type.
     *
     * @param source user properties in generic Properties objects, it can't be null.
     * @param target the type that the keys configure
     * @return typed properties map
     */
    static TypedProperties toTypedProperties(Properties source, Class<?> target)
    {
        Validation.nullIllegal(source, "Argument properties can't be null");

        TypedProperties.TypedPropertiesImpl output = new TypedProperties.TypedPropertiesImpl();
        // stringPropertyNames includes keys from the defaults and skips entries whose key or value
        // is not a String. So getProperty below never returns null.
        Set<String> userPropertyKeys = source.stringPropertyNames();
        for (String nextKey : userPropertyKeys) {
            MappingInfo fieldInfo = ALL_KEYS_MAP.get(nextKey);
            if (fieldInfo == null || !target.equals(fieldInfo.getTargetClass())) {
                // swallow all non-recognized keys
                continue;
            }
            // Each recognised key is converted by its declared value type. A key mapped to any
            // other type is not copied to the output.
            if (String.class.equals(fieldInfo.getValueType())) {
                output.setProperty(nextKey, source.getProperty(nextKey));
            } else if (int.class.equals(fieldInfo.getValueType())) {
                String valueMayBeInt = source.getProperty(nextKey);
                try {
                    // The value is not trimmed. " 5" or "2147483648" fails here and the whole
                    // conversion aborts with IllegalArgumentException.
                    output.setIntegerProperty(nextKey, Integer.parseInt(valueMayBeInt));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(String.format("Property %s has to be of type integer, can't convert value [%s]", nextKey, valueMayBeInt));
                }
            } else if (long.class.equals(fieldInfo.getValueType())) {
                String valueMayBeLong = source.getProperty(nextKey);
                try {
                    output.setLongProperty(nextKey, Long.parseLong(valueMayBeLong));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(String.format("Property %s has to be of type long, can't convert value [%s]", nextKey, valueMayBeLong));
                }
            } else if (boolean.class.equals(fieldInfo.getValueType())) {
                String valueMayBeBoolean = source.getProperty(nextKey);
                // Never fails. Only "true", in any case, gives true; "yes", "1" or "" all give
                // false.
                output.setBooleanProperty(nextKey, Boolean.parseBoolean(valueMayBeBoolean));
            }
        }
        return output;
    }

    /**
     * Converts {@link Properties} object to typed and untyped properties.
     *
     * Properties with keys known as typed message properties are converted to be type safe.
     * Properties without qualified keys are kept in a separate collection
     * and are of type {@code String}.
     *
     * This method returns two container with properties
     * 1) typed properties map
     * 2) collection of all the non-typed properties
     *
     * Non-typed property means property without key fully qualified to field in SolaceProperties interface class.
     * It can still be supported property, but only on value of type {@code String}.
     *
     * @param source user properties in generic Properties objects, it can't be null.
     * @return two container carring typed and untyped properties
     */
    public static TypedProperties.ConfigurationProperties toMixedProperties(Properties source)
    {
        // Unlike toTypedProperties, unrecognised keys are kept as strings in the untyped set
        // instead of being dropped.
        Validation.nullIllegal(source, "Argument 'properties' can't be null");

        TypedProperties.TypedPropertiesImpl typed = new TypedProperties.TypedPropertiesImpl();
        Properties untyped = new Properties();
        TypedProperties.ConfigurationProperties out = new TypedProperties.ConfigurationProperties(typed, untyped);
        Set<String> userPropertyKeys = source.stringPropertyNames();
        for (String nextKey : userPropertyKeys) {
            MappingInfo fieldInfo = CONVERTER_MAP.get(nextKey);
            if (fieldInfo == null) {
                // The value goes in unconverted, even when it is not a String-typed setting.
                untyped.setProperty(nextKey, source.getProperty(nextKey));
                continue;
            }
            if (String.class.equals(fieldInfo.getValueType()))
            {
                typed.setProperty(nextKey, source.getProperty(nextKey));
            }
            else if (int.class.equals(fieldInfo.getValueType())) {
                String valueMayBeInt = source.getProperty(nextKey);
                try {
                    typed.setIntegerProperty(nextKey, Integer.parseInt(valueMayBeInt));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(String.format("Property %s has to be of type integer, can't convert value [%s]", nextKey, valueMayBeInt));
                }
            } else if (long.class.equals(fieldInfo.getValueType())) {
                String valueMayBeLong = source.getProperty(nextKey);
                try {
                    typed.setLongProperty(nextKey, Long.parseLong(valueMayBeLong));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(String.format("Property %s has to be of type long, can't convert value [%s]", nextKey, valueMayBeLong));
                }
            } else if (boolean.class.equals(fieldInfo.getValueType())) {
                String valueMayBeBoolean = source.getProperty(nextKey);
                typed.setBooleanProperty(nextKey, Boolean.parseBoolean(valueMayBeBoolean));
            }
        }
        return out;
    }


    /**
     * Converts two parameters "key-value" to typed and untyped properties.
     *
     * Properties with keys known as typed message properties are converted to be type safe.
     * Properties without qualified keys are kept in a separate collection
     * and are of type {@code String}.
     *
     * This method returns two container with properties
     * 1) typed properties map
     * 2) collection of all the non-typed properties
     *
     * Non-typed property means property without key fully qualified to field in SolaceProperties interface class.
     * It can still be supported property, but only on value of type {@code String}.
     *
     * @param key key qualifier for the value
     * @param value value object
     * @return two container carring typed and untyped properties
     */
    public static TypedProperties.ConfigurationProperties toMixedProperties(String key, String value)
    {
        // Only the key is checked. A null value throws NullPointerException from
        // Properties.setProperty for an unknown key, IllegalArgumentException for int or long
        // keys, and becomes false for boolean keys.
        Validation.nullIllegal(key, "Argument 'key' can't be null");

        TypedProperties.TypedPropertiesImpl typed = new TypedProperties.TypedPropertiesImpl();
        Properties untyped = new Properties();
        TypedProperties.ConfigurationProperties out = new TypedProperties.ConfigurationProperties(typed, untyped);
        // The result holds exactly one entry, either typed or untyped, never both.
        MappingInfo fieldInfo = CONVERTER_MAP.get(key);
        if (fieldInfo == null) {
            untyped.setProperty(key, value);
        }
        else if (String.class.equals(fieldInfo.getValueType()))
        {
            typed.setProperty(key, value);
        }
        else if (int.class.equals(fieldInfo.getValueType())) {
            try {
                typed.setIntegerProperty(key, Integer.parseInt(value));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(String.format("Property %s has to be of type integer, can't convert value [%s]", key, value));
            }
        } else if (long.class.equals(fieldInfo.getValueType())) {
            try {
                typed.setLongProperty(key, Long.parseLong(value));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(String.format("Property %s has to be of type long, can't convert value [%s]", key, value));
            }
        } else if (boolean.class.equals(fieldInfo.getValueType())) {
            typed.setBooleanProperty(key, Boolean.parseBoolean(value));
        }
        return out;
    }

    /**
     * Verify if fully qualified name belongs to statically typed collection of properties.
     *
     * @param propertyName property name to verify.
     * @return true if property is known typed property.
     */
    public static boolean isTypedProperty(String propertyName) {
        // A null or unknown name returns false; HashMap.get accepts null.
        return CONVERTER_MAP.get(propertyName) != null;
    }

    @Internal
    @ProviderType
    private static class MappingInfo {
        final Class<?> targetClass;
        final Class<?> valueType;
        final boolean required;

        public MappingInfo(Class<?> targetClass, Class<?> valueType, boolean required) {
            this.targetClass = targetClass;
            this.valueType = valueType;
            this.required = required;
        }

        public Class<?> getValueType() {
            return valueType;
        }

        public Class<?> getTargetClass() {
            return targetClass;
        }

        public boolean isRequired() {
            return required;
        }
    }
}
