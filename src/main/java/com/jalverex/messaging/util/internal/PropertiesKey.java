package com.jalverex.messaging.util.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a property key constant: the builder it configures and the type of its value.
 */
@Internal
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PropertiesKey {

    /**
     * @return the type that the property configures
     */
    Class<?> target();

    /**
     * @return the type of the property's value
     */
    Class<?> valueType();

    /**
     * @return whether the property has to be given
     */
    boolean required() default false;
}
