// Stand-in for the host class net.minecraft.world.entity.NeutralMob.
package net.minecraft.world.entity;

/** A mob that turns hostile only when angered. */
public interface NeutralMob {
    boolean isAngry();
}
