// Stand-in for Cobblemon's FloatingState (the other mod): the pose of a model drawn apart from any entity.
package com.cobblemon.mod.common.client.render.models.blockbench;

/** A state for a model shown in a screen, such as a portrait. */
public class FloatingState extends PosableState {
}
