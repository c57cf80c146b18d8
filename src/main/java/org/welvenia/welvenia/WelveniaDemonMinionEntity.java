/*
 * Server-side AI for a spellcasting demon mob that keeps its distance from players and cycles
 * through timed actions. Each action is held in synced data as an action id, the ticks left and
 * the total duration, so clients can see it. customServerAiStep starts an action, counts it down,
 * fires its effect at a fixed remaining tick, then returns to IDLE with a cooldown. A variant from
 * 0 to 4 is either set explicitly or rolled once from the UUID, and it is saved with the entity.
 * The variant changes the mob's stats, the bolt's element and the particle colors; balance()
 * applies the stats on the first AI step.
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

public final class WelveniaDemonMinionEntity extends Monster {
    /**
     * Action ids stored in DATA_ACTION; while the action is IDLE the AI chooses a new action or
     * moves.
     */
    public static final int IDLE = 0;
    public static final int CAST = 1;
    public static final int CURSE = 2;
    public static final int SIPHON = 3;
    public static final int BLINK = 4;

    /**
     * Synced fields hold the current action id, the ticks left in it, its full length, and the
     * variant, which is -1 until one is chosen.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION = SynchedEntityData.defineId(WelveniaDemonMinionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TICKS = SynchedEntityData.defineId(WelveniaDemonMinionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_DURATION = SynchedEntityData.defineId(WelveniaDemonMinionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_VARIANT = SynchedEntityData.defineId(WelveniaDemonMinionEntity.class, EntityDataSerializers.INT);

    /**
     * balanced is set once attributes have been applied; variantSelected stops balance() from
     * rerolling a variant that was loaded or set.
     */
    private boolean balanced;
    private boolean variantSelected;
    /**
     * Both counters drop by one each AI step, so the first spell waits 34 ticks and blink is
     * unavailable for the first 140.
     */
    private int cooldown = 34;
    private int spellCount;
    private int blinkCooldown = 140;
    /**
     * Allows at most one successful blink per entity instance; addAdditionalSaveData does not
     * write this flag.
     */
    private boolean blinkUsed;

    public WelveniaDemonMinionEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setCanPickUpLoot(false);
        xpReward = 16;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A variant of -1 means none has been chosen yet.
        builder.define(DATA_ACTION, IDLE).define(DATA_TICKS, 0).define(DATA_DURATION, 1).define(DATA_VARIANT, -1);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Writes the raw synced value, so an unchosen -1 is saved as -1 and ignored on load.
        output.putInt("DemonVariant", entityData.get(DATA_VARIANT));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing or negative value leaves variantSelected false, so balance() later rolls the
        // variant from the UUID.
        int variant = input.getIntOr("DemonVariant", -1);
        if (variant >= 0) setDemonVariant(variant);
    }

    public int getDemonAction() { return entityData.get(DATA_ACTION); }
    public int getDemonTicks() { return entityData.get(DATA_TICKS); }
    public int getDemonDuration() { return entityData.get(DATA_DURATION); }
    /**
     * Clamps -1 to 0, so callers see variant 0 before a variant is chosen.
     */
    public int getDemonVariant() { return Math.max(0, entityData.get(DATA_VARIANT)); }

    public void setDemonVariant(int variant) {
        // Clamps into 0..4, e.g. 7 becomes 4 and -2 becomes 0. Attributes are reapplied here only
        // if balance() already ran; otherwise balance() applies them later.
        entityData.set(DATA_VARIANT, Math.max(0, Math.min(4, variant)));
        variantSelected = true;
        if (balanced) applyAttributes(true);
    }

    /**
     * A mob at full health before the change is refilled to the new maximum when fill is true,
     * e.g. 22/22 switching to variant 4 becomes 29/29. Otherwise health is only lowered if it
     * exceeds the new maximum. The 0.01 tolerance absorbs float rounding in the full-health check.
     */
    private void applyAttributes(boolean fill) {
        float old = getMaxHealth();
        boolean wasFull = getHealth() >= old - 0.01f;
        int v = getDemonVariant();
        attribute(Attributes.MAX_HEALTH, v == 4 ? 29.0 : 22.0);
        attribute(Attributes.ATTACK_DAMAGE, 6.0);
        attribute(Attributes.MOVEMENT_SPEED, v == 4 ? 0.29 : 0.25);
        attribute(Attributes.FOLLOW_RANGE, 28.0);
        attribute(Attributes.ARMOR, v == 4 ? 3.0 : 1.0);
        attribute(Attributes.KNOCKBACK_RESISTANCE, 0.10);
        if (wasFull && fill) {
            setHealth(getMaxHealth());
        } else if (getHealth() > getMaxHealth()) {
            setHealth(getMaxHealth());
        }
    }

    private void attribute(Holder<Attribute> attribute, double value) {
        // Attributes the entity lacks are skipped instead of failing.
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    private void balance() {
        if (!variantSelected) {
            variantSelected = true;
            // Variant derived deterministically from the UUID: 3% variant 4, 10% each for 1-3, rest variant 0
            int bucket = Math.floorMod(getUUID().hashCode(), 100);
            entityData.set(DATA_VARIANT, bucket < 3 ? 4 : bucket < 13 ? 1 : bucket < 23 ? 2 : bucket < 33 ? 3 : 0);
        }
        if (!balanced) {
            // The flag is set before applying the attributes so this block runs once per instance.
            balanced = true;
            applyAttributes(true);
        }
    }

    @Override
    protected void registerGoals() {
        // These goals cover only idle wandering and looking around; combat movement is driven
        // through the navigation in customServerAiStep.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.73));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 14.0f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Retaliation against attackers outranks seeking the nearest player, and that player must
        // be visible.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    private static boolean valid(LivingEntity entity) {
        // Only living players outside creative and spectator mode qualify; null and every other
        // entity fail, and customServerAiStep then drops the target.
        return entity instanceof Player player && player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    /**
     * Starts an action by setting its id and resetting the countdown to the full duration.
     */
    private void action(int id, int duration) {
        entityData.set(DATA_ACTION, id);
        entityData.set(DATA_DURATION, duration);
        entityData.set(DATA_TICKS, duration);
    }

    private int actionStep() {
        // Returns the count from before the decrement and stops at zero, so a 19-tick cast reports
        // 19, 18 and so on down to 1 on successive steps.
        int ticks = getDemonTicks();
        if (ticks > 0) entityData.set(DATA_TICKS, ticks - 1);
        return ticks;
    }

    private void emit(ServerLevel level, int color, int count) {
        // Dust cloud at chest height; the color is 0xRRGGBB.
        level.sendParticles(new DustParticleOptions(color, 1.1f), getX(), getY() + 1.1, getZ(), count, 0.40, 0.55, 0.40, 0.018);
    }

    private void bolt(ServerLevel level, LivingEntity target) {
        // The bolt starts near head height, slightly ahead along the facing direction, and aims at
        // 58% of the target's height. A near-zero vector is skipped because it cannot be
        // normalized.
        if (!valid(target) || !hasLineOfSight(target)) return;
        Vec3 origin = position().add(0.0, 1.42, 0.0).add(getLookAngle().scale(0.55));
        Vec3 direction = target.position().add(0.0, target.getBbHeight() * 0.58, 0.0).subtract(origin);
        if (direction.lengthSqr() < 0.001) return;

        WelveniaDemonBoltEntity projectile = new WelveniaDemonBoltEntity(Welvenia.DEMON_BOLT_ENTITY.get(), level);
        projectile.setOwner(this);
        // The bolt's element follows the variant.
        projectile.setElement(getDemonVariant());
        projectile.setPos(origin);
        Vec3 unit = direction.normalize();
        // Fired at speed 1.05 with a spread of 0.75.
        projectile.shoot(unit.x, unit.y, unit.z, 1.05f, 0.75f);
        level.addFreshEntity(projectile);
        level.playSound(null, blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 0.62f, 0.65f);
        // The burst color matches the variant; variant 0 falls to the default.
        int color = switch (getDemonVariant()) {
            case 1 -> 0xFF7722;
            case 2 -> 0x53B6FF;
            case 3 -> 0xA6D33B;
            case 4 -> 0xB665F7;
            default -> 0xCD3546;
        };
        emit(level, color, 10);
    }

    private void curse(ServerLevel level, LivingEntity target) {
        if (!valid(target) || distanceToSqr(target) > 144.0 || !hasLineOfSight(target)) return;
        if (target instanceof Player player) {
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 90, 0));
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 90, 0));
            level.sendParticles(ParticleTypes.WITCH, player.getX(), player.getY() + 1.0, player.getZ(), 23, 0.38, 0.65, 0.38, 0.05);
        }
        level.playSound(null, target.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 0.72f, 0.73f);
    }

    private void siphon(ServerLevel level, LivingEntity target) {
        // Range is 7 blocks (49 squared). The demon heals 2 only if the 4 magic damage actually
        // landed. The drain line is 18 dust points, with t running from 0 to 1 inclusive.
        if (!valid(target) || distanceToSqr(target) > 49.0 || !hasLineOfSight(target)) return;
        if (target.hurtServer(level, WelveniaEnemyBalance.attributed(damageSources().magic(), this, this), 4.0f)) {
            heal(2.0f);
            Vec3 start = position().add(0.0, 1.15, 0.0);
            Vec3 end = target.position().add(0.0, 1.05, 0.0);
            for (int i = 0; i < 18; i++) {
                double t = i / 17.0;
                level.sendParticles(new DustParticleOptions(0xA9366F, 1.08f),
                        start.x + (end.x - start.x) * t,
                        start.y + (end.y - start.y) * t,
                        start.z + (end.z - start.z) * t,
                        1, 0.035, 0.035, 0.035, 0.002);
            }
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 0.60f, 0.78f);
        }
    }

    private void blink(ServerLevel level, LivingEntity target) {
        if (!valid(target)) return;
        Vec3 old = position();
        // Try up to 10 random spots in a ring around the target with two free blocks of headroom
        for (int i = 0; i < 10; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Landing spots lie 4.2 to 6.7 blocks from the target.
            double distance = 4.2 + random.nextDouble() * 2.5;
            int x = (int) Math.floor(target.getX() + Math.cos(angle) * distance);
            int z = (int) Math.floor(target.getZ() + Math.sin(angle) * distance);
            // The demon's own Y only selects the column; the heightmap then supplies the surface
            // height.
            BlockPos candidate = new BlockPos(x, blockPosition().getY(), z);
            if (!level.hasChunkAt(candidate)) continue;
            BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, candidate);
            // Accepts a surface within 3 blocks of the demon's height where that block and the one
            // above have no collision, then lands at the block center. If all 10 tries fail,
            // nothing happens and blinkUsed stays false, so blink can be chosen again once its
            // cooldown is at zero.
            if (Math.abs(ground.getY() - blockPosition().getY()) <= 3
                    && level.getBlockState(ground).getCollisionShape(level, ground).isEmpty()
                    && level.getBlockState(ground.above()).getCollisionShape(level, ground.above()).isEmpty()) {
                teleportTo(ground.getX() + 0.5, ground.getY(), ground.getZ() + 0.5);
                // Particles mark both the old and the new position.
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, old.x, old.y + 1.0, old.z, 28, 0.4, 0.8, 0.4, 0.1);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 1.0, getZ(), 28, 0.4, 0.8, 0.4, 0.1);
                level.playSound(null, blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.72f, 0.68f);
                blinkUsed = true;
                return;
            }
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        // balance() runs on every step but acts only once.
        super.customServerAiStep(level);
        balance();
        if (cooldown > 0) cooldown--;
        if (blinkCooldown > 0) blinkCooldown--;

        LivingEntity target = getTarget();
        // 1225 is 35 squared. A lost or invalid target clears aggression and cancels any running
        // action.
        if (!valid(target) || distanceToSqr(target) > 1225.0) {
            setTarget(null);
            setAggressive(false);
            if (getDemonAction() != IDLE) action(IDLE, 1);
            return;
        }

        setAggressive(true);
        getLookControl().setLookAt(target, 40.0f, 38.0f);
        int action = getDemonAction();
        // While an action runs the demon stands still, and each effect fires at a fixed number of
        // remaining ticks. For example, a 19-tick CAST fires its bolt on the 14th step, when 6
        // ticks remain.
        if (action != IDLE) {
            getNavigation().stop();
            int ticks = actionStep();
            if (ticks == 6 && action == CAST) bolt(level, target);
            if (ticks == 7 && action == CURSE) curse(level, target);
            if (ticks == 7 && action == SIPHON) siphon(level, target);
            if (ticks == 8 && action == BLINK) blink(level, target);
            // The action ends with 1 tick left. The cooldown uses the action read before the
            // reset: 24 after blink, 42 after curse, 25 otherwise. On every fourth tick, actions
            // other than blink emit a few colored dust particles.
            if (ticks <= 1) {
                action(IDLE, 1);
                cooldown = action == BLINK ? 24 : action == CURSE ? 42 : 25;
            } else if (ticks % 4 == 0 && action != BLINK) {
                emit(level, action == CURSE ? 0x9333D5 : action == SIPHON ? 0xC23C6D : 0xB8303B, 3);
            }
            return;
        }

        double distance = distanceToSqr(target);
        // Blink has priority: it triggers once, at or below 36% health, with the target within 14
        // blocks (196 squared).
        if (!blinkUsed && blinkCooldown == 0 && getHealth() <= getMaxHealth() * 0.36f && distance < 196.0) {
            action(BLINK, 13);
        } else if (cooldown == 0 && distance <= 225.0 && hasLineOfSight(target)) {
            // spellCount picks the spell within 15 blocks. Every sixth cast is a siphon if the
            // target is within 7 blocks, every fourth is a curse, and the rest are bolts. For
            // example, cast 12 at range becomes a curse, and cast 6 at range becomes a bolt.
            spellCount++;
            if (spellCount % 6 == 0 && distance < 49.0) action(SIPHON, 23);
            else if (spellCount % 4 == 0) action(CURSE, 24);
            else action(CAST, 19);
            level.playSound(null, blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.HOSTILE, 0.56f, 0.62f);
        } else if (distance < 25.0) {
            Vec3 away = position().subtract(target.position());
            if (away.lengthSqr() > 0.001) {
                Vec3 goal = position().add(away.normalize().scale(5.0));
                getNavigation().moveTo(goal.x, goal.y, goal.z, 1.02);
            }
        } else if (distance > 121.0) {
            getNavigation().moveTo(target, 0.83);
        } else {
            getNavigation().stop();
        }
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHitByPlayer) {
        super.dropCustomDeathLoot(level, source, recentlyHitByPlayer);
        // Always drops 1 or 2 fragments, plus dark dust with a 31% chance.
        spawnAtLocation(level, new ItemStack(Welvenia.DEMON_FRAGMENT.get(), 1 + random.nextInt(2)));
        if (random.nextFloat() < 0.31f) spawnAtLocation(level, new ItemStack(Welvenia.DEMON_DARK_DUST.get()));
    }

    /**
     * Spawns the demon 8 blocks ahead of the player horizontally, at the player's height, and
     * falls back to +Z when the player looks straight up or down. A negative variant leaves the
     * choice to the UUID roll. Attributes are applied later, on the first AI step.
     */
    public static WelveniaDemonMinionEntity spawnTest(ServerPlayer player, int variant) {
        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle().multiply(1.0, 0.0, 1.0);
        if (look.lengthSqr() < 0.01) look = new Vec3(0.0, 0.0, 1.0);
        Vec3 target = player.position().add(look.normalize().scale(8.0));
        WelveniaDemonMinionEntity demon = new WelveniaDemonMinionEntity(Welvenia.DEMON_MINION_ENTITY.get(), level);
        demon.setPos(target.x, target.y, target.z);
        if (variant >= 0) demon.setDemonVariant(variant);
        level.addFreshEntity(demon);
        return demon;
    }
}
