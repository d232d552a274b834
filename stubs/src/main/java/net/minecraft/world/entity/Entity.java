// Stand-in for the host class net.minecraft.world.entity.Entity.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

import org.jspecify.annotations.Nullable;

/** Something that moves in a level: its type, place, facing and a few flags, as the host sets them. */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public int tickCount;
    /**
     * Starts true here, whereas the game's Entity starts with onGround false.
     */
    private boolean onGround = true;
    private boolean removed;
    private boolean invisible;
    private boolean shiftKeyDown;
    private @Nullable Component customName;
    private @Nullable PlayerTeam team;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** One tick: remembers the last position and facing. */
    public void tick() {
        xo = xOld = position.x;
        yo = yOld = position.y;
        zo = zOld = position.z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
    }

    /** The packet that announces this entity to a client, with its extra spawn data. */
    public ClientboundAddEntityPacket getAddEntityPacket() {
        CompoundTag data = new CompoundTag();
        writeSpawnData(data);
        return new ClientboundAddEntityPacket(uuid, type, position.x, position.y, position.z, yRot, data);
    }

    /** The client's copy takes the announced entity's id, place and spawn data. */
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        setUUID(packet.uuid());
        setPos(packet.x(), packet.y(), packet.z());
        setYRot(packet.yRot());
        readSpawnData(packet.spawnData());
    }

    /** What a mod's entity sends its client copy beyond the plain packet (the loaders' complex spawn data). */
    protected void writeSpawnData(CompoundTag data) {
    }

    protected void readSpawnData(CompoundTag data) {
    }

    // place

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Puts the entity somewhere without a trail: the old position becomes the new one. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
    }

    public void snapTo(double x, double y, double z) {
        snapTo(x, y, z, yRot, xRot);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        snapTo(x, y, z, yRot, xRot);
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockY() {
        return blockPosition.getY();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, position.x), Mth.lerp(partialTick, yo, position.y), Mth.lerp(partialTick, zo, position.z));
    }

    public double getX(double scale) {
        return position.x + getBbWidth() * scale;
    }

    public double getZ(double scale) {
        return position.z + getBbWidth() * scale;
    }

    // facing

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0f ? yRot : Mth.lerp(partialTick, yRotO, yRot);
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0f ? xRot : Mth.lerp(partialTick, xRotO, xRot);
    }

    /**
     * Returns the body's yaw here; the game's plain Entity returns 0, and only living entities
     * track a separate head yaw.
     */
    public float getYHeadRot() {
        return yRot;
    }

    // size

    public float getBbWidth() {
        return type.width();
    }

    public float getBbHeight() {
        return type.height();
    }

    public float getEyeHeight() {
        return type.height() * 0.85f;
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public Vec3 getEyePosition(float partialTick) {
        Vec3 p = getPosition(partialTick);
        return new Vec3(p.x, p.y + getEyeHeight(), p.z);
    }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(position.x - w, position.y, position.z - w, position.x + w, position.y + getBbHeight(), position.z + w);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public double distanceToSqr(Vec3 v) {
        return position.distanceToSqr(v);
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    // flags

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
        level.removeEntity(this);
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /**
     * Only spectators see through invisibility here; in the game, team members can also see each
     * other when their team allows seeing friendly invisibles.
     */
    public boolean isInvisibleTo(Player player) {
        return invisible && !player.isSpectator();
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    /**
     * Follows the shift key here; the game's isCrouching checks for the crouching pose instead.
     */
    public boolean isCrouching() {
        return shiftKeyDown;
    }

    public boolean isSpectator() {
        return false;
    }

    // names and teams

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    /**
     * Just the name here; the game's display name also takes team formatting and a hover event.
     */
    public Component getDisplayName() {
        return getName();
    }

    public void setCustomName(@Nullable Component name) {
        customName = name;
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    /**
     * A plain settable field here; the game looks the team up on the level's scoreboard by
     * scoreboard name.
     */
    public @Nullable PlayerTeam getTeam() {
        return team;
    }

    public void setTeam(@Nullable PlayerTeam team) {
        this.team = team;
    }

    public int getTeamColor() {
        PlayerTeam t = team;
        Integer color = t == null ? null : t.getColor().getColor();
        return color == null ? 0xFFFFFF : color;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + " #" + id + " at " + position + "]";
    }
}
