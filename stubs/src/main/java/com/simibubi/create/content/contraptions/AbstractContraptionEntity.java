// Stand-in for Create's contraption entity (the other mod): a build that moves as one.
package com.simibubi.create.content.contraptions;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Carries a contraption whose offsets start at the entity's position, its anchor. It travels by a step a tick
 * for a number of ticks, then stands; its client copy gets the blocks and the journey in the spawn data.
 */
public class AbstractContraptionEntity extends Entity {
    protected Contraption contraption = new Contraption();
    private Vec3 step = Vec3.ZERO;
    private int stepsLeft;

    public AbstractContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Contraption getContraption() {
        return contraption;
    }

    public void setContraption(Contraption contraption) {
        this.contraption = contraption;
    }

    public void travel(Vec3 step, int ticks) {
        this.step = step;
        this.stepsLeft = ticks;
    }

    @Override
    public void tick() {
        super.tick();
        if (stepsLeft > 0) {
            stepsLeft--;
            setPos(position().add(step));
        }
    }

    /** A point of the contraption, in world coordinates at the partial tick. */
    public Vec3 toGlobalVector(Vec3 local, float partialTick) {
        return local.add(getPosition(partialTick));
    }

    @Override
    protected void writeSpawnData(CompoundTag data) {
        data.put("contraption", contraption.write());
        data.putDouble("stepX", step.x);
        data.putDouble("stepY", step.y);
        data.putDouble("stepZ", step.z);
        data.putInt("steps", stepsLeft);
    }

    @Override
    protected void readSpawnData(CompoundTag data) {
        contraption = Contraption.read(data.getCompoundOrEmpty("contraption"));
        travel(new Vec3(data.getDoubleOr("stepX", 0), data.getDoubleOr("stepY", 0), data.getDoubleOr("stepZ", 0)), data.getIntOr("steps", 0));
    }
}
