// Stand-in for the host class com.mojang.renderpearl.api.textures.AddressMode.
package com.mojang.renderpearl.api.textures;

public enum AddressMode {
    REPEAT, MIRRORED_REPEAT, CLAMP_TO_EDGE
}
