/*
 * An annotation for types, kept at runtime so it can be read by reflection; it has no members.
 */
package dev.selvevel.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SelvevelEntrypoint {}
