package dev.selvevel.api;

import org.jetbrains.annotations.ApiStatus;

/**
 * A position in the world, in blocks.
 */
@ApiStatus.Experimental
public record WorldPos(double x, double y, double z) {}
