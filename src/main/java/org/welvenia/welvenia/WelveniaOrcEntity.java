/*
 * Defines a hostile orc whose combat runs as a server-side state machine rather than through
 * attack goals. Each tick, customServerAiStep counts down its timers, then either advances the
 * current action (warning, charge, smash, cast, roar or recover) or, when idle, paths toward the
 * target and picks the next attack. The variant, derived from the UUID, sets the stats in
 * applyBalance and also the strike timings, damage and drops. The action, its remaining and total
 * ticks, the punch side, the charge wind-up flag and rage are mirrored into synced entity data so
 * clients can read them through the public getters. Roaring and taking damage spread targets and
 * rage to nearby orcs.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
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
import net.minecraft.world.phys.Vec3;

public final class WelveniaOrcEntity extends Monster {
    /**
     * Action codes stored in DATA_ACTION. In customServerAiStep, any value other than cast, roar,
     * warning, charge, smash or recover behaves as idle and lets the orc move and choose attacks.
     */
    public static final int ACTION_IDLE = 0, ACTION_WARNING = 1, ACTION_CHARGE = 2, ACTION_SMASH = 3, ACTION_RECOVER = 4, ACTION_ROAR = 5, ACTION_CAST = 6;

    private static final EntityDataAccessor<Integer> DATA_ACTION = SynchedEntityData.defineId(WelveniaOrcEntity.class, EntityDataSerializers.INT);
    /**
     * Remaining ticks of the current action, written by setAction and by the per-tick countdown in
     * customServerAiStep.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION_TICKS = SynchedEntityData.defineId(WelveniaOrcEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_RAGING = SynchedEntityData.defineId(WelveniaOrcEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Full length of the current action as passed to setAction, kept at 1 or more, so a
     * zero-length idle action still stores 1.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION_DURATION = SynchedEntityData.defineId(WelveniaOrcEntity.class, EntityDataSerializers.INT);
    /**
     * True on odd-numbered punches, so consecutive smashes alternate sides; a left punch also
     * shortens the warning and raises the smash sound pitch.
     */
    private static final EntityDataAccessor<Boolean> DATA_PUNCH_LEFT = SynchedEntityData.defineId(WelveniaOrcEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced copy of chargeWindup: true when the current warning leads into a charge rather than a
     * smash.
     */
    private static final EntityDataAccessor<Boolean> DATA_CHARGE_WINDUP = SynchedEntityData.defineId(WelveniaOrcEntity.class, EntityDataSerializers.BOOLEAN);

    private int action = ACTION_IDLE;
    private int actionTicks;
    /**
     * Counts smash wind-ups; only its parity is used, to choose the punch side.
     */
    private int punchCount;
    /**
     * Set when the low-health roar fires and never cleared in this class, so each orc roars at
     * most once.
     */
    private boolean roaredOnce;
    /**
     * Limits a strike to one hit: startStrike clears it, and chargeHit on contact or the landing
     * smash sets it.
     */
    private boolean alreadyHit;
    /**
     * Ticks until the next attack may start; the initial 30 delays the first strike after the
     * entity is created.
     */
    private int attackCooldown = 30;
    /**
     * Only counts down and is never reset here, so it merely blocks the roar during the first 75
     * AI ticks.
     */
    private int shoutCooldown = 75;
    private int pathRefresh;
    /**
     * Remaining rage time; when it reaches 0, the rage flag and the combat buff are cleared.
     */
    private int inspiredTicks;
    /**
     * Makes applyBalance run its stat setup only once per instance.
     */
    private boolean balanced;
    /**
     * Horizontal unit vector fixed at wind-up; the charge keeps this heading even if the target
     * moves.
     */
    private Vec3 chargeDirection = Vec3.ZERO;
    private boolean chargeWindup;

    /**
     * Scale is set right away, so SCALE already reads 1.5 when the test spawners report it, before
     * applyBalance first runs.
     */
    public WelveniaOrcEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.setCanPickUpLoot(false);
        attribute(Attributes.SCALE, 1.5D);
    }

    /**
     * The defaults describe an idle orc; the duration starts at 1, the same floor that setAction
     * keeps.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION, ACTION_IDLE);
        builder.define(DATA_ACTION_TICKS, 0);
        builder.define(DATA_RAGING, false);
        builder.define(DATA_ACTION_DURATION, 1);
        builder.define(DATA_PUNCH_LEFT, false);
        builder.define(DATA_CHARGE_WINDUP, false);
    }

    /**
     * Sets a base value only when the entity has that attribute; a missing attribute is skipped
     * without error.
     */
    private void attribute(Holder<Attribute> attr, double value) {
        AttributeInstance inst = this.getAttribute(attr);
        if (inst != null) inst.setBaseValue(value);
    }

    /**
     * Applies the variant's stat table once. If health was full under the old maximum (within
     * 0.001), it is refilled to the new maximum; otherwise it is only clamped down to it. Example:
     * variant 2 at full default health becomes 50/50 with 7 damage, 0.205 speed, 7 armor and 0.55
     * knockback resistance.
     */
    private void applyBalance() {
        if (this.balanced) return;
        this.balanced = true;
        float oldMax = this.getMaxHealth();
        boolean wasFullHealth = this.getHealth() >= oldMax - 0.001F;
        int variant = getVisualVariant();
        double hp = variant == 2 ? 50.0D : variant == 1 ? 32.0D : variant == 3 ? 27.0D : 38.0D;
        double damage = variant == 2 ? 7.0D : variant == 1 ? 6.0D : variant == 3 ? 4.0D : 5.5D;
        double speed = variant == 2 ? 0.205D : variant == 1 ? 0.270D : variant == 3 ? 0.225D : 0.235D;
        attribute(Attributes.MAX_HEALTH, hp);
        attribute(Attributes.ATTACK_DAMAGE, damage);
        attribute(Attributes.MOVEMENT_SPEED, speed);
        attribute(Attributes.ARMOR, variant == 2 ? 7.0D : variant == 3 ? 1.5D : 2.5D);
        attribute(Attributes.FOLLOW_RANGE, 27.0D);
        attribute(Attributes.KNOCKBACK_RESISTANCE, variant == 2 ? 0.55D : variant == 3 ? 0.12D : 0.25D);
        attribute(Attributes.SCALE, 1.5D);
        if (wasFullHealth) this.setHealth(this.getMaxHealth());
        else if (this.getHealth() > this.getMaxHealth()) this.setHealth(this.getMaxHealth());
    }

    /**
     * Only movement, looking and targeting goals are registered, with no attack goal, because
     * every attack comes from customServerAiStep. Retaliation at priority 1 wins over seeking the
     * nearest player.
     */
    @Override protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.70D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 11.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Depends only on the UUID hash, so the result stays the same for a given entity. Example: a
     * hash of -7 gives floorMod 93, which is variant 0.
     */
    public int getVisualVariant() {
        int roll = Math.floorMod(this.getUUID().hashCode(), 100);
        if (roll < 9) return 2; // 9%
        if (roll < 32) return 1; // 23%
        if (roll >= 94) return 3; // 6%
        return 0; // 62%
    }

    /**
     * These getters read synced data, not the server-side fields, so they also work on the client.
     */
    public int getOrcAction() { return entityData.get(DATA_ACTION); }
    public int getOrcActionTicks() { return entityData.get(DATA_ACTION_TICKS); }
    public int getOrcActionDuration() { return entityData.get(DATA_ACTION_DURATION); }
    public boolean isOrcPunchLeft() { return entityData.get(DATA_PUNCH_LEFT); }
    public boolean isOrcChargeWindup() { return entityData.get(DATA_CHARGE_WINDUP); }

    public boolean isRaging() { return entityData.get(DATA_RAGING); }

    public int getRewardExp() {
        return getVisualVariant() == 2 ? 29 : getVisualVariant() == 1 ? 23 : getVisualVariant() == 3 ? 25 : 19;
    }

    /**
     * The only place the action changes. It updates the server fields and all three synced values
     * together; negative ticks become 0 remaining with a duration of 1.
     */
    private void setAction(int newAction, int ticks) {
        this.action = newAction;
        this.actionTicks = Math.max(0, ticks);
        entityData.set(DATA_ACTION, this.action);
        entityData.set(DATA_ACTION_TICKS, this.actionTicks);
        entityData.set(DATA_ACTION_DURATION, Math.max(1, ticks));
    }

    /**
     * Extends rage to at least the given ticks and never shortens it. The buff is applied only on
     * the switch into rage, so repeated calls do not stack it.
     */
    private void inspire(int ticks) {
        this.inspiredTicks = Math.max(this.inspiredTicks, ticks);
        if (!entityData.get(DATA_RAGING)) {
            entityData.set(DATA_RAGING, true);
            setCombatBuff(true);
        }
    }

    /**
     * Rewrites speed and damage from the same per-variant bases as applyBalance, adding 0.04 speed
     * and 1 damage while active. The two tables must stay equal, or ending rage would change the
     * orc's normal stats. Example: variant 1 while raging has 0.31 speed and 7 damage.
     */
    private void setCombatBuff(boolean active) {
        int variant = getVisualVariant();
        double base = variant == 2 ? 0.205D : variant == 1 ? 0.270D : variant == 3 ? 0.225D : 0.235D;
        double damage = variant == 2 ? 7.0D : variant == 1 ? 6.0D : variant == 3 ? 4.0D : 5.5D;
        attribute(Attributes.MOVEMENT_SPEED, base + (active ? 0.040D : 0.0D));
        attribute(Attributes.ATTACK_DAMAGE, damage + (active ? 1.0D : 0.0D));
    }

    /**
     * Switches to a 21-tick roar and enrages this orc for 155 ticks. It then enrages every orc
     * within 13 blocks horizontally and 4 vertically for 125 ticks. The search box includes this
     * orc, but inspire keeps the longer 155. Allies whose target is missing or dead take over this
     * orc's target.
     */
    private void roar(ServerLevel world) {
        this.roaredOnce = true;
        setAction(ACTION_ROAR, 21);
        this.getNavigation().stop();
        this.inspire(155);
        world.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.2F, 0.83F);
        world.sendParticles(ParticleTypes.ANGRY_VILLAGER, this.getX(), this.getY() + 2.0, this.getZ(), 12, 0.7, 0.4, 0.7, 0.03);
        List<WelveniaOrcEntity> allies = world.getEntitiesOfClass(WelveniaOrcEntity.class, this.getBoundingBox().inflate(13.0D, 4.0D, 13.0D));
        LivingEntity target = this.getTarget();
        for (WelveniaOrcEntity ally : allies) {
            ally.inspire(125);
            if (target != null && ally != this && (ally.getTarget() == null || !ally.getTarget().isAlive())) ally.setTarget(target);
        }
    }

    /**
     * Starts the telegraph before an attack by always entering ACTION_WARNING; customServerAiStep
     * later turns it into a charge or a smash based on chargeWindup. Warning length is 18 ticks
     * for a rush, 20 for any variant 2 punch, and otherwise 14 for a left punch or 18 for a right.
     */
    private void startStrike(LivingEntity target, boolean rush) {
        this.getNavigation().stop();
        this.getLookControl().setLookAt(target, 45.0F, 36.0F);
        if (rush) {
            // The charge heading is the flat direction to the target at this moment; if the target
            // stands on the orc, the orc's own facing is used instead.
            Vec3 raw = target.position().subtract(this.position());
            chargeDirection = new Vec3(raw.x, 0.0D, raw.z);
            if (chargeDirection.lengthSqr() < 0.001D) chargeDirection = new Vec3(this.getLookAngle().x, 0.0D, this.getLookAngle().z);
            chargeDirection = chargeDirection.normalize();
        }
        alreadyHit = false;
        chargeWindup = rush;
        if (!rush) {
            // The first punch makes punchCount 1, which is odd, so it is a left punch.
            punchCount++;
            entityData.set(DATA_PUNCH_LEFT, (punchCount & 1) == 1);
        }
        entityData.set(DATA_CHARGE_WINDUP, rush);
        int warning;
        if (rush) warning = 18;
        else warning = getVisualVariant() == 2 ? 20 : (entityData.get(DATA_PUNCH_LEFT) ? 14 : 18);
        setAction(ACTION_WARNING, warning);
    }

    /**
     * Knockback is applied only when the damage went through. The push is horizontal away from the
     * orc with a fixed lift of 0.17, and it falls back to +X when both positions coincide.
     */
    private void hitPlayer(ServerLevel world, Player player, float damage, double knock) {
        if (!player.isAlive() || player.isSpectator()) return;
        if (player.hurtServer(world, this.damageSources().mobAttack(this), damage)) {
            Vec3 v = player.position().subtract(this.position());
            v = new Vec3(v.x, 0.0D, v.z);
            if (v.lengthSqr() < 0.001D) v = new Vec3(1.0D, 0.0D, 0.0D);
            v = v.normalize();
            player.push(v.x * knock, 0.17D, v.z * knock);
        }
    }

    /**
     * Deals 10 damage for variant 2, 8 for variant 1 and 7 otherwise, plus 1 while raging. Every
     * player that passes the reach and facing checks is hit, not only the target. When no one is
     * hit, a few particles mark the empty swing 1.55 blocks ahead.
     */
    private void smash(ServerLevel world) {
        float dmg = getVisualVariant() == 2 ? 10.0F : getVisualVariant() == 1 ? 8.0F : 7.0F;
        if (this.isRaging()) dmg += 1.0F;
        Vec3 look = this.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0D, look.z);
        if (flat.lengthSqr() < 0.0001D) flat = new Vec3(0.0D, 0.0D, 1.0D);
        flat = flat.normalize();
        boolean hitAny = false;
        for (Player p : world.getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(2.20D, 0.80D, 2.20D))) {
            // The box only pre-filters; the real reach is 3.5 blocks, since 3.5 squared is 12.25.
            if (this.distanceToSqr(p) > 12.25D) continue;
            // A dot product of at least 0.18 means within about 80 degrees to either side of the
            // facing. A player at the orc's exact horizontal position skips this test and is hit.
            Vec3 to = p.position().subtract(this.position());
            Vec3 toFlat = new Vec3(to.x, 0.0D, to.z);
            // Only players roughly in front of the orc are hit
            if (toFlat.lengthSqr() > 0.0001D && flat.dot(toFlat.normalize()) < 0.18D) continue;
            if (p.isAlive() && !p.isSpectator()) {
                hitPlayer(world, p, dmg, 0.78D);
                hitAny = true;
                world.sendParticles(ParticleTypes.CRIT, p.getX(), p.getY() + p.getBbHeight() * 0.62D, p.getZ(), 13, 0.24, 0.30, 0.24, 0.07);
            }
        }
        if (!hitAny) world.sendParticles(ParticleTypes.CRIT, this.getX() + flat.x * 1.55D, this.getY() + this.getBbHeight() * 0.67D, this.getZ() + flat.z * 1.55D, 4, 0.16, 0.16, 0.16, 0.02);
        // The sound is louder when something was hit, and its pitch follows the punch side.
        world.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.HOSTILE, hitAny ? 1.15F : 0.72F, entityData.get(DATA_PUNCH_LEFT) ? 1.05F : 0.79F);
    }

    /**
     * Runs on every charge tick but lands at most once per charge. The first player within about
     * 2.86 blocks (squared distance 8.2) takes 8.5 damage from variant 2 or 6.5 from others, plus
     * 1 while raging, and the loop stops.
     */
    private void chargeHit(ServerLevel world) {
        if (alreadyHit) return;
        for (Player p : world.getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(1.05D, 0.60D, 1.05D))) {
            if (this.distanceToSqr(p) <= 8.2D) {
                alreadyHit = true;
                float dmg = getVisualVariant() == 2 ? 8.5F : 6.5F;
                if (this.isRaging()) dmg += 1.0F;
                hitPlayer(world, p, dmg, 0.95D);
                world.sendParticles(ParticleTypes.CRIT, p.getX(), p.getY() + 1.1D, p.getZ(), 12, 0.4, 0.35, 0.4, 0.05);
                break;
            }
        }
    }

    /**
     * applyBalance runs before the vanilla AI so the stats are in place from the first tick.
     * Timers count down first, so an action set to N ticks is handled at N-1 down to 0 and
     * switches on the tick it reaches 0. Each non-idle action branch returns early, so moving and
     * choosing attacks happen only when idle.
     */
    @Override protected void customServerAiStep(ServerLevel world) {
        applyBalance();
        super.customServerAiStep(world);
        if (attackCooldown > 0) attackCooldown--;
        if (shoutCooldown > 0) shoutCooldown--;
        if (pathRefresh > 0) pathRefresh--;
        if (inspiredTicks > 0) inspiredTicks--;
        // Rage ends and the buff is undone on the tick inspiredTicks reaches 0.
        if (inspiredTicks <= 0 && entityData.get(DATA_RAGING)) { entityData.set(DATA_RAGING, false); setCombatBuff(false); }
        if (actionTicks > 0) { actionTicks--; entityData.set(DATA_ACTION_TICKS, actionTicks); }

        LivingEntity target = this.getTarget();
        if (target != null && target.isAlive()) {
            this.getLookControl().setLookAt(target, 35.0F, 30.0F);
            // The roar is checked before the action branches, so it can cut into a warning or
            // strike. Example: a variant 0 orc with 38 max health roars once its health falls
            // below 15.2.
            if (!roaredOnce && this.getHealth() < this.getMaxHealth() * 0.40F && shoutCooldown <= 0) { roar(world); return; }
            // A cast set to 26 ticks reaches 12 after 14 countdown ticks. At that point it deals 4
            // damage if the target is within about 15.2 blocks and visible, then a 13-tick
            // recovery follows. Particles appear on every fourth tick.
            if (action == ACTION_CAST) {
                this.getNavigation().stop();
                this.getLookControl().setLookAt(target, 45.0F, 35.0F);
                if (actionTicks % 4 == 0) world.sendParticles(ParticleTypes.PORTAL, this.getX(), this.getY() + 2.0D, this.getZ(), 5, 0.55, 0.55, 0.55, 0.035);
                if (actionTicks == 12 && target.isAlive() && this.distanceToSqr(target) < 230.0D && this.getSensing().hasLineOfSight(target)) {
                    target.hurtServer(world, this.damageSources().mobAttack(this), 4.0F);
                    world.sendParticles(ParticleTypes.PORTAL, target.getX(), target.getY() + 1.1D, target.getZ(), 26, 0.35, 0.80, 0.35, 0.06);
                    world.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 0.4F, 1.48F);
                }
                if (actionTicks <= 0) setAction(ACTION_RECOVER, 13);
                return;
            } else if (action == ACTION_ROAR) { this.getNavigation().stop(); if (actionTicks <= 0) setAction(ACTION_RECOVER, 11); return; }
            else if (action == ACTION_WARNING) {
                this.getNavigation().stop();
                // Tick 9 gives the audible and visual cue partway through the wind-up.
                if (actionTicks == 9) { world.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.PILLAGER_AMBIENT, SoundSource.HOSTILE, 0.85F, 0.70F); world.sendParticles(ParticleTypes.CRIT, this.getX(), this.getY() + 1.4D, this.getZ(), 6, 0.28, 0.25, 0.28, 0.02); }
                // At 0, the stored chargeWindup chooses between a 13-tick charge and a 6-tick
                // smash.
                if (actionTicks <= 0) { if (chargeWindup) setAction(ACTION_CHARGE, 13); else setAction(ACTION_SMASH, 6); }
                return;
            } else if (action == ACTION_CHARGE) { this.getNavigation().stop(); this.setDeltaMovement(chargeDirection.x * 0.55D, this.getDeltaMovement().y, chargeDirection.z * 0.55D); chargeHit(world); if (actionTicks <= 0 || this.horizontalCollision) setAction(ACTION_RECOVER, 22); return; }
            else if (action == ACTION_SMASH) { this.getNavigation().stop(); if (!alreadyHit && actionTicks <= 3) { alreadyHit = true; smash(world); } if (actionTicks <= 0) setAction(ACTION_RECOVER, getVisualVariant() == 2 ? 19 : 14); return; }
            else if (action == ACTION_RECOVER) { this.getNavigation().stop(); if (actionTicks <= 0) setAction(ACTION_IDLE, 0); return; }
            double dist = this.distanceToSqr(target);
            // While idle, the orc re-paths to the target every 10 to 17 ticks and moves faster
            // while raging.
            if (pathRefresh <= 0) { pathRefresh = 10 + this.random.nextInt(8); this.getNavigation().moveTo(target, isRaging() ? 1.12D : 0.92D); }
            // Variant 3 prefers the cast at about 3.2 to 14 blocks with line of sight; when
            // closer, it falls through to the punch.
            if (getVisualVariant() == 3 && attackCooldown <= 0 && dist > 10.0D && dist < 196.0D && this.getSensing().hasLineOfSight(target)) {
                attackCooldown = 110;
                setAction(ACTION_CAST, 26);
                this.getNavigation().stop();
            } else if (attackCooldown <= 0 && dist < 12.25D) {
                // The cooldown starts with the wind-up, so the telegraph, strike and recovery use
                // part of it. Example: a variant 0 left punch spends 14 + 6 + 14 = 34 ticks in
                // actions, leaving about 30 idle ticks of its 64.
                attackCooldown = getVisualVariant() == 1 ? 54 : getVisualVariant() == 2 ? 80 : 64;
                startStrike(target, false);
            } else if (attackCooldown <= 0 && dist < 125.0D && this.getSensing().hasLineOfSight(target)) {
                attackCooldown = getVisualVariant() == 1 ? 76 : getVisualVariant() == 2 ? 125 : 98;
                startStrike(target, true);
            }
        } else {
            // Losing the target abandons any action at once, including a charge in progress.
            if (action != ACTION_IDLE) setAction(ACTION_IDLE, 0);
        }
    }

    /**
     * On damage that went through, the orc targets a living attacker and alerts orcs within 10
     * blocks horizontally and 3 vertically. Only allies with no target at all are alerted; unlike
     * the roar, a dead target is not replaced.
     */
    @Override public boolean hurtServer(ServerLevel world, DamageSource source, float amount) {
        boolean result = super.hurtServer(world, source, amount);
        if (result && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            this.setTarget(attacker);
            for (WelveniaOrcEntity ally : world.getEntitiesOfClass(WelveniaOrcEntity.class, this.getBoundingBox().inflate(10.0D, 3.0D, 10.0D))) {
                if (ally != this && ally.getTarget() == null) ally.setTarget(attacker);
            }
        }
        return result;
    }

    /**
     * Each drop is an independent roll: meat at 52%, 1 or 2 hides at 82%, a tusk at 58%, and an
     * axe fragment at 46% for variant 2 or 26% otherwise.
     */
    @Override protected void dropCustomDeathLoot(ServerLevel world, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(world, source, recentlyHit);
        if (this.random.nextFloat() < 0.52F) this.spawnAtLocation(world, new ItemStack(Welvenia.ORC_MEAT.get()));
        if (this.random.nextFloat() < 0.82F) this.spawnAtLocation(world, new ItemStack(Welvenia.ORC_THICK_HIDE.get(), 1 + this.random.nextInt(2)));
        if (this.random.nextFloat() < 0.58F) {
            this.spawnAtLocation(world, new ItemStack(Welvenia.ORC_TUSK.get()));
        }
        if (this.random.nextFloat() < (getVisualVariant() == 2 ? 0.46F : 0.26F)) this.spawnAtLocation(world, new ItemStack(Welvenia.ORC_AXE_FRAGMENT.get()));
    }



    @Override protected SoundEvent getAmbientSound() { return SoundEvents.PILLAGER_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.IRON_GOLEM_DAMAGE; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.PILLAGER_DEATH; }

    /**
     * Unmatched candidates are never added to the level. Even for the rarest variant (6%), the
     * chance of 1024 misses is 0.94^1024, which is vanishingly small. The chosen orc is placed 9
     * blocks ahead of the player on the horizontal plane at the player's height and marked
     * persistent so it does not despawn. Its scale and box size are then reported to the player.
     */
    public static WelveniaOrcEntity spawnTestVariant(net.minecraft.server.level.ServerPlayer player, int variant) {
        if (variant < 0 || variant > 3) throw new IllegalArgumentException("Invalid orc variant");
        net.minecraft.server.level.ServerLevel level = player.level();
        WelveniaOrcEntity orc = null;
        // Variant comes from the random UUID, so roll new entities until one matches
        for (int i = 0; i < 1024; i++) {
            WelveniaOrcEntity candidate = new WelveniaOrcEntity(Welvenia.ORC_ENTITY.get(), level);
            if (candidate.getVisualVariant() == variant) { orc = candidate; break; }
        }
        if (orc == null || orc.getVisualVariant() != variant) throw new IllegalStateException("Could not generate orc test variant " + variant);
        net.minecraft.world.phys.Vec3 look = player.getLookAngle();
        net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(look.x, 0.0D, look.z);
        // Looking straight up or down leaves no horizontal direction, so +Z is used.
        if (dir.lengthSqr() < 0.001D) dir = new net.minecraft.world.phys.Vec3(0.0D, 0.0D, 1.0D);
        dir = dir.normalize();
        net.minecraft.world.phys.Vec3 pos = player.position().add(dir.scale(9.0D));
        orc.setPos(pos.x, pos.y, pos.z);
        orc.setPersistenceRequired();
        level.addFreshEntity(orc);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("Welvenia v55-21.4 Orc variant " + variant + " | SCALE=" + orc.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.SCALE) + " | width=" + orc.getBbWidth() + " height=" + orc.getBbHeight())));
        return orc;
    }

    /**
     * Same placement, persistence and report as spawnTestVariant, but the variant is whatever the
     * new UUID gives.
     */
    public static WelveniaOrcEntity spawnTest(net.minecraft.server.level.ServerPlayer player) {
        net.minecraft.server.level.ServerLevel level = player.level();
        net.minecraft.world.phys.Vec3 look = player.getLookAngle();
        net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(look.x, 0.0D, look.z);
        if (dir.lengthSqr() < 0.001D) dir = new net.minecraft.world.phys.Vec3(0.0D, 0.0D, 1.0D);
        dir = dir.normalize();
        net.minecraft.world.phys.Vec3 pos = player.position().add(dir.scale(9.0D));
        WelveniaOrcEntity orc = new WelveniaOrcEntity(Welvenia.ORC_ENTITY.get(), level);
        orc.setPos(pos.x, pos.y, pos.z);
        orc.setPersistenceRequired();
        level.addFreshEntity(orc);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("Welvenia v55-21.4 오크 소환 | SCALE=" + orc.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.SCALE) + " | width=" + orc.getBbWidth() + " height=" + orc.getBbHeight())));
        return orc;
    }
}
