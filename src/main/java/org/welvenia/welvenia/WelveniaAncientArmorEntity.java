/*
 * A hostile armored monster with five variants (0 to 4), each with its own stats, particle tint,
 * on-hit effects and soul-core drop chance. The variant lives in synced entity data, is saved
 * under "Variant", and uses -1 to mean unset; initialize() rolls an unset variant from the UUID
 * and then applies attributes. Each server tick, customServerAiStep counts down cooldowns and
 * chooses a slash, sweep or charge, or chases the target. While an action runs, it counts
 * ACTION_TICKS down and fires the hit on one fixed remaining-tick value. spawnTest places one on
 * the ground seven blocks in front of a player.
 */
package org.welvenia.welvenia;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class WelveniaAncientArmorEntity extends Monster {
    /**
     * Action ids stored in ACTION; IDLE is the only state in which the AI may start a new action
     * or move toward the target.
     */
    public static final int IDLE = 0;
    public static final int SLASH = 1;
    public static final int SWEEP = 2;
    public static final int CHARGE = 3;

    /**
     * VARIANT defaults to -1 (unset) until initialize rolls it; setArmorVariant clamps any
     * explicit value into 0..4.
     */
    private static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.defineId(WelveniaAncientArmorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(WelveniaAncientArmorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_TICKS = SynchedEntityData.defineId(WelveniaAncientArmorEntity.class, EntityDataSerializers.INT);
    /**
     * ACTION_TICKS starts at ACTION_DURATION and counts down, and hits are keyed to the remaining
     * count, so a 20-tick slash lands when 6 remain, 14 ticks after it starts.
     */
    private static final EntityDataAccessor<Integer> ACTION_DURATION = SynchedEntityData.defineId(WelveniaAncientArmorEntity.class, EntityDataSerializers.INT);

    /**
     * Not saved, so a loaded entity starts with false and re-applies its variant's attributes on
     * its first AI step.
     */
    private boolean initialized;
    /**
     * Cooldowns are in server ticks; the starting values delay the first melee by at least 35
     * ticks and the first charge by 90.
     */
    private int attackCooldown = 35;
    private int sweepCooldown = 95;
    private int chargeCooldown = 90;
    /**
     * Counts melee starts; only every third start may become a sweep.
     */
    private int attacks;
    /**
     * Horizontal unit vector fixed when a charge begins, so the dash does not follow a target that
     * moves afterwards.
     */
    private Vec3 chargeDirection = Vec3.ZERO;

    public WelveniaAncientArmorEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setCanPickUpLoot(false);
        xpReward = 28;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VARIANT, -1);
        builder.define(ACTION, IDLE);
        builder.define(ACTION_TICKS, 0);
        builder.define(ACTION_DURATION, 1);
    }

    public int getArmorVariant() {
        // Reports an unset -1 as variant 0 until the real roll happens.
        return Math.max(0, entityData.get(VARIANT));
    }

    public int getArmorAction() {
        return entityData.get(ACTION);
    }

    public int getArmorActionTicks() {
        return entityData.get(ACTION_TICKS);
    }

    public int getArmorActionDuration() {
        // Never below 1, even if the synced value is 0.
        return Math.max(1, entityData.get(ACTION_DURATION));
    }

    /**
     * Clamps to 0..4 and forces initialize to run again, so attributes change at once; for
     * example, setArmorVariant(9) stores 4 and sets max health to 76.
     */
    public void setArmorVariant(int variant) {
        entityData.set(VARIANT, Math.max(0, Math.min(4, variant)));
        initialized = false;
        initialize();
    }

    /**
     * Does nothing if the entity has no instance of that attribute.
     */
    private void attribute(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    private void initialize() {
        if (initialized) {
            return;
        }
        if (entityData.get(VARIANT) < 0) {
            // Unset variant: pick one deterministically from the UUID
            int roll = Math.floorMod(getUUID().hashCode(), 100);
            // floorMod keeps the roll in 0..99 even for negative hashes: 0-3 gives 4 (4%), 4-26
            // gives 1 (23%), 27-48 gives 2 (22%), 49-67 gives 3 (19%), and 68-99 gives 0 (32%).
            entityData.set(VARIANT, roll < 4 ? 4 : roll < 27 ? 1 : roll < 49 ? 2 : roll < 68 ? 3 : 0);
        }
        initialized = true;
        int variant = getArmorVariant();
        // Checked before MAX_HEALTH changes: a mob at full health is raised to the new maximum
        // (for example, to 76 for variant 4), while a wounded one keeps its health and is only
        // clamped down if it exceeds the new maximum.
        boolean full = getHealth() >= getMaxHealth() - 0.1F;

        attribute(Attributes.MAX_HEALTH, variant == 4 ? 76.0 : 60.0);
        attribute(Attributes.ATTACK_DAMAGE, variant == 2 ? 10.0 : 8.0);
        attribute(Attributes.ARMOR, variant == 1 ? 14.0 : variant == 4 ? 13.0 : 10.0);
        attribute(Attributes.MOVEMENT_SPEED, variant == 1 ? 0.15 : variant == 2 ? 0.22 : 0.18);
        attribute(Attributes.FOLLOW_RANGE, 28.0);
        attribute(Attributes.KNOCKBACK_RESISTANCE, 0.83);

        if (full) {
            setHealth(getMaxHealth());
        } else if (getHealth() > getMaxHealth()) {
            setHealth(getMaxHealth());
        }
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Writes the raw value, so an entity saved before initialize ran stores -1 and rolls again
        // on load.
        output.putInt("Variant", entityData.get(VARIANT));
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing key yields -1, which makes initialize pick the variant from the UUID again.
        entityData.set(VARIANT, input.getIntOr("Variant", -1));
    }

    @Override
    protected void registerGoals() {
        // Only idle and movement goals are registered; attacks and chasing are driven by
        // customServerAiStep.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.58));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 14.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    private static boolean valid(LivingEntity entity) {
        // A null target fails the instanceof test, so it counts as invalid, as do non-players,
        // dead players, and players in creative or spectator mode.
        return entity instanceof Player player && player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    /**
     * Ticks start equal to duration and are counted down by customServerAiStep.
     */
    private void begin(int action, int duration) {
        entityData.set(ACTION, action);
        entityData.set(ACTION_DURATION, duration);
        entityData.set(ACTION_TICKS, duration);
    }

    private int tint() {
        return switch (getArmorVariant()) {
            case 1 -> 0x9BBCC8;
            case 2 -> 0xE15436;
            case 3 -> 0x79DEFF;
            case 4 -> 0xA957EB;
            default -> 0x5AA8F0;
        };
    }

    private void dust(ServerLevel level, int count, double spread) {
        // Spawns tinted dust at chest height, with the given spread on x and z, a fixed 0.6 on y,
        // and speed 0.035.
        level.sendParticles(new DustParticleOptions(tint(), 1.0F), getX(), getY() + 1.1, getZ(), count, spread, 0.6, spread, 0.035);
    }

    /**
     * Requires a valid target within range and in line of sight, and horizontally no more than
     * about 96 degrees from the look direction, since the dot product must exceed -0.1.
     */
    private boolean inArc(LivingEntity target, double range) {
        if (!valid(target) || distanceToSqr(target) > range * range || !hasLineOfSight(target)) {
            return false;
        }

        Vec3 toTarget = target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
        Vec3 look = getLookAngle().multiply(1.0, 0.0, 1.0);

        // A near-zero horizontal vector, such as a target directly above or a look straight up or
        // down, counts as inside the arc.
        return toTarget.lengthSqr() < 0.01
                || look.lengthSqr() < 0.01
                || toTarget.normalize().dot(look.normalize()) > -0.1;
    }

    private void applySwordHit(ServerLevel level, LivingEntity target, float multiplier) {
        // For example, a variant 2 sweep deals 10 * 0.78 = 7.8 damage.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier;

        // Effects and knockback are applied only if the damage actually lands.
        if (target.hurtServer(level, damageSources().mobAttack(this), damage)) {
            if (getArmorVariant() == 3) {
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 65, 0));
            }

            if (getArmorVariant() == 2) {
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 55, 0));
            }

            Vec3 away = target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
            // Skips knockback when the two are almost stacked, because the horizontal direction
            // would then be meaningless.
            if (away.lengthSqr() > 0.02) {
                Vec3 direction = away.normalize();
                target.push(direction.x * 0.55, 0.16, direction.z * 0.55);
            }
        }
    }

    private void swordSlash(ServerLevel level, LivingEntity target) {
        dust(level, 18, 1.1);
        level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.0F, 0.7F);
        // The slash reaches 2.8 blocks and only hits the current target.
        if (inArc(target, 2.8)) {
            applySwordHit(level, target, 1.0F);
        }
    }

    private void swordSweep(ServerLevel level) {
        dust(level, 42, 2.35);
        level.sendParticles(ParticleTypes.CRIT, getX(), getY() + 1.0, getZ(), 18, 1.9, 0.35, 1.9, 0.08);
        level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.35F, 0.57F);

        // The inflated box only gathers candidates; the 9.0 squared-distance check limits hits to
        // 3 blocks. Every valid player in that radius is hit regardless of facing, not just the
        // target.
        for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(3.0))) {
            if (valid(player) && distanceToSqr(player) <= 9.0 && hasLineOfSight(player)) {
                applySwordHit(level, player, 0.78F);
            }
        }
    }

    private void chargeHit(ServerLevel level, LivingEntity target) {
        level.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 0.95F, 0.75F);
        dust(level, 24, 0.85);

        if (inArc(target, 3.0)) {
            applySwordHit(level, target, 1.1F);
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Runs every tick, but after the first call it returns at once through the initialized
        // flag.
        initialize();

        if (attackCooldown > 0) {
            attackCooldown--;
        }

        if (sweepCooldown > 0) {
            sweepCooldown--;
        }

        if (chargeCooldown > 0) {
            chargeCooldown--;
        }

        if (tickCount % 20 == 0) {
            level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1.3, getZ(), 1, 0.2, 0.3, 0.2, 0.006);
        }

        LivingEntity target = getTarget();
        // Drops a target beyond 32 blocks (1024 is 32 squared) and cancels any running action.
        if (!valid(target) || distanceToSqr(target) > 1024.0) {
            setTarget(null);
            setAggressive(false);

            if (getArmorAction() != IDLE) {
                begin(IDLE, 1);
            }

            return;
        }

        setAggressive(true);
        getLookControl().setLookAt(target, 35.0F, 24.0F);

        int action = getArmorAction();
        if (action != IDLE) {
            // The mob stands still during an action; only the charge dash sets its velocity
            // directly.
            getNavigation().stop();

            int ticks = getArmorActionTicks();
            // The decremented value is stored, but the checks below use the pre-decrement value in
            // ticks.
            entityData.set(ACTION_TICKS, Math.max(0, ticks - 1));

            // A 21-tick charge winds up while ticks go from 21 to 13, dashes for 6 ticks (12 to 7)
            // at 0.48 blocks per tick, covering about 2.9 blocks, and hits at 6.
            if (action == CHARGE && ticks >= 7 && ticks <= 12 && chargeDirection.lengthSqr() > 0.01) {
                setDeltaMovement(
                        chargeDirection.x * 0.48,
                        getDeltaMovement().y,
                        chargeDirection.z * 0.48
                );

                if (ticks % 2 == 0) {
                    dust(level, 7, 0.25);
                }
            }

            // A 20-tick slash hits after 14 ticks; variant 2's 16-tick slash hits after 10.
            if (ticks == 6 && action == SLASH) {
                swordSlash(level, target);
            }

            // The 27-tick sweep lands after 17 ticks.
            if (ticks == 10 && action == SWEEP) {
                swordSweep(level);
            }

            if (ticks == 6 && action == CHARGE) {
                chargeHit(level, target);
            }

            // The cooldown starts only once the action finishes: 17 ticks for variant 2, otherwise
            // 28.
            if (ticks <= 1) {
                begin(IDLE, 1);
                attackCooldown = getArmorVariant() == 2 ? 17 : 28;
            }

            return;
        }

        double distance = distanceToSqr(target);

        if (attackCooldown == 0 && distance <= 9.0 && hasLineOfSight(target)) {
            attacks++;

            // If the sweep is still on cooldown at the third attack, the next chance is the sixth,
            // because attacks keeps counting.
            if (sweepCooldown <= 0 && attacks % 3 == 0) {
                sweepCooldown = 145;
                begin(SWEEP, 27);
            } else {
                begin(SLASH, getArmorVariant() == 2 ? 16 : 20);
            }

            level.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_REPAIR, SoundSource.HOSTILE, 0.5F, 0.46F);
            dust(level, 8, 0.35);
            return;
        }

        // Charges only at 5 to 11 blocks (25 and 121 are squared distances), and only when the
        // melee cooldown has also reached 0.
        if (chargeCooldown <= 0 && attackCooldown == 0 && distance > 25.0 && distance < 121.0 && hasLineOfSight(target)) {
            chargeCooldown = 190;
            chargeDirection = target.position().subtract(position()).multiply(1.0, 0.0, 1.0).normalize();
            begin(CHARGE, 21);
            level.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_REPAIR, SoundSource.HOSTILE, 0.65F, 0.58F);
            dust(level, 10, 0.55);
            return;
        }

        // Closes in to 2 blocks and then stands; melee starts within 3 blocks once the cooldown
        // allows.
        if (distance > 4.0) {
            getNavigation().moveTo(target, 1.05);
        } else {
            getNavigation().stop();
        }
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource damageSource, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, damageSource, recentlyHit);

        // Each drop is rolled independently, and a fragment stack holds 1 or 2 items.
        if (random.nextFloat() < 0.4F) {
            spawnAtLocation(level, new ItemStack(Welvenia.ANCIENT_SWORD_FRAGMENT.get(), 1 + random.nextInt(2)));
        }

        if (random.nextFloat() < 0.35F) {
            spawnAtLocation(level, new ItemStack(Welvenia.RUSTED_ARMOR_FRAGMENT.get(), 1 + random.nextInt(2)));
        }

        // Variant 4 doubles the soul core chance, from 12% to 24%.
        if (random.nextFloat() < (getArmorVariant() == 4 ? 0.24F : 0.12F)) {
            spawnAtLocation(level, new ItemStack(Welvenia.ANCIENT_SOUL_CORE.get()));
        }
    }

    public static WelveniaAncientArmorEntity spawnTest(ServerPlayer player, int variant) {
        ServerLevel level = player.level();

        // Flattens the look vector; when the player looks straight up or down, it falls back to +Z
        // so normalize has a direction.
        Vec3 look = player.getLookAngle().multiply(1.0, 0.0, 1.0);
        if (look.lengthSqr() < 0.001) {
            look = new Vec3(0.0, 0.0, 1.0);
        }

        Vec3 position = player.position().add(look.normalize().scale(7.0));
        // Uses the top motion-blocking, non-leaf surface of that column, so the mob stands on the
        // ground rather than at the player's height.
        BlockPos blockPos = level.getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.containing(position)
        );

        WelveniaAncientArmorEntity entity = new WelveniaAncientArmorEntity(
                Welvenia.ANCIENT_ARMOR_ENTITY.get(),
                level
        );

        entity.setPos(blockPos.getX() + 0.5, blockPos.getY(), blockPos.getZ() + 0.5);
        // A negative variant leaves the entity unset, so its variant is rolled from the UUID on
        // its first AI step.
        if (variant >= 0) {
            entity.setArmorVariant(variant);
        }

        level.addFreshEntity(entity);
        return entity;
    }
}
