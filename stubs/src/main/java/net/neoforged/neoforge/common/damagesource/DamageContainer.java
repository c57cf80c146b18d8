// Stand-in for the host's net.neoforged.neoforge.common.damagesource.DamageContainer (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.common.damagesource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;

/**
 * Carries one hit through the damage pipeline: the source, the original and current amount, what
 * each reduction step took away, the shield-blocked part and the invulnerability ticks to apply.
 */
public class DamageContainer {
    /** The reduction steps, in the order the host applies them. */
    public enum Reduction {
        INVULNERABILITY,
        ARMOR,
        MOB_EFFECTS,
        ENCHANTMENTS,
        ABSORPTION
    }

    private final DamageSource source;
    private final float originalDamage;
    private float newDamage;
    private float blockedDamage;
    private float shieldDamage;
    private int invulnerabilityTicks = 20;
    private final Map<Reduction, Float> reductions = new EnumMap<>(Reduction.class);
    private final Map<Reduction, List<IReductionFunction>> modifiers = new EnumMap<>(Reduction.class);

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = originalDamage;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getOriginalDamage() {
        return originalDamage;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public void setNewDamage(float damage) {
        this.newDamage = damage;
    }

    /** The part of the hit a shield took. */
    public float getBlockedDamage() {
        return blockedDamage;
    }

    public void setBlockedDamage(float blocked) {
        this.blockedDamage = blocked;
    }

    /** Durability damage dealt to the blocking shield. */
    public float getShieldDamage() {
        return shieldDamage;
    }

    public void setShieldDamage(float shieldDamage) {
        this.shieldDamage = shieldDamage;
    }

    public int getPostAttackInvulnerabilityTicks() {
        return invulnerabilityTicks;
    }

    public void setPostAttackInvulnerabilityTicks(int ticks) {
        this.invulnerabilityTicks = ticks;
    }

    /** Adds a function that changes the amount removed at the given reduction step. */
    public void addModifier(Reduction type, IReductionFunction function) {
        modifiers.computeIfAbsent(type, k -> new ArrayList<>()).add(function);
    }

    /**
     * Records the amount the host removes at a step, after the mod's modifiers ran on it, and
     * returns that modified amount (kept between 0 and the current damage).
     */
    public float setReduction(Reduction type, float reduction) {
        float value = reduction;
        for (IReductionFunction function : modifiers.getOrDefault(type, List.of())) {
            value = function.modify(this, value);
        }
        value = Math.max(0.0F, Math.min(value, newDamage));
        reductions.put(type, value);
        newDamage -= value;
        return value;
    }

    /** The amount removed at a step (0 when the step did not run). */
    public float getReduction(Reduction type) {
        return reductions.getOrDefault(type, 0.0F);
    }
}
