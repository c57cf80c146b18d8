/*
 * A stationary, gravity-free relic mob that a boss binds to an anchor point. Each server tick it
 * checks its owner and removes itself when the owner is dead or removed or its tick budget runs
 * out. The relic kind lives in synced entity data so clients can read it for rendering. When
 * damage kills it, it reports its kind to the owner through relicBroken. It drops nothing, never
 * despawns by distance, and it is discarded on its sixth death tick.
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

public final class WelveniaDemonBossRelicEntity extends Monster {
    public static final int LIFE = 1;
    public static final int GOLD = 2;
    public static final int CAGE = 3;
    public static final int BAIT = 4;
    public static final int STONE = 5;
    /**
     * Synced relic kind, which is one of the constants above and defaults to LIFE until bind sets
     * it.
     */
    private static final EntityDataAccessor<Integer> TYPE =
            SynchedEntityData.defineId(WelveniaDemonBossRelicEntity.class, EntityDataSerializers.INT);

    private WelveniaDemonBossEntity owner;
    private Vec3 anchor = Vec3.ZERO;
    /**
     * Remaining lifetime in ticks, counted down once per server tick.
     */
    private int life;

    public WelveniaDemonBossRelicEntity(EntityType<? extends WelveniaDemonBossRelicEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setNoGravity(true);
        this.setPersistenceRequired();
        this.setCanPickUpLoot(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 28.0)
                .add(Attributes.ATTACK_DAMAGE, 0.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    protected void registerGoals() {
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TYPE, LIFE);
    }

    public int getRelicType() {
        return entityData.get(TYPE);
    }

    /**
     * This must run right after spawning, because an unbound relic has a null owner and is
     * discarded on its first server tick. Health depends on the kind: cage 20, bait 18 and the
     * rest 28, the attribute maximum. The name key carries the kind number, for example
     * "entity.welvenia.boss_relic.3" for a cage.
     */
    public void bind(WelveniaDemonBossEntity owner, int type, Vec3 anchor, int life) {
        this.owner = owner;
        this.anchor = anchor;
        this.life = life;
        entityData.set(TYPE, type);
        setPos(anchor.x, anchor.y, anchor.z);
        setHealth(type == CAGE ? 20f : type == BAIT ? 18f : 28f);
        setCustomName(Component.translatable("entity.welvenia.boss_relic." + type));
        setCustomNameVisible(true);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel)) return;
        // The relic stays pinned to its anchor until its owner is gone or its lifetime runs out.
        if (owner == null || !owner.isAlive() || owner.isRemoved() || --life <= 0) {
            discard();
            return;
        }
        // Clearing velocity and resetting the position every tick undoes any knockback or push
        // from the last tick.
        setDeltaMovement(Vec3.ZERO);
        setPos(anchor.x, anchor.y, anchor.z);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        // The owner is told only when the hit landed and left the relic dead, so each kill reports
        // once.
        if (hurt && !isAlive() && owner != null) owner.relicBroken(getRelicType());
        return hurt;
    }

    protected boolean shouldDropLoot(ServerLevel level) {
        return false;
    }

    public boolean shouldDropExperience() {
        return false;
    }

    @Override
    protected void tickDeath() {
        // Removes the body on the sixth death tick.
        if (++this.deathTime >= 6) discard();
    }

    public boolean removeWhenFarAway(double distance) {
        return false;
    }
}
