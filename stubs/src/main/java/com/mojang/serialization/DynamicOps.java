// Stand-in for the host class com.mojang.serialization.DynamicOps.
package com.mojang.serialization;

/** A format values are encoded into and decoded from (the stand-in's codecs work on NBT tags). */
public interface DynamicOps<T> {
    T empty();
}
