/*
 * Runs a boss monster that duels one player at a time. beginDuel or beginEggDuel records the
 * duelist, a home point and full health. customServerAiStep then runs each server tick: it drops
 * the fight when the duelist leaves, updates the boss bar, forces the phase-2 reveal cast,
 * advances the current cast, or chases and picks the next cast from WelveniaDawnCombat. Cast
 * geometry and timing go into synced entity data so clients can animate it. hurtServer accepts
 * only damage traced to the duelist, and die turns a credited defeat into a restored, non-dueling
 * Vanguard instead of a death.
 */
package org.welvenia.welvenia;

import java.util.UUID;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class WelveniaDawnEntity extends Monster {
    /**
     * Displayed health scale; the real MAX_HEALTH attribute is 1024, so 512 internal health shows
     * as 512 * 6600 / 1024 = 3300.
     */
    public static final int HEALTH = 6600;
    /** 1 before the wing reveal, 2 from the reveal on. */
    private static final EntityDataAccessor<Integer> PHASE = integer();
    /**
     * Current cast code, where 0 means idle; start() sets it, and clearCast() resets it to 0.
     */
    private static final EntityDataAccessor<Integer> ACTION = integer();
    /**
     * Ticks elapsed in the current cast, advanced by one per AI step in advance().
     */
    private static final EntityDataAccessor<Integer> TIME = integer();
    /**
     * Bumped on every cast start so clients can tell a new cast from a repeat of the same action.
     */
    private static final EntityDataAccessor<Integer> SERIAL = integer();
    private static final EntityDataAccessor<Boolean> DUEL = flag();
    private static final EntityDataAccessor<Boolean> WING = flag();
    private static final EntityDataAccessor<Boolean> YIELDING = flag();
    private static final EntityDataAccessor<Boolean> FIRST = flag();
    /**
     * The cast origin is sent as this block position plus OFFSET, which holds the fractional part
     * as floats; AIM is stored relative to the origin.
     */
    private static final EntityDataAccessor<BlockPos> BASE = SynchedEntityData.defineId(WelveniaDawnEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3fc> OFFSET = vec();
    private static final EntityDataAccessor<Vector3fc> AIM = vec();
    private static final EntityDataAccessor<Vector3fc> DIRECTION = vec();
    private static final EntityDataAccessor<Boolean> EGG_DUEL = flag();
    /**
     * Shown only to the duelist; players are added on duel start and each AI step, and all are
     * removed when the duelist is absent, on victory, death or removal.
     */
    private final ServerBossEvent bar = new ServerBossEvent(getUUID(), Component.translatable("entity.welvenia.dawn_vanguard"),
            BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_10);

    /**
     * UUID of the duelist; damage, sleep blocking and the boss bar all key off it.
     */
    private UUID owner;
    /**
     * Position at duel start; the duelist must stay within 35 blocks of it and the lunge within
     * 24.
     */
    private Vec3 home = Vec3.ZERO;
    private Vec3 origin = Vec3.ZERO;
    private Vec3 aim = Vec3.ZERO;
    private Vec3 heading = new Vec3(0, 0, 1);
    /**
     * cooldown counts ticks before the next cast, cycle feeds WelveniaDawnCombat.next, missing
     * counts consecutive ticks without a valid duelist, repath counts ticks until navigation is
     * re-issued, and lastBeat is the beat whose sound has played.
     */
    private int cooldown, cycle, missing, repath, lastBeat = -1;
    /**
     * hit marks that the current beat already landed; credited blocks any further duel once a
     * victory was granted.
     */
    private boolean hit, credited, firstRevealCast;
    private ServerPlayer eggUser;
    /**
     * Ticks left before an egg-duel Vanguard leaves after its victory; 0 means no countdown.
     */
    private int eggDeparture;

    /**
     * Each defineId call takes the next data slot for this class, so the order of the static
     * fields fixes the slot ids.
     */
    private static EntityDataAccessor<Integer> integer() {
        return SynchedEntityData.defineId(WelveniaDawnEntity.class, EntityDataSerializers.INT);
    }

    private static EntityDataAccessor<Boolean> flag() {
        return SynchedEntityData.defineId(WelveniaDawnEntity.class, EntityDataSerializers.BOOLEAN);
    }

    private static EntityDataAccessor<Vector3fc> vec() {
        return SynchedEntityData.defineId(WelveniaDawnEntity.class, EntityDataSerializers.VECTOR3);
    }

    public WelveniaDawnEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setPersistenceRequired();
        setCanPickUpLoot(false);
        xpReward = 0;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1024)
                .add(Attributes.ATTACK_DAMAGE, 20)
                .add(Attributes.ARMOR, 8)
                .add(Attributes.MOVEMENT_SPEED, 0.255)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 40)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Phase starts at 1, and DIRECTION defaults to +Z to match the server-side heading.
        builder.define(PHASE, 1);
        builder.define(ACTION, 0);
        builder.define(TIME, 0);
        builder.define(SERIAL, 0);
        builder.define(FIRST, false); builder.define(DUEL, false); builder.define(WING, false);
        builder.define(YIELDING, false);
        builder.define(EGG_DUEL, false);
        builder.define(BASE, BlockPos.ZERO); builder.define(OFFSET, new Vector3f());
        builder.define(AIM, new Vector3f()); builder.define(DIRECTION, new Vector3f(0f, 0f, 1f));
    }

    /**
     * No goals; all movement and attacks come from customServerAiStep.
     */
    @Override protected void registerGoals() {}
    @Override public boolean removeWhenFarAway(double distanceSqr) { return false; }
    /**
     * Egg duels are never written to disk, so they do not survive a reload.
     */
    @Override public boolean shouldBeSaved() { return !isEggDuel() && super.shouldBeSaved(); }
    @Override public boolean canUsePortal(boolean allowPortal) { return !isEggDuel() && super.canUsePortal(allowPortal); }
    @Override public boolean isPushable() { return false; }
    @Override public boolean isPreventingPlayerRest(ServerLevel level, Player player) {
        return isDueling() && player.getUUID().equals(owner);
    }
    @Override protected boolean shouldDropLoot(ServerLevel level) { return false; }
    @Override public boolean shouldDropExperience() { return false; }
    public int phase() { return entityData.get(PHASE); }
    public int action() { return entityData.get(ACTION); }
    public int actionTick() { return entityData.get(TIME); }
    public int getMotionSerial() { return entityData.get(SERIAL); }
    public boolean isDueling() { return entityData.get(DUEL); }
    public boolean wingShown() { return entityData.get(WING); }
    public UUID duelist() { return owner; }
    public boolean isEggDuel() { return entityData.get(EGG_DUEL); }
    public boolean isStandingDown() { return entityData.get(YIELDING); }
    /**
     * Only takes effect outside a duel; a yielding Vanguard refuses any new duel.
     */
    public void standDown() {
        if (!isDueling()) {
            entityData.set(YIELDING, true);
        }
    }
    public Vec3 actionOrigin() { return Vec3.atLowerCornerOf(entityData.get(BASE)).add(new Vec3(entityData.get(OFFSET))); }
    public Vec3 actionTarget() { return actionOrigin().add(new Vec3(entityData.get(AIM))); }
    public Vec3 actionDirection() { return new Vec3(entityData.get(DIRECTION)); }
    public boolean firstReveal() { return entityData.get(FIRST); }
    public float lightBlade() {
        if (!wingShown()) return 0;
        // Outside the reveal cast a shown wing gives 1; during it the value passed to sat grows by
        // 1 every 20 ticks after REVEAL.
        return firstReveal() ? (float) WelveniaDawnCombat.sat((actionTick() - WelveniaDawnCombat.REVEAL) / 20.0) : 1;
    }
    public float encounterHealth() {
        return encounterDamage(getHealth());
    }
    /** Converts internal health to the encounter's 6600-point scale. */
    public float encounterDamage(float actual) {
        return actual * (float) HEALTH / getMaxHealth();
    }
    /**
     * Maps encounter points to internal health, e.g. 660 becomes 660 * 1024 / 6600 = 102.4. In
     * phase 1 health cannot drop below 55% (563.2): at 600 health, 102.4 is cut to 36.8.
     */
    public float internalHealthDamage(float amount, DamageSource source) {
        float scaled = amount * getMaxHealth() / HEALTH;
        if (!isDueling()) return 0;
        if (phase() == 1) return Math.min(scaled, Math.max(0, getHealth() - getMaxHealth() * 0.55F));
        // Until the wing is shown and the reveal cast has run to tick 76, hold at 1 HP.
        if (wingShown() && (!firstRevealCast || actionTick() >= 76)) return scaled;
        return Math.min(scaled, Math.max(0, getHealth() - 1));
    }

    public boolean beginDuel(ServerPlayer player) {
        return beginDuel(player, false);
    }

    public boolean beginEggDuel(ServerPlayer player) {
        // Vanguards carrying the road-actor flag in persistent data cannot be egg-summoned.
        if (getPersistentData().getBooleanOr("WelveniaDawnRoadActor", false)) return false;
        return beginDuel(player, true);
    }

    private boolean beginDuel(ServerPlayer player, boolean egg) {
        // Refuses a second duel, a dead or removed Vanguard, one standing down or already
        // credited, and a dead, spectating or other-dimension player.
        if (!(level() instanceof ServerLevel) || isDueling() || dead || isRemoved() || isStandingDown()
                || credited || !player.isAlive() || player.isSpectator() || player.level() != level()) {
            return false;
        }
        entityData.set(EGG_DUEL, egg);
        if (egg) {
            this.eggUser = player;
        }
        owner = player.getUUID();
        home = position();
        entityData.set(DUEL, true); entityData.set(PHASE, 1); entityData.set(WING, false);
        // A 22-tick cooldown delays the first cast after the duel starts.
        repath = 0; missing = 0; cycle = 0; cooldown = 22;
        setNoAi(false);         setInvulnerable(false);         setHealth(getMaxHealth());         face(WelveniaDawnCombat.flat(player.position().subtract(position())));         bar.addPlayer(player);
        if (egg) {
            setTarget(player);
            setAggressive(true);
        }
        return true;
    }

    private void face(Vec3 vec) {
        // Yaw from a direction: (0,0,1) gives 0 degrees and (1,0,0) gives atan2(-1,0) = -90
        // degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-vec.x, vec.z));
        setYRot(yaw); yBodyRot = yaw; yHeadRot = yaw; setXRot(0);
    }
    /**
     * Damage counts when it comes from the duelist, from an ownable entity whose root owner is the
     * duelist, or from a necromancer soldier whose owner string matches; a null attacker never
     * counts.
     */
    private boolean ownsDamage(Entity attacker) {
        if (attacker == null || owner == null) return false;
        return owner.equals(attacker.getUUID())
                || attacker instanceof OwnableEntity ownable
                && ownable.getRootOwner() != null && owner.equals(ownable.getRootOwner().getUUID())
                || WelveniaSkills.isNecromancerSoldier(attacker)
                && owner.toString().equals(WelveniaSkills.necromancerSoldierOwner(attacker));
    }
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage that fails any check is ignored and reports false rather than reaching Monster.
        return isDueling() && level.getPlayerByUUID(owner) instanceof ServerPlayer player
                && inDuel(player) && ownsDamage(source.getEntity()) && super.hurtServer(level, source, amount);
    }
    private boolean inDuel(ServerPlayer player) {
        // 1225 is 35 squared, so the duelist must stay within 35 blocks of home.
        return player.level() == level() && player.isAlive() && !player.isSpectator()
                && player.position().distanceToSqr(home) < 1225;
    }
    /**
     * Also stops navigation, so a finished or aborted cast never leaves a path running.
     */
    private void clearCast() {
        entityData.set(ACTION, 0); entityData.set(TIME, 0); lastBeat = -1; hit = false;
        firstRevealCast = false; entityData.set(FIRST, false); getNavigation().stop();
    }
    private void sound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, blockPosition(), sound, SoundSource.HOSTILE, volume, pitch);
    }
    private void start(ServerLevel level, ServerPlayer player, int action, boolean reveal) {
        clearCast(); origin = position();
        heading = WelveniaDawnCombat.flat(player.position().subtract(origin));
        // The aim point lies along the heading, at most 18 blocks out: a player 25 blocks away
        // gives an aim 18 blocks ahead.
        double distance = Math.min(18, player.position().subtract(origin).horizontalDistance());
        aim = origin.add(heading.scale(distance));
        BlockPos base = BlockPos.containing(origin);
        entityData.set(BASE, base);
        entityData.set(OFFSET, origin.subtract(Vec3.atLowerCornerOf(base)).toVector3f());
        entityData.set(AIM, aim.subtract(origin).toVector3f());
        entityData.set(DIRECTION, heading.toVector3f());
        entityData.set(ACTION, action);
        // Wraps from Integer.MAX_VALUE to 1 so the counter never overflows into negatives.
        entityData.set(SERIAL, getMotionSerial() == Integer.MAX_VALUE ? 1 : getMotionSerial() + 1);
        firstRevealCast = reveal; entityData.set(FIRST, reveal);
        face(heading); setDeltaMovement(0, getDeltaMovement().y, 0);
        // Action 5 opens with a bell; other actions get an armor sound, pitched down to 0.65 for
        // the action-4 cast.
        sound(level, action == 5 ? SoundEvents.BELL_RESONATE : SoundEvents.ARMOR_EQUIP_IRON.value(), 0.65f, action == 4 ? 0.65f : 1.05f);
        player.sendOverlayMessage(Component.translatable("combat.welvenia.dawn_vanguard." + action));
    }
    private void advance(ServerLevel level, ServerPlayer player) {
        // Re-faces the heading and stops navigation each tick, so the Vanguard holds still except
        // for the lunge.
        int tick = actionTick() + 1, action = action();
        entityData.set(TIME, tick); face(heading); getNavigation().stop();
        if (action == 4 && firstRevealCast && tick == WelveniaDawnCombat.REVEAL) {
            entityData.set(WING, true);
            sound(level, WelveniaSounds.DAWN_REFORGE.get(), 0.8f, 1); player.sendSystemMessage(Component.translatable("combat.welvenia.dawn_vanguard.reveal"));
        }
        // Position before this tick's lunge step; the hit test gets it together with the new
        // position.
        Vec3 before = position();
        // The lunge only steps forward onto solid ground and stays near home.
        if (action == 3 && tick >= 26 && tick <= 37) {
            // Each step is 1/1.2, about 0.83 blocks, over ticks 26 to 37, so up to about 10
            // blocks; the block 0.35 below the landing point must have collision, and 576 keeps it
            // within 24 blocks of home.
            Vec3 step = heading.scale(1.0 / 1.2); BlockPos ahead = BlockPos.containing(position().add(step).add(0, -0.35, 0));
            if (!level.getBlockState(ahead).getCollisionShape(level, ahead).isEmpty() && position().add(step).distanceToSqr(home) < 576) {
                move(MoverType.SELF, step);
            }
        }
        // A negative beat means no attack window this tick; a new beat plays its sound and clears
        // hit so each beat lands at most once.
        int beat = WelveniaDawnCombat.beat(action, tick);
        if (beat >= 0) {
            if (beat != lastBeat) {
                lastBeat = beat; hit = false;
                sound(level, action == 5 ? SoundEvents.AMETHYST_CLUSTER_BREAK : SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, beat == 1 ? 0.65f : 0.93f);
            }
            // The lunge strikes from where the Vanguard now stands; other casts strike from the
            // cast origin.
            Vec3 attackOrigin = action == 3 ? position() : origin;
            if (!hit && WelveniaDawnCombat.hit(action, tick, player.position(), origin, heading, aim, position(), before)
                    && level.clip(new ClipContext(attackOrigin.add(0, 1.38, 0), player.position().add(0, 1, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS) {
                hit = true;
                // Knockback along the heading is applied only when the player actually took the
                // damage.
                if (player.hurtServer(level, damageSources().mobAttack(this), WelveniaDawnCombat.damage(action, beat))) {
                    player.push(heading.x * 0.16, 0.02, heading.z * 0.16);
                }
            }
        }
        if (tick >= WelveniaDawnCombat.duration(action)) {
            // Phase 2 leaves 13 idle ticks between casts, phase 1 leaves 19.
            clearCast(); cooldown = phase() == 2 ? 13 : 19;
        }
    }

    @Override public void tick() {
        // An egg duel ends as soon as its summoner is gone or the departure countdown runs out.
        if (isEggDuel() && level() instanceof ServerLevel level
                && (eggUser == null || eggUser.isRemoved() || !eggUser.isAlive() || eggUser.isSpectator()
                || eggUser.level() != level || level.getPlayerByUUID(owner) != eggUser
                || eggDeparture > 0 && --eggDeparture == 0)) {
            discard();
            return;
        }
        super.tick();
    }
    @Override protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (!isDueling() || !isAlive()) return;
        // An absent or out-of-range duelist stops the fight, and after 40 consecutive such ticks
        // the Vanguard is removed.
        if (!(level.getPlayerByUUID(owner) instanceof ServerPlayer player) || !inDuel(player)) {
            getNavigation().stop(); setTarget(null); bar.removeAllPlayers();
            if (++missing >= 40) discard();
            return;
        }
        missing = 0; bar.addPlayer(player); setTarget(player); setAggressive(true);
        bar.setProgress(Math.clamp(getHealth() / getMaxHealth(), 0.0F, 1.0F));
        String title = wingShown() ? "entity.welvenia.dawn_vanguard.revealed" : "entity.welvenia.dawn_vanguard";
        // The bar name shows encounter points, e.g. "3300 / 6600" at half health.
        bar.setName(Component.translatable(title).append("   " + (int) Math.ceil(encounterHealth()) + " / " + HEALTH));
        // The 0.001 margin absorbs float error at the 55% threshold. The phase-2 branch also
        // restarts the reveal when phase 2 has no wing and no action-4 cast running, as after a
        // reload mid-reveal, since loading clears the cast.
        if ((phase() == 1 && getHealth() <= getMaxHealth() * 0.55F + 0.001F)
                || (phase() == 2 && !wingShown() && action() != 4)) {
            entityData.set(PHASE, 2); cycle = 0; start(level, player, 4, true); return;
        }
        // A running cast uses the whole step; chasing and casting resume only once it ends.
        if (action() != 0) { advance(level, player); return; }
        Vec3 offset = player.position().subtract(position());
        double horizontal = offset.horizontalDistance(); face(WelveniaDawnCombat.flat(offset));
        // Within 3.2 blocks with line of sight it stands still; otherwise it re-paths toward the
        // player every 8 ticks.
        if (!(horizontal > 3.2) && hasLineOfSight(player)) { getNavigation().stop(); repath = 0; }
        else if (--repath <= 0) { getNavigation().moveTo(player, 1.14); repath = 8; }
        // The cooldown only delays casting; the chase above still runs.
        if (cooldown > 0) { cooldown--; return; }
        // Casting needs line of sight and reach: 10 blocks in phase 1, 18 in phase 2.
        if (hasLineOfSight(player) && !(horizontal > (phase() == 1 ? 10 : 18))) {
            start(level, player, WelveniaDawnCombat.next(phase(), cycle++, horizontal), false);
        }
    }

    @Override public void die(DamageSource source) {
        if (dead || isRemoved()) return;
        // A credited defeat does not kill: it ends the duel, restores full health and leaves the
        // Vanguard in the world.
        if (!credited && isDueling() && level() instanceof ServerLevel level
                && level.getPlayerByUUID(owner) instanceof ServerPlayer player && inDuel(player)
                && ownsDamage(source.getEntity())) {
            credited = true; entityData.set(DUEL, false); clearCast(); setHealth(getMaxHealth());
            setTarget(null); setAggressive(false); setDeltaMovement(0, getDeltaMovement().y, 0);
            bar.removeAllPlayers();
            if (isEggDuel()) {
                // An egg Vanguard stands down and leaves 30 ticks later through tick().
                standDown(); eggDeparture = 30;
                player.sendOverlayMessage(Component.translatable("egg.welvenia.dawn_vanguard.victory"));
            } else WelveniaDawnStory.onVictory(level, this, player);
            return;
        }
        // Any other egg-duel death just removes the entity, with no death handling.
        if (isEggDuel()) {
            discard();
            return;
        }
        // Deaths outside the duel kill the Vanguard without crediting a victory.
        super.die(source); bar.removeAllPlayers();
    }
    @Override public void remove(RemovalReason reason) {
        if (bar != null) bar.removeAllPlayers();
        super.remove(reason);
    }
    /**
     * The cast in progress is not saved; only phase, wing, flags, duelist and home persist.
     */
    @Override protected void addAdditionalSaveData(ValueOutput output) { super.addAdditionalSaveData(output);
        output.putBoolean("DawnWing", wingShown()); output.putBoolean("DawnStandingDown", isStandingDown()); output.putInt("DawnPhase", phase());
        output.putBoolean("DawnCredited", credited); output.putBoolean("DawnDueling", isDueling());
        if (owner != null) output.putString("DawnDuelist", owner.toString()); output.putDouble("DawnHomeX", home.x); output.putDouble("DawnHomeY", home.y); output.putDouble("DawnHomeZ", home.z);
    }
    @Override protected void readAdditionalSaveData(ValueInput input) { super.readAdditionalSaveData(input);
        String saved = input.getStringOr("DawnDuelist", "");
        // A missing or malformed duelist string leaves owner null, which also turns dueling off.
        try { owner = UUID.fromString(saved); } catch (IllegalArgumentException ignored) { owner = null; }
        entityData.set(DUEL, owner != null && input.getBooleanOr("DawnDueling", false));
        entityData.set(PHASE, Math.clamp(input.getIntOr("DawnPhase", 1), 1, 2));
        // The wing is restored only in phase 2, and phase is clamped to 1 or 2.
        entityData.set(WING, phase() == 2 && input.getBooleanOr("DawnWing", false));
        entityData.set(YIELDING, input.getBooleanOr("DawnStandingDown", false));
        credited = input.getBooleanOr("DawnCredited", false);
        home = new Vec3(input.getDoubleOr("DawnHomeX", getX()), input.getDoubleOr("DawnHomeY", getY()), input.getDoubleOr("DawnHomeZ", getZ()));
        // A non-finite home falls back to the current position; every load starts with no cast and
        // a 25-tick cooldown.
        if (!Double.isFinite(home.lengthSqr())) home = position(); clearCast(); cooldown = 25; repath = 0; missing = 0; cycle = 0;
    }
}
