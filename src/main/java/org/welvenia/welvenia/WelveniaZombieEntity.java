/*
 * A zombie mob whose stats, appearance and loot depend on a variant bucket taken from its UUID
 * hash. The variant stats are written once, on the first server AI step. Each later step counts
 * down cooldowns, rallies nearby zombies of this class onto its target, gives off smoke and
 * sometimes poison for variant 3, and slows down in daylight. Taking damage from a living attacker
 * turns it on that attacker and alerts allies.
 */
package org.welvenia.welvenia;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WelveniaZombieEntity extends Zombie {
    /**
     * Base values are variant 0's stats and the defaults that other variants partly override;
     * BASE_MOVEMENT_SPEED is also the fallback in getVariantMoveSpeed, so the two must stay in
     * sync.
     */
    private static final double BASE_MAX_HEALTH = 22.0;
    private static final double BASE_ATTACK_DAMAGE = 4.1;
    private static final double BASE_MOVEMENT_SPEED = 0.205;
    private static final int REWARD_EXP = 12;

    /**
     * Cooldowns count server AI steps; zero means the action may fire on this step.
     */
    private int groanCooldown = 0;
    private int groupPulseCooldown = 0;
    private int rotParticleCooldown = 0;
    /**
     * -1 means no live target, so a later target, even the same entity again, is treated as new.
     */
    private int lastTargetId = -1;
    private boolean variantBalanceApplied = false;

    public WelveniaZombieEntity(EntityType<? extends Zombie> entityType, Level level) {
        super(entityType, level);
        this.setCanPickUpLoot(false);
    }

    @Override
    public boolean canPickUpLoot() {
        return false;
    }

    /**
     * A missing attribute is skipped without error.
     */
    private void setBaseAttribute(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * This runs on the first server AI step rather than in the constructor, so getVisualVariant
     * reads the UUID the entity has by then.
     */
    private void applyVariantBalanceOnce() {
        if (this.variantBalanceApplied) return;
        this.variantBalanceApplied = true;

        double maxHealth = BASE_MAX_HEALTH;
        double attackDamage = BASE_ATTACK_DAMAGE;
        double moveSpeed = BASE_MOVEMENT_SPEED;
        double armor = 1.0;
        double knockbackResistance = 0.04;

        // Unlisted stats keep their base values: variant 1 keeps speed 0.205, and only variant 4
        // changes armor (6) and knockback resistance (0.26).
        switch (this.getVisualVariant()) {
            case 1 -> {
                maxHealth = 23.0;
                attackDamage = 5.0;
            }
            case 2 -> {
                maxHealth = 19.0;
                attackDamage = 3.8;
                moveSpeed = 0.265;
            }
            case 3 -> {
                maxHealth = 25.0;
                attackDamage = 4.0;
                moveSpeed = 0.190;
            }
            case 4 -> {
                maxHealth = 30.0;
                attackDamage = 4.4;
                moveSpeed = 0.180;
                armor = 6.0;
                knockbackResistance = 0.26;
            }
            default -> {
            }
        }

        // This must be read before the new base values are written, because afterwards
        // getMaxHealth reports the new maximum.
        boolean wasFullHealth = this.getHealth() >= this.getMaxHealth();
        setBaseAttribute(Attributes.MAX_HEALTH, maxHealth);
        setBaseAttribute(Attributes.ATTACK_DAMAGE, attackDamage);
        setBaseAttribute(Attributes.MOVEMENT_SPEED, moveSpeed);
        setBaseAttribute(Attributes.ARMOR, armor);
        // Follow range is 28 for every variant.
        setBaseAttribute(Attributes.FOLLOW_RANGE, 28.0);
        setBaseAttribute(Attributes.KNOCKBACK_RESISTANCE, knockbackResistance);

        // Lowering max health does not lower current health, so clamp it. For example, variant 2
        // drops the max to 19. A zombie at full health stays full when max health rises.
        if (wasFullHealth || this.getHealth() > this.getMaxHealth()) {
            this.setHealth(this.getMaxHealth());
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        // Runs before super so the vanilla AI already uses the variant attributes on the first
        // step.
        applyVariantBalanceOnce();
        super.customServerAiStep(level);

        // Cooldowns tick before the target check, so they keep running while the zombie is idle.
        if (groanCooldown > 0) groanCooldown--;
        if (groupPulseCooldown > 0) groupPulseCooldown--;
        if (rotParticleCooldown > 0) rotParticleCooldown--;

        LivingEntity target = getTarget();
        if (target == null || !target.isAlive()) {
            lastTargetId = -1;
            return;
        }

        // On a target change it alerts allies within 12 blocks horizontally and groans, with the
        // pitch drawn from 0.76 to 0.88.
        if (lastTargetId != target.getId()) {
            lastTargetId = target.getId();
            this.setAggressive(true);
            alertNearby(level, target, 12.0);
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 1.05F, 0.76F + this.random.nextFloat() * 0.12F);
        }

        // The cooldown starts at 0, so a 10-block pulse also fires on the first step with a
        // target; after that it repeats every 30 steps.
        if (groupPulseCooldown <= 0) {
            groupPulseCooldown = 30;
            alertNearby(level, target, 10.0);
        }

        // Every 10 steps variant 3 gives off smoke. 6.25 is 2.5 squared, so a target within 2.5
        // blocks has a 12% chance of 45 ticks of Poison I.
        if (getVisualVariant() == 3 && rotParticleCooldown <= 0) {
            rotParticleCooldown = 10;
            level.sendParticles(ParticleTypes.SMOKE, this.getX(), this.getY() + 1.15D, this.getZ(), 4, 0.34D, 0.45D, 0.34D, 0.012D);
            if (this.distanceToSqr(target) <= 6.25D && target.getRandom().nextFloat() < 0.12F) {
                target.addEffect(new MobEffectInstance(MobEffects.POISON, 45, 0));
            }
        }

        // The speed is rebuilt from the variant value on every step rather than read back, so the
        // daylight factor never compounds. For example, 0.205 * 0.86 gives 0.1763 under open sky
        // while skyDarken is below 7.
        boolean daylight = level.getSkyDarken() < 7 && level.canSeeSky(this.blockPosition());
        AttributeInstance move = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (move != null) {
            double speed = getVariantMoveSpeed();
            move.setBaseValue(daylight ? speed * 0.86D : speed);
        }
    }

    /**
     * These must match the moveSpeed values in applyVariantBalanceOnce, or the speed will change
     * after the first step.
     */
    private double getVariantMoveSpeed() {
        return switch (getVisualVariant()) {
            case 2 -> 0.265D;
            case 3 -> 0.190D;
            case 4 -> 0.180D;
            default -> BASE_MOVEMENT_SPEED;
        };
    }

    private void alertNearby(ServerLevel level, LivingEntity target, double radius) {
        // The box grows by radius on each horizontal side and by 4 vertically; getEntitiesOfClass
        // also matches subclasses.
        AABB box = this.getBoundingBox().inflate(radius, 4.0D, radius);
        for (WelveniaZombieEntity ally : level.getEntitiesOfClass(WelveniaZombieEntity.class, box)) {
            if (ally == this || !ally.isAlive()) continue;
            // Allies that already have a live target keep it; only idle ones are redirected.
            if (ally.getTarget() == null || !ally.getTarget().isAlive()) {
                ally.setTarget(target);
                ally.setAggressive(true);
            }
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean result = super.hurtServer(level, source, amount);
        // Only damage that was accepted counts, and self-inflicted damage is ignored; this
        // replaces any current target.
        if (result && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            setTarget(attacker);
            this.setAggressive(true);
            alertNearby(level, attacker, 13.0);
        }
        return result;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean hitByPlayer) {
        super.dropCustomDeathLoot(level, source, hitByPlayer);
        // Each drop is rolled on its own, and each of the first three gives 1 or 2 items.
        if (this.random.nextFloat() < 0.78F) {
            this.spawnAtLocation(level, new ItemStack(Welvenia.ZOMBIE_ROTTEN_FLESH.get(), 1 + this.random.nextInt(2)));
        }
        if (this.random.nextFloat() < 0.42F) {
            this.spawnAtLocation(level, new ItemStack(Welvenia.BONE_FRAGMENT.get(), 1 + this.random.nextInt(2)));
        }
        if (this.random.nextFloat() < 0.34F) {
            this.spawnAtLocation(level, new ItemStack(Welvenia.OLD_CLOTH_SCRAP.get(), 1 + this.random.nextInt(2)));
        }
        // Variant 3 has almost twice the usual heart chance: 8% against 4.5%.
        float heartChance = getVisualVariant() == 3 ? 0.080F : 0.045F;
        if (this.random.nextFloat() < heartChance) {
            this.spawnAtLocation(level, new ItemStack(Welvenia.ZOMBIE_HEART.get()));
        }
    }


    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.ZOMBIE_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.ZOMBIE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ZOMBIE_DEATH;
    }

    /**
     * UUID 기반 변이: 0~2 → 4, 3~11 → 3, 12~25 → 2, 26~47 → 1, 나머지 → 0.
     */
    public int getVisualVariant() {
        // floorMod keeps the bucket in 0..99 even for a negative hash, so -7 maps to 93 and gives
        // variant 0. The same UUID always gives the same variant.
        int bucket = Math.floorMod(this.getUUID().hashCode(), 100);
        if (bucket < 3) return 4;
        if (bucket < 12) return 3;
        if (bucket < 26) return 2;
        if (bucket < 48) return 1;
        return 0;
    }

    public int getRewardExp() {
        return REWARD_EXP;
    }

    public static WelveniaZombieEntity spawnTest(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle();
        Vec3 flatLook = new Vec3(look.x, 0.0D, look.z);
        // When looking straight up or down the flattened vector is near zero, so it falls back to
        // +Z instead of normalizing it.
        Vec3 forward = flatLook.lengthSqr() < 0.0001D ? new Vec3(0.0D, 0.0D, 1.0D) : flatLook.normalize();
        // The spawn point is 7 blocks ahead at the player's feet height, with no check for
        // terrain.
        Vec3 pos = player.position().add(forward.scale(7.0D));
        WelveniaZombieEntity zombie = new WelveniaZombieEntity(Welvenia.ZOMBIE_ENTITY.get(), level);
        zombie.setPos(pos.x, pos.y, pos.z);
        // Marked persistent so the test zombie is not despawned.
        zombie.setPersistenceRequired();
        level.addFreshEntity(zombie);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("Welvenia 좀비 테스트 소환 완료")));
        return zombie;
    }
}
