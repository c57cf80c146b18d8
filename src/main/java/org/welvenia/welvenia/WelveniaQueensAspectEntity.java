/*
 * Base class for the two Queen's Aspect bosses. It adds a boss bar, melee pursuit that pauses
 * while casting, and three synced ints (beat, age, serial) that renderers read. Each server AI
 * step updates the bar, derives a phase from the casting tags and a melee pose timer, and writes
 * it to the synced data. The step then runs the Queen's dialogue. Casting tags are set outside
 * this class, and the class only reads them.
 */
package org.welvenia.welvenia;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Shared base for the two Queen's Aspect bosses: boss bar, melee pursuit and a
 *  synced beat/age/serial state that follows the casting tags for clients. */
abstract class WelveniaQueensAspectEntity extends Monster {
    /**
     * Current phase: 0 idle, 1 windup, 2 strike, 3 other casting, 4 melee pose, with 5 storing a
     * windup that follows a strike.
     */
    private static final EntityDataAccessor<Integer> BEAT =
            SynchedEntityData.defineId(WelveniaQueensAspectEntity.class,
                    EntityDataSerializers.INT);
    /**
     * Steps spent in the current non-idle phase, capped at 120.
     */
    private static final EntityDataAccessor<Integer> AGE =
            SynchedEntityData.defineId(WelveniaQueensAspectEntity.class,
                    EntityDataSerializers.INT);
    /**
     * Goes up on every phase change so clients can tell a new phase apart from a continued one.
     */
    private static final EntityDataAccessor<Integer> SERIAL =
            SynchedEntityData.defineId(WelveniaQueensAspectEntity.class,
                    EntityDataSerializers.INT);

    private final ServerBossEvent bar;

    protected WelveniaQueensAspectEntity(EntityType<? extends Monster> type,
            Level level, String nameKey, BossEvent.BossBarColor color) {
        super(type, level);
        this.bar = new ServerBossEvent(getUUID(), Component.translatable(nameKey),
                color, BossEvent.BossBarOverlay.PROGRESS);
        // Persistence plus removeWhenFarAway returning false keep the boss from despawning.
        this.setPersistenceRequired();
        this.setCanPickUpLoot(false);
        // Starts at full health from the max health attribute.
        this.setHealth(this.getMaxHealth());
    }

    /**
     * Subclasses pass their own health, damage, armor and speed; every Queen gets 40 follow range
     * and 0.85 knockback resistance.
     */
    protected static AttributeSupplier.Builder attributes(double health, double damage,
            double armor, double speed) {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, health)
                .add(Attributes.ATTACK_DAMAGE, damage)
                .add(Attributes.ARMOR, armor)
                .add(Attributes.MOVEMENT_SPEED, speed)
                .add(Attributes.FOLLOW_RANGE, 40D)
                .add(Attributes.KNOCKBACK_RESISTANCE, .85D);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder); builder.define(BEAT, 0).define(AGE, 0).define(SERIAL, 0);
    }

    /**
     * Lower numbers win: floating first, then pursuit, then looking around; targeting goes to
     * attackers first, then the nearest visible player.
     */
    @Override protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(3, new Pursue(this));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 24F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** Melee pursuit that stands down while the Queen is casting; targeting,
     *  bar and damage behavior stay unchanged. */
    private static final class Pursue extends MeleeAttackGoal {
        private final WelveniaQueensAspectEntity boss;
        Pursue(WelveniaQueensAspectEntity boss) { super(boss, 1.05D, true); this.boss = boss; }
        /**
         * Pursuit stops as soon as the casting tag appears and cannot restart until it is gone.
         */
        @Override public boolean canUse() { return !boss.casting() && super.canUse(); }
        @Override public boolean canContinueToUse() { return !boss.casting() && super.canContinueToUse(); }
    }

    /**
     * Same tag the aura command and the dialogue require; its presence is what counts as casting.
     */
    private static final String CAST_TAG = "fq286_cast";
    /**
     * Steps left in the melee pose; a hit outside a cast sets 9, which reports phase 4 for nine
     * steps as the counter falls from 9 to 1.
     */
    private int meleePoseTicks;
    private boolean casting() {
        return entityTags().contains(CAST_TAG);
    }
    @Override public boolean doHurtTarget(ServerLevel level, Entity target) {
        boolean hit = super.doHurtTarget(level, target);
        if (hit && !casting()) meleePoseTicks = 9;
        return hit;
    }

    @Override protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Dividing by at least 1 avoids division by zero when max health is 0.
        bar.setProgress(Math.clamp(getHealth() / Math.max(1F, getMaxHealth()), 0F, 1F));
        WelveniaQueenVitality.updateBar(this, bar);
        boolean cast = casting();
        // Casting stops movement and cancels any melee pose.
        if (cast) {
            getNavigation().stop();
            meleePoseTicks = 0;
        }
        // Casting maps to strike (2), windup (1) or other (3); otherwise the melee pose gives 4
        // and idle gives 0.
        int phase = cast ? entityTags().contains("fq286_strike") ? 2
                : entityTags().contains("fq286_windup") ? 1 : 3
                : meleePoseTicks > 0 ? 4 : 0;
        if (meleePoseTicks > 0) meleePoseTicks--;
        // beat() reads a stored 5 as 1, so a return windup is not seen as a change; a change
        // resets age and bumps serial, and idle never ages.
        if (phase != beat()) {
            entityData.set(BEAT, encodeBeat(beat(), phase));
            entityData.set(AGE, 0); entityData.set(SERIAL, serial() + 1);
        } else if (phase != 0 && age() < 120) entityData.set(AGE, age() + 1);
        // Dialogue runs after the beat is written, so it sees this step's beat and age.
        WelveniaQueenDialogue.tick(this, level);
    }

    /**
     * Callers see a return windup as an ordinary windup (1); returnWindup tells them apart.
     */
    final int beat() { return rawBeat() == 5 ? 1 : rawBeat(); }
    private int rawBeat() { return entityData.get(BEAT); }
    final int age() { return entityData.get(AGE); }
    final int serial() { return entityData.get(SERIAL); }
    final boolean returnWindup() { return rawBeat() == 5; }
    /**
     * Motion and cast getters for renderers. By default the motion is the beat itself and every
     * cast is centred on the boss, facing where it looks; an aspect overrides them to map its own.
     */
    public int getMotion() { return beat(); }
    public int getMotionElapsed() { return age(); }
    public int getMotionSerial() { return serial(); }
    public Vec3 getCastOrigin() { return position(); }
    public Vec3 getCastCenter() { return position(); }
    public Vec3 getCastDirection() { return getLookAngle(); }
    /** A windup straight after a strike is stored as 5 and read back as beat 1. */
    private static int encodeBeat(int previous, int phase) {
        // Only strike followed by windup is stored as 5; for example, beat 2 then phase 1 stores 5
        // and reads back as beat 1.
        if (previous == 2 && phase == 1) return 5;
        return phase;
    }
    public final boolean removeWhenFarAway(double distance) { return false; }
    /**
     * Story scene, tick and serial are fixed at 0 and final, so subclasses cannot override them.
     */
    public final int getStoryScene() { return 0; }
    public final int getStoryTick() { return 0; }
    public final int getStorySerial() { return 0; }

    @Override public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Only a living boss adds viewers to the bar; removal goes through in every case.
        if (isAlive()) bar.addPlayer(player);
    }
    @Override public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bar.removePlayer(player);
    }
    @Override protected void tickDeath() {
        // Called before super, which increments deathTime, so the dialogue sees 0 on the first
        // death tick.
        WelveniaQueenDialogue.death(this, deathTime);
        super.tickDeath();
    }
    @Override public void remove(RemovalReason reason) {
        // The null check covers a remove call that comes before the constructor assigns the bar.
        if (bar != null) bar.removeAllPlayers();
        super.remove(reason);
    }
}
