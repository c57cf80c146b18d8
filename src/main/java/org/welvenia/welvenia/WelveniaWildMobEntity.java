/*
 * A hostile mob whose variant is chosen by its registered entity type and whose stats come from
 * the matching roster entry. Its attacks run on the server as a cycle of IDLE, WINDUP, STRIKE and
 * RECOVER, and ACTION and TICKS sync the current phase and its ticks left to clients. When the
 * cycle starts, origin, aim and direction are locked. The windup draws the danger area with
 * particles, then the strike sweeps a cone or ring, fires a thorn volley (BRIAR) or casts a beam
 * (MIRROR). The hit set records who was damaged in the current attack, and thorn bolts share it
 * through claimThornHit.
 */
package org.welvenia.welvenia;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class WelveniaWildMobEntity extends Monster {
    /**
     * Phase codes stored in ACTION. They drive the state machine in customServerAiStep.
     */
    public static final int IDLE = 0, WINDUP = 1, STRIKE = 2, RECOVER = 3;
    /**
     * The current phase, synced so clients can read it through action().
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(WelveniaWildMobEntity.class, EntityDataSerializers.INT);
    /**
     * Ticks left in the current phase, synced for clients through actionTicks().
     */
    private static final EntityDataAccessor<Integer> TICKS = SynchedEntityData.defineId(WelveniaWildMobEntity.class, EntityDataSerializers.INT);
    /**
     * remaining counts down the current phase. cooldown must reach 0 before a new windup can
     * start, and its initial 35 makes a fresh mob wait 35 ticks before its first attack.
     */
    private int remaining, cooldown = 35;
    /**
     * origin is where the mob stood when the windup began. aim is the target point at 55% of the
     * target's height. direction is the flattened unit vector from origin to aim. The defaults
     * apply only until the first windup.
     */
    private Vec3 origin = Vec3.ZERO, direction = new Vec3(0, 0, 1), aim = Vec3.ZERO;
    /**
     * UUIDs already damaged in the current attack. It is cleared only when a new windup begins.
     */
    private final Set<UUID> hit = new HashSet<>();

    public WelveniaWildMobEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setCanPickUpLoot(false);
    }

    /**
     * Any entity type not listed here falls through to MIRROR.
     */
    public WelveniaWildMobRoster kind() {
        if (getType() == Welvenia.MOSSBACK_SPRIGGAN_ENTITY.get()) return WelveniaWildMobRoster.MOSSBACK;
        if (getType() == Welvenia.CRYSTALBACK_CRAB_ENTITY.get()) return WelveniaWildMobRoster.CRYSTALBACK;
        if (getType() == Welvenia.BRIAR_SPITTER_ENTITY.get()) return WelveniaWildMobRoster.BRIAR;
        if (getType() == Welvenia.CHAINBOUND_REVENANT_ENTITY.get()) return WelveniaWildMobRoster.CHAINBOUND;
        if (getType() == Welvenia.FROSTHORN_RAM_ENTITY.get()) return WelveniaWildMobRoster.FROSTHORN;
        return WelveniaWildMobRoster.MIRROR;
    }

    /**
     * Knockback resistance is 0.35 for CRYSTALBACK, 0.2 for CHAINBOUND and 0 for every other
     * roster.
     */
    public static AttributeSupplier.Builder attributes(WelveniaWildMobRoster roster) {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, roster.health)
            .add(Attributes.ATTACK_DAMAGE, roster.damage)
            .add(Attributes.MOVEMENT_SPEED, roster.speed)
            .add(Attributes.ARMOR, roster.armor)
            .add(Attributes.FOLLOW_RANGE, 24.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, roster == WelveniaWildMobRoster.CRYSTALBACK ? 0.35 : roster == WelveniaWildMobRoster.CHAINBOUND ? 0.2 : 0.0);
    }

    public static boolean spawnRules(EntityType<WelveniaWildMobEntity> type, ServerLevelAccessor accessor,
            EntitySpawnReason reason, BlockPos pos, RandomSource source) {
        // When natural() rejects this reason's name, the spawn is allowed without any of the
        // checks below.
        if (!WelveniaTownSpawnPolicy.natural(reason.name())) return true;
        if (!Monster.checkMonsterSpawnRules(type, accessor, reason, pos, source)) return false;
        // CRYSTALBACK spawns naturally only at Y 48 or lower where the sky cannot be seen. MIRROR
        // spawns only at Y 60 or higher.
        if (type == Welvenia.CRYSTALBACK_CRAB_ENTITY.get())
            return pos.getY() <= 48 && !accessor.canSeeSky(pos);
        if (type == Welvenia.MIRROR_SHARDLING_ENTITY.get()) return pos.getY() >= 60;
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, IDLE);
        builder.define(TICKS, 0);
    }

    @Override
    protected void registerGoals() {
        // No melee goal is registered. Chasing the target and attacking both happen in
        // customServerAiStep.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.75));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public int action() { return entityData.get(ACTION); }
    public int actionTicks() { return entityData.get(TICKS); }

    public int getRewardExp() { return kind().experience; }

    /**
     * The foe test runs first, so a non-foe is never recorded. add() returns false for a UUID
     * already hit this attack, which makes the three bolts of one volley damage a victim at most
     * once.
     */
    boolean claimThornHit(LivingEntity entity) { return foe(entity) && hit.add(entity.getUUID()); }

    public Item material() {
        return switch (kind()) {
            case MOSSBACK -> Welvenia.LIVING_BARK.get();
            case CRYSTALBACK -> Welvenia.CAVERN_CRYSTAL.get();
            case BRIAR -> Welvenia.BRIAR_NEEDLE.get();
            case CHAINBOUND -> Welvenia.BINDING_CHAIN.get();
            case FROSTHORN -> Welvenia.FROST_HORN_FRAGMENT.get();
            case MIRROR -> Welvenia.MIRROR_DUST.get();
        };
    }

    /**
     * Changing phase always halts pathing and resyncs both values, so clients see the new phase on
     * the same tick.
     */
    private void phase(int newAction, int newRemaining) {
        remaining = newRemaining;
        entityData.set(ACTION, newAction);
        entityData.set(TICKS, newRemaining);
        getNavigation().stop();
    }

    private void faceLocked() {
        // Converts atan2's math angle to the game's yaw. For direction (0, 0, 1), atan2 gives 90
        // degrees, and 90 − 90 = 0, which faces +Z.
        float yaw = (float)(Math.atan2(direction.z, direction.x) * 180.0 / Math.PI) - 90.0F;
        setYRot(yaw); yBodyRot = yaw; yHeadRot = yaw;
        // Looks at a point 8 blocks ahead of origin, not at the target, so the head stays on the
        // locked line.
        getLookControl().setLookAt(origin.x + direction.x * 8.0, origin.y + getEyeHeight(), origin.z + direction.z * 8.0, 360.0F, 360.0F);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Dead, no-AI and necromancer-soldier mobs skip the attack cycle entirely. Only the base
        // AI runs for them.
        if (!isAlive() || isNoAi() || WelveniaSkills.isNecromancerSoldier(this)) return;
        // Counts down on every tick that passes the guard, even during an attack, but it only
        // gates starting from IDLE.
        if (cooldown > 0) cooldown--;
        LivingEntity target = getTarget();
        // Losing a valid target aborts any attack in progress. The mob returns to IDLE with a
        // 35-tick cooldown and its horizontal motion zeroed.
        if (target == null || !target.isAlive() || target.level() != level
                || target instanceof Player p && (p.isCreative() || p.isSpectator())) {
            if (action() != IDLE) { phase(IDLE, 0); cooldown = 35; setDeltaMovement(0, getDeltaMovement().y, 0); }
            setAggressive(false);
            return;
        }
        setAggressive(true);
        WelveniaWildMobRoster roster = kind();
        if (action() == IDLE) {
            getLookControl().setLookAt(target, 25.0F, 25.0F);
            // Range is compared squared to avoid a square root. For range 4, a target must be
            // within 16 squared blocks.
            if (cooldown == 0 && distanceToSqr(target) <= roster.range * roster.range && hasLineOfSight(target)) {
                origin = position();
                aim = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
                // When the target is straight above or below, the flattened vector has almost no
                // length. The check on the next line then falls back to +Z.
                direction = aim.subtract(origin).multiply(1, 0, 1).normalize();
                if (direction.lengthSqr() < 0.01) direction = new Vec3(0, 0, 1);
                hit.clear();
                phase(WINDUP, roster.warning);
                faceLocked();
                playSound(roster == WelveniaWildMobRoster.CRYSTALBACK ? SoundEvents.AMETHYST_BLOCK_CHIME
                    : roster == WelveniaWildMobRoster.CHAINBOUND ? SoundEvents.CHAIN_PLACE : SoundEvents.STRAY_AMBIENT,
                    0.6F, roster == WelveniaWildMobRoster.MOSSBACK ? 0.6F : 1.1F);
            } else {
                // BRIAR keeps to 7 blocks and MIRROR to 6 while it can see the target. The 0 for
                // the other variants means they always chase.
                double tooClose = roster == WelveniaWildMobRoster.BRIAR ? 7 : roster == WelveniaWildMobRoster.MIRROR ? 6 : 0;
                if (tooClose > 0 && distanceToSqr(target) < tooClose * tooClose && hasLineOfSight(target)) getNavigation().stop();
                else getNavigation().moveTo(target, 1.0);
            }
            return;
        }
        // Hold position and the locked facing while the attack plays out.
        getNavigation().stop();
        faceLocked();
        // Horizontal motion keeps only 20% each tick, so pushes barely shift the mob while it
        // attacks.
        setDeltaMovement(getDeltaMovement().multiply(0.2, 1.0, 0.2));
        // Being moved more than 2 blocks (4 squared) from origin during the windup skips the
        // strike and goes straight to recovery.
        if (action() == WINDUP && position().distanceToSqr(origin) > 4.0) {
            phase(RECOVER, roster.recovery);
            return;
        }
        if (action() == WINDUP) {
            // The check runs before the decrement. With warning 20, markers appear at remaining
            // 18, 15, 12, 9, 6 and 3.
            if (remaining % 3 == 0) warning(level);
            // The first attack fires on the same tick the strike phase begins.
            if (--remaining <= 0) { phase(STRIKE, roster == WelveniaWildMobRoster.FROSTHORN ? 12 : 10); attack(level); }
        } else if (action() == STRIKE) {
            // With remaining 12, FROSTHORN attacks again at 12, 9, 6 and 3, five calls in all. The
            // hit set stops repeat damage, so later calls only catch foes newly inside the cone.
            if (roster == WelveniaWildMobRoster.FROSTHORN && remaining % 3 == 0) attack(level);
            if (--remaining <= 0) phase(RECOVER, roster.recovery);
        } else if (--remaining <= 0) { phase(IDLE, 0); cooldown = roster.cooldown; }
        // Clamped so clients never read a negative tick count.
        entityData.set(TICKS, Math.max(0, remaining));
    }

    private boolean foe(LivingEntity entity) {
        // Foes are the current target, any survival-mode player or a necromancer soldier. Other
        // mobs are left alone unless targeted, and allies never count.
        return entity != this && entity.isAlive() && !isAlliedTo(entity) && (entity == getTarget()
            || entity instanceof Player p && !p.isCreative() && !p.isSpectator()
            || WelveniaSkills.isNecromancerSoldier(entity));
    }

    /**
     * When from is a horizontal unit vector, this is the cosine of the horizontal angle between
     * the two vectors. A purely vertical `to` normalizes to zero and gives 0.
     */
    private static double planarDot(Vec3 from, Vec3 to) { return from.dot(to.multiply(1, 0, 1).normalize()); }

    /**
     * Tests a point against the area locked at windup: within 2.25 blocks vertically of origin and
     * within range horizontally. Cones have half-angles of 55° (MOSSBACK), 85° (CRYSTALBACK) and
     * 34° (FROSTHORN), and anything within 0.5 blocks always counts. CHAINBOUND is a full ring
     * from 1.35 out to range. BRIAR and MIRROR never match because they use projectiles or a beam.
     */
    private boolean inside(Vec3 pos) {
        WelveniaWildMobRoster roster = kind();
        Vec3 offset = pos.subtract(origin);
        double distance = offset.horizontalDistance();
        if (Math.abs(offset.y) > 2.25 || distance > roster.range) return false;
        return switch (roster) {
            case MOSSBACK -> distance < 0.5 || planarDot(direction, offset) >= Math.cos(Math.toRadians(55.0));
            case CRYSTALBACK -> distance < 0.5 || planarDot(direction, offset) >= Math.cos(Math.toRadians(85.0));
            case CHAINBOUND -> distance >= 1.35;
            // cos 34° ≈ 0.83, so a foe 45° off the axis (cos ≈ 0.71) is outside.
            case FROSTHORN -> distance < 0.5 || planarDot(direction, offset) >= Math.cos(Math.toRadians(34.0));
            default -> false;
        };
    }

    /**
     * Draws the same shapes that inside() tests, centred on origin. BRIAR only puffs particles
     * over its head, and MIRROR previews its beam path.
     */
    private void warning(ServerLevel level) {
        WelveniaWildMobRoster roster = kind();
        if (roster == WelveniaWildMobRoster.BRIAR) {
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + 1.1, getZ(), 5, 0.25, 0.18, 0.25, 0.01);
            return;
        }
        if (roster == WelveniaWildMobRoster.MIRROR) { beam(level, false); return; }
        SimpleParticleType type = roster == WelveniaWildMobRoster.FROSTHORN ? ParticleTypes.SNOWFLAKE
            : roster == WelveniaWildMobRoster.CRYSTALBACK ? ParticleTypes.END_ROD
            : ParticleTypes.CRIT;
        // CHAINBOUND uses a half-angle of π, so its arc becomes a full circle.
        double half = roster == WelveniaWildMobRoster.CHAINBOUND ? Math.PI
            : Math.toRadians(roster == WelveniaWildMobRoster.MOSSBACK ? 55 : roster == WelveniaWildMobRoster.CRYSTALBACK ? 85 : 34);
        double yaw = Math.atan2(direction.z, direction.x);
        // The loop is inclusive, so it draws 19 arc points, or 31 for CHAINBOUND, whose first and
        // last points coincide.
        int count = roster == WelveniaWildMobRoster.CHAINBOUND ? 30 : 18;
        for (int index = 0; index <= count; index++) {
            double angle = yaw - half + (half * 2.0 * index / count);
            level.sendParticles(type, origin.x + Math.cos(angle) * roster.range, origin.y + 0.16,
                origin.z + Math.sin(angle) * roster.range, 1, 0, 0, 0, 0);
            // Every other point also marks the inner radius, 1.35, where the ring's safe centre
            // ends.
            if (roster == WelveniaWildMobRoster.CHAINBOUND && index % 2 == 0)
                level.sendParticles(type, origin.x + Math.cos(angle) * 1.35, origin.y + 0.16,
                    origin.z + Math.sin(angle) * 1.35, 1, 0, 0, 0, 0);
        }
        if (roster == WelveniaWildMobRoster.CHAINBOUND) return;
        // Cones also get their two edge lines, from 0.5 blocks outward in steps of 0.65.
        for (int side : new int[]{-1, 1})
            for (double d = 0.5; d < roster.range; d += 0.65) {
                double angle = yaw + half * side;
                level.sendParticles(type, origin.x + Math.cos(angle) * d, origin.y + 0.16,
                    origin.z + Math.sin(angle) * d, 1, 0, 0, 0, 0);
            }
    }

    private void attack(ServerLevel level) {
        WelveniaWildMobRoster roster = kind();
        if (roster == WelveniaWildMobRoster.BRIAR) { volley(level); return; }
        if (roster == WelveniaWildMobRoster.MIRROR) { beam(level, true); return; }
        level.playSound(null, blockPosition(), roster == WelveniaWildMobRoster.CHAINBOUND
            ? SoundEvents.CHAIN_HIT : SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 0.75F, 0.8F);
        // The search box is grown around the mob's current box, not origin, by range + 1
        // horizontally and 3 vertically. inside() then measures each candidate from origin.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(roster.range + 1.0, 3.0, roster.range + 1.0), this::foe)) {
            // Recording the UUID before hurtServer counts the target as hit even if the damage is
            // refused.
            if (inside(target.position()) && !hit.contains(target.getUUID()) && hasLineOfSight(target)) {
                hit.add(target.getUUID());
                if (target.hurtServer(level, damageSources().mobAttack(this), roster.damage)) {
                    if (roster == WelveniaWildMobRoster.FROSTHORN)
                        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 45, 0), this);
                    if (roster == WelveniaWildMobRoster.MOSSBACK)
                        target.knockback(0.45, -direction.x, -direction.z, damageSources().mobAttack(this), roster.damage, false);
                }
            }
        }
        if (roster == WelveniaWildMobRoster.FROSTHORN) {
            for (double d = 0.6; d < roster.range; d += 0.5)
                level.sendParticles(ParticleTypes.SNOWFLAKE, origin.x + direction.x * d, origin.y + 0.8,
                    origin.z + direction.z * d, 5, d * 0.25, 0.3, d * 0.25, 0.015);
        } else level.sendParticles(roster == WelveniaWildMobRoster.CRYSTALBACK ? ParticleTypes.END_ROD : ParticleTypes.CRIT,
            getX() + direction.x * 2, getY() + 0.6, getZ() + direction.z * 2, 22, 1.0, 0.5, 1.0, 0.03);
    }

    private void volley(ServerLevel level) {
        // Bolts leave 1.05 blocks above origin, aimed at the locked aim point rather than the
        // target's current position.
        Vec3 muzzle = origin.add(0.0, 1.05, 0.0), forward = aim.subtract(muzzle).normalize();
        // Three bolts spread by ±0.16 radians, about 9°, around the centre shot.
        for (double yaw : new double[]{-0.16, 0.0, 0.16}) {
            WelveniaWildThornBoltEntity bolt = Welvenia.WILD_THORN_BOLT_ENTITY.get()
                .create(level, EntitySpawnReason.MOB_SUMMONED);
            if (bolt == null) continue;
            // The owner supplies both the bolt's foe rules and the shared hit set.
            bolt.setOwner(this);
            bolt.setPos(muzzle);
            bolt.setNoGravity(true);
            Vec3 shot = forward.yRot((float) yaw);
            bolt.shoot(shot.x, shot.y, shot.z, 0.5F, 0);
            level.addFreshEntity(bolt);
        }
        playSound(SoundEvents.SNOW_GOLEM_SHOOT, 0.8F, 0.75F);
    }

    /**
     * Used twice: as the windup preview with sparse sparks (strike false) and as the damaging beam
     * (strike true).
     */
    private void beam(ServerLevel level, boolean strike) {
        Vec3 start = origin.add(0, 1.05, 0), dir = aim.subtract(start).normalize();
        Vec3 end = start.add(dir.scale(kind().range));
        // The beam is cut short at the first solid block. Fluids do not stop it.
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) end = hit.getLocation();
        double distance = start.distanceTo(end);
        for (double d = 0; d <= distance; d += strike ? 0.3 : 0.7) {
            Vec3 point = start.add(dir.scale(d));
            level.sendParticles(strike ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK,
                point.x, point.y, point.z, strike ? 2 : 1, strike ? 0.1 : 0, strike ? 0.1 : 0, strike ? 0.1 : 0, 0);
        }
        if (!strike) return;
        playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.85F, 1.3F);
        // this.hit is the per-attack set. The local hit is the block clip result.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(0.5), this::foe))
            if (this.hit.add(target.getUUID()) && hasLineOfSight(target) && target.getBoundingBox().inflate(0.25).clip(start, end).isPresent())
                target.hurtServer(level, damageSources().indirectMagic(this, this), kind().damage);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // The extra drop needs a recent player hit and never comes from a necromancer soldier. It
        // gives 1 or 2 of the variant's material.
        if (!recentlyHit || WelveniaSkills.isNecromancerSoldier(this)) return;
        spawnAtLocation(level, new ItemStack(material(), 1 + random.nextInt(2)));
    }

    @Override protected SoundEvent getAmbientSound() {
        return switch (kind()) {
            case MOSSBACK -> SoundEvents.IRON_GOLEM_STEP;
            case CRYSTALBACK -> SoundEvents.SPIDER_AMBIENT;
            case BRIAR -> SoundEvents.SNIFFER_IDLE;
            case CHAINBOUND -> SoundEvents.STRAY_AMBIENT;
            case FROSTHORN -> SoundEvents.GOAT_AMBIENT;
            case MIRROR -> SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM;
        };
    }
    @Override protected SoundEvent getHurtSound(DamageSource source) {
        return kind() == WelveniaWildMobRoster.FROSTHORN ? SoundEvents.GOAT_HURT : SoundEvents.IRON_GOLEM_HURT;
    }
    @Override protected SoundEvent getDeathSound() {
        return kind() == WelveniaWildMobRoster.FROSTHORN ? SoundEvents.GOAT_DEATH : SoundEvents.IRON_GOLEM_DEATH;
    }
}
