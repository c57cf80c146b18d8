// Stand-in for the host's net.minecraft.world.item.component.BlocksAttacks (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

/**
 * Makes an item block attacks while used (a shield): the delay before blocking works, how much
 * each kind of hit is reduced, and how much durability a blocked hit costs.
 */
public record BlocksAttacks(float blockDelaySeconds, float disableCooldownScale, List<DamageReduction> damageReductions,
        ItemDamageFunction itemDamage, Optional<TagKey<DamageType>> bypassedBy, Optional<Holder<SoundEvent>> blockSound,
        Optional<Holder<SoundEvent>> disableSound) {

    public int blockDelayTicks() { return Math.round(blockDelaySeconds * 20.0F); }

    /** Damage stopped by the block for a hit arriving at the given angle (radians) off the facing. */
    public float resolveBlockedDamage(DamageSource source, float damage, double angle) {
        float blocked = 0.0F;
        for (DamageReduction reduction : damageReductions) blocked += reduction.resolve(source, damage, angle);
        return Math.max(0.0F, Math.min(damage, blocked));
    }

    /** Reduces hits within horizontalBlockingAngle degrees (of the listed damage types, if any) by base + factor x damage. */
    public record DamageReduction(float horizontalBlockingAngle, Optional<HolderSet<DamageType>> type, float base, float factor) {
        public float resolve(DamageSource source, float damage, double angle) {
            if (angle > horizontalBlockingAngle * (Math.PI / 180.0)) return 0.0F;
            if (type.isPresent() && !type.get().contains(source.typeHolder())) return 0.0F;
            return Math.max(0.0F, Math.min(damage, base + factor * damage));
        }
    }

    /** Durability lost for a blocked hit: nothing under threshold, else floor(base + factor x damage). */
    public record ItemDamageFunction(float threshold, float base, float factor) {
        public int apply(float damage) {
            return damage < threshold ? 0 : (int) Math.floor(base + factor * damage);
        }
    }
}
