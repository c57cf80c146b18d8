/*
 * A gravity-free thorn projectile fired in threes by the BRIAR variant. It flies at most 55 ticks
 * and disappears on any hit, or once its owner is missing or dead. Target choice and damage both
 * go through the owning mob. Hits use its foe rules and its shared per-attack hit set, so a victim
 * takes BRIAR damage at most once per volley.
 */
package org.welvenia.welvenia;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public final class WelveniaWildThornBoltEntity extends ThrowableItemProjectile {
    /**
     * Ticks of flight left. It is saved and restored with the entity.
     */
    private int lifetime = 55;

    public WelveniaWildThornBoltEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override protected Item getDefaultItem() { return Welvenia.BRIAR_NEEDLE.get(); }

    /**
     * Uses the same foe rules as the owner. With no WelveniaWildMobEntity owner it hits nothing.
     */
    @Override protected boolean canHitEntity(Entity entity) {
        if (!super.canHitEntity(entity) || !(entity instanceof LivingEntity living) || !living.isAlive()) return false;
        if (!(this.getOwner() instanceof WelveniaWildMobEntity owner) || owner.isAlliedTo(entity)) return false;
        return entity == owner.getTarget() || entity instanceof Player player && !player.isCreative() && !player.isSpectator()
            || WelveniaSkills.isNecromancerSoldier(entity);
    }

    @Override protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        // Damage happens only on the server and only when the owner's claim succeeds, so a second
        // bolt from the same volley does nothing to an already hit victim.
        if (level() instanceof ServerLevel level && getOwner() instanceof WelveniaWildMobEntity owner
            && result.getEntity() instanceof LivingEntity victim && owner.claimThornHit(victim))
            victim.hurtServer(level, damageSources().mobProjectile(this, owner),
                WelveniaWildMobRoster.BRIAR.damage);
    }

    @Override protected void onHit(HitResult result) {
        super.onHit(result);
        // Any hit, block or entity, ends the bolt.
        if (!level().isClientSide()) discard();
    }

    @Override public void tick() {
        // The decrement runs before movement. From 55, the bolt moves on 54 ticks and is removed
        // on the 55th.
        if (level() instanceof ServerLevel && (--lifetime <= 0 || !(getOwner() instanceof LivingEntity owner) || !owner.isAlive())) {
            discard();
            return;
        }
        super.tick();
    }

    @Override protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("WildThornLifetime", lifetime);
    }

    @Override protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing value restarts at 55. A stored value is clamped to 1 to 55, so 1 means removal
        // on the first server tick after loading.
        lifetime = Math.clamp(input.getIntOr("WildThornLifetime", 55), 1, 55);
        setNoGravity(true);
    }
}
