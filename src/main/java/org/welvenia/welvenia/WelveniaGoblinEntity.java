/*
 * Implements a zombie-based goblin mob whose server-side behaviour depends on a combat role
 * (raider, scout or brute) and on counters stored in the entity's persistent data tag. tick() runs
 * the vanilla zombie tick first. It then counts down morale and voice timers, runs pack
 * coordination and hands off to one role state machine, which reads, decrements and rewrites its
 * own windup, active, recovery and cooldown counters. configureCombatRole sets stats and resets
 * every counter before a goblin enters the world, as the spawnTest helpers do. onGoblinDeath is a
 * static hook that makes nearby goblins react to a kill, and scouts escalate by running to an
 * alarm post and calling reinforcements.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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

/**
 * All per-goblin behaviour state lives in getPersistentData() under the KEY_ constants, not in
 * Java fields. Any code that reads these keys therefore sees the same values, and they are stored
 * with the entity's data.
 */
public final class WelveniaGoblinEntity extends Zombie {
    /**
     * Keys whose names end in ticks, cooldown, windup, timer or recovery hold tick counts that the
     * role tick methods lower by one per server tick until they reach zero.
     */
    private static final String KEY_COMBAT_ROLE = "welvenia_goblin_combat_role";
    private static final String KEY_ROLE_ENRAGED = "welvenia_goblin_role_enraged";
    private static final String KEY_GRUK = "welvenia_gruk_boss";
    private static final String KEY_GRUK_MINION = "welvenia_gruk_minion";
    private static final String KEY_GRUK_DIRTY_TRICK_TICKS = "welvenia_gruk_dirty_trick_ticks";
    private static final String KEY_GRUK_FEIGN_TICKS = "welvenia_gruk_feign_ticks";
    private static final String KEY_GRUK_POCKET_SAND_TICKS = "welvenia_gruk_pocket_sand_ticks";
    private static final String KEY_GRUK_BACKSTAB_TICKS = "welvenia_gruk_backstab_ticks";
    private static final String KEY_SCOUT_STATE = "welvenia_goblin_scout_state";
    private static final String KEY_SCOUT_TIMER = "welvenia_goblin_scout_timer";
    private static final String KEY_SCOUT_HAS_ALARM_POST = "welvenia_goblin_scout_has_alarm_post";
    private static final String KEY_SCOUT_ALARM_X = "welvenia_goblin_scout_alarm_x";
    private static final String KEY_SCOUT_ALARM_Y = "welvenia_goblin_scout_alarm_y";
    private static final String KEY_SCOUT_ALARM_Z = "welvenia_goblin_scout_alarm_z";
    private static final String KEY_RAIDER_TACTIC_COOLDOWN = "welvenia_goblin_raider_tactic_cooldown";
    private static final String KEY_RAIDER_REPOSITION_TICKS = "welvenia_goblin_raider_reposition_ticks";
    private static final String KEY_RAIDER_SIDE = "welvenia_goblin_raider_side";
    private static final String KEY_RAIDER_LOW_HP_RETREAT_USED = "welvenia_goblin_raider_low_hp_retreat_used";
    private static final String KEY_RAIDER_RETREAT_TICKS = "welvenia_goblin_raider_retreat_ticks";
    private static final String KEY_BRUTE_COOLDOWN = "welvenia_goblin_brute_charge_cooldown";
    private static final String KEY_BRUTE_WINDUP = "welvenia_goblin_brute_charge_windup";
    private static final String KEY_BRUTE_CHARGE_TICKS = "welvenia_goblin_brute_charge_ticks";
    private static final String KEY_BRUTE_RECOVERY = "welvenia_goblin_brute_recovery";
    private static final String KEY_BRUTE_DIR_X = "welvenia_goblin_brute_dir_x";
    private static final String KEY_BRUTE_DIR_Z = "welvenia_goblin_brute_dir_z";
    private static final String KEY_BRUTE_HIT_THIS_CHARGE = "welvenia_goblin_brute_hit_this_charge";
    private static final String KEY_PACK_PULSE_COOLDOWN = "welvenia_goblin_pack_pulse_cooldown";
    private static final String KEY_SCOUT_DODGE_COOLDOWN = "welvenia_goblin_scout_dodge_cooldown";
    private static final String KEY_MORALE_RALLY_TICKS = "welvenia_goblin_morale_rally_ticks";
    private static final String KEY_MORALE_SHOCK_TICKS = "welvenia_goblin_morale_shock_ticks";
    private static final String KEY_RAIDER_DIRTY_TRICK_COOLDOWN = "welvenia_goblin_dirty_trick_cooldown";
    private static final String KEY_ROLE_BARK_COOLDOWN = "welvenia_goblin_role_bark_cooldown";
    private static final String KEY_ROLE_INTRO_PENDING = "welvenia_goblin_role_intro_pending";
    private static final String KEY_RAIDER_AMBUSH_COOLDOWN = "welvenia_goblin_raider_ambush_cooldown";
    private static final String KEY_RAIDER_AMBUSH_WINDUP = "welvenia_goblin_raider_ambush_windup";
    private static final String KEY_RAIDER_AMBUSH_TICKS = "welvenia_goblin_raider_ambush_ticks";
    private static final String KEY_RAIDER_AMBUSH_DIR_X = "welvenia_goblin_raider_ambush_dir_x";
    private static final String KEY_RAIDER_AMBUSH_DIR_Z = "welvenia_goblin_raider_ambush_dir_z";
    private static final String KEY_BRUTE_STOMP_COOLDOWN = "welvenia_goblin_brute_stomp_cooldown";
    private static final String KEY_BRUTE_STOMP_WINDUP = "welvenia_goblin_brute_stomp_windup";
    private static final String KEY_BRUTE_INTERCEPT_TICKS = "welvenia_goblin_brute_intercept_ticks";
    private static final String KEY_SCOUT_DODGE_TICKS = "welvenia_goblin_scout_dodge_ticks";
    /**
     * Scout state machine: IDLE watches for a player, ALERT freezes for a short timer, RETREAT
     * runs to the alarm post, and CALLED has sounded the alarm and from then on fights like an
     * enraged raider.
     */
    private static final int SCOUT_STATE_IDLE = 0;
    private static final int SCOUT_STATE_ALERT = 1;
    private static final int SCOUT_STATE_RETREAT = 2;
    private static final int SCOUT_STATE_CALLED = 3;
    /**
     * tickScoutAlarm searches for players within 20 blocks, but only one within this range, and in
     * line of sight, starts an alert.
     */
    private static final double SCOUT_DETECT_RANGE = 13.0D;
    private static final double SCOUT_FALLBACK_RETREAT_DISTANCE = 9.0D;

    /**
     * configureCombatRole clamps any requested role into the range 0..2 before storing it.
     */
    public static final int ROLE_RAIDER = 0;
    public static final int ROLE_SCOUT = 1;
    public static final int ROLE_BRUTE = 2;

    /**
     * Zombie reinforcement spawning is disabled from construction onwards, and
     * randomizeReinforcementsChance keeps it at zero when spawn finalization would reroll it.
     */
    public WelveniaGoblinEntity(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        this.setCanPickUpLoot(false);

        // The boss flag is written to the tag as well as implied by the type, because
        // onGoblinDeath and the ally filters check only the tag flag.
        if (type == Welvenia.GRUK_ENTITY.get()) {
            this.getPersistentData().putBoolean(KEY_GRUK, true);
            this.setPersistenceRequired();
        }

        AttributeInstance spawnReinforcements = this.getAttribute(Attributes.SPAWN_REINFORCEMENTS_CHANCE);
        if (spawnReinforcements != null) {
            spawnReinforcements.setBaseValue(0.0D);
        }
    }

    /**
     * Returns false regardless of the setCanPickUpLoot flag, so item pickup stays off even if
     * something later turns that flag back on.
     */
    @Override
    public boolean canPickUpLoot() {
        return false;
    }

    /**
     * Overrides Zombie so spawn finalization keeps the reinforcement chance at zero.
     */
    protected void randomizeReinforcementsChance() {
        AttributeInstance spawnReinforcements = this.getAttribute(Attributes.SPAWN_REINFORCEMENTS_CHANCE);
        if (spawnReinforcements != null) {
            spawnReinforcements.setBaseValue(0.0D);
        }
    }

    /**
     * Goblins do not burn in daylight like the zombie base class.
     */
    @Override
    protected boolean isSunSensitive() {
        return false;
    }

    /**
     * Goblins do not go through the zombie's underwater conversion.
     */
    @Override
    protected boolean convertsInWater() {
        return false;
    }

    /**
     * Order per server tick: vanilla tick, then early exits, then the one-shot spawn cue, morale,
     * voice, pack coordination, and finally exactly one role handler.
     */
    @Override
    public void tick() {
        super.tick();
        // Goblins for which WelveniaSkills.isNecromancerSoldier is true run only the vanilla tick
        // and none of the role logic below.
        if (WelveniaSkills.isNecromancerSoldier(this)) return;
        // Everything below needs a ServerLevel for particles, sounds and entity queries, so
        // client-side copies and dead goblins stop here.
        if (!(this.level() instanceof ServerLevel level) || !this.isAlive()) return;

        // Gruk bosses re-assert their flag and persistence every tick and return, so none of the
        // goblin role logic in this class runs for them.
        if (this.isGrukBoss()) {
            this.getPersistentData().putBoolean(KEY_GRUK, true);
            this.setPersistenceRequired();
            return;
        }

        boolean minion = this.getPersistentData().getBooleanOr(KEY_GRUK_MINION, false);
        int role = this.getCombatRole();
        int scoutState = this.getPersistentData().getIntOr(KEY_SCOUT_STATE, SCOUT_STATE_IDLE);
        // The intro flag is set by configureCombatRole and cleared here on the first server tick,
        // so the spawn cue plays once the goblin is actually in the level rather than at
        // configuration time.
        if (this.getPersistentData().getBooleanOr(KEY_ROLE_INTRO_PENDING, false)) {
            this.getPersistentData().putBoolean(KEY_ROLE_INTRO_PENDING, false);
            this.emitRoleSpawnCue(level);
        }
        this.tickMoraleState(level);
        this.tickCombatVoice(level);

        // Non-minion scouts in IDLE, ALERT or RETREAT are left out of pack coordination; they only
        // join it once they reach the CALLED state.
        if (role != ROLE_SCOUT || minion || scoutState == SCOUT_STATE_CALLED) {
            this.tickWarbandCoordination(level);
        }

        // Minion scouts always use enraged raider tactics, and non-minion scouts do the same once
        // tickScoutAlarm sees the CALLED state.
        switch (role) {
            case ROLE_SCOUT -> { if (!minion) this.tickScoutAlarm(level); else this.tickRaiderTactics(level, true); }
            case ROLE_BRUTE -> this.tickBruteCharge(level);
            default -> this.tickRaiderTactics(level, false);
        }
    }

    /**
     * A stored role other than RAIDER wins outright. Because 0 is both the raider value and the
     * default for a missing key, name inference runs for both cases. For example, a goblin with no
     * stored role whose custom name contains "Brute" reports ROLE_BRUTE.
     */
    public int getCombatRole() {
        int role = this.getPersistentData().getIntOr(KEY_COMBAT_ROLE, ROLE_RAIDER);
        if (role != ROLE_RAIDER) return role;

        // No stored role besides the default: infer it from the custom name.
        Component custom = this.getCustomName();
        // The scout and brute titles written by configureCombatRole contain the substrings checked
        // here, so a goblin whose stored role was lost still resolves to its role from its name.
        if (custom != null) {
            String text = custom.getString();
            if (text.contains("정찰") || text.contains("Scout")) return ROLE_SCOUT;
            if (text.contains("홉고블린") || text.contains("돌격") || text.contains("Hobgoblin") || text.contains("Brute")) return ROLE_BRUTE;
        }
        return role;
    }

    public boolean isRoleEnraged() {
        return this.getPersistentData().getBooleanOr(KEY_ROLE_ENRAGED, false);
    }

    public boolean isGrukMinion() {
        return this.getPersistentData().getBooleanOr(KEY_GRUK_MINION, false);
    }

    public boolean isGrukBoss() {
        return this.getType() == Welvenia.GRUK_ENTITY.get()
                || this.getPersistentData().getBooleanOr(KEY_GRUK, false);
    }

    /**
     * Reads a key that is not among the class constants; non-boss goblins always report 0.
     */
    public int getGrukGuardTicks() {
        if (!this.isGrukBoss()) return 0;
        return this.getPersistentData().getIntOr("welvenia_gruk_guard_ticks", 0);
    }

    /**
     * Clamps the stored level into 0..3, so a stored 5 reads as 3 and a stored -2 reads as 0.
     */
    public int getGrukAlertLevel() {
        if (!this.isGrukBoss()) return 0;
        return Math.max(0, Math.min(3, this.getPersistentData().getIntOr("welvenia_gruk_alert_level", 0)));
    }

    /**
     * This class only reads the Gruk counters in these four checks; the boss branch of tick()
     * writes none of them.
     */
    public boolean isGrukDirtyTrickActive() {
        return this.isGrukBoss() && this.getPersistentData().getIntOr(KEY_GRUK_DIRTY_TRICK_TICKS, 0) > 0;
    }

    public boolean isGrukFeigning() {
        return this.isGrukBoss() && this.getPersistentData().getIntOr(KEY_GRUK_FEIGN_TICKS, 0) > 0;
    }

    public boolean isGrukPocketSandActive() {
        return this.isGrukBoss() && this.getPersistentData().getIntOr(KEY_GRUK_POCKET_SAND_TICKS, 0) > 0;
    }

    public boolean isGrukBackstabActive() {
        return this.isGrukBoss() && this.getPersistentData().getIntOr(KEY_GRUK_BACKSTAB_TICKS, 0) > 0;
    }

    public boolean isMoraleRallied() {
        return this.getPersistentData().getIntOr(KEY_MORALE_RALLY_TICKS, 0) > 0;
    }

    public boolean isMoraleShaken() {
        return this.getPersistentData().getIntOr(KEY_MORALE_SHOCK_TICKS, 0) > 0;
    }

    /**
     * Only ALERT and RETREAT count as active, so brutes stop guarding a scout once it has called
     * reinforcements.
     */
    public boolean isScoutAlarmActive() {
        int state = this.getPersistentData().getIntOr(KEY_SCOUT_STATE, SCOUT_STATE_IDLE);
        return this.getCombatRole() == ROLE_SCOUT && state != SCOUT_STATE_IDLE && state != SCOUT_STATE_CALLED;
    }

    /**
     * True during both the telegraph windup and the rush itself.
     */
    public boolean isBruteChargeActive() {
        return this.getCombatRole() == ROLE_BRUTE
                && (this.getPersistentData().getIntOr(KEY_BRUTE_WINDUP, 0) > 0
                        || this.getPersistentData().getIntOr(KEY_BRUTE_CHARGE_TICKS, 0) > 0);
    }

    public boolean isRaiderAmbushActive() {
        return this.getCombatRole() == ROLE_RAIDER
                && (this.getPersistentData().getIntOr(KEY_RAIDER_AMBUSH_WINDUP, 0) > 0
                        || this.getPersistentData().getIntOr(KEY_RAIDER_AMBUSH_TICKS, 0) > 0);
    }

    public boolean isBruteInterceptActive() {
        return this.getCombatRole() == ROLE_BRUTE && this.getPersistentData().getIntOr(KEY_BRUTE_INTERCEPT_TICKS, 0) > 0;
    }

    public boolean isBruteStompActive() {
        return this.getCombatRole() == ROLE_BRUTE && this.getPersistentData().getIntOr(KEY_BRUTE_STOMP_WINDUP, 0) > 0;
    }

    public boolean isScoutDodgeActive() {
        return this.getCombatRole() == ROLE_SCOUT && this.getPersistentData().getIntOr(KEY_SCOUT_DODGE_TICKS, 0) > 0;
    }

    /**
     * Keeps the longer of the current and requested rally time, with a negative request treated as
     * zero, and always clears shock. For example, current 40 with a request of 95 gives 95, and
     * current 120 with a request of 65 stays 120.
     */
    public void rallyFromBoss(int ticks) {
        int current = this.getPersistentData().getIntOr(KEY_MORALE_RALLY_TICKS, 0);
        this.getPersistentData().putInt(KEY_MORALE_RALLY_TICKS, Math.max(current, Math.max(0, ticks)));
        this.getPersistentData().putInt(KEY_MORALE_SHOCK_TICKS, 0);
    }

    public int getRewardExp() {
        return switch (this.getCombatRole()) {
            case ROLE_SCOUT -> 18;
            case ROLE_BRUTE -> 35;
            default -> 20;
        };
    }

    /**
     * Setting the has-post flag stops beginScoutAlert from replacing this post with its own
     * computed one.
     */
    public void setAlarmPost(Vec3 post) {
        this.getPersistentData().putBoolean(KEY_SCOUT_HAS_ALARM_POST, true);
        this.getPersistentData().putDouble(KEY_SCOUT_ALARM_X, post.x);
        this.getPersistentData().putDouble(KEY_SCOUT_ALARM_Y, post.y);
        this.getPersistentData().putDouble(KEY_SCOUT_ALARM_Z, post.z);
    }

    /**
     * The role is clamped, for example 5 becomes 2 and -1 becomes 0. resetRoleRuntimeState must
     * run before the switch, because it zeroes the brute and raider cooldowns that the switch then
     * seeds with randomized starting values. Reversing the order would wipe those seeds.
     */
    public void configureCombatRole(int role, boolean enraged) {
        int clamped = Math.max(ROLE_RAIDER, Math.min(ROLE_BRUTE, role));
        this.getPersistentData().putInt(KEY_COMBAT_ROLE, clamped);
        this.getPersistentData().putBoolean(KEY_ROLE_ENRAGED, enraged);
        this.getPersistentData().putBoolean(KEY_ROLE_INTRO_PENDING, true);
        this.setCanPickUpLoot(false);
        this.setPersistenceRequired();
        this.resetRoleRuntimeState();

        String title;
        double maxHealth;
        double attackDamage;
        double movementSpeed;
        double armor;
        double kbResistance;
        double followRange;

        switch (clamped) {
            case ROLE_SCOUT -> {
                title = "고블린 정찰병";
                maxHealth = enraged ? 24.0D : 18.0D;
                attackDamage = enraged ? 4.8D : 3.6D;
                movementSpeed = enraged ? 0.43D : 0.39D;
                armor = 1.0D;
                kbResistance = 0.05D;
                followRange = 16.0D;
            }
            case ROLE_BRUTE -> {
                title = "홉고블린 돌격병";
                maxHealth = enraged ? 44.0D : 36.0D;
                attackDamage = enraged ? 6.4D : 5.0D;
                movementSpeed = enraged ? 0.315D : 0.285D;
                armor = enraged ? 7.0D : 5.0D;
                kbResistance = enraged ? 0.38D : 0.30D;
                followRange = 18.0D;
                this.getPersistentData().putInt(KEY_BRUTE_COOLDOWN, 45 + this.getRandom().nextInt(35));
            }
            default -> {
                title = "고블린 약탈병";
                maxHealth = enraged ? 30.0D : 23.0D;
                attackDamage = enraged ? 5.5D : 4.2D;
                movementSpeed = enraged ? 0.37D : 0.34D;
                armor = 2.0D;
                kbResistance = 0.12D;
                followRange = 14.0D;
                this.getPersistentData().putInt(KEY_RAIDER_TACTIC_COOLDOWN, 35 + this.getRandom().nextInt(45));
            }
        }

        // Attributes are applied before setHealth, so the health fill uses the new max health
        // instead of the old one.
        setAttribute(this, Attributes.MAX_HEALTH, maxHealth);
        setAttribute(this, Attributes.ATTACK_DAMAGE, attackDamage);
        setAttribute(this, Attributes.MOVEMENT_SPEED, movementSpeed);
        setAttribute(this, Attributes.ARMOR, armor);
        setAttribute(this, Attributes.KNOCKBACK_RESISTANCE, kbResistance);
        setAttribute(this, Attributes.FOLLOW_RANGE, followRange);
        this.setHealth(this.getMaxHealth());
        // The role title is stored as a hidden custom name; scout alarm states later swap it for a
        // visible marker and restore it.
        this.setCustomName(WelveniaText.component(title));
        this.setCustomNameVisible(false);
    }

    /**
     * Randomized starts spread out timers between goblins configured on the same tick. For
     * example, the pack pulse starts at 10..27 ticks and the first voice bark at 70..159 ticks.
     */
    private void resetRoleRuntimeState() {
        this.getPersistentData().putInt(KEY_SCOUT_STATE, SCOUT_STATE_IDLE);
        this.getPersistentData().putInt(KEY_SCOUT_TIMER, 0);
        this.getPersistentData().putInt(KEY_RAIDER_TACTIC_COOLDOWN, 0);
        this.getPersistentData().putInt(KEY_RAIDER_REPOSITION_TICKS, 0);
        this.getPersistentData().putInt(KEY_RAIDER_SIDE, 1);
        this.getPersistentData().putBoolean(KEY_RAIDER_LOW_HP_RETREAT_USED, false);
        this.getPersistentData().putInt(KEY_RAIDER_RETREAT_TICKS, 0);
        this.getPersistentData().putInt(KEY_BRUTE_COOLDOWN, 0);
        this.getPersistentData().putInt(KEY_BRUTE_WINDUP, 0);
        this.getPersistentData().putInt(KEY_BRUTE_CHARGE_TICKS, 0);
        this.getPersistentData().putInt(KEY_BRUTE_RECOVERY, 0);
        this.getPersistentData().putDouble(KEY_BRUTE_DIR_X, 0.0D);
        this.getPersistentData().putDouble(KEY_BRUTE_DIR_Z, 0.0D);
        this.getPersistentData().putBoolean(KEY_BRUTE_HIT_THIS_CHARGE, false);
        // nextInt(n) yields 0..n-1, so every value here has an inclusive range of base to
        // base+n-1.
        this.getPersistentData().putInt(KEY_PACK_PULSE_COOLDOWN, 10 + this.getRandom().nextInt(18));
        this.getPersistentData().putInt(KEY_SCOUT_DODGE_COOLDOWN, 0);
        this.getPersistentData().putInt(KEY_MORALE_RALLY_TICKS, 0);
        this.getPersistentData().putInt(KEY_MORALE_SHOCK_TICKS, 0);
        this.getPersistentData().putInt(KEY_RAIDER_DIRTY_TRICK_COOLDOWN, 55 + this.getRandom().nextInt(60));
        this.getPersistentData().putInt(KEY_ROLE_BARK_COOLDOWN, 70 + this.getRandom().nextInt(90));
        this.getPersistentData().putInt(KEY_RAIDER_AMBUSH_COOLDOWN, 65 + this.getRandom().nextInt(55));
        this.getPersistentData().putInt(KEY_RAIDER_AMBUSH_WINDUP, 0);
        this.getPersistentData().putInt(KEY_RAIDER_AMBUSH_TICKS, 0);
        this.getPersistentData().putDouble(KEY_RAIDER_AMBUSH_DIR_X, 0.0D);
        this.getPersistentData().putDouble(KEY_RAIDER_AMBUSH_DIR_Z, 0.0D);
        this.getPersistentData().putInt(KEY_BRUTE_STOMP_COOLDOWN, 55 + this.getRandom().nextInt(45));
        this.getPersistentData().putInt(KEY_BRUTE_STOMP_WINDUP, 0);
        this.getPersistentData().putInt(KEY_BRUTE_INTERCEPT_TICKS, 0);
        this.getPersistentData().putInt(KEY_SCOUT_DODGE_TICKS, 0);
    }

    /**
     * Each timer is decremented before the modulo check, so particles appear whenever the new
     * value is a multiple of the step, including on reaching zero. A rally of 95 ticks gives
     * bursts at 84, 70, 56, 42, 28, 14 and 0.
     */
    private void tickMoraleState(ServerLevel level) {
        int rallied = this.getPersistentData().getIntOr(KEY_MORALE_RALLY_TICKS, 0);
        if (rallied > 0) {
            rallied--;
            this.getPersistentData().putInt(KEY_MORALE_RALLY_TICKS, rallied);
            if (rallied % 14 == 0) {
                level.sendParticles(this.getCombatRole() == ROLE_BRUTE ? ParticleTypes.CRIT : ParticleTypes.SMOKE,
                        this.getX(), this.getY() + 0.45D, this.getZ(), 2, 0.16D, 0.12D, 0.16D, 0.0D);
            }
        }

        int shocked = this.getPersistentData().getIntOr(KEY_MORALE_SHOCK_TICKS, 0);
        if (shocked > 0) {
            shocked--;
            this.getPersistentData().putInt(KEY_MORALE_SHOCK_TICKS, shocked);
            if (shocked % 18 == 0) {
                level.sendParticles(ParticleTypes.POOF, this.getX(), this.getY() + 0.55D, this.getZ(), 1, 0.10D, 0.08D, 0.10D, 0.0D);
            }
        }
    }

    /**
     * The bark needs a live target within 12 blocks. Without one it rechecks after 40 ticks, and
     * after a bark it waits 150..259 ticks.
     */
    private void tickCombatVoice(ServerLevel level) {
        int cooldown = this.getPersistentData().getIntOr(KEY_ROLE_BARK_COOLDOWN, 0);
        if (cooldown > 0) {
            this.getPersistentData().putInt(KEY_ROLE_BARK_COOLDOWN, cooldown - 1);
            return;
        }

        LivingEntity target = this.getTarget();
        if (target == null || !target.isAlive() || this.distanceTo(target) > 12.0F) {
            this.getPersistentData().putInt(KEY_ROLE_BARK_COOLDOWN, 40);
            return;
        }

        float pitch = switch (this.getCombatRole()) {
            case ROLE_SCOUT -> 1.38F;
            case ROLE_BRUTE -> 0.72F;
            default -> 1.02F;
        };
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.PILLAGER_AMBIENT,
                SoundSource.HOSTILE, this.getCombatRole() == ROLE_BRUTE ? 0.48F : 0.32F, pitch);
        this.getPersistentData().putInt(KEY_ROLE_BARK_COOLDOWN, 150 + this.getRandom().nextInt(110));
    }

    /**
     * The particle type, count and spread and the sound volume and pitch all come from the role,
     * with brutes getting the largest and deepest cue.
     */
    private void emitRoleSpawnCue(ServerLevel level) {
        int role = this.getCombatRole();
        ParticleOptions particle = role == ROLE_SCOUT ? ParticleTypes.POOF : role == ROLE_BRUTE ? ParticleTypes.CLOUD : ParticleTypes.SMOKE;
        int count = role == ROLE_BRUTE ? 10 : 6;
        level.sendParticles(particle, this.getX(), this.getY() + 0.28D, this.getZ(), count,
                role == ROLE_BRUTE ? 0.42D : 0.28D, 0.12D, role == ROLE_BRUTE ? 0.42D : 0.28D, 0.01D);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.PILLAGER_AMBIENT,
                SoundSource.HOSTILE, role == ROLE_BRUTE ? 0.50F : 0.28F, role == ROLE_SCOUT ? 1.45F : role == ROLE_BRUTE ? 0.74F : 1.05F);
    }

    /**
     * killer is used without a null check, so callers must pass the killing player. Flagged Gruk
     * bosses cause no reaction. Each living non-boss goblin within 12 blocks of the dead one then
     * reacts according to its own role.
     */
    public static void onGoblinDeath(WelveniaGoblinEntity goblin, ServerPlayer killer) {
        if (!(goblin.level() instanceof ServerLevel level)) return;
        if (goblin.getPersistentData().getBooleanOr(KEY_GRUK, false)) return;

        // Killing a scout before it reached CALLED tells the killer the alarm was cut short; a
        // scout that already called gives no message.
        if (goblin.getCombatRole() == ROLE_SCOUT && goblin.getPersistentData().getIntOr(KEY_SCOUT_STATE, SCOUT_STATE_IDLE) != SCOUT_STATE_CALLED) {
            killer.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("정찰병의 경보를 끊었다! 지원군 호출이 취소됐다.")
                    .withStyle(ChatFormatting.GREEN)));
            level.playSound(null, goblin.getX(), goblin.getY(), goblin.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.PLAYERS, 0.45F, 1.35F);
        }

        AABB area = goblin.getBoundingBox().inflate(12.0D);
        // livingAllies excludes the dead goblin, and it decides below whether raiders fight on or
        // waver.
        int livingAllies = level.getEntitiesOfClass(WelveniaGoblinEntity.class, area,
                g -> g.isAlive() && g != goblin && !g.getPersistentData().getBooleanOr(KEY_GRUK, false)).size();
        List<WelveniaGoblinEntity> allies = level.getEntitiesOfClass(WelveniaGoblinEntity.class, area,
                g -> g.isAlive() && g != goblin && !g.getPersistentData().getBooleanOr(KEY_GRUK, false));
        for (WelveniaGoblinEntity ally : allies) {
            switch (ally.getCombatRole()) {
                case ROLE_SCOUT -> {
                    // Only an idle, non-minion scout within 17 blocks of the killer starts its own
                    // alert. Every other scout, including ones already alerted, is just shaken for
                    // 45 ticks.
                    if (!ally.isGrukMinion() && ally.getPersistentData().getIntOr(KEY_SCOUT_STATE, SCOUT_STATE_IDLE) == SCOUT_STATE_IDLE
                            && ally.distanceTo(killer) <= 17.0F) {
                        ally.beginScoutAlert(level, killer);
                    } else {
                        ally.getPersistentData().putInt(KEY_MORALE_SHOCK_TICKS, 45);
                    }
                }
                case ROLE_BRUTE -> {
                    ally.rallyFromBoss(95);
                    // Math.min only ever shortens a cooldown, so a brute already close to its next
                    // charge or stomp keeps its earlier timing.
                    ally.getPersistentData().putInt(KEY_BRUTE_COOLDOWN, Math.min(ally.getPersistentData().getIntOr(KEY_BRUTE_COOLDOWN, 0), 18));
                    ally.getPersistentData().putInt(KEY_BRUTE_STOMP_COOLDOWN, Math.min(ally.getPersistentData().getIntOr(KEY_BRUTE_STOMP_COOLDOWN, 0), 24));
                    ally.setTarget(killer);
                }
                default -> {
                    // Raiders with at least two surviving allies nearby are rallied and sped up.
                    // Otherwise they are shaken for 70 ticks and retreat if at or below 62%
                    // health, for example a raider at 14 of 23 health (14 is at or below 14.26).
                    if (livingAllies >= 2) {
                        ally.rallyFromBoss(68);
                        ally.setTarget(killer);
                        ally.getPersistentData().putInt(KEY_RAIDER_TACTIC_COOLDOWN, Math.min(ally.getPersistentData().getIntOr(KEY_RAIDER_TACTIC_COOLDOWN, 0), 18));
                        ally.getPersistentData().putInt(KEY_RAIDER_AMBUSH_COOLDOWN, Math.min(ally.getPersistentData().getIntOr(KEY_RAIDER_AMBUSH_COOLDOWN, 0), 28));
                    } else {
                        ally.getPersistentData().putInt(KEY_MORALE_SHOCK_TICKS, 70);
                        if (ally.getHealth() <= ally.getMaxHealth() * 0.62F) {
                            ally.getPersistentData().putInt(KEY_RAIDER_RETREAT_TICKS, 26);
                        }
                    }
                }
            }
        }

        level.sendParticles(ParticleTypes.SMOKE, goblin.getX(), goblin.getY() + 0.5D, goblin.getZ(), 5, 0.3D, 0.22D, 0.3D, 0.01D);
    }

    /**
     * Runs a pack pulse every 18..33 ticks. It does nothing unless this goblin targets a live,
     * non-spectator player.
     */
    private void tickWarbandCoordination(ServerLevel level) {
        int cooldown = this.getPersistentData().getIntOr(KEY_PACK_PULSE_COOLDOWN, 0);
        if (cooldown > 0) {
            this.getPersistentData().putInt(KEY_PACK_PULSE_COOLDOWN, cooldown - 1);
            return;
        }
        this.getPersistentData().putInt(KEY_PACK_PULSE_COOLDOWN, 18 + this.getRandom().nextInt(16));

        LivingEntity selfTarget = this.getTarget();
        if (!(selfTarget instanceof ServerPlayer target) || !target.isAlive() || target.isSpectator()) return;

        AABB area = this.getBoundingBox().inflate(10.0D);
        List<WelveniaGoblinEntity> allies = level.getEntitiesOfClass(WelveniaGoblinEntity.class, area,
                g -> g.isAlive() && g != this);
        for (WelveniaGoblinEntity ally : allies) {
            // Allies that already have a live target keep it; only idle allies adopt this goblin's
            // player, while every raider ally has its tactic cooldown capped at 22 ticks.
            if (ally.getPersistentData().getBooleanOr(KEY_GRUK, false)) continue;
            LivingEntity allyTarget = ally.getTarget();
            if (allyTarget == null || !allyTarget.isAlive()) ally.setTarget(target);
            if (ally.getCombatRole() == ROLE_RAIDER) {
                ally.getPersistentData().putInt(KEY_RAIDER_TACTIC_COOLDOWN, Math.min(ally.getPersistentData().getIntOr(KEY_RAIDER_TACTIC_COOLDOWN, 0), 22));
            }
        }
    }

    /**
     * The box is inflated around center, normally the target, not around this goblin. It excludes
     * this goblin and boss-flagged goblins.
     */
    private int countCombatAlliesNear(ServerLevel level, LivingEntity center, double radius) {
        AABB area = center.getBoundingBox().inflate(radius);
        return level.getEntitiesOfClass(WelveniaGoblinEntity.class, area,
                g -> g.isAlive() && g != this && !g.getPersistentData().getBooleanOr(KEY_GRUK, false)).size();
    }

    /**
     * Priority order each tick: count down cooldowns, continue an ambush, retreat, trigger the
     * one-time low-health retreat, continue a flank, then start an ambush, a dirty trick or a new
     * flank. Each branch returns, so at most one action runs per tick.
     */
    private void tickRaiderTactics(ServerLevel level, boolean enraged) {
        LivingEntity target = this.getTarget();
        if (target == null || !target.isAlive()) return;

        // The local copies hold the pre-decrement values, so a stored cooldown of 1 still blocks
        // actions on this tick, and they unlock on the next one.
        int cooldown = this.getPersistentData().getIntOr(KEY_RAIDER_TACTIC_COOLDOWN, 0);
        if (cooldown > 0) this.getPersistentData().putInt(KEY_RAIDER_TACTIC_COOLDOWN, cooldown - 1);
        int trickCooldown = this.getPersistentData().getIntOr(KEY_RAIDER_DIRTY_TRICK_COOLDOWN, 0);
        if (trickCooldown > 0) this.getPersistentData().putInt(KEY_RAIDER_DIRTY_TRICK_COOLDOWN, trickCooldown - 1);
        int ambushCooldown = this.getPersistentData().getIntOr(KEY_RAIDER_AMBUSH_COOLDOWN, 0);
        if (ambushCooldown > 0) this.getPersistentData().putInt(KEY_RAIDER_AMBUSH_COOLDOWN, ambushCooldown - 1);

        // Enraged callers, which are minion and called scouts, never ambush, and only player
        // targets can be ambushed.
        if (!enraged && target instanceof ServerPlayer player && this.tickRaiderAmbush(level, player)) return;

        int retreat = this.getPersistentData().getIntOr(KEY_RAIDER_RETREAT_TICKS, 0);
        if (retreat > 0) {
            this.getPersistentData().putInt(KEY_RAIDER_RETREAT_TICKS, retreat - 1);
            this.moveAwayFrom(target, enraged ? 7.0D : 5.5D, enraged ? 1.42D : 1.24D);
            if (retreat % 5 == 0) level.sendParticles(ParticleTypes.POOF, this.getX(), this.getY() + 0.2D, this.getZ(), 2, 0.12D, 0.04D, 0.12D, 0.0D);
            return;
        }

        // max(1, maxHealth) keeps the ratio finite if max health is ever below 1.
        float hpRatio = this.getHealth() / Math.max(1.0F, this.getMaxHealth());
        boolean retreatUsed = this.getPersistentData().getBooleanOr(KEY_RAIDER_LOW_HP_RETREAT_USED, false);
        // Retreat thresholds are 52% health when enraged, 50% when shaken and 34% otherwise. For
        // example, a calm raider at 7.8 of 23 health (0.339) starts a 24-tick retreat and cannot
        // flank for 100 ticks.
        float retreatThreshold = enraged ? 0.52F : this.isMoraleShaken() ? 0.50F : 0.34F;
        // The used flag is cleared only by resetRoleRuntimeState, so this low-health retreat fires
        // at most once per role configuration.
        if (!retreatUsed && hpRatio <= retreatThreshold) {
            this.getPersistentData().putBoolean(KEY_RAIDER_LOW_HP_RETREAT_USED, true);
            this.getPersistentData().putInt(KEY_RAIDER_RETREAT_TICKS, enraged ? 34 : 24);
            this.getPersistentData().putInt(KEY_RAIDER_TACTIC_COOLDOWN, 100);
            return;
        }

        int reposition = this.getPersistentData().getIntOr(KEY_RAIDER_REPOSITION_TICKS, 0);
        if (reposition > 0) {
            this.getPersistentData().putInt(KEY_RAIDER_REPOSITION_TICKS, reposition - 1);
            // Rally adds 0.14 to the flank speed, giving 1.28 instead of 1.14 for a calm raider.
            this.flankTarget(target, enraged ? 3.8D : 3.1D, (enraged ? 1.25D : 1.14D) + (this.isMoraleRallied() ? 0.14D : 0.0D));
            return;
        }

        double dist = this.distanceTo(target);
        // An ambush needs the cooldown elapsed, a distance of 3 to 6.2 blocks, at least two other
        // goblins around the target, and a player who is not looking toward this raider.
        if (!enraged && target instanceof ServerPlayer player
                && ambushCooldown <= 0 && dist >= 3.0D && dist <= 6.2D
                && this.countCombatAlliesNear(level, target, 4.8D) >= 2
                && !isPlayerFacingMe(player)) {
            this.beginRaiderAmbush(level, player);
            return;
        }
        // The trick fires only at close range and only on a player without slowness, and since the
        // trick applies slowness it cannot chain while that effect lasts.
        if (target instanceof ServerPlayer player && trickCooldown <= 0 && dist >= 1.35D && dist <= 2.75D
                && !player.hasEffect(MobEffects.SLOWNESS)) {
            this.useDirtyTrick(level, player, enraged);
            return;
        }

        // Example: a calm, rallied raider with 2 allies flanks for 14 + min(6, 4) = 18 ticks, and
        // its next tactic waits max(26, 76 + 0..34 - 16 - 14), which is 46..80 ticks. With 6
        // allies the cooldown reaches the 26-tick floor for most rolls.
        if (cooldown <= 0 && dist >= 3.2D && dist <= 8.5D) {
            int allies = countCombatAlliesNear(level, target, 5.5D);
            int side = this.getRandom().nextBoolean() ? 1 : -1;
            this.getPersistentData().putInt(KEY_RAIDER_SIDE, side);
            this.getPersistentData().putInt(KEY_RAIDER_REPOSITION_TICKS, (enraged ? 18 : 14) + Math.min(6, allies * 2));
            int moraleCooldownCut = this.isMoraleRallied() ? 14 : 0;
            this.getPersistentData().putInt(KEY_RAIDER_TACTIC_COOLDOWN, Math.max(26, (enraged ? 58 : 76) + this.getRandom().nextInt(35) - allies * 8 - moraleCooldownCut));
        }
    }

    /**
     * Clearing the flank timer stops flanking from resuming after the ambush, and stopping
     * navigation makes the windup a visible pause.
     */
    private void beginRaiderAmbush(ServerLevel level, ServerPlayer target) {
        this.getPersistentData().putInt(KEY_RAIDER_AMBUSH_WINDUP, this.isMoraleRallied() ? 5 : 7);
        this.getPersistentData().putInt(KEY_RAIDER_REPOSITION_TICKS, 0);
        this.getNavigation().stop();
        this.getLookControl().setLookAt(target, 55.0F, 55.0F);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.PILLAGER_AMBIENT,
                SoundSource.HOSTILE, 0.24F, 1.58F);
    }

    /**
     * Returns true while a windup or dash is running, which makes tickRaiderTactics skip
     * everything else. During the windup the raider stands still and tracks the target. On the
     * final windup tick the direction to the target is locked, and the dash then runs along that
     * fixed line.
     */
    private boolean tickRaiderAmbush(ServerLevel level, ServerPlayer target) {
        int windup = this.getPersistentData().getIntOr(KEY_RAIDER_AMBUSH_WINDUP, 0);
        if (windup > 0) {
            this.getNavigation().stop();
            this.getLookControl().setLookAt(target, 70.0F, 70.0F);
            if (windup % 2 == 0) {
                level.sendParticles(ParticleTypes.SMOKE, this.getX(), this.getY() + 0.35D, this.getZ(),
                        2, 0.14D, 0.06D, 0.14D, 0.0D);
            }
            windup--;
            this.getPersistentData().putInt(KEY_RAIDER_AMBUSH_WINDUP, windup);
            if (windup <= 0) {
                Vec3 toTarget = horizontal(target.position().subtract(this.position()));
                this.getPersistentData().putDouble(KEY_RAIDER_AMBUSH_DIR_X, toTarget.x);
                this.getPersistentData().putDouble(KEY_RAIDER_AMBUSH_DIR_Z, toTarget.z);
                this.getPersistentData().putInt(KEY_RAIDER_AMBUSH_TICKS, this.isMoraleRallied() ? 8 : 7);
            }
            return true;
        }

        int active = this.getPersistentData().getIntOr(KEY_RAIDER_AMBUSH_TICKS, 0);
        if (active <= 0) return false;

        Vec3 dir = horizontal(new Vec3(
                this.getPersistentData().getDoubleOr(KEY_RAIDER_AMBUSH_DIR_X, 0.0D), 0.0D,
                this.getPersistentData().getDoubleOr(KEY_RAIDER_AMBUSH_DIR_Z, 1.0D)));
        double speed = this.isRoleEnraged() ? 0.60D : 0.53D;
        if (this.isMoraleRallied()) speed += 0.06D;
        this.getNavigation().stop();
        // Setting velocity directly each tick drives the dash regardless of pathfinding, and the y
        // component keeps any upward motion with a small floor of 0.015.
        this.setDeltaMovement(dir.x * speed, Math.max(this.getDeltaMovement().y, 0.015D), dir.z * speed);
        if (active % 2 == 0) {
            level.sendParticles(ParticleTypes.POOF, this.getX() - dir.x * 0.25D, this.getY() + 0.12D,
                    this.getZ() - dir.z * 0.25D, 1, 0.08D, 0.03D, 0.08D, 0.0D);
        }

        // The hit lands at most once per dash, because finishRaiderAmbush clears both phases
        // straight after it.
        if (this.distanceTo(target) <= 1.65D) {
            float damage = this.isRoleEnraged() ? 6.0F : 4.7F;
            target.hurtServer(level, WelveniaEnemyBalance.attributed(this.damageSources().generic(), this, this), damage);
            target.push(dir.x * 0.26D, 0.06D, dir.z * 0.26D);
            level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + 0.95D, target.getZ(),
                    7, 0.24D, 0.28D, 0.24D, 0.04D);
            level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_ATTACK_CRIT,
                    SoundSource.HOSTILE, 0.46F, 1.30F);
            this.finishRaiderAmbush();
            return true;
        }
        active--;
        this.getPersistentData().putInt(KEY_RAIDER_AMBUSH_TICKS, active);
        if (active <= 0) this.finishRaiderAmbush();
        return true;
    }

    /**
     * Each ambush, whether it hit or timed out, is followed by an 11..16-tick retreat, a 42-tick
     * tactic lockout and a 105 or 135-tick ambush cooldown.
     */
    private void finishRaiderAmbush() {
        this.getPersistentData().putInt(KEY_RAIDER_AMBUSH_WINDUP, 0);
        this.getPersistentData().putInt(KEY_RAIDER_AMBUSH_TICKS, 0);
        this.getPersistentData().putInt(KEY_RAIDER_AMBUSH_COOLDOWN, this.isRoleEnraged() ? 105 : 135);
        this.getPersistentData().putInt(KEY_RAIDER_RETREAT_TICKS, 11 + this.getRandom().nextInt(6));
        this.getPersistentData().putInt(KEY_RAIDER_TACTIC_COOLDOWN, 42);
    }

    /**
     * Both vectors are flattened and normalized, so the dot product is the cosine of the angle
     * between them. The 0.28 cutoff counts the player as facing this raider within about 74
     * degrees of their view direction.
     */
    private boolean isPlayerFacingMe(ServerPlayer player) {
        Vec3 look = horizontal(player.getLookAngle());
        Vec3 toMe = horizontal(this.position().subtract(player.position()));
        return look.dot(toMe) >= 0.28D;
    }

    /**
     * Applies short amplifier-0 slowness and weakness, then starts a 12 or 18-tick flank on a
     * random side so the raider moves off after the trick.
     */
    private void useDirtyTrick(ServerLevel level, ServerPlayer target, boolean enraged) {
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, enraged ? 22 : 30, 0, false, true, true));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, enraged ? 24 : 34, 0, false, true, true));
        level.sendParticles(ParticleTypes.POOF, target.getX(), target.getEyeY() - 0.2D, target.getZ(),
                enraged ? 9 : 13, 0.38D, 0.20D, 0.38D, 0.02D);
        level.sendParticles(ParticleTypes.SMOKE, target.getX(), target.getY() + 0.8D, target.getZ(),
                5, 0.28D, 0.18D, 0.28D, 0.01D);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.PILLAGER_AMBIENT,
                SoundSource.HOSTILE, 0.30F, enraged ? 1.55F : 1.22F);
        this.getPersistentData().putInt(KEY_RAIDER_DIRTY_TRICK_COOLDOWN, enraged ? 145 : 175);
        this.getPersistentData().putInt(KEY_RAIDER_REPOSITION_TICKS, enraged ? 18 : 12);
        this.getPersistentData().putInt(KEY_RAIDER_SIDE, this.getRandom().nextBoolean() ? 1 : -1);
    }

    /**
     * side is toMe rotated 90 degrees on the XZ plane and signed by the stored side. For example,
     * with the raider due +X of the target, a side of 1 and a sideDistance of 3.1, the destination
     * is target plus (1.25, 0, 3.1).
     */
    private void flankTarget(LivingEntity target, double sideDistance, double speed) {
        Vec3 toMe = horizontal(this.position().subtract(target.position()));
        Vec3 side = new Vec3(-toMe.z, 0.0D, toMe.x)
                .scale(this.getPersistentData().getIntOr(KEY_RAIDER_SIDE, 1));
        Vec3 to = target.position().add(side.scale(sideDistance)).add(toMe.scale(1.25D));
        this.getNavigation().moveTo(to.x, to.y, to.z, speed);
    }

    /**
     * The destination keeps this goblin's own y, and pathfinding decides how close the goblin
     * actually gets to it.
     */
    private void moveAwayFrom(LivingEntity target, double distance, double speed) {
        Vec3 from = horizontal(this.position().subtract(target.position()));
        Vec3 to = this.position().add(from.scale(distance));
        this.getNavigation().moveTo(to.x, to.y, to.z, speed);
    }

    /**
     * Stomp cooldown counts down on every tick that has a target. The charge cooldown only counts
     * down once recovery, intercept, rush and windup have all passed, so it does not tick during
     * those phases. If the brute has no live target, it picks the nearest player within 18 blocks.
     */
    private void tickBruteCharge(ServerLevel level) {
        LivingEntity target = this.getTarget();
        if (target == null || !target.isAlive()) {
            LivingEntity found = nearestPlayer(level, this.position(), 18.0D);
            if (found != null) { this.setTarget(found); target = found; }
        }
        if (target == null) return;

        int stompCooldown = this.getPersistentData().getIntOr(KEY_BRUTE_STOMP_COOLDOWN, 0);
        if (stompCooldown > 0) this.getPersistentData().putInt(KEY_BRUTE_STOMP_COOLDOWN, stompCooldown - 1);
        int stompWindup = this.getPersistentData().getIntOr(KEY_BRUTE_STOMP_WINDUP, 0);
        if (stompWindup > 0) {
            this.tickBruteStomp(level, target, stompWindup);
            return;
        }
        int intercept = this.getPersistentData().getIntOr(KEY_BRUTE_INTERCEPT_TICKS, 0);
        if (intercept > 0) this.getPersistentData().putInt(KEY_BRUTE_INTERCEPT_TICKS, intercept - 1);

        int recovery = this.getPersistentData().getIntOr(KEY_BRUTE_RECOVERY, 0);
        if (recovery > 0) {
            this.getPersistentData().putInt(KEY_BRUTE_RECOVERY, recovery - 1);
            // Navigation is held only while more than 7 recovery ticks remain, so the brute can
            // walk again during the last 7 ticks.
            if (recovery > 7) this.getNavigation().stop();
            return;
        }

        if (this.tickBruteScoutIntercept(level, target)) return;

        int active = this.getPersistentData().getIntOr(KEY_BRUTE_CHARGE_TICKS, 0);
        if (active > 0) {
            this.tickBruteRush(level, target, active);
            return;
        }

        // The direction is recomputed on every windup tick so the telegraph follows the target,
        // and only the value from the last tick is stored for the rush. With a windup of 15, puffs
        // appear at 15, 12, 9, 6 and 3, and the ones at 6 and 3 are flames.
        int windup = this.getPersistentData().getIntOr(KEY_BRUTE_WINDUP, 0);
        if (windup > 0) {
            this.getNavigation().stop();
            this.getLookControl().setLookAt(target, 45.0F, 45.0F);
            Vec3 dir = horizontal(target.position().subtract(this.position()));
            this.spawnChargeLaneTelegraph(level, dir, windup);
            if (windup % 3 == 0) {
                level.sendParticles(windup <= 6 ? ParticleTypes.FLAME : ParticleTypes.SMOKE,
                        this.getX(), this.getY() + 0.35D, this.getZ(), 4, 0.25D, 0.10D, 0.25D, 0.01D);
            }
            windup--;
            this.getPersistentData().putInt(KEY_BRUTE_WINDUP, windup);
            if (windup <= 0) {
                this.getPersistentData().putDouble(KEY_BRUTE_DIR_X, dir.x);
                this.getPersistentData().putDouble(KEY_BRUTE_DIR_Z, dir.z);
                this.getPersistentData().putBoolean(KEY_BRUTE_HIT_THIS_CHARGE, false);
                this.getPersistentData().putInt(KEY_BRUTE_CHARGE_TICKS, this.isRoleEnraged() ? 19 : 16);
            }
            return;
        }

        int cooldown = this.getPersistentData().getIntOr(KEY_BRUTE_COOLDOWN, 0);
        if (cooldown > 0) {
            this.getPersistentData().putInt(KEY_BRUTE_COOLDOWN, cooldown - 1);
            return;
        }

        double dist = this.distanceTo(target);
        // A ready stomp takes priority within 2.55 blocks; between 2.55 and 4.3 blocks, or beyond
        // 10.5, the brute simply follows vanilla chasing.
        if (stompCooldown <= 0 && dist <= 2.55D) {
            this.getPersistentData().putInt(KEY_BRUTE_STOMP_WINDUP, this.isRoleEnraged() ? 7 : 9);
            this.getNavigation().stop();
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.RAVAGER_ROAR,
                    SoundSource.HOSTILE, 0.58F, 0.82F);
            return;
        }

        if (dist >= 4.3D && dist <= 10.5D) {
            // Windup is 15 ticks calm or 11 enraged, and rally takes 3 off with a floor of 8, so
            // an enraged, rallied brute prepares for 8 ticks.
            int prep = this.isRoleEnraged() ? 11 : 15;
            if (this.isMoraleRallied()) prep = Math.max(8, prep - 3);
            this.getPersistentData().putInt(KEY_BRUTE_WINDUP, prep);
            this.getNavigation().stop();
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.RAVAGER_ROAR,
                    SoundSource.HOSTILE, 0.50F, this.isRoleEnraged() ? 1.18F : 1.32F);
        }
    }

    /**
     * Runs only while a scout within 12 blocks is in ALERT or RETREAT and the brute's target is a
     * player. The intercept timer is refreshed to 5 on every call, so isBruteInterceptActive stays
     * true for a few ticks after guarding ends.
     */
    private boolean tickBruteScoutIntercept(ServerLevel level, LivingEntity fallbackTarget) {
        WelveniaGoblinEntity scout = nearestActiveScout(level, 12.0D);
        if (scout == null || !(fallbackTarget instanceof ServerPlayer target)) return false;

        // Stand between the alarmed scout and the player.
        Vec3 awayFromMe = horizontal(target.position().subtract(scout.position()));
        // The guard point is 2.15 blocks from the scout toward the player, and toScout measures
        // the brute's distance to that point.
        Vec3 interceptPoint = scout.position().add(awayFromMe.scale(2.15D));
        double toScout = this.position().distanceTo(interceptPoint);
        this.getPersistentData().putInt(KEY_BRUTE_INTERCEPT_TICKS, 5);
        this.setTarget(target);

        if (toScout > 1.15D) {
            this.getNavigation().moveTo(interceptPoint.x, interceptPoint.y, interceptPoint.z,
                    this.isRoleEnraged() ? 1.34D : 1.20D);
            if (this.tickCount % 6 == 0) {
                level.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.18D, this.getZ(),
                        2, 0.14D, 0.04D, 0.14D, 0.0D);
            }
            return true;
        }

        // Once in position, a stomp starts if the player is within 2.65 blocks; otherwise false
        // lets the normal charge logic run this tick.
        if (this.distanceTo(target) <= 2.65D
                && this.getPersistentData().getIntOr(KEY_BRUTE_STOMP_COOLDOWN, 0) <= 0) {
            this.getPersistentData().putInt(KEY_BRUTE_STOMP_WINDUP, this.isRoleEnraged() ? 6 : 8);
            this.getNavigation().stop();
            return true;
        }
        return false;
    }

    /**
     * The box query is followed by an exact distance check that is strictly less than the radius,
     * and the closest match wins.
     */
    private WelveniaGoblinEntity nearestActiveScout(ServerLevel level, double radius) {
        AABB area = this.getBoundingBox().inflate(radius);
        List<WelveniaGoblinEntity> scouts = level.getEntitiesOfClass(WelveniaGoblinEntity.class, area,
                g -> g.isAlive() && g != this && g.getCombatRole() == ROLE_SCOUT && g.isScoutAlarmActive());
        WelveniaGoblinEntity best = null;
        double bestDist = radius * radius;
        for (WelveniaGoblinEntity scout : scouts) {
            double d = scout.position().distanceToSqr(this.position());
            if (d < bestDist) { bestDist = d; best = scout; }
        }
        return best;
    }

    /**
     * The smoke ring grows as the windup falls: at windup 8 its radius is 0.55 + 1 * 0.06 = 0.61,
     * and at windup 2 it is 0.97. It is drawn only on even windup values.
     */
    private void tickBruteStomp(ServerLevel level, LivingEntity target, int windup) {
        this.getNavigation().stop();
        this.getLookControl().setLookAt(target, 45.0F, 35.0F);
        if (windup % 2 == 0) {
            double ring = 0.55D + (9 - Math.min(9, windup)) * 0.06D;
            for (int i = 0; i < 8; i++) {
                double a = Math.PI * 2.0D * i / 8.0D;
                level.sendParticles(ParticleTypes.SMOKE, this.getX() + Math.cos(a) * ring,
                        this.getY() + 0.06D, this.getZ() + Math.sin(a) * ring, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
        windup--;
        this.getPersistentData().putInt(KEY_BRUTE_STOMP_WINDUP, windup);
        if (windup > 0) return;

        double radius = this.isRoleEnraged() ? 2.85D : 2.55D;
        float damage = this.isRoleEnraged() ? 5.0F : 3.8F;
        // The blast hits every live, non-spectator player in range, not just the brute's target,
        // and pushes each one away from the brute.
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator() || this.distanceTo(player) > radius) continue;
            Vec3 push = horizontal(player.position().subtract(this.position()));
            player.hurtServer(level, WelveniaEnemyBalance.attributed(this.damageSources().generic(), this, this), damage);
            player.push(push.x * (this.isRoleEnraged() ? 0.92D : 0.72D), 0.18D, push.z * (this.isRoleEnraged() ? 0.92D : 0.72D));
        }
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.GENERIC_EXPLODE,
                SoundSource.HOSTILE, 0.50F, 0.72F);
        level.sendParticles(ParticleTypes.POOF, this.getX(), this.getY() + 0.08D, this.getZ(),
                16, 0.75D, 0.06D, 0.75D, 0.03D);
        this.getPersistentData().putInt(KEY_BRUTE_STOMP_COOLDOWN, this.isRoleEnraged() ? 70 : 92);
        this.getPersistentData().putInt(KEY_BRUTE_RECOVERY, 9);
    }

    /**
     * Speed is 0.70 calm or 0.82 enraged, plus 0.08 when rallied, applied along the direction
     * locked at the end of the windup.
     */
    private void tickBruteRush(ServerLevel level, LivingEntity target, int active) {
        Vec3 dir = horizontal(new Vec3(
                this.getPersistentData().getDoubleOr(KEY_BRUTE_DIR_X, 0.0D), 0.0D,
                this.getPersistentData().getDoubleOr(KEY_BRUTE_DIR_Z, 1.0D)));
        double speed = (this.isRoleEnraged() ? 0.82D : 0.70D) + (this.isMoraleRallied() ? 0.08D : 0.0D);
        this.setDeltaMovement(dir.x * speed, Math.max(this.getDeltaMovement().y, 0.02D), dir.z * speed);
        if (active % 2 == 0) {
            level.sendParticles(ParticleTypes.POOF, this.getX() - dir.x * 0.55D, this.getY() + 0.18D,
                    this.getZ() - dir.z * 0.55D, 2, 0.12D, 0.05D, 0.12D, 0.0D);
        }

        // Any live player within 1.85 blocks ends the rush at once, even one that is not the
        // brute's target.
        ServerPlayer collided = findChargeImpactPlayer(level, 1.85D);
        if (collided != null) {
            this.getPersistentData().putBoolean(KEY_BRUTE_HIT_THIS_CHARGE, true);
            finishBruteCharge(level, collided);
            return;
        }
        active--;
        this.getPersistentData().putInt(KEY_BRUTE_CHARGE_TICKS, active);
        if (active <= 0) finishBruteCharge(level, null);
    }

    /**
     * Uses squared distances and less-or-equal, so among players at the same distance the one
     * found later in the list wins.
     */
    private ServerPlayer findChargeImpactPlayer(ServerLevel level, double radius) {
        ServerPlayer nearest = null;
        double bestDist = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator()) continue;
            double d = player.position().distanceToSqr(this.position());
            if (d <= bestDist) { bestDist = d; nearest = player; }
        }
        return nearest;
    }

    /**
     * Draws only on even windup ticks: 9 points from 0.83 to 7.5 blocks ahead, each mirrored 0.72
     * blocks to both sides, so 18 particles per draw.
     */
    private void spawnChargeLaneTelegraph(ServerLevel level, Vec3 dir, int windup) {
        if (windup % 2 != 0) return;
        Vec3 side = new Vec3(-dir.z, 0.0D, dir.x);
        double length = 7.5D;
        int steps = 9;
        for (int i = 1; i <= steps; i++) {
            double travelled = length * i / steps;
            Vec3 p = this.position().add(dir.scale(travelled)).add(0.0D, 0.08D, 0.0D);
            for (int side_i : new int[]{-1, 1}) {
                Vec3 lane = p.add(side.scale(side_i * 0.72D));
                level.sendParticles(windup <= 6 ? ParticleTypes.FLAME : ParticleTypes.SMOKE,
                        lane.x, lane.y, lane.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Clears both charge phases and sets the next charge cooldown. Recovery is 16 ticks after a
     * hit or 24 after a miss, minus 4 when rallied with a floor of 10, so a rallied miss recovers
     * for 20.
     */
    private void finishBruteCharge(ServerLevel level, ServerPlayer hitPlayer) {
        boolean hit = hitPlayer != null;
        this.getPersistentData().putInt(KEY_BRUTE_CHARGE_TICKS, 0);
        this.getPersistentData().putInt(KEY_BRUTE_WINDUP, 0);
        this.getPersistentData().putInt(KEY_BRUTE_COOLDOWN, this.isRoleEnraged() ? 78 : 105);
        int recovery = hit ? 16 : 24;
        if (this.isMoraleRallied()) recovery = Math.max(10, recovery - 4);
        this.getPersistentData().putInt(KEY_BRUTE_RECOVERY, recovery);
        // Zeroing horizontal velocity stops the slide that the rush velocity would otherwise carry
        // into recovery.
        this.setDeltaMovement(0.0D, this.getDeltaMovement().y, 0.0D);
        this.getNavigation().stop();

        if (!hit) {
            level.sendParticles(ParticleTypes.SMOKE, this.getX(), this.getY() + 0.2D, this.getZ(),
                    5, 0.28D, 0.08D, 0.28D, 0.0D);
            return;
        }

        // Impact damage is 7 or 9, plus 1.25 when rallied, and it hits every player within the
        // radius, including the one that triggered the collision.
        double radius = this.isRoleEnraged() ? 2.65D : 2.35D;
        float damage = (this.isRoleEnraged() ? 9.0F : 7.0F) + (this.isMoraleRallied() ? 1.25F : 0.0F);
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator() || this.distanceTo(player) > radius) continue;
            Vec3 push = horizontal(player.position().subtract(this.position()));
            player.hurtServer(level, WelveniaEnemyBalance.attributed(this.damageSources().generic(), this, this), damage);
            player.push(push.x * (this.isRoleEnraged() ? 1.05D : 0.82D), this.isRoleEnraged() ? 0.28D : 0.22D,
                    push.z * (this.isRoleEnraged() ? 1.05D : 0.82D));
        }
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.GENERIC_EXPLODE,
                SoundSource.HOSTILE, 0.62F, 1.35F);
        for (int i = 0; i < 18; i++) {
            double a = Math.PI * 2.0D * i / 18.0D;
            double r = 0.80D + (i % 3) * 0.35D;
            level.sendParticles(i % 3 == 0 ? ParticleTypes.CRIT : ParticleTypes.POOF,
                    this.getX() + Math.cos(a) * r, this.getY() + 0.15D, this.getZ() + Math.sin(a) * r,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * nearestPlayer looks 20 blocks out, but an idle scout alerts only if that nearest player is
     * within 13 blocks and visible, so a hidden nearest player blocks the alert even when another
     * player is in view.
     */
    private void tickScoutAlarm(ServerLevel level) {
        int dodgeTicks = this.getPersistentData().getIntOr(KEY_SCOUT_DODGE_TICKS, 0);
        if (dodgeTicks > 0) this.getPersistentData().putInt(KEY_SCOUT_DODGE_TICKS, dodgeTicks - 1);

        int state = this.getPersistentData().getIntOr(KEY_SCOUT_STATE, SCOUT_STATE_IDLE);
        if (state == SCOUT_STATE_CALLED) {
            this.tickRaiderTactics(level, true);
            return;
        }

        ServerPlayer nearest = nearestPlayer(level, this.position(), 20.0D);
        if (state == SCOUT_STATE_IDLE) {
            if (nearest != null && this.distanceTo(nearest) <= SCOUT_DETECT_RANGE && this.hasLineOfSight(nearest)) {
                this.beginScoutAlert(level, nearest);
            }
            return;
        }

        int timer = this.getPersistentData().getIntOr(KEY_SCOUT_TIMER, 0);
        // ALERT lasts the 14 ticks set by beginScoutAlert, with the target cleared and the scout
        // standing still. Particles show at timer values 12, 9, 6 and 3. Then RETREAT starts with
        // an 84-tick limit and the hidden title restored.
        if (state == SCOUT_STATE_ALERT) {
            this.setTarget(null);
            this.getNavigation().stop();
            if (nearest != null) this.getLookControl().setLookAt(nearest, 50.0F, 50.0F);
            if (timer % 3 == 0) {
                level.sendParticles(ParticleTypes.ANGRY_VILLAGER, this.getX(), this.getY() + this.getBbHeight() + 0.22D,
                        this.getZ(), 2, 0.12D, 0.10D, 0.12D, 0.0D);
            }
            timer--;
            this.getPersistentData().putInt(KEY_SCOUT_TIMER, timer);
            if (timer <= 0) {
                this.getPersistentData().putInt(KEY_SCOUT_STATE, SCOUT_STATE_RETREAT);
                this.getPersistentData().putInt(KEY_SCOUT_TIMER, 84);
                this.setCustomName(WelveniaText.component("고블린 정찰병"));
                this.setCustomNameVisible(false);
            }
            return;
        }

        // Runs toward the alarm post at 1.48 speed, or 1.64 when shaken. When a player closes
        // within 3.2 blocks and the dodge cooldown is clear, the scout instead sidesteps 2.2
        // blocks away and 1.5 sideways at 1.78 speed, then waits 34 ticks before it can dodge
        // again.
        if (state == SCOUT_STATE_RETREAT) {
            this.setTarget(null);
            int dodgeCooldown = this.getPersistentData().getIntOr(KEY_SCOUT_DODGE_COOLDOWN, 0);
            if (dodgeCooldown > 0) {
                this.getPersistentData().putInt(KEY_SCOUT_DODGE_COOLDOWN, dodgeCooldown - 1);
            }
            Vec3 alarmPost = this.getAlarmPost();
            double moveSpeed = 1.48D + (this.isMoraleShaken() ? 0.16D : 0.0D);
            if (nearest != null && this.distanceTo(nearest) <= 3.2D && dodgeCooldown <= 0) {
                moveSpeed = 1.78D;
                this.getPersistentData().putInt(KEY_SCOUT_DODGE_COOLDOWN, 34);
                this.getPersistentData().putInt(KEY_SCOUT_DODGE_TICKS, 10);
                Vec3 away = horizontal(this.position().subtract(nearest.position()));
                Vec3 side = new Vec3(-away.z, 0.0D, away.x)
                        .scale(this.getRandom().nextBoolean() ? 1.0D : -1.0D);
                Vec3 retreatPoint = this.position().add(away.scale(2.2D)).add(side.scale(1.5D));
                this.getNavigation().moveTo(retreatPoint.x, retreatPoint.y, retreatPoint.z, moveSpeed);
                level.sendParticles(ParticleTypes.POOF, this.getX(), this.getY() + 0.25D, this.getZ(),
                        8, 0.35D, 0.12D, 0.35D, 0.02D);
            } else {
                this.getNavigation().moveTo(alarmPost.x, alarmPost.y, alarmPost.z, moveSpeed);
            }
            if (timer % 6 == 0) {
                level.sendParticles(ParticleTypes.POOF, this.getX(), this.getY() + 0.15D, this.getZ(),
                        2, 0.10D, 0.04D, 0.10D, 0.0D);
            }
            timer--;
            this.getPersistentData().putInt(KEY_SCOUT_TIMER, timer);
            // Reinforcements are called either on reaching within 2.2 blocks of the post or when
            // the 84-tick retreat runs out, whichever comes first.
            if (this.position().distanceTo(alarmPost) <= 2.2D || timer <= 0) {
                this.callScoutReinforcements(level, nearest);
            }
        }
    }

    /**
     * A scout without a preset post gets one 9 blocks directly away from the spotted player at its
     * current position.
     */
    private void beginScoutAlert(ServerLevel level, ServerPlayer player) {
        this.getPersistentData().putInt(KEY_SCOUT_STATE, SCOUT_STATE_ALERT);
        this.getPersistentData().putInt(KEY_SCOUT_TIMER, 14);
        this.setTarget(null);
        this.getNavigation().stop();
        this.setCustomName(WelveniaText.component("!!").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        this.setCustomNameVisible(true);
        level.sendParticles(ParticleTypes.ANGRY_VILLAGER, this.getX(), this.getY() + this.getBbHeight() + 0.22D,
                this.getZ(), 6, 0.18D, 0.15D, 0.18D, 0.0D);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.PILLAGER_AMBIENT,
                SoundSource.HOSTILE, 0.55F, 1.55F);
        if (!this.getPersistentData().getBooleanOr(KEY_SCOUT_HAS_ALARM_POST, false)) {
            Vec3 toPlayer = horizontal(this.position().subtract(player.position()));
            this.setAlarmPost(this.position().add(toPlayer.scale(9.0D)));
        }
    }

    /**
     * Each coordinate falls back to the scout's current position, so with no stored post the scout
     * counts as already there.
     */
    private Vec3 getAlarmPost() {
        return new Vec3(
                this.getPersistentData().getDoubleOr(KEY_SCOUT_ALARM_X, this.getX()),
                this.getPersistentData().getDoubleOr(KEY_SCOUT_ALARM_Y, this.getY()),
                this.getPersistentData().getDoubleOr(KEY_SCOUT_ALARM_Z, this.getZ()));
    }

    /**
     * Switches to CALLED first, so repeated ticks cannot call twice, then shows the horn and
     * effects and picks a target. If the passed player is gone, it falls back to the nearest
     * player within 26 blocks. Goblins within 21 blocks are rallied and at most two minions are
     * added.
     */
    private void callScoutReinforcements(ServerLevel level, ServerPlayer target) {
        this.getPersistentData().putInt(KEY_SCOUT_STATE, SCOUT_STATE_CALLED);
        this.getPersistentData().putInt(KEY_SCOUT_TIMER, 0);
        this.getNavigation().stop();
        this.setCustomName(WelveniaText.component("경보!").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        this.setCustomNameVisible(true);

        this.spawnHornVisual(level);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.PILLAGER_CELEBRATE,
                SoundSource.HOSTILE, 0.95F, 0.78F);
        for (int i = 0; i < 20; i++) {
            double angle = Math.PI * 2.0D * i / 20.0D;
            double radius = 0.68D + (i % 2) * 0.32D;
            level.sendParticles(i % 3 == 0 ? ParticleTypes.FLAME : ParticleTypes.SMOKE,
                    this.getX() + Math.cos(angle) * radius, this.getY() + 0.55D + (i % 3) * 0.07D,
                    this.getZ() + Math.sin(angle) * radius, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        ServerPlayer selected = target;
        if (selected == null || !selected.isAlive() || selected.isSpectator()) {
            selected = nearestPlayer(level, this.position(), 26.0D);
        }
        if (selected != null) this.rallyNearbyGoblins(level, selected, 21.0D);

        // The count includes this scout. With 5 goblins nearby, min(2, 7 - 5) gives 2 spawns; with
        // 6 it gives 1; with 7 or more it gives none.
        int existingMinions = this.countNearbyGoblins(level, 18.0D);
        int targetMinions = 7;
        int spawnCount = Math.max(0, Math.min(2, targetMinions - existingMinions));
        for (int i = 0; i < spawnCount; i++) {
            // With two spawns, the first raider stands 2.4 blocks out at 45 degrees and the
            // second, a brute, stands 3.25 blocks out at 225 degrees. A single spawn is always a
            // raider.
            double angle = Math.PI * 2.0D * i / Math.max(1, spawnCount) + Math.PI / 4.0D;
            double dist = 2.4D + i * 0.85D;
            Vec3 spawn = this.position().add(Math.cos(angle) * dist, 0.0D, Math.sin(angle) * dist);
            WelveniaGoblinEntity minion = new WelveniaGoblinEntity(Welvenia.GOBLIN_ENTITY.get(), level);
            minion.setPos(spawn.x, spawn.y, spawn.z);
            minion.configureCombatRole(i == 1 ? ROLE_BRUTE : ROLE_RAIDER, false);
            if (selected != null) minion.setTarget(selected);
            level.addFreshEntity(minion);
        }
        if (selected != null) {
            selected.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("고블린 정찰병이 경보를 울렸다! 주변 고블린이 몰려온다.")
                    .withStyle(ChatFormatting.RED)));
            this.setTarget(selected);
        }
        this.setCustomName(WelveniaText.component("고블린 정찰병"));
        this.setCustomNameVisible(false);
    }

    /**
     * Brutes get 95 rally ticks and others 65. Raider cooldowns are set to fresh short values of
     * 10..23 and 18..39 ticks, while brute cooldowns are only capped at 24 and 30.
     */
    private void rallyNearbyGoblins(ServerLevel level, ServerPlayer target, double radius) {
        AABB area = this.getBoundingBox().inflate(radius);
        List<WelveniaGoblinEntity> goblins = level.getEntitiesOfClass(WelveniaGoblinEntity.class, area,
                g -> g.isAlive() && g != this);
        for (WelveniaGoblinEntity goblin : goblins) {
            goblin.setTarget(target);
            goblin.rallyFromBoss(goblin.getCombatRole() == ROLE_BRUTE ? 95 : 65);
            if (goblin.getCombatRole() == ROLE_RAIDER) {
                goblin.getPersistentData().putInt(KEY_RAIDER_TACTIC_COOLDOWN, 10 + goblin.getRandom().nextInt(14));
                goblin.getPersistentData().putInt(KEY_RAIDER_AMBUSH_COOLDOWN, 18 + goblin.getRandom().nextInt(22));
            } else if (goblin.getCombatRole() == ROLE_BRUTE) {
                goblin.getPersistentData().putInt(KEY_BRUTE_COOLDOWN, Math.min(goblin.getPersistentData().getIntOr(KEY_BRUTE_COOLDOWN, 0), 24));
                goblin.getPersistentData().putInt(KEY_BRUTE_STOMP_COOLDOWN, Math.min(goblin.getPersistentData().getIntOr(KEY_BRUTE_STOMP_COOLDOWN, 0), 30));
            }
        }
    }

    /**
     * The horn is a separate visual entity placed 1.35 blocks above the scout and facing its yaw,
     * with a lifetime of 22 passed to the visual entity.
     */
    private void spawnHornVisual(ServerLevel level) {
        WelveniaStaticVisualEntity horn = new WelveniaStaticVisualEntity(Welvenia.GRUK_VISUAL_ENTITY.get(), level);
        horn.setItem(new ItemStack(Welvenia.GRUK_COMMAND_HORN_VISUAL.get()));
        horn.setPos(this.getX(), this.getY() + 1.35D, this.getZ());
        horn.setYRot(this.getYRot());
        horn.setVisualLifetime(22);
        level.addFreshEntity(horn);
    }

    /**
     * Unlike the other ally queries, this one keeps this goblin and boss-flagged goblins in the
     * count.
     */
    private int countNearbyGoblins(ServerLevel level, double radius) {
        AABB area = this.getBoundingBox().inflate(radius);
        return level.getEntitiesOfClass(WelveniaGoblinEntity.class, area, g -> g.isAlive()).size();
    }

    /**
     * Compares squared distances against radius squared and skips dead players and spectators. It
     * returns null when no player qualifies.
     */
    private static ServerPlayer nearestPlayer(ServerLevel level, Vec3 at, double radius) {
        ServerPlayer best = null;
        double bestDist = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator()) continue;
            double d2 = player.position().distanceToSqr(at);
            if (d2 <= bestDist) {
                bestDist = d2;
                best = player;
            }
        }
        return best;
    }

    /**
     * Shorthand that spawns a single raider.
     */
    public static WelveniaGoblinEntity spawnTest(ServerPlayer player) {
        return spawnTest(player, ROLE_RAIDER);
    }

    /**
     * Spawns 4 blocks ahead of the player on the XZ plane at the player's height. Scouts get no
     * target, so they start idle and must spot the player themselves.
     */
    public static WelveniaGoblinEntity spawnTest(ServerPlayer player, int role) {
        ServerLevel level = player.level();
        Vec3 facing = horizontal(player.getLookAngle());
        Vec3 spawnPos = player.position().add(facing.scale(4.0D));
        WelveniaGoblinEntity goblin = new WelveniaGoblinEntity(Welvenia.GOBLIN_ENTITY.get(), level);
        goblin.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
        goblin.configureCombatRole(role, false);
        if (role != ROLE_SCOUT) goblin.setTarget(player);
        level.addFreshEntity(goblin);
        return goblin;
    }

    /**
     * The scout stands in the middle 6 blocks ahead, with its post 8 blocks beyond. The raider and
     * brute stand 2 blocks to either side of it and start targeting the player.
     */
    public static void spawnTestSquad(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 facing = horizontal(player.getLookAngle());
        Vec3 side = new Vec3(-facing.z, 0.0D, facing.x);
        Vec3 center = player.position().add(facing.scale(6.0D));
        int[] roles = { ROLE_SCOUT, ROLE_RAIDER, ROLE_BRUTE };
        double[] offsets = { 0.0D, -2.0D, 2.0D };
        for (int i = 0; i < roles.length; i++) {
            Vec3 spawnPos = center.add(side.scale(offsets[i]));
            WelveniaGoblinEntity goblin = new WelveniaGoblinEntity(Welvenia.GOBLIN_ENTITY.get(), level);
            goblin.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
            goblin.configureCombatRole(roles[i], false);
            if (roles[i] == ROLE_SCOUT) goblin.setAlarmPost(center.add(facing.scale(8.0D)));
            else goblin.setTarget(player);
            level.addFreshEntity(goblin);
        }
    }

    /**
     * Nobody starts with a target. The scout stands 9 blocks from the player, inside its 13-block
     * detect range, so it can alert on the first tick if it has line of sight; the raiders are
     * about 12.4 blocks away and the brute 14.8.
     */
    public static void spawnTestPatrol(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 facing = horizontal(player.getLookAngle());
        Vec3 side = new Vec3(-facing.z, 0.0D, facing.x);
        Vec3 base = player.position().add(facing.scale(11.0D));
        Vec3 alarmPost = base.add(facing.scale(8.0D));
        int[] roles = { ROLE_SCOUT, ROLE_RAIDER, ROLE_RAIDER, ROLE_BRUTE };
        double[] forward = { -2.0D, 1.2D, 1.2D, 3.8D };
        double[] lateral = { 0.0D, -2.1D, 2.1D, 0.0D };
        for (int i = 0; i < roles.length; i++) {
            Vec3 spawnPos = base.add(facing.scale(forward[i])).add(side.scale(lateral[i]));
            WelveniaGoblinEntity goblin = new WelveniaGoblinEntity(Welvenia.GOBLIN_ENTITY.get(), level);
            goblin.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
            goblin.configureCombatRole(roles[i], false);
            goblin.setTarget(null);
            if (roles[i] == ROLE_SCOUT) goblin.setAlarmPost(alarmPost);
            level.addFreshEntity(goblin);
        }
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("고블린 순찰대 생성: 정찰병 1 · 약탈병 2 · 돌격병 1")
                .withStyle(ChatFormatting.GOLD)));
    }

    /**
     * All start without targets. The scout sits 12.8 blocks from the player, just inside its
     * 13-block detect range, and its post lies 25 blocks out. The rear raiders and brutes lie up
     * to 21.5 blocks away.
     */
    public static void spawnTestWarband(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 facing = horizontal(player.getLookAngle());
        Vec3 side = new Vec3(-facing.z, 0.0D, facing.x);
        Vec3 base = player.position().add(facing.scale(15.0D));
        Vec3 alarmPost = base.add(facing.scale(10.0D));
        int[] roles = { ROLE_SCOUT, ROLE_RAIDER, ROLE_RAIDER, ROLE_BRUTE, ROLE_RAIDER, ROLE_RAIDER, ROLE_BRUTE };
        double[] forward = { -2.2D, 0.0D, 0.0D, 4.5D, 3.3D, 3.3D, 6.5D };
        double[] lateral = { 0.0D, -2.2D, 2.2D, 0.0D, -3.0D, 3.0D, 0.0D };
        for (int i = 0; i < roles.length; i++) {
            Vec3 spawnPos = base.add(facing.scale(forward[i])).add(side.scale(lateral[i]));
            WelveniaGoblinEntity goblin = new WelveniaGoblinEntity(Welvenia.GOBLIN_ENTITY.get(), level);
            goblin.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
            goblin.configureCombatRole(roles[i], false);
            if (roles[i] == ROLE_SCOUT) goblin.setAlarmPost(alarmPost);
            else goblin.setTarget(null);
            level.addFreshEntity(goblin);
        }
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("고블린 전투군 생성: 정찰병 1 · 약탈병 4 · 돌격병 2")
                .withStyle(ChatFormatting.GOLD)));
    }

    // Flattens a vector onto the XZ plane and normalizes it; degenerate input falls back to +Z.
    private static Vec3 horizontal(Vec3 vec) {
        Vec3 horizontal = new Vec3(vec.x, 0.0D, vec.z);
        // A squared length under 0.0001 means a horizontal length under 0.01, for example when two
        // positions are stacked vertically.
        if (horizontal.lengthSqr() < 0.0001D) return new Vec3(0.0D, 0.0D, 1.0D);
        return horizontal.normalize();
    }

    /**
     * Missing attributes are skipped silently, so the stat block sets only the attributes this
     * entity actually has.
     */
    private static void setAttribute(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }
}
