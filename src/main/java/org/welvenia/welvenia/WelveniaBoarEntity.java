/*
 * A hostile boar that adds its own attack cycle on top of vanilla goals. When it spots a player it
 * pauses through a short warning, then, if the target is about 4.2 to 9.8 blocks away, it winds
 * up, lunges in a straight horizontal line and staggers afterwards. customServerAiStep checks the
 * phase counters in a fixed order each server tick, and every active phase returns early, so only
 * one runs per tick. Nearby boars coordinate through alertHerd, which hands a target to idle
 * boars, and countHerd, which widens detection and shortens the cooldown when a herd is near.
 */
package org.welvenia.welvenia;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WelveniaBoarEntity extends Monster {
    private static final double BASE_MAX_HEALTH = 13.0D;
    private static final double BASE_ATTACK_DAMAGE = 3.0D;
    private static final double BASE_MOVEMENT_SPEED = 0.235D;
    private static final int REWARD_EXP = 6;

    /**
     * Phase lengths in server ticks; the warning, windup and charge counters below count down from
     * these.
     */
    private static final int THREAT_WARNING_TICKS = 14;
    private static final int CHARGE_WINDUP_TICKS = 18;
    private static final int CHARGE_ACTIVE_TICKS = 13;
    /**
     * Cooldown after a charge when alone; a herd of two or more shortens it by 28, to 84.
     */
    private static final int CHARGE_BASE_COOLDOWN = 112;
    private static final int STAGGER_AFTER_MISS = 20;

    private int threatWarningTicks = 0;
    /**
     * Starts at 34, so a freshly spawned boar cannot begin a charge during its first 34 server
     * ticks.
     */
    private int chargeCooldown = 34;
    private int chargeWindupTicks = 0;
    private int chargeTicks = 0;
    private int staggerTicks = 0;
    /**
     * Set once the lunge connects, so one charge deals damage at most once and avoids the miss
     * stagger.
     */
    private boolean chargeHit = false;
    /**
     * Unit horizontal vector fixed when the windup ends and reused for every charge tick, so the
     * lunge does not steer after launch.
     */
    private Vec3 chargeDirection = Vec3.ZERO;

    public WelveniaBoarEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.setCanPickUpLoot(false);
        // Attributes are applied in the constructor, and health is then refilled to the new
        // maximum.
        this.applyWelveniaBalance();
    }

    private void applyWelveniaBalance() {
        this.setBaseAttribute(Attributes.MAX_HEALTH, BASE_MAX_HEALTH);
        this.setBaseAttribute(Attributes.ATTACK_DAMAGE, BASE_ATTACK_DAMAGE);
        this.setBaseAttribute(Attributes.MOVEMENT_SPEED, BASE_MOVEMENT_SPEED);
        this.setBaseAttribute(Attributes.ARMOR, 1.0D);
        this.setBaseAttribute(Attributes.FOLLOW_RANGE, 20.0D);
        this.setBaseAttribute(Attributes.KNOCKBACK_RESISTANCE, 0.20D);
        this.setHealth(this.getMaxHealth());
    }

    /**
     * Silently skips attributes the entity does not have, instead of failing.
     */
    private void setBaseAttribute(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    @Override
    protected void registerGoals() {
        // The warning, windup and charge phases are not goals; they run in customServerAiStep
        // alongside these.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.05D, true));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.82D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 9.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Only retaliation is a target goal; hunting players is done by hand in
        // customServerAiStep.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);

        // The cooldown ticks down before the stagger check, so it keeps running while the boar is
        // staggered.
        if (this.chargeCooldown > 0) {
            this.chargeCooldown--;
        }

        // Stagger overrides everything. Each tick it stops navigation and multiplies velocity by
        // 0.55, so 1.0 falls to about 0.30 after two ticks. It returns before targeting, so a
        // staggered boar neither picks a target nor advances a phase.
        if (this.staggerTicks > 0) {
            this.staggerTicks--;
            this.getNavigation().stop();
            this.setDeltaMovement(this.getDeltaMovement().scale(0.55D));

            // Puffs when the remaining count is a multiple of 6, e.g. at 18, 12, 6 and 0 during a
            // 20-tick miss stagger.
            if (this.staggerTicks % 6 == 0) {
                level.sendParticles(
                        ParticleTypes.POOF,
                        this.getX(),
                        this.getY() + 0.28D,
                        this.getZ(),
                        2,
                        0.18D,
                        0.08D,
                        0.18D,
                        0.01D
                );
            }
            return;
        }

        LivingEntity target = this.getTarget();
        if (target == null || !target.isAlive()) {
            // countHerd includes this boar, so herdSize of 2 or more means at least one other boar
            // is within 9 blocks.
            int herdSize = this.countHerd(level, 9.0D);
            // A herd spots players from 8.6 blocks; a lone boar only from 6.4.
            double detectionRange = herdSize >= 2 ? 8.6D : 6.4D;
            Player nearestPlayer = level.getNearestPlayer(this.getX(), this.getY(), this.getZ(), detectionRange,
                    entity -> entity instanceof Player player && player.isAlive() && !player.isCreative() && !player.isSpectator());

            if (nearestPlayer != null
                    && nearestPlayer.isAlive()
                    && !nearestPlayer.isCreative()
                    && !nearestPlayer.isSpectator()) {
                // Only on a new acquisition: this sets the 14-tick warning and plays the angry
                // call once.
                this.setTarget(nearestPlayer);
                this.setAggressive(true);
                this.threatWarningTicks = THREAT_WARNING_TICKS;
                // Updating the local lets the same tick fall into the warning branch, which counts
                // down to 13 at once.
                target = nearestPlayer;

                level.playSound(
                        null,
                        this.getX(),
                        this.getY(),
                        this.getZ(),
                        SoundEvents.HOGLIN_ANGRY,
                        SoundSource.HOSTILE,
                        0.68F,
                        1.22F
                );
            }
        }

        if (target != null && target.isAlive()) {
            this.setAggressive(true);

            // Warning phase: the boar stands still and stares at its target. Puffs appear when the
            // count is a multiple of 4 (12, 8, 4, 0). Because this branch returns, windup cannot
            // start until the warning is over.
            if (this.threatWarningTicks > 0) {
                this.threatWarningTicks--;
                this.getNavigation().stop();
                this.getLookControl().setLookAt(target, 32.0F, 25.0F);

                if (this.threatWarningTicks % 4 == 0) {
                    level.sendParticles(
                            ParticleTypes.POOF,
                            this.getX(),
                            this.getY() + 0.10D,
                            this.getZ(),
                            3,
                            0.24D,
                            0.04D,
                            0.24D,
                            0.01D
                    );
                }
                return;
            }

            // Windup phase of 18 ticks: the boar stops and locks its gaze. It puffs ahead of
            // itself every third tick and growls once at 11. The tick that reaches 0 launches the
            // charge.
            if (this.chargeWindupTicks > 0) {
                this.chargeWindupTicks--;
                this.getNavigation().stop();
                this.getLookControl().setLookAt(target, 40.0F, 32.0F);

                if (this.chargeWindupTicks % 3 == 0) {
                    Vec3 looking = this.getLookAngle();
                    level.sendParticles(
                            ParticleTypes.POOF,
                            this.getX() + looking.x * 0.48D,
                            this.getY() + 0.08D,
                            this.getZ() + looking.z * 0.48D,
                            5,
                            0.30D,
                            0.05D,
                            0.30D,
                            0.025D
                    );
                }

                if (this.chargeWindupTicks == 11) {
                    level.playSound(
                            null,
                            this.getX(),
                            this.getY(),
                            this.getZ(),
                            SoundEvents.HOGLIN_ANGRY,
                            SoundSource.HOSTILE,
                            0.85F,
                            0.9F
                    );
                }

                if (this.chargeWindupTicks <= 0) {
                    // Only the horizontal offset to the target matters. If the target is almost
                    // directly above or below (squared length under 0.001), normalising would be
                    // meaningless, so the boar's own look direction is used instead.
                    Vec3 toTarget = target.position().subtract(this.position());
                    Vec3 horizontal = new Vec3(toTarget.x, 0.0D, toTarget.z);

                    if (horizontal.lengthSqr() < 0.001D) {
                        Vec3 look = this.getLookAngle();
                        horizontal = new Vec3(look.x, 0.0D, look.z);
                    }

                    this.chargeDirection = horizontal.normalize();
                    this.chargeTicks = CHARGE_ACTIVE_TICKS;
                    this.chargeHit = false;
                    // Launch impulse: 1.02 blocks per tick along the direction plus a 0.12 hop.
                    this.setDeltaMovement(this.chargeDirection.x * 1.02D, 0.12D, this.chargeDirection.z * 1.02D);

                    level.playSound(
                            null,
                            this.getX(),
                            this.getY(),
                            this.getZ(),
                            SoundEvents.HOGLIN_ATTACK,
                            SoundSource.HOSTILE,
                            0.78F,
                            1.10F
                    );

                    level.sendParticles(
                            ParticleTypes.CLOUD,
                            this.getX(),
                            this.getY() + 0.10D,
                            this.getZ(),
                            10,
                            0.36D,
                            0.06D,
                            0.36D,
                            0.03D
                    );
                }
                return;
            }

            // Charge phase: each tick it rewrites horizontal velocity to 0.94 along the fixed
            // direction and keeps the vertical part, so gravity still acts but friction and
            // steering do not.
            if (this.chargeTicks > 0) {
                this.chargeTicks--;
                this.getNavigation().stop();

                Vec3 velocity = this.getDeltaMovement();
                this.setDeltaMovement(this.chargeDirection.x * 0.94D, velocity.y, this.chargeDirection.z * 0.94D);

                if (this.chargeTicks % 2 == 0) {
                    level.sendParticles(
                            ParticleTypes.CLOUD,
                            this.getX() - this.chargeDirection.x * 0.55D,
                            this.getY() + 0.08D,
                            this.getZ() - this.chargeDirection.z * 0.55D,
                            3,
                            0.18D,
                            0.04D,
                            0.18D,
                            0.015D
                    );
                }

                // The hit needs squared distance up to 3.5, about 1.87 blocks. It is checked every
                // charge tick until the first hit.
                if (!this.chargeHit && this.distanceToSqr(target) <= 3.5D) {
                    this.chargeHit = true;
                    target.hurtServer(level, this.damageSources().mobAttack(this), 4.5F);

                    Vec3 knockback = target.position().subtract(this.position());
                    Vec3 horizontalKnockback = new Vec3(knockback.x, 0.0D, knockback.z);
                    // Knockback is skipped when the two positions coincide horizontally, since
                    // there is no direction to normalise.
                    if (horizontalKnockback.lengthSqr() > 0.001D) {
                        Vec3 knockDir = horizontalKnockback.normalize();
                        target.push(knockDir.x * 0.78D, 0.25D, knockDir.z * 0.78D);
                    }

                    level.sendParticles(
                            ParticleTypes.POOF,
                            target.getX(),
                            target.getY() + 0.65D,
                            target.getZ(),
                            14,
                            0.45D,
                            0.35D,
                            0.45D,
                            0.06D
                    );

                    // A hit ends the charge at once and applies a short 8-tick stagger.
                    // chargeTicks is now 0, so the end-of-charge block just below still sets the
                    // cooldown in this same tick.
                    this.chargeTicks = 0;
                    this.staggerTicks = 8;
                }

                if (this.chargeTicks <= 0) {
                    // Cooldown is 84 ticks with another boar within 9 blocks, otherwise 112.
                    this.chargeCooldown = this.countHerd(level, 9.0D) >= 2 ? CHARGE_BASE_COOLDOWN - 28 : CHARGE_BASE_COOLDOWN;

                    // A charge that runs out without hitting costs a 20-tick stagger instead of 8.
                    if (!this.chargeHit) {
                        this.staggerTicks = STAGGER_AFTER_MISS;
                    }
                }
                return;
            }

            double distance = this.distanceToSqr(target);
            // Squared distances 18 to 96 mean roughly 4.24 to 9.80 blocks. The boar must also
            // stand on ground, see the target and be off cooldown. Windup counting begins on the
            // next tick.
            if (this.chargeCooldown <= 0
                    && this.onGround()
                    && distance >= 18.0D
                    && distance <= 96.0D
                    && this.getSensing().hasLineOfSight(target)) {
                this.chargeWindupTicks = CHARGE_WINDUP_TICKS;
                this.chargeHit = false;
                // Charging also pulls idle boars within 10 blocks onto the same target.
                this.alertHerd(level, target, 10.0D);
            }
        } else {
            this.setAggressive(false);
            this.threatWarningTicks = 0;
            this.chargeWindupTicks = 0;
            this.chargeTicks = 0;
            this.chargeHit = false;
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);

        // Reacts only when damage was actually applied by a living attacker other than the boar
        // itself.
        if (hurt && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            this.setTarget(attacker);
            this.setAggressive(true);
            // Cancels the warning, so a boar that is hit skips its pause and can go straight to
            // windup or melee.
            this.threatWarningTicks = 0;
            this.alertHerd(level, attacker, 11.0D);
        }

        return hurt;
    }

    private void alertHerd(ServerLevel level, LivingEntity target, double range) {
        AABB area = this.getBoundingBox().inflate(range);
        for (WelveniaBoarEntity boar : level.getEntitiesOfClass(WelveniaBoarEntity.class, area, boar ->
                boar.isAlive() && boar != this
        )) {
            // Boars that already have a target keep it. An idle boar gets at least 6 warning
            // ticks, and a longer warning it already has is kept.
            if (boar.getTarget() == null) {
                boar.setTarget(target);
                boar.setAggressive(true);
                boar.threatWarningTicks = Math.max(boar.threatWarningTicks, 6);
            }
        }
    }

    private int countHerd(ServerLevel level, double range) {
        // The box is inflated around this boar, so the count includes the boar itself while it is
        // alive.
        return level.getEntitiesOfClass(WelveniaBoarEntity.class, this.getBoundingBox().inflate(range), LivingEntity::isAlive).size();
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);

        // Always drops 1 or 2 meat, as nextInt(2) yields 0 or 1.
        this.spawnAtLocation(level, new ItemStack(Welvenia.BOAR_MEAT.get(), 1 + this.random.nextInt(2)));

        // Hide drops with 46% chance and tusk with 19%, rolled independently.
        if (this.random.nextFloat() < 0.46F) {
            this.spawnAtLocation(level, new ItemStack(Welvenia.BOAR_HIDE.get(), 1));
        }

        if (this.random.nextFloat() < 0.19F) {
            this.spawnAtLocation(level, new ItemStack(Welvenia.BOAR_TUSK.get(), 1));
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.HOGLIN_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.HOGLIN_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.HOGLIN_DEATH;
    }

    @Override
    public boolean isPreventingPlayerRest(ServerLevel level, Player player) {
        return false;
    }

    public boolean isChargeWindingUp() {
        return this.chargeWindupTicks > 0;
    }

    public boolean isCharging() {
        return this.chargeTicks > 0;
    }

    public boolean isStaggered() {
        return this.staggerTicks > 0;
    }

    /**
     * 2 for cold-variant biomes, 0 for forests, otherwise 1. Cold is checked first, so a biome
     * with both tags gives 2.
     */
    public int getVisualVariant() {
        Holder<Biome> biome = this.level().getBiome(this.blockPosition());

        if (biome.is(BiomeTags.SPAWNS_COLD_VARIANT_FARM_ANIMALS)) {
            return 2;
        }

        if (biome.is(BiomeTags.IS_FOREST)) {
            return 0;
        }

        return 1;
    }

    public int getRewardExp() {
        return REWARD_EXP;
    }

    public static WelveniaBoarEntity spawnTest(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 forward = player.getLookAngle();
        Vec3 spawnDirection = new Vec3(forward.x, 0.0D, forward.z);

        // When the player looks straight up or down there is no horizontal heading, so the boar
        // spawns toward +Z.
        if (spawnDirection.lengthSqr() < 0.0001D) {
            spawnDirection = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            spawnDirection = spawnDirection.normalize();
        }

        // Spawns 5 blocks ahead of the player at the player's own height.
        Vec3 spawnPos = player.position().add(spawnDirection.scale(5.0D));

        WelveniaBoarEntity boar = new WelveniaBoarEntity(Welvenia.BOAR_ENTITY.get(), level);
        boar.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
        boar.setCustomName(WelveniaText.component("멧돼지"));
        // A custom name is set but hidden, and persistence keeps the test boar from despawning.
        boar.setCustomNameVisible(false);
        boar.setPersistenceRequired();
        level.addFreshEntity(boar);
        return boar;
    }
}
