// Stand-in for the host class net.minecraft.client.resources.sounds.SoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

/** A sound to be played: which one, how loud and at what pitch. */
public interface SoundInstance {
    SoundEvent getSound();

    float getVolume();

    float getPitch();
}
