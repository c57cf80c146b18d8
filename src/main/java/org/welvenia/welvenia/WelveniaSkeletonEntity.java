/*
 * A bow-wielding skeleton whose stats, attack timing, loot and experience reward depend on a
 * variant derived from its UUID. Two synched counters, shot ticks and alert ticks, are set when it
 * fires, spots a new target or is hit. They count down once per server AI step and are exposed for
 * rendering through getShotTicks and getAlertTicks. customServerAiStep applies the variant stats
 * once, ticks the counters, and hands the current target to nearby skeletons of this class that
 * lack a live one. spawnTest places one eight blocks ahead of a player.
 */
package org.welvenia.welvenia;

import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WelveniaSkeletonEntity extends AbstractSkeleton {

    /**
     * Values for variant 0; applyVariantBalanceOnce overrides them for variants 1 and 2.
     */
    private static final double BASE_MAX_HEALTH = 18.0D;
    private static final double BASE_MOVEMENT_SPEED = 0.245D;
    private static final int BASE_REWARD_EXP = 10;

    /**
     * Synched so the client-side pose can read both counters. Both start at 0 and are only
     * decremented on the server.
     */
    private static final EntityDataAccessor<Integer> DATA_SHOT_TICKS =
            SynchedEntityData.defineId(WelveniaSkeletonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ALERT_TICKS =
            SynchedEntityData.defineId(WelveniaSkeletonEntity.class, EntityDataSerializers.INT);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_SHOT_TICKS, 0);
        builder.define(DATA_ALERT_TICKS, 0);
    }

    public int getShotTicks() {
        return this.entityData.get(DATA_SHOT_TICKS);
    }

    public int getAlertTicks() {
        return this.entityData.get(DATA_ALERT_TICKS);
    }

    @Override
    public void performRangedAttack(LivingEntity target, float velocity) {
        super.performRangedAttack(target, velocity);
        // Seven ticks of recoil: the model scales recoil by shotTicks / 7, so it starts at full
        // strength and fades over seven server steps.
        this.entityData.set(DATA_SHOT_TICKS, 7);
    }

    /**
     * lastTargetId -1 means no target is being tracked; alertCooldown counts server steps until
     * the next periodic alert.
     */
    private boolean variantBalanceApplied = false;
    private int lastTargetId = -1;
    private int alertCooldown = 0;

    /**
     * Every instance starts holding a bow that never drops. reassessWeaponGoal is called after
     * equipping so the skeleton's combat goal matches the held bow.
     */
    public WelveniaSkeletonEntity(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
        this.setCanPickUpLoot(false);
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        this.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        this.reassessWeaponGoal();
    }

    /**
     * Returns false regardless of the flag, so pickup stays off even if setCanPickUpLoot is called
     * again later.
     */
    @Override
    public boolean canPickUpLoot() {
        return false;
    }

    /**
     * An attribute the entity lacks is skipped, leaving that stat unchanged instead of throwing.
     */
    private void setBaseAttribute(Holder<Attribute> attr, double value) {
        AttributeInstance instance = this.getAttribute(attr);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Called at the start of every customServerAiStep; the flag makes every call after the first
     * return at once. Variant 2, for example, ends with health 24, speed 0.205, armor 6, damage 4
     * and knockback resistance 0.18.
     */
    private void applyVariantBalanceOnce() {
        if (this.variantBalanceApplied) {
            return;
        }

        this.variantBalanceApplied = true;

        double health = BASE_MAX_HEALTH;
        double speed = BASE_MOVEMENT_SPEED;
        double armor = 1.0D;
        double damage = 3.0D;
        double knockback = 0.02D;

        switch (this.getVisualVariant()) {
            case 1 -> {
                health = 16.0D;
                speed = 0.270D;
                damage = 3.5D;
            }
            case 2 -> {
                health = 24.0D;
                speed = 0.205D;
                armor = 6.0D;
                damage = 4.0D;
                knockback = 0.18D;
            }
            default -> {
            }
        }

        // Read before max health changes, so a fresh variant-2 skeleton at 18 of 18 becomes 24 of
        // 24 rather than 18 of 24.
        boolean wasFullHealth = this.getHealth() >= this.getMaxHealth();
        this.setBaseAttribute(Attributes.MAX_HEALTH, health);
        this.setBaseAttribute(Attributes.MOVEMENT_SPEED, speed);
        this.setBaseAttribute(Attributes.ARMOR, armor);
        this.setBaseAttribute(Attributes.FOLLOW_RANGE, 30.0D);
        this.setBaseAttribute(Attributes.ATTACK_DAMAGE, damage);
        this.setBaseAttribute(Attributes.KNOCKBACK_RESISTANCE, knockback);

        // Lowering max health does not lower current health, so clamp it. For example, variant 1
        // caps it at 16. A skeleton at full health stays full when max health rises.
        if (wasFullHealth || this.getHealth() > this.getMaxHealth()) {
            this.setHealth(this.getMaxHealth());
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        // Balance runs before the base AI step, so the first step already uses the variant's
        // stats.
        applyVariantBalanceOnce();

        super.customServerAiStep(level);

        // Both counters stop at 0 and never go negative.
        if (this.getShotTicks() > 0) {
            this.entityData.set(DATA_SHOT_TICKS, this.getShotTicks() - 1);
        }

        if (this.getAlertTicks() > 0) {
            this.entityData.set(DATA_ALERT_TICKS, this.getAlertTicks() - 1);
        }

        if (this.alertCooldown > 0) {
            this.alertCooldown--;
        }

        LivingEntity target = this.getTarget();
        if (target != null && target.isAlive()) {
            // A change of target id counts as spotting a new target: alert for 12 ticks, play an
            // ambient sound pitched between 0.78 and 0.92, and call skeletons within 12 blocks.
            if (this.lastTargetId != target.getId()) {
                this.lastTargetId = target.getId();
                this.entityData.set(DATA_ALERT_TICKS, 12);
                level.playSound(
                        null,
                        this.getX(),
                        this.getY(),
                        this.getZ(),
                        SoundEvents.SKELETON_AMBIENT,
                        SoundSource.HOSTILE,
                        0.95F,
                        0.78F + this.random.nextFloat() * 0.14F
                );
                this.alertNearby(level, target, 12.0D);
            }

            // While a live target is held, nearby skeletons within 9 blocks are called every 45
            // steps. With the cooldown at 0, a first sighting triggers both alerts in the same
            // step.
            if (this.alertCooldown <= 0) {
                this.alertCooldown = 45;
                this.alertNearby(level, target, 9.0D);
            }
        } else {
            // Resetting here makes losing a target and then reacquiring the same one count as new,
            // so it alerts again.
            this.lastTargetId = -1;
        }
    }

    /**
     * The box grows by range horizontally and by 4 vertically on each side. Only other living
     * skeletons of this class without a live target are given this one, so existing fights are not
     * redirected.
     */
    private void alertNearby(ServerLevel level, LivingEntity target, double range) {
        AABB area = this.getBoundingBox().inflate(range, 4.0D, range);

        for (WelveniaSkeletonEntity skeleton : level.getEntitiesOfClass(WelveniaSkeletonEntity.class, area)) {
            if (skeleton == this || !skeleton.isAlive()) {
                continue;
            }

            if (skeleton.getTarget() == null || !skeleton.getTarget().isAlive()) {
                skeleton.setTarget(target);
                skeleton.setAggressive(true);
            }
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean result = super.hurtServer(level, source, amount);

        // Reacts only when damage was actually applied by another living entity: the skeleton
        // targets the attacker, shows the alert pose for 12 ticks and calls skeletons within 12
        // blocks.
        if (result && source.getEntity() instanceof LivingEntity living && living != this) {
            this.setTarget(living);
            this.entityData.set(DATA_ALERT_TICKS, 12);
            this.setAggressive(true);
            this.alertNearby(level, living, 12.0D);
        }

        return result;
    }

    /**
     * Variant 1 shoots fastest and variant 2 slowest. The base class picks getHardAttackInterval
     * on Hard difficulty and this one otherwise.
     */
    @Override
    protected int getAttackInterval() {
        return switch (this.getVisualVariant()) {
            case 1 -> 32;
            case 2 -> 48;
            default -> 40;
        };
    }

    @Override
    protected int getHardAttackInterval() {
        return switch (this.getVisualVariant()) {
            case 1 -> 17;
            case 2 -> 25;
            default -> 20;
        };
    }

    @Override
    protected void dropCustomDeathLoot(
            ServerLevel level,
            DamageSource source,
            boolean playerKill
    ) {
        // Each drop below is rolled independently. nextInt(2) yields 0 or 1, so bone fragments
        // (86%) and old arrows (44%) come in stacks of one or two.
        super.dropCustomDeathLoot(level, source, playerKill);

        if (this.random.nextFloat() < 0.86F) {
            this.spawnAtLocation(
                    level,
                    new ItemStack(Welvenia.BONE_FRAGMENT.get(), 1 + this.random.nextInt(2))
            );
        }

        if (this.random.nextFloat() < 0.44F) {
            this.spawnAtLocation(
                    level,
                    new ItemStack(Welvenia.OLD_ARROW.get(), 1 + this.random.nextInt(2))
            );
        }

        // Variant 2 drops a rusted gear 48% of the time; the other variants drop one 20% of the
        // time.
        float gearChance = this.getVisualVariant() == 2 ? 0.48F : 0.20F;

        if (this.random.nextFloat() < gearChance) {
            this.spawnAtLocation(level, new ItemStack(Welvenia.RUSTED_GEAR.get()));
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.SKELETON_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.SKELETON_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SKELETON_DEATH;
    }

    @Override
    protected SoundEvent getStepSound() {
        return SoundEvents.SKELETON_STEP;
    }

    public int getVisualVariant() {
        // The variant is recomputed from the UUID on each call rather than stored, so the same
        // entity always gets the same variant. floorMod keeps the roll in 0 to 99 even for a
        // negative hash: 0–7 (8%) is variant 2, 8–27 (20%) is variant 1, and the remaining 72% is
        // variant 0.
        int roll = Math.floorMod(this.getUUID().hashCode(), 100);

        if (roll < 8) {
            return 2;
        }

        if (roll < 28) {
            return 1;
        }

        return 0;
    }

    /**
     * Variant 0 gives the base 10 experience; variant 1 gives 11 and variant 2 gives 14.
     */
    public int getRewardExp() {
        return switch (this.getVisualVariant()) {
            case 1 -> 11;
            case 2 -> 14;
            default -> BASE_REWARD_EXP;
        };
    }

    /**
     * Spawns a persistent skeleton eight blocks along the player's horizontal look direction at
     * the player's height, then sends the player a confirmation message.
     */
    public static WelveniaSkeletonEntity spawnTest(ServerPlayer player) {
        ServerLevel level = player.level();

        Vec3 look = player.getLookAngle();
        Vec3 direction = new Vec3(look.x, 0.0D, look.z);

        // A squared length below 0.0001 means a horizontal length below 0.01, as when looking
        // straight up or down. In that case direction falls back to +z, since normalizing a
        // near-zero vector is unusable.
        if (direction.lengthSqr() < 0.0001D) {
            direction = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            direction = direction.normalize();
        }

        Vec3 spawnPos = player.position().add(direction.scale(8.0D));

        WelveniaSkeletonEntity skeleton =
                new WelveniaSkeletonEntity(Welvenia.SKELETON_ENTITY.get(), level);

        skeleton.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
        // Persistence keeps the test skeleton from despawning when players move away.
        skeleton.setPersistenceRequired();

        level.addFreshEntity(skeleton);

        player.sendSystemMessage(WelveniaText.rewrite(
                WelveniaText.component("Welvenia 스켈레톤 테스트 소환 완료")
        ));

        return skeleton;
    }
}
