// Stand-in for the host class net.minecraft.client.resources.sounds.SimpleSoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    private final SoundEvent sound;
    private final float volume;
    private final float pitch;

    public SimpleSoundInstance(SoundEvent sound, float volume, float pitch) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** A menu sound at full volume, played at the given pitch. */
    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        return forUI(sound.value(), pitch);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        // Volume is fixed at 1 here; the game's forUI plays at a quarter volume unless a volume is
        // given.
        return new SimpleSoundInstance(sound, 1f, pitch);
    }

    @Override public SoundEvent getSound() { return sound; }
    @Override public float getVolume() { return volume; }
    @Override public float getPitch() { return pitch; }
}
