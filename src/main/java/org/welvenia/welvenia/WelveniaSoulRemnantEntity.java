/*
 * A server-ticked floating soul pickup bound to one player, built on an item entity that has no
 * gravity, cannot be picked up, never expires naturally and cannot be hurt. On the server, each
 * tick counts down its lifetime and discards it once the owner is gone, dead, in another level or
 * no longer on a soul-line job. Otherwise it either glides toward a valid puller and is absorbed
 * on arrival, or bobs around a remembered height. On the client, each tick only hands off to
 * WelveniaSoulVfx. The owner's UUID is synced as text so the client can tell who may see the
 * particles.
 */
package org.welvenia.welvenia;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class WelveniaSoulRemnantEntity extends ItemEntity {
    /**
     * Synced owner UUID as a string, written by configureSoul; the client compares it with the
     * local player's UUID text.
     */
    private static final EntityDataAccessor<String> DATA_OWNER =
            SynchedEntityData.defineId(WelveniaSoulRemnantEntity.class, EntityDataSerializers.STRING);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_OWNER, "");
    }

    public String getBoundPlayerId() { return entityData.get(DATA_OWNER); }

    private UUID boundPlayer;
    private UUID pullTarget;
    /**
     * Defaults stand until configureSoul replaces them with clamped values.
     */
    private int soulValue = 1;
    private int remainingTicks = 300;
    private int visualTicks;
    /**
     * Rest height for bobbing. It is set by configureSoul or on the first server tick, and moved
     * along with the remnant while it is pulled.
     */
    private double anchorY;
    private boolean anchorReady;

    public WelveniaSoulRemnantEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        configureVisual();
    }

    /**
     * Also called after super.tick() on every tick, so the item physics there cannot leave the
     * remnant falling, moving or collectable.
     */
    private void configureVisual() {
        setNoGravity(true);
        setNeverPickUp();
        setUnlimitedLifetime();
        setInvulnerable(true);
        setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Clamps value to at least 1 and lifetime to at least 20 ticks (ticks 5 gives 20). It takes
     * the anchor from the current Y, so call it after the entity is positioned.
     */
    public void configureSoul(ServerPlayer player, int value, int ticks) {
        boundPlayer = player.getUUID();
        entityData.set(DATA_OWNER, boundPlayer.toString());
        soulValue = Math.max(1, value);
        remainingTicks = Math.max(20, ticks);
        anchorY = getY();
        anchorReady = true;
    }

    public int getSoulValue() { return soulValue; }

    /**
     * Requires a soul-line job. A remnant with no bound player passes for any such player, but
     * tick() discards it because it finds no owner.
     */
    public boolean canBeCollectedBy(ServerPlayer player) {
        if (!WelveniaSkills.isSoulLineJob(Welvenia.getJob(player))) return false;
        return boundPlayer == null || boundPlayer.equals(player.getUUID());
    }

    public void beginPull(ServerPlayer player) {
        if (canBeCollectedBy(player)) pullTarget = player.getUUID();
    }

    public boolean shouldBeSaved() { return false; }

    @Override
    public void tick() {
        super.tick();
        configureVisual();
        if (level().isClientSide()) {
            WelveniaSoulVfx.remnantTick(this);
            return;
        }
        // Lifetime drops by one per server tick, and the remnant is discarded when it reaches
        // zero, before any owner checks.
        --remainingTicks;
        ++visualTicks;
        if (remainingTicks <= 0) { discard(); return; }
        if (!(level() instanceof ServerLevel serverLevel)) return;
        if (!anchorReady) { anchorY = getY(); anchorReady = true; }
        ServerPlayer owner = boundPlayer == null ? null : serverLevel.getServer().getPlayerList().getPlayer(boundPlayer);
        if (owner == null || owner.level() != serverLevel || !owner.isAlive() || !WelveniaSkills.isSoulLineJob(Welvenia.getJob(owner))) {
            discard();
            return;
        }

        ServerPlayer puller = null;
        // An explicit pull target is kept only while online, alive, in this level and still
        // allowed to collect; otherwise it is cleared.
        if (pullTarget != null) {
            puller = serverLevel.getServer().getPlayerList().getPlayer(pullTarget);
            if (puller == null || !puller.isAlive() || puller.level() != serverLevel || !canBeCollectedBy(puller)) {
                pullTarget = null;
                puller = null;
            }
        }
        // 7.84 is 2.8 squared, so the owner draws the remnant in automatically from within 2.8
        // blocks.
        if (puller == null && canBeCollectedBy(owner) && owner.distanceToSqr(this) <= 7.84D) puller = owner;
        if (puller != null) {
            Vec3 target = puller.position().add(0.0D, 1.15D, 0.0D);
            Vec3 step = target.subtract(position());
            double distanceSq = step.lengthSqr();
            // 0.95 is a squared distance, about 0.97 blocks. If absorption is refused, the pull is
            // dropped, but the owner's range pull can resume next tick.
            if (distanceSq <= 0.95D) {
                if (WelveniaSkills.tryAbsorbSoulRemnant(puller, soulValue)) { discard(); return; }
                pullTarget = null;
            } else {
                // An explicit pull moves twice as fast as the range pull. Capping the step at the
                // remaining length avoids overshoot, so at 0.3 blocks away the step is 0.3.
                double speed = pullTarget == null ? 0.24D : 0.48D;
                step = step.normalize().scale(Math.min(speed, step.length()));
                setPos(getX() + step.x, getY() + step.y, getZ() + step.z);
                anchorY = getY();
            }
        } else {
            // A sine bob of ±0.055 blocks with a period of about 39 ticks (2π/0.16).
            double bob = Math.sin(visualTicks * 0.16D) * 0.055D;
            setPos(getX(), anchorY + bob, getZ());
        }
    }
}
