// Stand-in for the host class net.minecraft.client.sounds.SoundManager.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

/** Nothing is heard: the sounds played are kept in order, for the host to list. */
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public synchronized void play(SoundInstance sound) {
        played.add(sound);
    }

    public synchronized List<SoundInstance> played() {
        return List.copyOf(played);
    }
}
