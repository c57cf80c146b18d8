/*
 * Runs a hostile mob whose server AI loops through four phases: idle, windup, strike and recover.
 * The phase, the ticks left, the chosen attack and the locked cast position are synced to clients
 * through entity data. On each AI step, customServerAiStep picks the next attack from a per-kind
 * rotation. When the target is in reach and in sight, it locks origin, aim and direction, shows
 * warning particles during windup, then deals damage through strike, pulse, volley or summon on
 * fixed strike ticks. A per-cast hit set and cast id let each entity be hit at most once per cast.
 * Boss kinds also run a boss bar, reset after long idling, and clear their tagged minions and
 * owned bolts when they die or are removed.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class WelveniaAftermathEntity extends Monster {
    /**
     * Phase codes stored in ACTION. The normal order is IDLE, WINDUP, STRIKE, RECOVER, then IDLE
     * again. Any phase drops straight to IDLE when the target is lost.
     */
    public static final int IDLE = 0, WINDUP = 1, STRIKE = 2, RECOVER = 3;
    /**
     * Persistent-data key that holds the summoning entity's UUID as text. If it is present, the
     * mob gives no experience or loot, shows no boss bar, and is discarded once its owner is
     * missing or dead.
     */
    static final String OWNER = "WelveniaAftermathOwner";
    /**
     * The phase code and the ticks left in it, synced so clients can read them through action()
     * and actionTicks().
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(WelveniaAftermathEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TICKS = SynchedEntityData.defineId(WelveniaAftermathEntity.class, EntityDataSerializers.INT);
    /**
     * Attack ordinal. Its default of 0 reads back as CLAW.
     */
    private static final EntityDataAccessor<Integer> ATTACK = SynchedEntityData.defineId(WelveniaAftermathEntity.class, EntityDataSerializers.INT);
    /**
     * The locked cast position is split into a block cell and float offsets from that cell's
     * corner. lockedOrigin and lockedAim add them back together.
     */
    private static final EntityDataAccessor<BlockPos> LOCK_BLOCK =
        SynchedEntityData.defineId(WelveniaAftermathEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3fc> LOCK_ORIGIN =
        SynchedEntityData.defineId(WelveniaAftermathEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> LOCK_AIM =
        SynchedEntityData.defineId(WelveniaAftermathEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Keyed to this entity's UUID. It only gains players in updateBossBar, which runs for boss
     * kinds only.
     */
    private final ServerBossEvent bar = new ServerBossEvent(getUUID(), Component.empty(),
        BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * UUIDs already damaged by the current cast, cleared when a new attack locks. strike, pulse
     * and claimBolt all consult it, so multi-tick attacks such as FISSURE, RINGS or a lunge hit
     * each entity at most once.
     */
    private final Set<UUID> hits = new HashSet<>();
    /**
     * Ticks left in the current phase, counted down once per AI step.
     */
    private int remaining;
    /**
     * Ticks until a new attack may lock. Starts at 40 and is reset to 40 whenever the target is
     * lost.
     */
    private int cooldown = 40;
    /**
     * Number of attacks started. choose() indexes the rotation with it.
     */
    private int sequence;
    /**
     * For bosses, consecutive steps without a valid target. For minions, it counts every AI step
     * toward the 1200-step lifetime limit.
     */
    private int idleTicks;
    /**
     * Copied into each bolt and matched in claimBolt. It is regenerated when an attack locks and
     * when the target is lost, so bolts from an earlier cast stop matching.
     */
    private UUID cast = UUID.randomUUID();
    /**
     * Snapshot of this mob's position when the attack locked. Warnings and most strike areas are
     * placed from it, not from the current position.
     */
    private Vec3 origin = Vec3.ZERO;
    private Vec3 aim = Vec3.ZERO;
    /**
     * Horizontal unit vector from origin to aim, defaulting to +Z.
     */
    private Vec3 direction = new Vec3(0, 0, 1);

    public WelveniaAftermathEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setCanPickUpLoot(false);
        // Boss kinds are marked persistent so they are not despawned.
        if (kind().boss) setPersistenceRequired();
    }

    public WelveniaAftermathRoster kind() { return WelveniaAftermathContent.kind(getType()); }

    /**
     * Bosses get 36 follow range and 0.65 knockback resistance. TROLL gets 0.4 and the rest get 0.
     */
    public static AttributeSupplier.Builder attributes(WelveniaAftermathRoster roster) {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, roster.health)
            .add(Attributes.ATTACK_DAMAGE, roster.damage)
            .add(Attributes.MOVEMENT_SPEED, roster.speed)
            .add(Attributes.ARMOR, roster.armor)
            .add(Attributes.FOLLOW_RANGE, roster.boss ? 36 : 24)
            .add(Attributes.KNOCKBACK_RESISTANCE, roster.boss ? .65
                : roster == WelveniaAftermathRoster.TROLL ? .4 : 0);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, IDLE); builder.define(TICKS, 0); builder.define(ATTACK, 0);
        builder.define(LOCK_BLOCK, BlockPos.ZERO);
        builder.define(LOCK_ORIGIN, new Vector3f());
        builder.define(LOCK_AIM, new Vector3f());
    }

    /**
     * Lower numbers run first. Retaliation takes priority over seeking the nearest player, and
     * that player search requires line of sight.
     */
    @Override protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, .7));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public int action() { return entityData.get(ACTION); }
    public int actionTicks() { return entityData.get(TICKS); }
    /**
     * Clamps the synced ordinal into range, so a value of 99 reads as HOWL and -1 reads as CLAW.
     */
    public Attack attack() { return Attack.values()[Math.clamp(entityData.get(ATTACK), 0, Attack.values().length - 1)]; }
    /**
     * Example: cell (100,64,-3) plus offset (0.4,0,0.7) gives (100.4,64,-2.3).
     */
    public Vec3 lockedOrigin() {
        return Vec3.atLowerCornerOf(entityData.get(LOCK_BLOCK)).add(new Vec3(entityData.get(LOCK_ORIGIN)));
    }
    public Vec3 lockedAim() {
        return Vec3.atLowerCornerOf(entityData.get(LOCK_BLOCK)).add(new Vec3(entityData.get(LOCK_AIM)));
    }
    public int getRewardExp() {
        return getPersistentData().contains(OWNER) ? 0 : kind().experience;
    }

    /**
     * Minions and necromancer soldiers drop no experience.
     */
    @Override protected int getBaseExperienceReward(ServerLevel level) {
        return getPersistentData().contains(OWNER) || WelveniaSkills.isNecromancerSoldier(this)
            ? 0 : super.getBaseExperienceReward(level);
    }
    /**
     * Only bosses can be enraged, and only below half of max health. At 300 max, 150 is not
     * enraged but 149.5 is.
     */
    public boolean enraged() { return kind().boss && getHealth() < getMaxHealth() * .5f; }

    /**
     * Gate used both to keep the current target and to filter hits. It excludes this mob, dead
     * entities, allies and tagged minions. It accepts the current target, any player not in
     * creative or spectator, or a necromancer soldier.
     */
    private boolean foe(LivingEntity entity) {
        return entity != this && entity.isAlive() && !isAlliedTo(entity)
            && !entity.getPersistentData().contains(OWNER)
            && (entity == getTarget()
            || entity instanceof Player player && !player.isCreative() && !player.isSpectator()
            || WelveniaSkills.isNecromancerSoldier(entity));
    }

    /**
     * Resets the countdown and syncs phase and ticks before halting pathing, so no phase starts
     * while the mob is still walking.
     */
    private void phase(int next, int ticks) {
        remaining = ticks; entityData.set(ACTION, next); entityData.set(TICKS, ticks); getNavigation().stop();
    }

    /**
     * Called on every idle step, but only committed when an attack locks, because sequence
     * advances only then. Enraged bosses switch arrays while keeping sequence, so their place in
     * the rotation shifts. For NEREZ at sequence 3, the normal rotation gives RINGS but the
     * enraged one gives FISSURE.
     */
    private Attack choose() {
        Attack[] pattern;
        pattern = switch (kind()) {
            case GHOUL -> new Attack[] { Attack.CROSSCUT, Attack.LUNGE, Attack.CLAW };
            case TROLL -> new Attack[] { Attack.SLAM, Attack.FISSURE, Attack.CLEAVE };
            case WEREWOLF -> new Attack[] { Attack.HOWL, Attack.LUNGE, Attack.CROSSCUT };
            case VAMPIRE -> new Attack[] { Attack.DRAIN, Attack.BLOOD_FAN, Attack.LUNGE };
            case ARCANIST -> new Attack[] { Attack.VOLLEY, Attack.SOUL_PRISON, Attack.RINGS };
            case MORVAIN -> enraged()
                ? new Attack[] { Attack.CROSSCUT, Attack.CHARGE, Attack.FISSURE, Attack.SLAM }
                : new Attack[] { Attack.CROSSCUT, Attack.CHARGE, Attack.FISSURE };
            case SERAVELLE -> enraged()
                ? new Attack[] { Attack.BLOOD_FAN, Attack.LUNGE, Attack.DRAIN, Attack.BLOOD_FAN, Attack.RINGS }
                : new Attack[] { Attack.BLOOD_FAN, Attack.DRAIN, Attack.LUNGE, Attack.RINGS };
            case NEREZ -> enraged()
                ? new Attack[] { Attack.SOUL_PRISON, Attack.SUMMON, Attack.VOLLEY, Attack.FISSURE, Attack.RINGS }
                : new Attack[] { Attack.VOLLEY, Attack.SOUL_PRISON, Attack.SUMMON, Attack.RINGS };
        };
        return pattern[Math.floorMod(sequence, pattern.length)];
    }

    /**
     * Used as the start distance (compared squared in customServerAiStep) and as the arc length
     * for the melee cone. Attacks not listed fall back to the roster range.
     */
    private double reach(Attack attack) {
        return switch (attack) {
            case CLAW -> 3.5;
            case LUNGE, CHARGE -> kind() == WelveniaAftermathRoster.GHOUL ? 4.8 : 8;
            case SLAM -> kind().boss ? 8 : 5.5;
            case CROSSCUT, CLEAVE -> kind().boss ? 6 : kind() == WelveniaAftermathRoster.GHOUL ? 3.5 : 5;
            case FISSURE -> 11;
            case HOWL -> 12;
            default -> kind().range;
        };
    }

    public static int activeDuration(Attack attack) {
        return attack.activeTicks();
    }

    private int activeTicks() {
        return activeDuration(attack());
    }
    /**
     * Windup is the roster warning plus 10 for FISSURE or SOUL_PRISON and plus 6 for CROSSCUT.
     * With a warning of 20, FISSURE winds up for 30 ticks, and warnings fire at remaining 30, 25,
     * 20, 15, 10 and 5, which is six bursts.
     */
    private int warningTicks() {
        return kind().warning + (attack() == Attack.FISSURE || attack() == Attack.SOUL_PRISON ? 10
            : attack() == Attack.CROSSCUT ? 6 : 0);
    }
    /**
     * HOWL recovers in a fixed 14 ticks. Other attacks use the roster recovery.
     */
    private int recoveryTicks() { return attack() == Attack.HOWL ? 14 : kind().recovery; }

    // Synced as a block position plus small float offsets to keep precision far from the world origin.
    private void lockCast() {
        // containing() floors each axis, so the origin offset stays within [0,1) per axis. The aim
        // offset can be as large as the distance to the target.
        BlockPos cell = BlockPos.containing(origin);
        Vec3 base = Vec3.atLowerCornerOf(cell);
        entityData.set(LOCK_BLOCK, cell);
        entityData.set(LOCK_ORIGIN, origin.subtract(base).toVector3f());
        entityData.set(LOCK_AIM, aim.subtract(base).toVector3f());
    }

    /**
     * The boss bar is refreshed on every server tick, not only on AI steps.
     */
    @Override public void tick() {
        super.tick();
        if (level() instanceof ServerLevel server && kind().boss) updateBossBar(server);
    }

    private void updateBossBar(ServerLevel level) {
        // Minions, necromancer soldiers and dead mobs show no bar to anyone.
        if (!isAlive() || WelveniaSkills.isNecromancerSoldier(this)
            || getPersistentData().contains(OWNER)) { bar.removeAllPlayers(); return; }
        // The base color depends on the kind; enrage overrides it with RED.
        BossEvent.BossBarColor color = kind() == WelveniaAftermathRoster.SERAVELLE
            ? BossEvent.BossBarColor.RED : kind() == WelveniaAftermathRoster.MORVAIN
            ? BossEvent.BossBarColor.BLUE : BossEvent.BossBarColor.PURPLE;
        // Produces a title such as "Name  57 / 120  II": current health rounded up, max health
        // truncated, and II while enraged.
        bar.setName(Component.empty().append(getDisplayName()).append("  "
            + (int) Math.ceil(getHealth()) + " / " + (int) getMaxHealth() + "  " + (enraged() ? "II" : "I")));
        bar.setProgress(Math.clamp(getHealth() / getMaxHealth(), 0, 1));
        bar.setColor(enraged() ? BossEvent.BossBarColor.RED : color);
        bar.setOverlay(BossEvent.BossBarOverlay.NOTCHED_10);
        // Iterates a copy because removePlayer changes the set. It drops players who are dead,
        // spectating, in another level, or farther than 48 blocks (2304 squared), then adds
        // eligible players in this level.
        for (ServerPlayer player : new ArrayList<>(bar.getPlayers())) if (!player.isAlive()
            || player.isSpectator() || player.level() != level || distanceToSqr(player) > 48 * 48) bar.removePlayer(player);
        for (ServerPlayer player : level.players()) if (player.isAlive() && !player.isSpectator()
            && distanceToSqr(player) <= 48 * 48) bar.addPlayer(player);
    }

    /**
     * Refreshing when tracking begins lets a nearby player get the bar without waiting for the
     * next tick.
     */
    @Override public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        if (level() instanceof ServerLevel server && kind().boss) updateBossBar(server);
    }

    /**
     * Converts the direction to Minecraft yaw as atan2(z,x) in degrees minus 90. Direction (0,0,1)
     * gives 90 − 90 = 0. Body and head are set with the entity rotation so the whole model holds
     * the locked heading.
     */
    private void lockFacing() {
        float yaw = (float) Math.toDegrees(Math.atan2(direction.z, direction.x)) - 90;
        setYRot(yaw); yBodyRot = yaw; yHeadRot = yaw;
    }

    @Override protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Necromancer soldiers and no-AI mobs skip this cycle and keep only the vanilla goals.
        if (!isAlive() || isNoAi() || WelveniaSkills.isNecromancerSoldier(this)) return;
        // A tagged minion is discarded if its owner text does not parse as a UUID, if the owner is
        // not a live entity of this class in this level, or after 1200 steps.
        String ownerText = getPersistentData().getStringOr(OWNER, "");
        if (!ownerText.isEmpty()) {
            Entity owner = null;
            try { owner = level.getEntity(UUID.fromString(ownerText)); } catch (IllegalArgumentException ignored) {}
            if (!(owner instanceof WelveniaAftermathEntity boss) || !boss.isAlive() || ++idleTicks > 1200) {
                discard(); return;
            }
        }
        // Cooldown counts down even while the mob has no target.
        if (cooldown > 0) cooldown--;
        LivingEntity target = getTarget();
        // Without a valid target, any running phase is aborted: cooldown returns to 40, a new cast
        // id is issued, and horizontal motion stops. A boss idle for more than 200 steps clears
        // its summons and bolts, heals fully and restarts its rotation.
        if (target == null || !target.isAlive() || target.level() != level || !foe(target)) {
            if (action() != IDLE) { phase(IDLE, 0); cooldown = 40; cast = UUID.randomUUID();
                setDeltaMovement(0, getDeltaMovement().y, 0); }
            if (kind().boss && ++idleTicks > 200) { cleanup(level); setHealth(getMaxHealth());
                sequence = 0; idleTicks = 0; }
            setAggressive(false); return;
        }
        // Only non-minions reset the counter, so a minion's lifetime keeps counting while it
        // fights.
        if (ownerText.isEmpty()) idleTicks = 0;
        setAggressive(true);
        if (action() == IDLE) {
            Attack attack = choose();
            getLookControl().setLookAt(target, 25, 25);
            // Locks only with no cooldown, within reach and with line of sight. A reach of 8 means
            // a squared distance of 64 or less. Otherwise, VOLLEY users hold position inside 8
            // blocks in sight, and everything else paths toward the target.
            if (cooldown == 0 && distanceToSqr(target) <= reach(attack) * reach(attack)
                && hasLineOfSight(target)) {
                // ATTACK must be set before phase() runs, because warningTicks() reads attack()
                // from entity data.
                entityData.set(ATTACK, attack.ordinal()); sequence++; origin = position();
                aim = target.position();
                direction = aim.subtract(origin).multiply(1, 0, 1).normalize();
                // A target straight above or below flattens to a near-zero vector, so +Z is used
                // instead.
                if (direction.lengthSqr() < .01) direction = new Vec3(0, 0, 1);
                cast = UUID.randomUUID(); hits.clear(); lockCast(); phase(WINDUP, warningTicks()); lockFacing();
                playSound(kind() == WelveniaAftermathRoster.TROLL ? SoundEvents.RAVAGER_ROAR
                    : kind().boss ? SoundEvents.WITHER_AMBIENT : SoundEvents.STRAY_AMBIENT,
                    .65f, kind().boss ? .7f : 1.1f);
            } else if (attack == Attack.VOLLEY && distanceToSqr(target) < 64
                && hasLineOfSight(target)) getNavigation().stop();
            else getNavigation().moveTo(target, 1.0);
            return;
        }
        // In every non-idle phase the mob stops pathing and keeps its locked heading. Horizontal
        // speed is damped to 20% except during STRIKE, where lunges set their own velocity.
        getNavigation().stop(); lockFacing();
        if (action() != STRIKE) setDeltaMovement(getDeltaMovement().multiply(.2, 1, .2));
        if (action() == WINDUP) {
            // Being moved more than 2 blocks from origin (4 squared) cancels the windup into
            // recovery, with no strike.
            if (position().distanceToSqr(origin) > 4) { phase(RECOVER, recoveryTicks()); return; }
            if (remaining % 5 == 0) warning(level);
            // Single-shot attacks hit on the last windup step. Lunges instead hit on every STRIKE
            // step.
            if (--remaining <= 0) { phase(STRIKE, activeTicks());
                if (attack() != Attack.LUNGE && attack() != Attack.CHARGE) strike(level, 0); }
        } else if (action() == STRIKE) {
            // The first STRIKE step has clock 0, because phase() set remaining to the active
            // length. The extra hits land at these clocks: RINGS at 9 and 18, CROSSCUT, BLOOD_FAN
            // at 10, SOUL_PRISON at 9, and FISSURE at 4, 8, …, 24.
            int clock = activeTicks() - remaining;
            if (attack() == Attack.LUNGE || attack() == Attack.CHARGE) {
                // Hitting a wall stops the lunge and sets remaining to 1, so the decrement below
                // ends STRIKE on this step. Otherwise the speed is 0.68 for CHARGE, 0.35 for a
                // GHOUL and 0.55 for others, and the mob hits around itself every step.
                if (horizontalCollision) { setDeltaMovement(0, getDeltaMovement().y, 0); remaining = 1; }
                else { setDeltaMovement(direction.scale(attack() == Attack.CHARGE ? .68
                    : kind() == WelveniaAftermathRoster.GHOUL ? .35 : .55)
                    .add(0, getDeltaMovement().y, 0)); strike(level, clock); }
            } else if (attack() == Attack.RINGS && (clock == 9 || clock == 18)) strike(level, clock);
            else if (attack() == Attack.CROSSCUT && clock == 10) strike(level, clock);
            else if (attack() == Attack.BLOOD_FAN && clock == 10) strike(level, clock);
            else if (attack() == Attack.FISSURE && clock > 0 && clock % 4 == 0) strike(level, clock);
            else if (attack() == Attack.SOUL_PRISON && clock == 9) strike(level, clock);
            // Leaving STRIKE clears horizontal drift so recovery starts from a standstill.
            if (--remaining <= 0) { phase(RECOVER, recoveryTicks()); setDeltaMovement(0, getDeltaMovement().y, 0); }
        } else if (--remaining <= 0) {
            // The enraged cooldown is the roster cooldown minus 12, but never below 30: 50 becomes
            // 38, and 36 becomes 30. HOWL uses 14, and everything else uses the roster cooldown.
            phase(IDLE, 0); cooldown = enraged() ? Math.max(30, kind().cooldown - 12)
                : attack() == Attack.HOWL ? 14 : kind().cooldown;
        }
        // Synced clamped at zero, so a count that went below zero shows as 0 on clients.
        entityData.set(TICKS, Math.max(0, remaining));
    }

    /**
     * Uses the larger of 12 or radius×4 (truncated) points: radius 8 gives 32 and radius 1.35
     * gives 12. Flame particles mark a hit; enchant particles mark a warning.
     */
    private void ring(ServerLevel level, Vec3 center, double radius, boolean attack) {
        int points = Math.max(12, (int) (radius * 4));
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2 * i / points;
            level.sendParticles(attack ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.ENCHANT,
                center.x + Math.cos(angle) * radius, center.y + .15, center.z + Math.sin(angle) * radius,
                1, 0, 0, 0, 0);
        }
    }

    /**
     * The warning shapes use the same centers and radii as the hits they precede. FISSURE shows
     * seven rings along direction at 2, 3.3, … 9.8 blocks. SOUL_PRISON shows three rings beside
     * the aim, offset ±3 along the perpendicular (-z,0,x).
     */
    private void warning(ServerLevel level) {
        Attack attack = attack();
        if (attack == Attack.FISSURE) {
            for (int i = 0; i <= 6; i++) ring(level, origin.add(direction.scale(2 + i * 1.3)), 1.35, false);
        } else if (attack == Attack.SOUL_PRISON) {
            for (int i = -1; i <= 1; i++) ring(level, aim.add(-direction.z * i * 3,
                0, direction.x * i * 3), 1.4, false);
        } else if (attack == Attack.HOWL) ring(level, origin, 2.2, false);
        else if (attack == Attack.SLAM) ring(level, aim, kind().boss ? 3 : 2.6, false);
        else if (attack == Attack.RINGS)
            for (double radius : new double[] { 3, 5.5, 8 }) ring(level, origin, radius, false);
        else if (attack == Attack.SUMMON) ring(level, origin, 3, false);
        else if (attack == Attack.DRAIN) ring(level, aim, 2.3, false);
        else if (attack == Attack.VOLLEY || attack == Attack.BLOOD_FAN)
            level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1.6, getZ(), 6, .3, .25, .3, .01);
        else {
            // Half-angle of 1.4 rad for CLEAVE and CROSSCUT and 0.75 rad otherwise, matching the
            // cone test in strike.
            double width = attack == Attack.CLEAVE || attack == Attack.CROSSCUT ? 1.4 : .75;
            double length = attack == Attack.CLEAVE || attack == Attack.CROSSCUT
                ? reach(attack) : attack == Attack.CLAW ? 3.5 : reach(attack);
            double center = Math.atan2(direction.z, direction.x);
            if (attack == Attack.LUNGE || attack == Attack.CHARGE) {
                double lungeLength = (attack == Attack.CHARGE ? .68
                    : kind() == WelveniaAftermathRoster.GHOUL ? .35 : .55) * 12;
                for (int side : new int[] { -1, 1 }) for (double step = 0; step <= lungeLength + 1.7;
                    step += .6) {
                    Vec3 point = origin.add(direction.scale(step)
                        .add(-direction.z * side * 1.7, .15, direction.x * side * 1.7));
                    level.sendParticles(ParticleTypes.CRIT, point.x, point.y, point.z, 1, 0, 0, 0, 0);
                }
                return;
            }
            // Draws 25 points across the arc from center − width to center + width, at distance
            // length from origin.
            for (int i = 0; i <= 24; i++) {
                double angle = center - width + width * 2 * i / 24;
                Vec3 point = origin.add(Math.cos(angle) * length, .15, Math.sin(angle) * length);
                level.sendParticles(ParticleTypes.CRIT, point.x, point.y, point.z, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Returns true only when the id matches the current cast, the entity is a foe, and it has not
     * been hit in this cast. hits.add both tests and records the entity.
     */
    boolean claimBolt(LivingEntity entity, UUID id) {
        return cast.equals(id) && foe(entity) && hits.add(entity.getUUID());
    }

    private void strike(ServerLevel level, int clock) {
        Attack attack = attack();
        if (attack == Attack.VOLLEY || attack == Attack.BLOOD_FAN) { volley(level, clock); return; }
        if (attack == Attack.SUMMON) { summon(level); return; }
        if (attack == Attack.HOWL) {
            addEffect(new MobEffectInstance(MobEffects.SPEED, 100, 0));
            ring(level, origin, 3, true);
            playSound(SoundEvents.RAVAGER_ROAR, 1, .7f);
            return;
        }
        if (attack == Attack.SOUL_PRISON) {
            for (int i = -1; i <= 1; i++) pulse(level, aim.add(-direction.z * i * 3,
                0, direction.x * i * 3), 1.4, attack);
            return;
        }
        // clock / 4 is integer division, giving the segment index. Clock 12 gives segment 3,
        // centered 2 + 3.9 = 5.9 blocks ahead. The clock-0 strike from windup covers segment 0.
        if (attack == Attack.FISSURE) { pulse(level,
            origin.add(direction.scale(2 + clock / 4 * 1.3)), 1.35, attack); return; }
        // SLAM and DRAIN hit around the locked aim, lunges around the current position, and
        // everything else around origin.
        Vec3 center = attack == Attack.SLAM || attack == Attack.DRAIN ? aim
            : attack == Attack.LUNGE || attack == Attack.CHARGE ? position() : origin;
        // For RINGS, clock / 9 is integer division, so clocks 0, 9 and 18 give radii 3, 5.5 and 8.
        // Melee arcs use reach as their radius.
        double radius = attack == Attack.SLAM ? (kind().boss ? 3 : 2.6)
            : attack == Attack.DRAIN ? 2.3 : attack == Attack.RINGS ? 3 + clock / 9 * 2.5
            : attack == Attack.LUNGE || attack == Attack.CHARGE ? 1.7 : reach(attack);
        ring(level, center, radius, true);
        level.playSound(null, blockPosition(), attack == Attack.DRAIN
            ? SoundEvents.EVOKER_CAST_SPELL : SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, .7f, .65f);
        // The candidate box is padded 1 block horizontally and 3 vertically. The exact tests
        // follow.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
            new AABB(center, center).inflate(radius + 1, 3, radius + 1), this::foe)) {
            Vec3 offset = entity.position().subtract(center);
            double distance = offset.horizontalDistance();
            // Skips entities more than 2.4 blocks above or below center, beyond the radius, out of
            // sight, or already hit in this cast.
            if (Math.abs(offset.y) > 2.4 || distance > radius || !hasLineOfSight(entity)
                || hits.contains(entity.getUUID())) continue;
            // A ring only hits a band 0.9 wide at its edge: radius 5.5 hits distances 4.6 to 5.5.
            if (attack == Attack.RINGS && distance < radius - .9) continue;
            // Melee cone test. Entities within 0.5 blocks are always hit. Beyond that, the
            // flattened offset must be within the half-angle of direction, which means a dot
            // product of at least cos 1.4 ≈ 0.17 or cos 0.75 ≈ 0.73.
            if ((attack == Attack.CLAW || attack == Attack.CLEAVE || attack == Attack.CROSSCUT)
                && distance > .5 && direction.dot(offset.multiply(1, 0, 1).normalize())
                < Math.cos(attack == Attack.CLEAVE || attack == Attack.CROSSCUT ? 1.4 : .75)) continue;
            // Recorded before damage, so a hit that hurtServer rejects still uses up this entity's
            // hit for the cast.
            hits.add(entity.getUUID());
            // Only damage that lands triggers the side effects. DRAIN heals 12 for bosses and 5
            // otherwise, a GHOUL applies Hunger for 70 ticks, and SLAM or CHARGE knocks the target
            // away from center.
            if (entity.hurtServer(level, damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE))) {
                if (attack == Attack.DRAIN) heal(kind().boss ? 12 : 5);
                if (kind() == WelveniaAftermathRoster.GHOUL)
                    entity.addEffect(new MobEffectInstance(MobEffects.HUNGER, 70, 0), this);
                if (attack == Attack.SLAM || attack == Attack.CHARGE)
                    entity.knockback(.5, -offset.x, -offset.z, damageSources().mobAttack(this), kind().damage, false);
            }
        }
    }

    /**
     * Single circular hit with the same 2.4 vertical limit. Here hits.add both tests and records
     * the entity, and a landed SOUL_PRISON hit adds Slowness for 30 ticks.
     */
    private void pulse(ServerLevel level, Vec3 center, double radius, Attack attack) {
        ring(level, center, radius, true);
        level.playSound(null, BlockPos.containing(center), attack == Attack.FISSURE
            ? SoundEvents.STONE_BREAK : SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, .65f, .65f);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
            new AABB(center, center).inflate(radius, 3, radius), this::foe)) {
            if (Math.abs(entity.getY() - center.y) <= 2.4 && entity.position().subtract(center)
                .horizontalDistance() <= radius && hasLineOfSight(entity) && hits.add(entity.getUUID())) {
                if (entity.hurtServer(level, damageSources().mobAttack(this),
                    (float) getAttributeValue(Attributes.ATTACK_DAMAGE)) && attack == Attack.SOUL_PRISON)
                    entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0), this);
            }
        }
    }

    private void volley(ServerLevel level, int clock) {
        // Bolts start 70% of the body height above the locked origin and aim 0.9 above the locked
        // aim.
        Vec3 eye = origin.add(0, getBbHeight() * .7, 0);
        Vec3 direction = aim.add(0, .9, 0).subtract(eye).normalize();
        // BLOOD_FAN fires 5 bolts, or 7 when enraged. VOLLEY fires 3, or 5 when enraged.
        int count = attack() == Attack.BLOOD_FAN ? (enraged() ? 7 : 5)
            : enraged() ? 5 : 3;
        for (int i = 0; i < count; i++) {
            WelveniaAftermathBoltEntity bolt = WelveniaAftermathContent.BOLT.get().create(
                level, EntitySpawnReason.MOB_SUMMONED);
            if (bolt == null) continue;
            bolt.setOwner(this);
            bolt.cast = cast;
            bolt.setPos(eye);
            // Each bolt is rotated about Y around the center of the fan. With 5 bolts and a 0.22
            // step, the angles are -0.44, -0.22, 0, 0.22 and 0.44 rad. The second BLOOD_FAN
            // volley, at clock 10, adds 0.11 to land between the first volley's lanes.
            Vec3 shot = direction.yRot((i - (count - 1) / 2f)
                * (attack() == Attack.BLOOD_FAN ? .22f : .15f) + (clock > 0 ? .11f : 0));
            // Fired at speed 0.46 with zero inaccuracy, so the fan pattern is exact.
            bolt.shoot(shot.x, shot.y, shot.z, .46f, 0);
            level.addFreshEntity(bolt);
        }
    }

    private void summon(ServerLevel level) {
        // Counts live tagged minions within 64 blocks. The loop spawns min(2, 4 − owned): 3 owned
        // gives 1 and 4 or more gives none. The first minion goes 3 blocks west of origin and the
        // second 3 east. A spawn spot that collides is discarded and not retried.
        long owned = level.getEntitiesOfClass(WelveniaAftermathEntity.class,
            getBoundingBox().inflate(64), entity ->
                entity.isAlive() && entity.getPersistentData().getStringOr(OWNER, "").equals(getUUID().toString())).size();
        for (int i = 0; i < Math.min(2, 4 - owned); i++) {
            WelveniaAftermathEntity minion = WelveniaAftermathContent.type(
                WelveniaAftermathRoster.GHOUL).create(level, EntitySpawnReason.MOB_SUMMONED);
            if (minion == null) continue;
            minion.setPos(origin.add(i == 0 ? -3 : 3, 0, 0));
            if (!level.noCollision(minion)) { minion.discard(); continue; }
            // The tag ties the minion's lifetime to this mob in customServerAiStep and excludes it
            // from foe checks. Persistence keeps it from despawning.
            minion.getPersistentData().putString(OWNER, getUUID().toString());
            minion.setPersistenceRequired();
            minion.setTarget(getTarget());
            level.addFreshEntity(minion);
        }
    }

    /**
     * Discards tagged minions and this mob's own bolts within 96 blocks. Die, remove and the boss
     * idle reset all call it.
     */
    private void cleanup(ServerLevel level) {
        for (WelveniaAftermathEntity minion : level.getEntitiesOfClass(WelveniaAftermathEntity.class,
            getBoundingBox().inflate(96), entity -> entity != this && entity.getPersistentData()
                .getStringOr(OWNER, "").equals(getUUID().toString()))) minion.discard();
        for (WelveniaAftermathBoltEntity bolt : level.getEntitiesOfClass(WelveniaAftermathBoltEntity.class,
            getBoundingBox().inflate(96), bolt -> bolt.getOwner() == this)) bolt.discard();
    }

    /**
     * Cleans up and clears the bar before vanilla death handling runs.
     */
    @Override public void die(DamageSource source) {
        if (level() instanceof ServerLevel level) cleanup(level);
        bar.removeAllPlayers();
        super.die(source);
    }

    @Override public void remove(Entity.RemovalReason reason) {
        // Also runs on discard and unload, so summons and bolts do not outlive their caster.
        if (level() instanceof ServerLevel level) cleanup(level); bar.removeAllPlayers();
        super.remove(reason);
    }
    @Override public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player); bar.removePlayer(player);
    }

    /**
     * Minions and necromancer soldiers drop nothing. Only player kills add the extras: bosses drop
     * 1 material and 4 refined crystals, others drop 1–2 material plus a 15% chance of 1 crystal.
     */
    @Override protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
        if (getPersistentData().contains(OWNER) || WelveniaSkills.isNecromancerSoldier(this)) return;
        super.dropCustomDeathLoot(level, source, killedByPlayer);
        if (!killedByPlayer) return;
        spawnAtLocation(level, new ItemStack(WelveniaAftermathContent.material(kind()),
            kind().boss ? 1 : 1 + random.nextInt(2)));
        if (kind().boss || random.nextFloat() < .15f)
            spawnAtLocation(level, new ItemStack(Welvenia.REFINED_SOUL_CRYSTAL.get(),
                kind().boss ? 4 : 1));
    }

    @Override protected SoundEvent getAmbientSound() { return kind() == WelveniaAftermathRoster.WEREWOLF
        ? SoundEvents.RAVAGER_AMBIENT : SoundEvents.STRAY_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.WITHER_SKELETON_HURT;
    }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.WITHER_SKELETON_DEATH; }

    public enum Attack { CLAW, SLAM, LUNGE, DRAIN, VOLLEY, CLEAVE, CHARGE, RINGS, SUMMON,
        CROSSCUT, BLOOD_FAN, SOUL_PRISON, FISSURE, HOWL;

        /**
         * Length of the STRIKE phase. Each scheduled clock fits within it: RINGS at 19 covers
         * clock 18, FISSURE at 25 covers clock 24, and CROSSCUT, BLOOD_FAN at 20 cover clock 10.
         */
        public int activeTicks() {
            return switch (this) {
                case LUNGE, CHARGE -> 12;
                case RINGS -> 19;
                case CROSSCUT, BLOOD_FAN -> 20;
                case SOUL_PRISON -> 18;
                case FISSURE -> 25;
                case HOWL -> 16;
                default -> 10;
            };
        }
    }
}
