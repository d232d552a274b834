// Stand-in for the host class com.mojang.authlib.GameProfile.
package com.mojang.authlib;

import java.util.UUID;

/** Who a player is: their id and name. */
public record GameProfile(UUID id, String name) {
}
