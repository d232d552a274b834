// Stand-in for the host class net.minecraft.world.attribute.BedRule.
package net.minecraft.world.attribute;

/** Whether beds let one sleep and set the spawn, and whether they explode. */
public record BedRule(Rule canSleep, Rule canSetSpawn, boolean explodes) {
    public static final BedRule CAN_SLEEP_WHEN_DARK = new BedRule(Rule.WHEN_DARK, Rule.ALWAYS, false);
    public static final BedRule EXPLODES = new BedRule(Rule.NEVER, Rule.NEVER, true);

    public enum Rule {
        ALWAYS, WHEN_DARK, NEVER
    }
}
