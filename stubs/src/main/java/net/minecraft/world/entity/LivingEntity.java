// Stand-in for the host class net.minecraft.world.entity.LivingEntity.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** An entity with health, equipment, effects and a body that turns apart from its head. */
public class LivingEntity extends Entity {
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private float health = 20.0f;
    private boolean baby;
    private @Nullable BlockPos sleepingPos;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private @Nullable InteractionHand usedHand;
    private int useItemRemainingTicks;
    private float attackAnim;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        effects.removeIf(e -> !e.tick());
        if (useItemRemainingTicks > 0 && --useItemRemainingTicks == 0) usedHand = null;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float rot) {
        yHeadRot = rot;
    }

    public void setHealth(float health) {
        // Clamped only at zero here; the game also caps health at the entity's max health
        // attribute.
        this.health = Math.max(0.0f, health);
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }

    public boolean isBaby() {
        return baby;
    }

    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    // equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public HumanoidArm getMainArm() {
        return mainArm;
    }

    public void setMainArm(HumanoidArm arm) {
        mainArm = arm;
    }

    // using items

    public void startUsingItem(InteractionHand hand, int ticks) {
        usedHand = hand;
        useItemRemainingTicks = ticks;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand == null ? InteractionHand.MAIN_HAND : usedHand;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemainingTicks;
    }

    public float getAttackAnim(float partialTick) {
        // Always 0 here: the partial tick is ignored and nothing changes the swing; the game
        // interpolates the attack animation between ticks.
        return attackAnim;
    }

    // effects

    public Collection<MobEffectInstance> getActiveEffects() {
        return List.copyOf(effects);
    }

    public boolean addEffect(MobEffectInstance effect) {
        // Appends here, allowing two instances of one effect; the game merges an effect into any
        // existing one of the same type.
        return effects.add(effect);
    }

    // sleeping

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    public void startSleeping(BlockPos pos) {
        sleepingPos = pos;
    }

    public void stopSleeping() {
        sleepingPos = null;
    }
}
