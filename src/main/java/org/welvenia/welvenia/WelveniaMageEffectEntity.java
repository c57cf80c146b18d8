/*
 * Carries one mage visual effect from server to clients as a non-physical, gravity-free entity
 * that is never saved. The server calls configure to record the caster, kind, start tick, clamped
 * radius and duration, position and yaw; it may then call endpoint to store a target relative to
 * that position. Each server tick the entity removes itself once the caster is gone, dead, in
 * another level, no longer a mage, or the duration has run out. Aura-type kinds follow the
 * caster's feet meanwhile. Clients read the synched values to place particles.
 */
package org.welvenia.welvenia;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class WelveniaMageEffectEntity extends Entity {
    /**
     * KIND holds the enum ordinal rather than the enum, so kind() has to map it back and guard its
     * range.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(WelveniaMageEffectEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DURATION = SynchedEntityData.defineId(WelveniaMageEffectEntity.class, EntityDataSerializers.INT);
    /**
     * OWNER is the caster's network entity id, which clients use to find the caster; the UUID
     * below is not synched.
     */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.defineId(WelveniaMageEffectEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> STARTED = SynchedEntityData.defineId(WelveniaMageEffectEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(WelveniaMageEffectEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Vector3fc> END = SynchedEntityData.defineId(WelveniaMageEffectEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Server-side identity of the caster, used for ownership checks and to look the player up each
     * tick; null until configure runs.
     */
    private UUID owner;

    public WelveniaMageEffectEntity(EntityType<? extends WelveniaMageEffectEntity> entityType, Level level) {
        super(entityType, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, 0);
        builder.define(DURATION, 1);
        builder.define(OWNER, -1);
        builder.define(STARTED, 0L);
        builder.define(RADIUS, 1.0F);
        builder.define(END, new Vector3f(0, 1, 0));
    }

    public void configure(ServerPlayer player, WelveniaMageVfx.Kind kind, Vec3 source, float radius, int duration) {
        owner = player.getUUID();
        entityData.set(KIND, kind.ordinal());
        entityData.set(OWNER, player.getId());
        entityData.set(STARTED, level().getGameTime());
        // Radius is kept within 0.1 to 12 blocks and duration within 1 to 120 ticks, so a radius
        // of 20 becomes 12 and a duration of 0 becomes 1.
        entityData.set(RADIUS, Math.clamp(radius, 0.1F, 12.0F));
        entityData.set(DURATION, Math.clamp(duration, 1, 120));
        setPos(source);
        setYRot(player.getYRot());
    }

    public void endpoint(Vec3 point) {
        // Stores the target as an offset from the current position, so this must follow setPos in
        // configure. For example, position (10, 64, 10) and point (13, 65, 10) give (3, 1, 0).
        entityData.set(END, point.subtract(position()).toVector3f());
    }

    public Vec3 endpoint() {
        return new Vec3(entityData.get(END));
    }

    public boolean ownedBy(ServerPlayer player) {
        return owner != null && owner.equals(player.getUUID());
    }

    public WelveniaMageVfx.Kind kind() {
        // Clamping keeps an out-of-range synched ordinal from throwing; such a value maps to the
        // first or last kind instead.
        return WelveniaMageVfx.Kind.values()[Math.clamp(entityData.get(KIND), 0, WelveniaMageVfx.Kind.values().length - 1)];
    }

    public long started() { return entityData.get(STARTED); }
    public int duration() { return entityData.get(DURATION); }
    public int ownerId() { return entityData.get(OWNER); }
    public float radius() { return entityData.get(RADIUS); }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel serverLevel)) return;
        // The caster is found by UUID through the player list, so a caster who logs out yields
        // null and the effect is removed.
        ServerPlayer caster = owner == null ? null : serverLevel.getServer().getPlayerList().getPlayer(owner);
        if (caster == null || !caster.isAlive() || caster.level() != serverLevel
            || Welvenia.getJob(caster) != Welvenia.Job.MAGE
            || serverLevel.getGameTime() - started() >= duration()) {
            // Expiry example: started at tick 100 with duration 20, the entity is discarded on the
            // tick where game time reaches 120.
            discard();
            return;
        }
        // MANA_AURA and ordinals 0 to 3 are re-pinned 0.04 above the caster each tick; every other
        // kind stays where configure placed it.
        if (kind() == WelveniaMageVfx.Kind.MANA_AURA || kind().ordinal() <= 3) setPos(caster.position().add(0, 0.04, 0));
    }

    @Override public boolean hurtServer(ServerLevel serverLevel, DamageSource damageSource, float amount) { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }
    @Override public boolean shouldBeSaved() { return false; }
    /**
     * A copy loaded from disk discards itself at once.
     */
    @Override protected void readAdditionalSaveData(ValueInput input) { discard(); }
    @Override protected void addAdditionalSaveData(ValueOutput output) {}
}
