/*
 * A hostile wolf mob whose server tick runs a timer-driven combat routine on top of a few vanilla
 * goals. After counting down its cooldowns, at most one phase acts per tick, checked in this
 * order: howl, acquire a nearby player, warning growl, retreat, then flank repathing followed by
 * the leap in progress or a new leap. Wolves of this class inside an inflated bounding box form a
 * pack. alertPack and empowerPack write straight into neighbours' private timers, so one wolf's
 * tick changes how the others act. Pack size also switches base speed and damage on every tick,
 * and the public getters expose the timers as flags.
 */
package org.welvenia.welvenia;

import java.util.List;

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
import net.minecraft.world.entity.ai.attributes.Attribute;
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
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WelveniaWolfEntity extends Monster {
    /**
     * The base values are also the fallback that applyCombatAttributes restores when pack tactics
     * end, so changing them changes both the spawn stats and the out-of-pack stats.
     */
    private static final double BASE_MAX_HEALTH = 14.0;
    private static final double BASE_ATTACK_DAMAGE = 3.4;
    private static final double BASE_MOVEMENT_SPEED = 0.285;
    private static final int REWARD_EXP = 8;

    /**
     * While positive, the wolf stands still and stares at its target. beginThreat sets it to 20,
     * alertPack raises it to at least 8, and taking a hit clears it.
     */
    private int warningTicks = 0;
    /**
     * This starts at 42 and counts down even without a target, so a new wolf cannot leap during
     * its first 42 ticks.
     */
    private int leapCooldown = 42;
    /**
     * leapTicks is a 10-tick lunge window, and leapHit limits each lunge to one bite.
     */
    private int leapTicks = 0;
    private boolean leapHit = false;
    private int retreatTicks = 0;
    private int sniffCooldown = 0;
    private int howlTicks = 0;
    /**
     * It starts at 80, so a fresh leader waits 80 ticks before its first howl.
     */
    private int howlCooldown = 80;
    private int packFrenzyTicks = 0;
    /**
     * This throttles flank repathing to one new path every 14 to 21 ticks.
     */
    private int flankRepathCooldown = 0;
    /**
     * A horizontal unit vector fixed when the leap starts, so the lunge keeps its heading even if
     * the target moves.
     */
    private Vec3 leapDirection = Vec3.ZERO;

    /**
     * The balance is applied in the constructor, so these base values replace whatever the
     * registered attribute set gives. Health is then refilled to the new maximum of 14.
     */
    public WelveniaWolfEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.setCanPickUpLoot(false);
        this.applyWelveniaBalance();
    }

    private void applyWelveniaBalance() {
        this.setBaseAttribute(Attributes.MAX_HEALTH, BASE_MAX_HEALTH);
        this.setBaseAttribute(Attributes.ATTACK_DAMAGE, BASE_ATTACK_DAMAGE);
        this.setBaseAttribute(Attributes.MOVEMENT_SPEED, BASE_MOVEMENT_SPEED);
        this.setBaseAttribute(Attributes.ARMOR, 0.5);
        this.setBaseAttribute(Attributes.FOLLOW_RANGE, 25.0);
        this.setBaseAttribute(Attributes.KNOCKBACK_RESISTANCE, 0.08);
        this.setHealth(this.getMaxHealth());
    }

    /**
     * An attribute the entity lacks is skipped silently, with no error.
     */
    private void setBaseAttribute(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * The only target goal reacts to being hurt. Noticing players without being hit is done by
     * hand in customServerAiStep.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.17D, true));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.95D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);

        // Every cooldown counts down before any early return, so time spent howling, growling or
        // idle still counts toward the next leap, sniff or howl.
        if (this.leapCooldown > 0) {
            this.leapCooldown--;
        }
        if (this.sniffCooldown > 0) {
            this.sniffCooldown--;
        }
        if (this.howlCooldown > 0) {
            this.howlCooldown--;
        }
        if (this.packFrenzyTicks > 0) {
            this.packFrenzyTicks--;
        }
        if (this.flankRepathCooldown > 0) {
            this.flankRepathCooldown--;
        }

        // Howling freezes movement for 28 ticks and skips all combat logic. The screech plays when
        // 20 ticks remain, which is 8 ticks in.
        if (this.howlTicks > 0) {
            this.howlTicks--;
            this.getNavigation().stop();
            if (this.howlTicks == 20) {
                level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.FOX_SCREECH, SoundSource.HOSTILE, 0.82F, 0.72F);
            }
            if (this.howlTicks % 5 == 0) {
                level.sendParticles(ParticleTypes.POOF, this.getX(), this.getY() + 0.95, this.getZ(), 2, 0.12D, 0.12D, 0.12D, 0.01D);
            }
            return;
        }

        LivingEntity target = this.getTarget();
        if (target == null || !target.isAlive()) {
            // The detection radius is 13.5 when at least 3 wolves are within 11 blocks, counting
            // this one. Otherwise it is 10.8 if the sky darkening is at least 7, and 7.6 if not. A
            // lone wolf at night therefore notices players within 10.8 blocks.
            Player player = level.getNearestPlayer(this.getX(), this.getY(), this.getZ(), this.countPack(level, 11.0D) >= 3 ? 13.5D : (double)level.getSkyDarken() >= 7.0D ? 10.8D : 7.6D,
                    entity -> entity instanceof Player candidate && candidate.isAlive() && !candidate.isCreative() && !candidate.isSpectator());
            if (player != null && player.isAlive() && !player.isCreative() && !player.isSpectator()) {
                this.beginThreat(level, player);
                target = player;
            }
        }

        // Without a target, the phase timers reset and the stats go back to base. The leap and
        // howl cooldowns are kept, so they keep running.
        if (target == null || !target.isAlive()) {
            this.warningTicks = 0;
            this.leapTicks = 0;
            this.retreatTicks = 0;
            this.leapHit = false;
            this.packFrenzyTicks = 0;
            this.setAggressive(false);
            this.applyCombatAttributes(false);
            return;
        }

        this.setAggressive(true);
        // countPack includes this wolf, so pack tactics need this wolf plus at least two others
        // within 11 blocks.
        int pack = this.countPack(level, 11.0D);
        boolean packTactics = pack >= 3;
        // Only the pack leader howls, and only when the target is more than 4 blocks away (16
        // squared). empowerPack raises everyone's howl cooldown to at least 180, but this wolf
        // keeps its own 220.
        if (packTactics && this.howlCooldown <= 0 && this.isPackLeader(level, 12.0D) && this.distanceToSqr(target) > 16.0D) {
            this.howlTicks = 28;
            this.howlCooldown = 220;
            this.empowerPack(level, 12.0D, 120);
            return;
        }
        this.applyCombatAttributes(packTactics || this.packFrenzyTicks > 0);

        // Sniffing only plays sound and particles when the target is beyond about 4.9 blocks. It
        // repeats every 22 to 39 ticks.
        if (this.sniffCooldown <= 0 && this.distanceToSqr(target) > 24.0D) {
            this.sniffCooldown = 22 + this.random.nextInt(18);
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.FOX_SNIFF, SoundSource.HOSTILE, 0.28F, 0.86F);
            Vec3 look = this.getLookAngle();
            level.sendParticles(ParticleTypes.POOF, this.getX() + look.x * 0.45D, this.getY() + 0.68D, this.getZ() + look.z * 0.45D, 2, 0.1D, 0.06D, 0.1D, 0.01D);
        }

        // The growl fires when 15 ticks remain, which is 5 ticks after beginThreat's 20. A wolf
        // raised only to 8 by alertPack never reaches 15, so it stays silent.
        if (this.warningTicks > 0) {
            this.warningTicks--;
            this.getNavigation().stop();
            this.getLookControl().setLookAt(target, 42.0F, 34.0F);
            if (this.warningTicks == 15) {
                level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.FOX_AGGRO, SoundSource.HOSTILE, 0.74F, 0.72F);
            }
            if (this.warningTicks % 5 == 0) {
                level.sendParticles(ParticleTypes.POOF, this.getX(), this.getY() + 0.16D, this.getZ(), 3, 0.18D, 0.04D, 0.18D, 0.01D);
            }
            return;
        }

        // Retreat starts at or below 28 percent health (3.92 of 14) when no other wolf is within
        // 11 blocks. It can start again as soon as the last retreat ends if the wolf is still weak
        // and alone.
        if (this.retreatTicks <= 0 && this.getHealth() <= this.getMaxHealth() * 0.28F && pack < 2) {
            this.retreatTicks = 64;
            this.alertPack(level, target, 18.0D);
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.FOX_HURT, SoundSource.HOSTILE, 0.52F, 1.25F);
        }

        // Each tick the wolf paths to a point 11 blocks straight away from the target on the
        // horizontal plane. When the two stand at the same spot, it flees along +x instead.
        if (this.retreatTicks > 0) {
            this.retreatTicks--;
            Vec3 away = this.position().subtract(target.position());
            Vec3 flatAway = new Vec3(away.x, 0.0D, away.z);
            if (flatAway.lengthSqr() < 0.001D) {
                flatAway = new Vec3(1.0D, 0.0D, 0.0D);
            }
            flatAway = flatAway.normalize();
            this.getNavigation().moveTo(this.getX() + flatAway.x * 11.0D, this.getY(), this.getZ() + flatAway.z * 11.0D, 1.38D);
            if (this.retreatTicks % 6 == 0) {
                level.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.12D, this.getZ(), 4, 0.24D, 0.04D, 0.24D, 0.018D);
            }
            // Retreat ends early once another wolf is within 10 blocks or the target is 13 or more
            // blocks away (169 squared).
            if (this.countPack(level, 10.0D) >= 2 || this.distanceToSqr(target) >= 169.0D) {
                this.retreatTicks = 0;
            }
            return;
        }

        // Flanking works between about 4.2 and 9.5 blocks (18 to 90 squared). The goal point is 3
        // blocks to one side of the target and 1.5 blocks back toward the wolf. There is no return
        // here, so the leap checks below still run this tick.
        if (packTactics && this.leapTicks <= 0 && this.distanceToSqr(target) >= 18.0D && this.distanceToSqr(target) <= 90.0D && this.flankRepathCooldown <= 0) {
            this.flankRepathCooldown = 14 + this.random.nextInt(8);
            Vec3 toTarget = target.position().subtract(this.position());
            Vec3 flat = new Vec3(toTarget.x, 0.0D, toTarget.z);
            if (flat.lengthSqr() > 0.001D) {
                Vec3 forward = flat.normalize();
                Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
                // The UUID picks a stable flanking side per wolf
                double sign = Math.floorMod(this.getUUID().hashCode(), 2) == 0 ? 1.0D : -1.0D;
                Vec3 flankPos = target.position().add(side.scale(3.0D * sign)).add(forward.scale(-1.5D));
                this.getNavigation().moveTo(flankPos.x, flankPos.y, flankPos.z, 1.22D);
            }
        }

        // During the lunge, horizontal speed is forced to 0.74 along leapDirection and the
        // vertical speed is left to gravity. A bite lands within about 1.69 blocks (2.85 squared).
        // Its damage is fixed at 4.9 in frenzy, 4.6 in a pack and 4.2 otherwise, and ignores the
        // ATTACK_DAMAGE attribute.
        if (this.leapTicks > 0) {
            this.leapTicks--;
            this.getNavigation().stop();
            Vec3 velocity = this.getDeltaMovement();
            this.setDeltaMovement(this.leapDirection.x * 0.74D, velocity.y, this.leapDirection.z * 0.74D);
            if (!this.leapHit && this.distanceToSqr(target) <= 2.85D) {
                this.leapHit = true;
                target.hurtServer(level, this.damageSources().mobAttack(this), packFrenzyTicks > 0 ? 4.9F : (packTactics ? 4.6F : 4.2F));
                level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.FOX_BITE, SoundSource.HOSTILE, 0.74F, 0.84F);
                Vec3 knock = target.position().subtract(this.position());
                Vec3 flatKnock = new Vec3(knock.x, 0.0D, knock.z);
                if (flatKnock.lengthSqr() > 0.001D) {
                    flatKnock = flatKnock.normalize();
                    target.push(flatKnock.x * 0.42D, 0.14D, flatKnock.z * 0.42D);
                }
                level.sendParticles(ParticleTypes.POOF, target.getX(), target.getY() + 0.66D, target.getZ(), 9, 0.3D, 0.24D, 0.3D, 0.04D);
                this.leapTicks = 0;
            }
            // The cooldown is set when the window closes, whether by a bite or by running out. It
            // is 48 ticks in frenzy, 58 in a pack and 78 alone.
            if (this.leapTicks <= 0) {
                this.leapCooldown = packFrenzyTicks > 0 ? 48 : (packTactics ? 58 : 78);
            }
            return;
        }

        double distance = this.distanceToSqr(target);
        // A new leap needs ground contact, line of sight, and a distance of about 3.5 to 7.7
        // blocks (12 to 60 squared). The launch is 0.78 horizontal and 0.43 upward.
        if (this.leapCooldown <= 0 && this.onGround() && distance >= 12.0D && distance <= 60.0D && this.getSensing().hasLineOfSight(target)) {
            Vec3 toTarget = target.position().subtract(this.position());
            Vec3 flat = new Vec3(toTarget.x, 0.0D, toTarget.z);
            if (flat.lengthSqr() > 0.001D) {
                this.leapDirection = flat.normalize();
                this.leapTicks = 10;
                this.leapHit = false;
                this.setDeltaMovement(this.leapDirection.x * 0.78D, 0.43D, this.leapDirection.z * 0.78D);
                level.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.1D, this.getZ(), 7, 0.28D, 0.04D, 0.28D, 0.024D);
                this.alertPack(level, target, 12.0D);
            }
        }
    }

    /**
     * This is used only when a player is found by proximity. It gives a 20-tick warning before
     * fighting, and any wolf within 13 blocks that has no target is pulled in.
     */
    private void beginThreat(ServerLevel level, LivingEntity target) {
        this.setTarget(target);
        this.setAggressive(true);
        this.warningTicks = 20;
        this.alertPack(level, target, 13.0D);
    }

    /**
     * The reaction applies only when damage was actually taken from a living attacker other than
     * this wolf. The warning is cancelled so the wolf fights back at once, and wolves within 15
     * blocks are recruited.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            this.setTarget(attacker);
            this.setAggressive(true);
            this.warningTicks = 0;
            this.alertPack(level, attacker, 15.0D);
        }
        return hurt;
    }

    /**
     * Wolves that already have a target keep it. Recruits get at least an 8-tick pause before
     * engaging.
     */
    private void alertPack(ServerLevel level, LivingEntity target, double radius) {
        AABB area = this.getBoundingBox().inflate(radius);
        List<WelveniaWolfEntity> pack = level.getEntitiesOfClass(WelveniaWolfEntity.class, area, wolf -> wolf.isAlive() && wolf != this);
        for (WelveniaWolfEntity wolf : pack) {
            if (wolf.getTarget() == null) {
                wolf.setTarget(target);
                wolf.setAggressive(true);
                wolf.warningTicks = Math.max(wolf.warningTicks, 8);
            }
        }
    }

    /**
     * The box includes this wolf, so the howler gets frenzy too. Math.max means a howl never
     * shortens a frenzy or a howl cooldown already running.
     */
    private void empowerPack(ServerLevel level, double radius, int ticks) {
        AABB area = this.getBoundingBox().inflate(radius);
        for (WelveniaWolfEntity wolf : level.getEntitiesOfClass(WelveniaWolfEntity.class, area, LivingEntity::isAlive)) {
            wolf.packFrenzyTicks = Math.max(wolf.packFrenzyTicks, ticks);
            wolf.howlCooldown = Math.max(wolf.howlCooldown, 180);
        }
    }

    // The living wolf with the lowest UUID nearby leads the pack
    private boolean isPackLeader(ServerLevel level, double radius) {
        // Any living wolf with a lower UUID within the radius disqualifies this one. A wolf alone
        // is always the leader.
        AABB area = this.getBoundingBox().inflate(radius);
        for (WelveniaWolfEntity wolf : level.getEntitiesOfClass(WelveniaWolfEntity.class, area, LivingEntity::isAlive)) {
            if (wolf != this && wolf.getUUID().compareTo(this.getUUID()) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The count includes this wolf, so a lone wolf returns 1.
     */
    private int countPack(ServerLevel level, double radius) {
        AABB area = this.getBoundingBox().inflate(radius);
        return level.getEntitiesOfClass(WelveniaWolfEntity.class, area, LivingEntity::isAlive).size();
    }

    /**
     * This rewrites the base values on every tick with a target: 0.31 speed and 3.9 damage with
     * pack tactics, or the base constants without them.
     */
    private void applyCombatAttributes(boolean packTactics) {
        this.setBaseAttribute(Attributes.MOVEMENT_SPEED, packTactics ? 0.31D : BASE_MOVEMENT_SPEED);
        this.setBaseAttribute(Attributes.ATTACK_DAMAGE, packTactics ? 3.9D : BASE_ATTACK_DAMAGE);
    }

    /**
     * Each of the three items is rolled on its own after the standard drops, at 62, 38 and 22
     * percent, so a kill can drop none or all three.
     */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource damageSource, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, damageSource, recentlyHit);

        if (this.random.nextFloat() < 0.62F) {
            this.spawnAtLocation(level, new ItemStack((ItemLike) Welvenia.WOLF_MEAT.get(), 1));
        }
        if (this.random.nextFloat() < 0.38F) {
            this.spawnAtLocation(level, new ItemStack((ItemLike) Welvenia.WOLF_PELT.get(), 1));
        }
        if (this.random.nextFloat() < 0.22F) {
            this.spawnAtLocation(level, new ItemStack((ItemLike) Welvenia.WOLF_FANG.get(), 1));
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.FOX_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.FOX_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.FOX_DEATH;
    }

    /**
     * Returning false means these wolves never stop a nearby player from sleeping.
     */
    @Override
    public boolean isPreventingPlayerRest(ServerLevel level, Player player) {
        return false;
    }

    public boolean isRetreating() {
        return retreatTicks > 0;
    }

    public boolean isLeaping() {
        return leapTicks > 0;
    }

    public boolean isHowling() {
        return howlTicks > 0;
    }

    public boolean hasPackFrenzy() {
        return packFrenzyTicks > 0;
    }

    /**
     * The variant is recomputed from the current biome on every call, so it changes as the wolf
     * moves. The snow and cold tags take precedence with 2. In taiga, about 34 percent of wolves
     * get 1, chosen by UUID hash so each wolf's choice stays the same.
     */
    public int getVisualVariant() {
        Holder<Biome> biome = this.level().getBiome(this.blockPosition());
        if (biome.is(BiomeTags.SPAWNS_SNOW_FOXES) || biome.is(BiomeTags.SPAWNS_COLD_VARIANT_FARM_ANIMALS)) {
            return 2;
        }
        if (biome.is(BiomeTags.IS_TAIGA) && Math.floorMod(this.getUUID().hashCode(), 100) < 34) {
            return 1;
        }
        return 0;
    }

    public int getRewardExp() {
        return REWARD_EXP;
    }

    /**
     * The wolf is placed 5 blocks ahead along the player's horizontal look, at the player's
     * height, falling back to +z when the player looks straight up or down. It is marked
     * persistent and its name tag is hidden.
     */
    public static WelveniaWolfEntity spawnTest(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle();
        Vec3 forward = new Vec3(look.x, 0.0D, look.z);
        if (forward.lengthSqr() < 0.0001D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            forward = forward.normalize();
        }

        Vec3 spawnPos = player.position().add(forward.scale(5.0D));
        WelveniaWolfEntity wolf = new WelveniaWolfEntity((EntityType) Welvenia.WOLF_ENTITY.get(), level);
        wolf.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
        wolf.setCustomName(WelveniaText.component("늑대"));
        wolf.setCustomNameVisible(false);
        wolf.setPersistenceRequired();
        level.addFreshEntity(wolf);
        return wolf;
    }
}
