/*
 * Defines a hostile spectral mob with five variants that attacks players from range with a timed
 * set of actions instead of a melee goal. The variant is kept in synced entity data and saved to
 * disk, and initialize() applies per-variant attributes the first time the server AI ticks. Each
 * server AI step counts down three cooldowns, then either advances the running action or picks a
 * new action by distance, line of sight and health. Actions go through synced ACTION, ACTION_TICKS
 * and ACTION_DURATION values, so clients see the same countdown. Death adds a one-time particle
 * burst with small area damage, and extra loot rolls are added on top of the normal drops.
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

public final class WelveniaVillageWraithEntity extends Monster {
    /**
     * Action ids stored in the ACTION entry; IDLE means no action is running and normal movement
     * logic applies.
     */
    public static final int IDLE = 0;
    public static final int BOLT = 1;
    public static final int WAIL = 2;
    public static final int SHIFT = 3;
    /**
     * VARIANT holds -1 until a variant is assigned, and 0..4 after that. The three action entries
     * together describe the current action and how many ticks it has left.
     */
    private static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.defineId(WelveniaVillageWraithEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(WelveniaVillageWraithEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_TICKS = SynchedEntityData.defineId(WelveniaVillageWraithEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_DURATION = SynchedEntityData.defineId(WelveniaVillageWraithEntity.class, EntityDataSerializers.INT);

    private boolean initialized;
    /**
     * Starting values delay the first bolt by 25 ticks, the first wail by 120 and the first shift
     * by 100 after spawn or load, because these fields are not saved.
     */
    private int attackCooldown = 25;
    private int howlCooldown = 120;
    private int shiftCooldown = 100;
    /**
     * Counts the attacks that have started and decides which one becomes a wail; it is not saved.
     */
    private int attacks;
    private boolean deathBurstDone;

    public WelveniaVillageWraithEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.setCanPickUpLoot(false);
        this.xpReward = 14;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VARIANT, -1).define(ACTION, IDLE).define(ACTION_TICKS, 0).define(ACTION_DURATION, 1);
    }

    /**
     * Reports 0 while the variant is still the unassigned -1, so callers always get a value from 0
     * to 4.
     */
    public int getWraithVariant() { return Math.max(0, this.entityData.get(VARIANT)); }
    public int getWraithAction() { return this.entityData.get(ACTION); }
    public int getWraithActionTicks() { return this.entityData.get(ACTION_TICKS); }
    /**
     * Never reports less than 1, even if a duration of 0 were stored.
     */
    public int getWraithActionDuration() { return Math.max(1, this.entityData.get(ACTION_DURATION)); }
    /**
     * Clamps the value to 0..4 and clears the initialized flag so attributes are reapplied right
     * away. For example, 9 becomes variant 4 with 28 max health.
     */
    public void setWraithVariant(int variant) { this.entityData.set(VARIANT, Math.max(0, Math.min(4, variant))); this.initialized = false; this.initialize(); }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Writes the raw value, so a mob saved before initialize() ran stores -1 and rolls its
        // variant again from its UUID after loading.
        output.putInt("WraithVariant", this.entityData.get(VARIANT));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.entityData.set(VARIANT, input.getIntOr("WraithVariant", -1));
    }

    /**
     * Missing attribute instances are skipped silently instead of failing.
     */
    private void setAttribute(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Runs once per instance unless setWraithVariant resets the flag. It assigns a variant if none
     * is set, then sets base attributes from it.
     */
    private void initialize() {
        if (this.initialized) {
            return;
        }
        if (this.entityData.get(VARIANT) < 0) {
            // Unassigned variant: pick one deterministically from the UUID
            int roll = Math.floorMod(this.getUUID().hashCode(), 100);
            this.entityData.set(VARIANT, roll < 4 ? 4 : roll < 23 ? 1 : roll < 38 ? 2 : roll < 55 ? 3 : 0);
        }
        this.initialized = true;
        int variant = this.getWraithVariant();
        // Health is read before max health changes. A mob at full health gets refilled to the new
        // maximum (20 becomes 28 for variant 4), while a hurt mob keeps its health and is only
        // clamped down if it is above the new cap.
        boolean wasFull = this.getHealth() >= this.getMaxHealth() - 0.1F;
        this.setAttribute(Attributes.MAX_HEALTH, variant == 4 ? 28.0D : 20.0D);
        this.setAttribute(Attributes.MOVEMENT_SPEED, variant == 1 ? 0.275D : 0.23D);
        this.setAttribute(Attributes.ATTACK_DAMAGE, variant == 2 ? 6.0D : 4.0D);
        this.setAttribute(Attributes.FOLLOW_RANGE, 26.0D);
        this.setAttribute(Attributes.KNOCKBACK_RESISTANCE, 0.2D);
        this.setAttribute(Attributes.ARMOR, variant == 4 ? 2.0D : 0.0D);
        if (wasFull) {
            this.setHealth(this.getMaxHealth());
        } else if (this.getHealth() > this.getMaxHealth()) {
            this.setHealth(this.getMaxHealth());
        }
    }

    /**
     * No attack goal is registered; customServerAiStep handles approaching, retreating and every
     * attack itself.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.74D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 15.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // true requires line of sight before a player is picked as a target.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * A null entity fails the instanceof check, so a missing target counts as invalid.
     */
    private static boolean valid(LivingEntity entity) {
        return entity instanceof Player player && player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    /**
     * Starts the countdown at the full duration. customServerAiStep lowers ACTION_TICKS by one
     * each step until the action ends.
     */
    private void begin(int action, int duration) {
        this.entityData.set(ACTION, action);
        this.entityData.set(ACTION_DURATION, duration);
        this.entityData.set(ACTION_TICKS, duration);
    }

    /**
     * Emits dust tinted by variant around chest height. count and spread control how large the
     * effect is.
     */
    private void soulDust(ServerLevel level, int count, double spread) {
        int color = switch (this.getWraithVariant()) {
            case 1 -> 0x8DBCA3;
            case 2 -> 0xE37272;
            case 3 -> 0x85B9F6;
            case 4 -> 0xC68BEE;
            default -> 0x9FCCD8;
        };
        level.sendParticles(new DustParticleOptions(color, 1.0F), this.getX(), this.getY() + 1.2D, this.getZ(), count, spread, 0.55D, spread, 0.015D);
    }

    private void soulBolt(ServerLevel level, LivingEntity target) {
        // Checked again at the moment the bolt fires, because the target may have left the
        // 13-block range or moved behind cover during the wind-up.
        if (!valid(target) || this.distanceToSqr(target) > 169.0D || !this.hasLineOfSight(target)) {
            return;
        }
        Vec3 from = this.position().add(0.0D, 1.32D, 0.0D);
        Vec3 to = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() > 0.01D) {
            // Nineteen evenly spaced flame particles, at fractions 0/18 through 18/18, trace the
            // line from the wraith to the target. The line is skipped when the two points almost
            // coincide.
            for (int i = 0; i <= 18; i++) {
                Vec3 point = from.add(delta.scale(i / 18.0D));
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, point.x, point.y, point.z, 1, 0.04D, 0.04D, 0.04D, 0.0D);
            }
        }
        // Variants 2 and 4 deal 5 damage and the others deal 4.
        float damage = this.getWraithVariant() == 2 ? 5.0F : this.getWraithVariant() == 4 ? 5.0F : 4.0F;
        // Slowness is applied only when the hit lands; if hurtServer rejects the damage, no
        // slowness is given.
        if (target.hurtServer(level, WelveniaEnemyBalance.attributed(this.damageSources().magic(), this, this), damage)) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 45, 0));
        }
        level.playSound(null, this.blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 0.66F, 0.68F);
    }

    private void terrorWail(ServerLevel level, LivingEntity target) {
        // The wail reaches only 7 blocks (49 squared) and needs line of sight at the moment it
        // fires.
        if (!valid(target) || this.distanceToSqr(target) > 49.0D || !this.hasLineOfSight(target)) {
            return;
        }
        // Effect duration in ticks: 100 for variants 2 and 4, otherwise 65.
        int duration = this.getWraithVariant() == 2 || this.getWraithVariant() == 4
                ? 100
                : 65;
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, duration, 0));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, duration, 0));
        this.soulDust(level, 32, 2.2D);
        level.sendParticles(ParticleTypes.SOUL, target.getX(), target.getY() + 1.0D, target.getZ(), 15, 0.6D, 0.65D, 0.6D, 0.04D);
        level.playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 0.38F, 1.65F);
    }

    /**
     * Tries to blink to a random spot 3.3 to 5.6 blocks from the target. If all ten tries fail,
     * nothing happens, but the shift cooldown has already been spent.
     */
    private void spectralShift(ServerLevel level, LivingEntity target) {
        if (!valid(target)) {
            return;
        }
        Vec3 origin = this.position();
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = this.random.nextDouble() * Math.PI * 2.0D;
            double distance = 3.3D + this.random.nextDouble() * 2.3D;
            int x = (int) Math.floor(target.getX() + Math.cos(angle) * distance);
            int z = (int) Math.floor(target.getZ() + Math.sin(angle) * distance);
            // The probe uses the wraith's own Y; the heightmap lookup then finds the surface
            // column at that x/z.
            BlockPos probe = new BlockPos(x, this.blockPosition().getY(), z);
            // Unloaded chunks are skipped so the probe never loads them.
            if (!level.hasChunkAt(probe)) {
                continue;
            }
            BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, probe);
            // Rejects spots more than 3 blocks above or below the wraith's current block.
            if (Math.abs(ground.getY() - this.blockPosition().getY()) > 3) {
                continue;
            }
            net.minecraft.world.level.block.state.BlockState floor = level.getBlockState(ground);
            // Both the landing block and the block above it must have no collision shape, which
            // leaves a two-block-high gap for the body.
            if (floor.getCollisionShape(level, ground).isEmpty() && level.getBlockState(ground.above()).getCollisionShape(level, ground.above()).isEmpty()) {
                this.teleportTo(ground.getX() + 0.5D, ground.getY(), ground.getZ() + 0.5D);
                level.sendParticles(ParticleTypes.SOUL, origin.x, origin.y + 1.0D, origin.z, 26, 0.30D, 0.60D, 0.30D, 0.05D);
                this.soulDust(level, 18, 0.45D);
                level.playSound(null, this.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.35F, 1.38F);
                return;
            }
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Attributes are applied here, on the first AI step, so that a variant loaded from save
        // data is known before initialize() runs.
        this.initialize();
        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }
        if (this.howlCooldown > 0) {
            this.howlCooldown--;
        }
        if (this.shiftCooldown > 0) {
            this.shiftCooldown--;
        }
        if (this.tickCount % 14 == 0) {
            this.soulDust(level, 2, 0.33D);
        }

        LivingEntity target = this.getTarget();
        // 900 is 30 blocks squared. A target that is too far away or no longer valid is dropped,
        // and any running action is cancelled.
        if (!valid(target) || this.distanceToSqr(target) > 900.0D) {
            this.setTarget(null);
            this.setAggressive(false);
            if (this.getWraithAction() != IDLE) {
                this.begin(IDLE, 1);
            }
            return;
        }

        this.setAggressive(true);
        this.getLookControl().setLookAt(target, 48.0F, 34.0F);
        int action = this.getWraithAction();
        // While an action runs, the wraith stands still and skips target selection. ticks is the
        // value before this step's decrement.
        if (action != IDLE) {
            this.getNavigation().stop();
            int ticks = this.getWraithActionTicks();
            this.entityData.set(ACTION_TICKS, Math.max(0, ticks - 1));
            // Effects fire at set countdown values. A 21-tick bolt fires on its 17th step and a
            // 15-tick bolt on its 11th; a 27-tick wail and a 16-tick shift trigger when 7 ticks
            // remain.
            if (ticks == 5 && action == BOLT) {
                this.soulBolt(level, target);
            }
            if (ticks == 7 && action == WAIL) {
                this.terrorWail(level, target);
            }
            if (ticks == 7 && action == SHIFT) {
                this.spectralShift(level, target);
            }
            // The action ends on the step that reads 1, and the attack cooldown depends on which
            // action finished.
            if (ticks <= 1) {
                this.begin(IDLE, 1);
                this.attackCooldown = action == SHIFT ? 26 : action == WAIL ? 34 : 25;
            } else if (ticks % 5 == 0) {
                this.soulDust(level, action == WAIL ? 8 : 3, 0.65D);
            }
            return;
        }

        double distance = this.distanceToSqr(target);
        // Shift is checked first, so a hurt wraith (below 65% health) within 10 blocks blinks
        // before it would bolt or wail.
        if (this.shiftCooldown == 0 && distance < 100.0D && this.getHealth() < this.getMaxHealth() * 0.65F) {
            this.shiftCooldown = 160;
            this.begin(SHIFT, 16);
            return;
        }
        if (this.attackCooldown == 0 && distance <= 169.0D && this.hasLineOfSight(target)) {
            this.attacks++;
            // Only every third attack can be a wail, and only when the target is within 7 blocks
            // and the howl cooldown is over. For example, on attack 3 with the target 9 blocks
            // away it falls back to a bolt, and the next chance is attack 6.
            if (this.howlCooldown == 0 && distance <= 49.0D && this.attacks % 3 == 0) {
                this.howlCooldown = 130;
                this.begin(WAIL, 27);
            } else {
                this.begin(BOLT, this.getWraithVariant() == 1 ? 15 : 21);
            }
            level.playSound(null, this.blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 0.35F, 1.10F);
        } else if (distance < 25.0D) {
            Vec3 away = this.position().subtract(target.position());
            if (away.lengthSqr() > 0.01D) {
                Vec3 goal = this.position().add(away.normalize().scale(4.0D));
                this.getNavigation().moveTo(goal.x, goal.y, goal.z, 0.95D);
            }
        } else {
            if (distance > 64.0D) {
                this.getNavigation().moveTo(target, 1.0D);
            }
            else this.getNavigation().stop();
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // super.die may not mark the entity dead, and die can be called again, so the burst needs
        // dead set, runs once, and only on the server.
        if (!this.dead || this.deathBurstDone || !(this.level() instanceof ServerLevel level)) {
            return;
        }

        this.deathBurstDone = true;
        this.soulDust(level, 52, 1.0D);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, this.getX(), this.getY() + 1.1D, this.getZ(), 20, 0.90D, 0.65D, 0.90D, 0.06D);
        level.playSound(null, this.blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 0.90F, 0.55F);

        // The box inflated by 3 narrows the search, and the squared-distance check keeps only
        // players within 3 blocks of the wraith's position. Variant 4 deals 3 damage and the
        // others deal 2.
        for (Player player : level.getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(3.0D))) {
            if (!player.isCreative() && !player.isSpectator() && this.distanceToSqr(player) <= 9.0D && this.hasLineOfSight(player)) {
                player.hurtServer(level, WelveniaEnemyBalance.attributed(this.damageSources().magic(), this, this), this.getWraithVariant() == 4 ? 3.0F : 2.0F);
            }
        }
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // Two independent rolls: a 42% chance of one or two ash items and a 30% chance of one
        // cloth scrap, added to the standard drops.
        if (this.random.nextFloat() < 0.42F) {
            this.spawnAtLocation(level, new ItemStack(Welvenia.WRAITH_SOUL_ASH.get(), 1 + this.random.nextInt(2)));
        }
        if (this.random.nextFloat() < 0.30F) {
            this.spawnAtLocation(level, new ItemStack(Welvenia.OLD_CLOTH_SCRAP.get()));
        }
    }

    /**
     * Spawns a wraith on the surface 7 blocks ahead of the player horizontally. A negative variant
     * leaves it unassigned, so it is rolled from the UUID on the first AI step.
     */
    public static WelveniaVillageWraithEntity spawnTest(ServerPlayer player, int variant) {
        ServerLevel level = player.level();
        Vec3 facing = player.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        // When the player looks straight up or down, the flattened look vector is near zero, so +Z
        // is used instead to avoid normalizing a zero vector.
        if (facing.lengthSqr() < 0.001D) {
            facing = new Vec3(0.0D, 0.0D, 1.0D);
        }
        BlockPos target = BlockPos.containing(player.position().add(facing.normalize().scale(7.0D)));
        BlockPos spawn = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target);
        WelveniaVillageWraithEntity entity = new WelveniaVillageWraithEntity(Welvenia.VILLAGE_WRAITH_ENTITY.get(), level);
        entity.setPos(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D);
        if (variant >= 0) {
            entity.setWraithVariant(variant);
        }
        level.addFreshEntity(entity);
        return entity;
    }
}
