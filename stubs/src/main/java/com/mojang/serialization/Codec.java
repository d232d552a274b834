// Stand-in for the host class com.mojang.serialization.Codec.
package com.mojang.serialization;

/** Turns values into a format's data and back. */
public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);
}
