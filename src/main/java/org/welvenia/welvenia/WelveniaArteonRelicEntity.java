/*
 * A stationary monster that a WelveniaArteonEntity places through bind: it syncs its relic kind to
 * clients, is pinned to its anchor on every server tick, and discards itself once its owner is
 * gone or its tick budget runs out. Dark-tagged damage is multiplied by 1.5, and the hit that
 * kills it reports its relic kind to the owner through relicBroken. It drops no loot or
 * experience, is never despawned by distance, and is removed six ticks into its death. bind must
 * follow spawning, because with a null owner the first server tick discards it.
 */
package org.welvenia.welvenia;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class WelveniaArteonRelicEntity extends Monster {
    /**
     * Relic kind codes stored in TYPE; bind also appends the code to the name key, so GOLD yields
     * entity.welvenia.arteon_pillar.2.
     */
    public static final int LIFE = 1;
    public static final int GOLD = 2;
    public static final int CAGE = 3;
    public static final int BAIT = 4;
    public static final int STONE = 5;

    /**
     * Synced so the client renderer can read the kind through getRelicType.
     */
    private static final EntityDataAccessor<Integer> TYPE = SynchedEntityData.defineId(
            WelveniaArteonRelicEntity.class,
            EntityDataSerializers.INT
    );

    /**
     * Set only by bind and read only on the server; life counts the ticks still left.
     */
    private WelveniaArteonEntity owner;
    private Vec3 anchor = Vec3.ZERO;
    private int life;

    public WelveniaArteonRelicEntity(EntityType<? extends WelveniaArteonRelicEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setNoGravity(true);
        this.setPersistenceRequired();
        this.setCanPickUpLoot(false);
    }

    /**
     * Zero speed and full knockback resistance keep it still; 36 health matches the value bind
     * restores.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 36.0)
                .add(Attributes.ATTACK_DAMAGE, 0.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /**
     * No goals, so it never moves or attacks on its own.
     */
    @Override
    protected void registerGoals() {
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // LIFE is the kind reported until bind overwrites it.
        builder.define(TYPE, LIFE);
    }

    public int getRelicType() {
        return entityData.get(TYPE);
    }

    /**
     * Teleports to the anchor, refills health and shows a per-kind name; anchor is also the point
     * tick keeps snapping back to.
     */
    public void bind(WelveniaArteonEntity owner, int type, Vec3 anchor, int life) {
        this.owner = owner;
        this.anchor = anchor;
        this.life = life;
        entityData.set(TYPE, type);
        setPos(anchor.x, anchor.y, anchor.z);
        setHealth(36.0F);
        setCustomName(Component.translatable("entity.welvenia.arteon_pillar." + type));
        setCustomNameVisible(true);
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server counts life down and removes the relic; clients just render it.
        if (!(level() instanceof ServerLevel)) {
            return;
        }
        // Pre-decrement: bound with life 100, it is discarded on the 100th server tick; life 0 or
        // less discards it on the first.
        if (owner == null || !owner.isAlive() || owner.isRemoved() || --life <= 0) {
            discard();
            return;
        }
        // Cancels any push and snaps back, so the relic never drifts from the anchor.
        setDeltaMovement(Vec3.ZERO);
        setPos(anchor.x, anchor.y, anchor.z);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Example: 10 dark damage becomes 15 before the inherited handling applies armor and the
        // rest.
        float health = amount;
        if (source.is(WelveniaArteonWeakness.DARK)) {
            health *= 1.5F;
        }
        boolean hurt = super.hurtServer(level, source, health);
        // Reports only on the hit that actually lands and leaves it dead, so the owner hears once
        // per relic.
        if (hurt && !isAlive() && owner != null) {
            owner.relicBroken(getRelicType());
        }
        return hurt;
    }

    protected boolean shouldDropLoot(ServerLevel level) {
        return false;
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    @Override
    protected void tickDeath() {
        // Replaces the inherited death handling, so the body is discarded on the sixth death tick.
        if (++this.deathTime >= 6) {
            discard();
        }
    }

    /**
     * Matches setPersistenceRequired so distance never despawns it.
     */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }
}
