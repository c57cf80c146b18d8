/*
 * Defines a magic projectile that keeps its launch speed with no gravity or drag and trails
 * particles colored by a synced element code. It bursts when it hits a block or an entity. The
 * element is stored in synced entity data, so setting it on the server also reaches clients. Codes
 * 1 to 4 each pick a color and a hit effect, and any other value uses the default color with no
 * effect. A struck player takes 6 magic damage, and a bolt that hits nothing is removed on its
 * 75th server tick.
 */
package org.welvenia.welvenia;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public final class WelveniaDemonBoltEntity extends ThrowableProjectile implements ItemSupplier {
    /**
     * Element code shared with clients; it starts at 0, which selects the default color and no hit
     * effect.
     */
    private static final EntityDataAccessor<Integer> DATA_ELEMENT = SynchedEntityData.defineId(
            WelveniaDemonBoltEntity.class,
            EntityDataSerializers.INT);
    /**
     * Counts server ticks only, because tick() returns on the client before incrementing it.
     */
    private int life;

    public WelveniaDemonBoltEntity(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
        // Together with getDefaultGravity returning 0, this keeps the bolt from ever falling.
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ELEMENT, 0);
    }

    public void setElement(int element) {
        entityData.set(DATA_ELEMENT, element);
    }

    public int getElement() {
        return entityData.get(DATA_ELEMENT);
    }

    @Override
    public ItemStack getItem() {
        return new ItemStack(Welvenia.MAGIC_BOLT_VISUAL.get());
    }

    @Override
    protected double getDefaultGravity() {
        return 0;
    }

    @Override
    protected float getAirDrag() {
        // A drag factor of 1 leaves velocity unchanged each tick, so the bolt flies at its launch
        // speed until it hits something or expires.
        return 1.0f;
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Bolts never collide with WelveniaDemonMinionEntity, so they pass through minions and
        // keep flying.
        return super.canHitEntity(entity) && !(entity instanceof WelveniaDemonMinionEntity);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server)) return;
        // Pre-increment means life reaches 75 on the tick the bolt is discarded, after 74 ticks of
        // trail particles.
        if (++life > 74) {
            discard();
            return;
        }
        // This is the same element-to-color table as in burst(). Both tables must change together,
        // or the trail and the burst will disagree.
        int color = switch (getElement()) {
            case 1 -> 0xFF7722;
            case 2 -> 0x53B6FF;
            case 3 -> 0x9EDD35;
            case 4 -> 0xCA65FF;
            default -> 0xD93B48;
        };
        server.sendParticles(new DustParticleOptions(color, 1.12f),
                getX(), getY(), getZ(), 3, 0.075, 0.075, 0.075, 0.012);
        // Smoke is added on every third tick only, at ticks 3, 6, 9 and so on.
        if (life % 3 == 0) {
            server.sendParticles(ParticleTypes.SMOKE,
                    getX(), getY(), getZ(), 1, 0.07, 0.07, 0.07, 0.004);
        }
    }

    private void burst(ServerLevel server) {
        int color = switch (getElement()) {
            case 1 -> 0xFF7722;
            case 2 -> 0x53B6FF;
            case 3 -> 0x9EDD35;
            case 4 -> 0xCA65FF;
            default -> 0xD93B48;
        };
        server.sendParticles(new DustParticleOptions(color, 1.6f),
                getX(), getY(), getZ(), 13, 0.28, 0.32, 0.28, 0.08);
        server.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK,
                SoundSource.HOSTILE, 0.38f, 0.68f);
        // Discarding comes after the particles and sound, so both use the bolt's final position.
        discard();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        if (!(level() instanceof ServerLevel server)) return;
        // Only a living player outside creative and spectator mode takes damage. Any other entity
        // hit still bursts the bolt, because burst runs unconditionally below.
        if (result.getEntity() instanceof Player player
                && player.isAlive() && !player.isCreative() && !player.isSpectator()) {
            var attacker = getOwner();
            // With no owner, the bolt itself is credited as the attacker.
            var source = server.damageSources().indirectMagic(this, attacker == null ? this : attacker);
            // Element effects apply only when hurtServer reports that the damage landed. Durations
            // are in ticks at 20 per second, so 56 ticks of slowness lasts 2.8 seconds.
            if (player.hurtServer(server, source, 6.0f)) {
                switch (getElement()) {
                    case 1 -> player.igniteForSeconds(2.0f);
                    case 2 -> player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 56, 0));
                    case 3 -> player.addEffect(new MobEffectInstance(MobEffects.POISON, 64, 0));
                    case 4 -> player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 66, 0));
                    default -> {}
                }
            }
        }
        burst(server);
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        // Bursting, and with it removal, happens only on the server; the client side does nothing
        // extra on a block hit.
        if (level() instanceof ServerLevel server) burst(server);
    }
}
