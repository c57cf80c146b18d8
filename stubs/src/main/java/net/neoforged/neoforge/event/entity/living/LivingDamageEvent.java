// Stand-in for the host's net.neoforged.neoforge.event.entity.living.LivingDamageEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

/**
 * Posted after the reductions: {@link Pre} just before health is taken (the new damage may still
 * be changed), {@link Post} after it was taken.
 */
public abstract class LivingDamageEvent extends LivingEvent {
    protected LivingDamageEvent(LivingEntity entity) {
        super(entity);
    }

    public static class Pre extends LivingDamageEvent {
        private final DamageContainer container;

        public Pre(LivingEntity entity, DamageContainer container) {
            super(entity);
            this.container = container;
        }

        public DamageContainer getContainer() {
            return container;
        }

        public DamageSource getSource() {
            return container.getSource();
        }

        public float getOriginalDamage() {
            return container.getOriginalDamage();
        }

        public float getNewDamage() {
            return container.getNewDamage();
        }

        public void setNewDamage(float newDamage) {
            container.setNewDamage(newDamage);
        }
    }

    public static class Post extends LivingDamageEvent {
        private final DamageSource source;
        private final float originalDamage;
        private final float newDamage;
        private final float blockedDamage;
        private final float shieldDamage;
        private final int invulnerabilityTicks;
        private final java.util.EnumMap<DamageContainer.Reduction, Float> reductions =
                new java.util.EnumMap<>(DamageContainer.Reduction.class);

        /** Takes a snapshot of the finished hit. */
        public Post(LivingEntity entity, DamageContainer container) {
            super(entity);
            this.source = container.getSource();
            this.originalDamage = container.getOriginalDamage();
            this.newDamage = container.getNewDamage();
            this.blockedDamage = container.getBlockedDamage();
            this.shieldDamage = container.getShieldDamage();
            this.invulnerabilityTicks = container.getPostAttackInvulnerabilityTicks();
            for (DamageContainer.Reduction type : DamageContainer.Reduction.values()) {
                reductions.put(type, container.getReduction(type));
            }
        }

        public DamageSource getSource() {
            return source;
        }

        public float getOriginalDamage() {
            return originalDamage;
        }

        /** The damage left after every reduction step (absorption included). */
        public float getNewDamage() {
            return newDamage;
        }

        /** The damage taken from health: what is left after every reduction, absorption included. */
        public float getHealthDamage() {
            return newDamage;
        }

        /** The part of the hit a shield took. */
        public float getBlockedDamage() {
            return blockedDamage;
        }

        public float getShieldDamage() {
            return shieldDamage;
        }

        public int getPostAttackInvulnerabilityTicks() {
            return invulnerabilityTicks;
        }

        public float getReduction(DamageContainer.Reduction type) {
            return reductions.get(type);
        }
    }
}
