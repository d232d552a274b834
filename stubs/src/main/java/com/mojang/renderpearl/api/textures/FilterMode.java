// Stand-in for the host class com.mojang.renderpearl.api.textures.FilterMode.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
