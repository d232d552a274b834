@NullMarked
package dev.selvevel.api;

import org.jspecify.annotations.NullMarked;
