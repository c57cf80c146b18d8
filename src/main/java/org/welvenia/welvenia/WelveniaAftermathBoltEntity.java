/*
 * A gravity-free projectile that moves by its full delta movement each tick and checks for hits
 * along that move vector. On the server it is discarded after 65 ticks, once its owner is missing
 * or dead, or after onHit runs. Entity damage goes through the owner's claimBolt with this bolt's
 * cast id, and the amount comes from the owner's roster entry.
 */
package org.welvenia.welvenia;

import java.util.UUID;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.event.EventHooks;

public final class WelveniaAftermathBoltEntity extends Projectile implements ItemSupplier {
    /**
     * A random id for each bolt, handed to the owner's claimBolt together with the struck entity.
     */
    UUID cast = UUID.randomUUID();
    /**
     * Tick budget, decremented only on the server in tick.
     */
    private int lifetime = 65;

    public WelveniaAftermathBoltEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public ItemStack getItem() {
        // Returns a new ARCANIST material stack on each call.
        return new ItemStack(
                WelveniaAftermathContent.material(WelveniaAftermathRoster.ARCANIST));
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Only live, non-allied living entities can be hit. They must be the owner's target, a
        // player not in creative or spectator, or a necromancer soldier. Any owner other than a
        // WelveniaAftermathEntity blocks every entity hit.
        return super.canHitEntity(entity)
                && entity instanceof LivingEntity living
                && getOwner() instanceof WelveniaAftermathEntity owner
                && living.isAlive()
                && !owner.isAlliedTo(living)
                && (entity == owner.getTarget() || entity instanceof Player player
                        && !player.isCreative() && !player.isSpectator()
                        || WelveniaSkills.isNecromancerSoldier(entity));
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        if (level() instanceof ServerLevel server
                && getOwner() instanceof WelveniaAftermathEntity owner
                && result.getEntity() instanceof LivingEntity living
                && owner.claimBolt(living, cast)) {
            living.hurtServer(server, damageSources().mobProjectile(this, owner), owner.kind().damage);
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // On the server any hit ends the bolt, whether or not damage was dealt.
        if (!level().isClientSide()) discard();
    }

    @Override
    public void tick() {
        // A missing or dead owner discards the bolt before it moves or checks for hits.
        if (level() instanceof ServerLevel && (--lifetime <= 0
                || !(getOwner() instanceof LivingEntity owner) || !owner.isAlive())) {
            discard();
            return;
        }
        super.tick();
        HitResult result = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (result.getType() != HitResult.Type.MISS
                && !EventHooks.onProjectileImpact(this, result)) {
            setPos(result.getLocation());
            hitTargetOrDeflectSelf(result);
            // Stops if the hit removed the bolt, so a discarded entity is not rotated.
            if (isRemoved()) return;
        } else {
            setPos(position().add(getDeltaMovement()));
        }
        updateRotation();
    }
}
