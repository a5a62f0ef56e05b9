package com.jalverex.messaging.util.internal;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type or member as internal to the library: not part of its public API.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Internal {
}
