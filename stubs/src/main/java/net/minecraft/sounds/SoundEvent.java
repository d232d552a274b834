// Stand-in for the host class net.minecraft.sounds.SoundEvent.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A named sound. */
public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
