package dev.selvevel.api;

import org.jetbrains.annotations.ApiStatus;

/**
 * A point on the screen, in GUI pixels.
 */
@ApiStatus.Experimental
public record ScreenPos(double x, double y) {}
