/*
 * Drives a phase-based boss fight as a server-side state machine. Its current action, tick count,
 * phase, talent kind and scene serial are mirrored to clients through synced data. tick picks a
 * victim and rotates through three timed attacks from idle. It switches to a second phase at half
 * health and pauses combat for cutscenes (intro, awakening, defeat) that nearby players watch and
 * may vote to skip. Attacks telegraph with particle rings and beams, resolve damage through shape
 * tests, and place short-lived effigy entities as thorns or as prayer objectives whose destruction
 * staggers the boss. Pending area strikes are kept as deadline-based warnings checked every combat
 * tick, and the leash point, phase and intro flag persist across saves.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class WelveniaIveliaEntity extends Monster {

    /**
     * Action codes stored in ACTION. INTRO, AWAKEN and DEFEATED are cutscenes, which sceneKind
     * maps to scene kinds 0, 1 and 2; every other code is handled as combat in tick.
     */
    public static final int IDLE = 0, TALENT = 1, SANCTUARY = 2, ADORATION = 3;
    public static final int INTRO = 4, AWAKEN = 5, STAGGER = 6, DEFEATED = 7;
    /**
     * Synced to clients so they can render the current action; the server changes it through
     * begin, startScene, finish and the stagger switch.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(
            WelveniaIveliaEntity.class,
            EntityDataSerializers.INT
    );
    /**
     * Client-visible copy of elapsed, reset to 0 whenever an action or scene starts.
     */
    private static final EntityDataAccessor<Integer> TIME = SynchedEntityData.defineId(
            WelveniaIveliaEntity.class,
            EntityDataSerializers.INT
    );
    /**
     * Starts at 1 and moves to 2 at half health. A long stretch with no valid target sets it back
     * to 1, and a saved value is restored on load.
     */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(
            WelveniaIveliaEntity.class,
            EntityDataSerializers.INT
    );
    /**
     * Talent shape chosen in begin from the victim's job; read by talentWarning and executeTalent,
     * which handle kinds 0 to 4.
     */
    private static final EntityDataAccessor<Integer> TALENT_KIND = SynchedEntityData.defineId(
            WelveniaIveliaEntity.class,
            EntityDataSerializers.INT
    );
    /**
     * Counter bumped by every startScene, so skipIntro can reject skip requests carrying the
     * serial of an earlier scene; it wraps from Integer.MAX_VALUE to 1.
     */
    private static final EntityDataAccessor<Integer> SERIAL = SynchedEntityData.defineId(
            WelveniaIveliaEntity.class,
            EntityDataSerializers.INT
    );
    /**
     * Dust options built from a packed RGB colour and a particle scale, visible to other classes
     * in the package.
     */
    static final DustParticleOptions GREEN = new DustParticleOptions(0x70DDA6, 0.95f);
    static final DustParticleOptions DARK = new DustParticleOptions(0x245344, 1.05f);
    /**
     * Boss bar keyed to this entity's UUID. Players join and leave it as they start and stop
     * tracking the entity, and its progress is set each server tick.
     */
    private final ServerBossEvent bar = new ServerBossEvent(
            getUUID(),
            Component.translatable("entity.welvenia.ivelia"),
            BossEvent.BossBarColor.GREEN,
            BossEvent.BossBarOverlay.PROGRESS
    );
    /**
     * Players already damaged by hit during the current attack, so each takes that damage at most
     * once; cleared only in begin.
     */
    private final Set<UUID> struck = new HashSet<>();
    /**
     * Players currently shown the running scene; votes holds those of them who asked to skip, and
     * the scene ends once votes covers viewers.
     */
    private final Set<UUID> viewers = new HashSet<>();
    private final Set<UUID> votes = new HashSet<>();
    /**
     * Thorn effigies spawned as visuals; tick drops entries already removed and clearAttack
     * discards the rest.
     */
    private final List<WelveniaIveliaEffigyEntity> effects = new ArrayList<>();
    /**
     * The prayer effigies of the current adoration; while any of them lives the prayer proceeds.
     */
    private final List<WelveniaIveliaEffigyEntity> objectives = new ArrayList<>();
    /**
     * Delayed circular strikes that tickWarnings telegraphs and then resolves. finish leaves them
     * in place, so a strike queued late in an attack can land after it ends.
     */
    private final List<Warning> warnings = new ArrayList<>();
    /**
     * Leash anchor, set lazily on the first server tick or intro and restored from save; tick
     * teleports the boss back here beyond 32 blocks.
     */
    private Vec3 home;
    /**
     * aim is the victim's position, origin the boss position and direction the flat unit heading
     * between them, all captured when an attack begins.
     */
    private Vec3 aim = Vec3.ZERO;
    private Vec3 direction = new Vec3(0, 0, 1);
    private Vec3 origin = Vec3.ZERO;
    /**
     * Server-side tick counter of the current action or scene, mirrored into TIME.
     */
    private int elapsed;
    /**
     * Ticks left in idle before the next attack; finish sets it to the value passed in.
     */
    private int cooldown = 40;
    /**
     * Attack rotation index; cycle % 4 gives talent, sanctuary, talent, adoration in turn.
     */
    private int cycle;
    /**
     * Consecutive ticks without a valid victim; past 400 the boss resets.
     */
    private int alone;
    /**
     * Set once the intro has started so it plays only once; persisted as EnvyIntroSeen.
     */
    private boolean introduced;

    public WelveniaIveliaEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.setCanPickUpLoot(false);
        this.setHealth(this.getMaxHealth());
        this.setCustomName(Component.translatable("entity.welvenia.ivelia"));
    }

    /**
     * Maximum health comes from the balance entry for this boss. The same value is the reference
     * in internalHealthDamage and encounterDamage, while armour, damage, speed and ranges are
     * fixed here.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(
                        Attributes.MAX_HEALTH,
                        WelveniaBalance.boss("ivelia").health()
                )
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.ATTACK_DAMAGE, 9.0)
                .add(Attributes.MOVEMENT_SPEED, 0.19)
                .add(Attributes.FOLLOW_RANGE, 42.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(Attributes.STEP_HEIGHT, 1.1);
    }

    @Override
    protected void registerGoals() {
        // No melee or movement goal is registered. Approach, attacks and targeting all run from
        // tick, and these goals only turn the head and seed an initial target.
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 36.0f));
        this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, IDLE);
        builder.define(TIME, 0);
        builder.define(PHASE, 1);
        builder.define(TALENT_KIND, 0);
        builder.define(SERIAL, 0);
    }

    public int action() {
        return this.entityData.get(ACTION);
    }

    public int elapsed() {
        return this.entityData.get(TIME);
    }

    public int phase() {
        return this.entityData.get(PHASE);
    }

    public int talent() {
        return this.entityData.get(TALENT_KIND);
    }

    public int introSerial() {
        return this.entityData.get(SERIAL);
    }

    /**
     * Returns the cutscene kind for scene actions and -1 otherwise; every check of sceneKind() >=
     * 0 means a cutscene is running.
     */
    public int sceneKind() {
        return switch (this.action()) {
            case INTRO -> 0;
            case AWAKEN -> 1;
            case DEFEATED -> 2;
            default -> -1;
        };
    }

    /**
     * Scales encounter damage down when the live max health is below the configured health.
     * Example: max health 300 against a configured 600 gives a factor of 0.5, so 10 becomes 5.
     * When max health is at or above the configured value, the factor is capped at 1 and amounts
     * pass through unchanged.
     */
    public float internalHealthDamage(float amount) {
        return amount * Math.min(
                1.0f,
                this.getMaxHealth() / (float) WelveniaBalance.boss("ivelia").health()
        );
    }

    /**
     * Inverse of internalHealthDamage: it divides by the same capped factor, so with the 0.5
     * factor above an internal 5 maps back to 10.
     */
    public float encounterDamage(float amount) {
        return amount / Math.min(
                1.0f,
                this.getMaxHealth() / (float) WelveniaBalance.boss("ivelia").health()
        );
    }

    /**
     * Current health expressed on the configured health scale, via encounterDamage.
     */
    public float encounterHealth() {
        return this.encounterDamage(this.getHealth());
    }

    /**
     * Java binds && tighter than ||. So a lock in any of the other checks always makes the player
     * foreign, while a lock in this boss's own story network counts only when the player is not
     * one of this entity's current scene viewers.
     */
    private boolean foreign(ServerPlayer player) {
        return WelveniaWrathStoryNetwork.playerLocked(player)
                || WelveniaNerakhStoryNetwork.playerLocked(player)
                || WelveniaEremiaStoryNetwork.playerLocked(player)
                || WelveniaAstralStoryNetwork.playerLocked(player)
                || WelveniaEoranStoryNetwork.playerLocked(player)
                || WelveniaVaelithStoryNetwork.playerLocked(player)
                || WelveniaLucerinaStoryNetwork.playerLocked(player)
                || WelveniaLetheiaStoryNetwork.playerLocked(player)
                || WelveniaDemonBossStoryNetwork.playerLocked(player)
                || WelveniaArteonStoryNetwork.playerLocked(player)
                || WelveniaHarborArrival.locked(player)
                || WelveniaIveliaStoryNetwork.playerLocked(player)
                && !this.introViewer(player);
    }

    /**
     * Combat target test: alive, not creative or spectator, same level, within 42 blocks, in line
     * of sight and not foreign.
     */
    private boolean valid(Player player) {
        return player.isAlive()
                && !player.isCreative()
                && !player.isSpectator()
                && player.level() == this.level()
                && this.distanceToSqr(player) < 42.0 * 42.0
                && this.hasLineOfSight(player)
                && (!(player instanceof ServerPlayer platform) || !this.foreign(platform));
    }

    /**
     * Same as valid except that creative players qualify, so they can watch scenes without being
     * attacked.
     */
    private boolean viewer(Player player) {
        return player.isAlive() && !player.isSpectator() && player.level() == this.level()
                && this.distanceToSqr(player) < 42.0 * 42.0 && this.hasLineOfSight(player)
                && (!(player instanceof ServerPlayer platform) || !this.foreign(platform));
    }

    /**
     * Membership test for an already-joined viewer; it skips line of sight and the foreign test.
     * The 48-block limit is wider than the 42 blocks needed to join, so a viewer near the edge is
     * not dropped and re-added every tick.
     */
    public boolean introViewer(ServerPlayer player) {
        return this.sceneKind() >= 0 && !this.isRemoved() && this.viewers.contains(player.getUUID())
                && player.isAlive() && player.level() == this.level() && !player.isSpectator()
                && this.distanceToSqr(player) <= 48.0 * 48.0;
    }

    /**
     * Handles a client skip request. The serial must match the running scene, and only current
     * viewers vote. Once every viewer has voted the scene ends, and a defeat scene also removes
     * the body at once instead of waiting for tickDeath.
     */
    public void skipIntro(ServerPlayer player, int serial) {
        if (serial != this.introSerial() || !this.introViewer(player)) {
            return;
        }
        this.votes.add(player.getUUID());
        // Reached only after introViewer confirmed membership, so viewers is non-empty here.
        if (this.votes.containsAll(this.viewers)) {
            if (this.action() == DEFEATED) {
                this.finish(0);
                this.remove(RemovalReason.KILLED);
            } else {
                this.finish(40);
            }
        }
    }

    /**
     * A player who starts tracking the boss mid-scene joins the viewers if they qualify; the set's
     * add result stops a second open message for a player already listed.
     */
    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        if (!player.isSpectator() && this.isAlive()) {
            this.bar.addPlayer(player);
        }
        if (this.sceneKind() >= 0 && this.viewer(player) && this.viewers.add(player.getUUID())) {
            WelveniaIveliaStoryNetwork.send(this, player, true);
        }
    }

    /**
     * Only the boss bar is updated here; viewer membership is pruned by tickViewers on the next
     * scene tick.
     */
    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bar.removePlayer(player);
    }

    private void sound(ServerLevel level, SoundEvent event, float volume, float pitch) {
        level.playSound(null, this.blockPosition(), event, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Sends a translated action-bar message to every player within 48 blocks; does nothing on the
     * client.
     */
    private void notice(String key) {
        if (!(this.level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.players()) {
            if (this.distanceToSqr(player) < 48 * 48) {
                player.sendSystemMessage(
                        Component.translatable("message.welvenia.ivelia." + key),
                        true
                );
            }
        }
    }

    /**
     * Yaw from the flat direction with atan2(-x, z). Example: direction (0, 0, 1) gives 0 degrees
     * and (1, 0, 0) gives -90; body and head are snapped to the same yaw.
     */
    private void face() {
        this.setYRot((float) Math.toDegrees(Math.atan2(
                -this.direction.x,
                this.direction.z
        )));
        this.yBodyRot = this.getYRot();
        this.yHeadRot = this.getYRot();
    }

    /**
     * Starts an attack or the intro against victim. It captures origin, aim and direction once, so
     * the telegraph and the damage of the attack use the same geometry even if the victim moves.
     */
    private void begin(int next, Player victim) {
        // If an action other than idle is still live, its warnings and effigies are cleared before
        // the new one starts.
        if (this.action() != IDLE) {
            this.clearAttack();
        }
        this.origin = this.position();
        this.aim = victim.position();
        // The heading ignores height. When the victim stands in the same column the vector is
        // degenerate, so a +Z heading is used instead.
        this.direction = this.aim.subtract(this.origin).multiply(1, 0, 1).normalize();
        if (this.direction.lengthSqr() < 1.0E-2) {
            this.direction = new Vec3(0, 0, 1);
        }
        this.elapsed = 0;
        this.entityData.set(TIME, 0);
        this.entityData.set(ACTION, next);
        // Each attack starts with an empty struck set, letting every player be hit once more.
        this.struck.clear();
        this.getNavigation().stop();
        this.face();
        if (next == TALENT) {
            // Non-server players map to job id 0 before the pattern lookup.
            this.entityData.set(
                    TALENT_KIND,
                    WelveniaIveliaPatterns.talent(
                            victim instanceof ServerPlayer platform
                                    ? Welvenia.getJob(platform).getId()
                                    : 0
                    )
            );
            this.notice("talent." + this.talent());
        }
        if (next == SANCTUARY) {
            this.notice("sanctuary");
            // Sanctuary queues one warning per pattern point around aim for the current phase,
            // each with a 1.65-block radius and 8 damage, landing 50 ticks from now.
            for (WelveniaIveliaPatterns.Point point : WelveniaIveliaPatterns.sanctuary(
                    this.aim.x,
                    this.aim.z,
                    this.phase()
            )) {
                this.warnings.add(new Warning(
                        new Vec3(point.x(), this.aim.y, point.z()),
                        1.65,
                        this.tickCount + 50,
                        8.0f
                ));
            }
        }
        if (next == ADORATION) {
            this.notice("adoration");
            this.spawnObjectives();
        }
        // The intro keeps the captured direction; startScene then resets the timers, bumps the
        // serial and gathers viewers.
        if (next == INTRO) this.startScene(INTRO);
    }

    /**
     * Starts the one-time intro for player. It is refused on the client, after an earlier intro,
     * during any scene, or when the player could not watch it. The return value tells hurtServer
     * whether to cancel the triggering hit.
     */
    public boolean beginIntroduction(Player player) {
        if (!(this.level() instanceof ServerLevel) || this.introduced
                || this.sceneKind() >= 0 || !this.viewer(player)) return false;
        this.introduced = true;
        if (this.home == null) this.home = this.position();
        this.begin(INTRO, player);
        return true;
    }

    /**
     * Enters a cutscene: any attack is cleared, timers reset and the serial moves on. The viewer
     * list is rebuilt from scratch, so viewers and votes of an earlier scene do not carry over.
     */
    private void startScene(int action) {
        this.clearAttack();
        this.elapsed = 0;
        this.entityData.set(TIME, 0);
        this.entityData.set(ACTION, action);
        this.getNavigation().stop();
        this.entityData.set(
                SERIAL,
                this.introSerial() == Integer.MAX_VALUE ? 1 : this.introSerial() + 1
        );
        this.viewers.clear();
        this.votes.clear();
        if (!(this.level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.players()) {
            if (this.viewer(player)) {
                this.viewers.add(player.getUUID());
                WelveniaIveliaStoryNetwork.send(this, player, true);
            }
        }
    }

    /**
     * Runs every scene tick. Viewers who fail introViewer are dropped and sent a close message if
     * still in the level; players no longer in the level are dropped silently. Newly qualifying
     * players are then added and sent an open message.
     */
    private void tickViewers(ServerLevel level) {
        this.viewers.removeIf(id -> {
            Player player = level.getPlayerByUUID(id);
            boolean remove = !(player instanceof ServerPlayer platform) || !this.introViewer(platform);
            if (remove && player instanceof ServerPlayer platform) {
                WelveniaIveliaStoryNetwork.send(this, platform, false);
            }
            return remove;
        });
        for (ServerPlayer player : level.players()) {
            if (this.viewer(player) && this.viewers.add(player.getUUID())) {
                WelveniaIveliaStoryNetwork.send(this, player, true);
            }
        }
        // Because elapsed is increased before this call, viewers get a repeated open message at
        // ticks 10, 20, 30 and 40 of each scene.
        if (this.elapsed <= 40 && this.elapsed % 10 == 0) {
            for (ServerPlayer player : level.players()) {
                if (this.viewers.contains(player.getUUID())) {
                    WelveniaIveliaStoryNetwork.send(this, player, true);
                }
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Everything below runs only on the server and only while alive; the dying body is handled
        // by tickDeath.
        if (!(this.level() instanceof ServerLevel level) || !this.isAlive()) return;
        if (this.home == null) this.home = this.position();
        // Health fraction clamped to 0..1 for the boss bar.
        this.bar.setProgress(Math.max(0.0f, Math.min(1.0f, this.getHealth() / this.getMaxHealth())));
        this.effects.removeIf(Entity::isRemoved);
        // Scene branch: the boss stands still and no combat runs. The scene ends at its story
        // duration, when no viewers remain, or once every viewer voted to skip.
        if (this.action() == INTRO || this.action() == AWAKEN) {
            this.getNavigation().stop();
            this.setDeltaMovement(0, this.getDeltaMovement().y, 0);
            this.elapsed++;
            this.entityData.set(TIME, this.elapsed);
            this.tickViewers(level);
            if (this.elapsed == 76) this.sound(level, SoundEvents.AMETHYST_BLOCK_CHIME, 0.65f, 0.7f);
            if (this.action() == AWAKEN && this.elapsed % 8 == 0) {
                // The awakening ring grows by 0.06 blocks per tick from 2, capped at 9. At tick 40
                // its radius is 2 + 2.4 = 4.4, and it reaches the cap near tick 117.
                this.ring(level, this.position(), 2.0 + Math.min(7.0, this.elapsed * 0.06), GREEN);
            }
            if (this.elapsed >= WelveniaIveliaStory.duration(this.sceneKind())
                    || this.viewers.isEmpty() || this.votes.containsAll(this.viewers)) {
                this.finish(40);
            }
            return;
        }
        // Before the intro, the nearest player who could watch triggers it, and combat is skipped
        // that tick.
        if (!this.introduced) {
            ServerPlayer first = level.players().stream()
                    .filter(this::viewer)
                    .min(Comparator.comparingDouble(this::distanceToSqr))
                    .orElse(null);
            if (first != null && this.beginIntroduction(first)) return;
        }
        // Checked only when no scene is active. PHASE becomes 2 first, so this cannot fire again
        // unless a reset returns the boss to phase 1.
        if (this.phase() == 1 && this.getHealth() <= this.getMaxHealth() * 0.5f) {
            this.entityData.set(PHASE, 2);
            this.startScene(AWAKEN);
            this.notice("phase2");
            this.sound(level, SoundEvents.WARDEN_ROAR, 0.65f, 1.25f);
            return;
        }
        // Leaving the 32-block leash teleports the boss home, drops its attack and sets a 50-tick
        // cooldown; the tick then continues with target selection.
        if (this.distanceToSqr(this.home) > 32.0 * 32.0) {
            this.setPos(this.home.x, this.home.y, this.home.z);
            this.clearAttack();
            this.finish(50);
        }
        // The current target is kept while still valid; otherwise the nearest valid player is
        // chosen.
        Player victim = this.getTarget() instanceof Player target && this.valid(target)
                ? target
                : level.players().stream().filter(this::valid)
                .min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
        // With no victim, finish resets the cooldown to 40 every tick. After 401 such ticks in a
        // row the boss heals fully, returns to phase 1 and goes home, while the intro flag stays
        // set.
        if (victim == null) {
            this.getNavigation().stop();
            this.clearAttack();
            this.finish(40);
            if (++this.alone > 400) {
                this.setHealth(this.getMaxHealth());
                this.entityData.set(PHASE, 1);
                this.setPos(this.home.x, this.home.y, this.home.z);
                this.alone = 0;
            }
            return;
        }
        this.alone = 0;
        this.setTarget(victim);
        // Warnings resolve before the action branch, so queued strikes still land during idle and
        // stagger.
        this.tickWarnings(level);
        // Stagger lasts 65 ticks with no action, and hurtServer raises damage taken by 30%
        // meanwhile.
        if (this.action() == STAGGER) {
            this.getNavigation().stop();
            this.entityData.set(TIME, ++this.elapsed);
            if (this.elapsed >= 65) this.finish(30);
            return;
        }
        // In idle the boss walks toward a victim more than 6 blocks away (36 is 6 squared). When
        // the cooldown runs out, cycle picks the attack: 0 talent, 1 sanctuary, 2 talent, 3
        // adoration, then repeats.
        if (this.action() == IDLE) {
            this.getLookControl().setLookAt(victim, 24, 24);
            if (this.distanceToSqr(victim) > 36) this.getNavigation().moveTo(victim, 1.0);
            else this.getNavigation().stop();
            if (--this.cooldown <= 0) {
                int pick = this.cycle++ % 4;
                this.begin(pick == 1 ? SANCTUARY : pick == 3 ? ADORATION : TALENT, victim);
            }
            return;
        }
        // Every attack roots the boss and keeps it facing the direction captured in begin.
        this.getNavigation().stop();
        this.setDeltaMovement(0, this.getDeltaMovement().y, 0);
        this.face();
        this.entityData.set(TIME, ++this.elapsed);
        if (this.action() == TALENT) {
            if (this.elapsed < WelveniaIveliaPatterns.TALENT_HIT && this.elapsed % 4 == 0) this.talentWarning(level);
            if (this.elapsed == WelveniaIveliaPatterns.TALENT_HIT) {
                this.executeTalent(level);
                // Phase 2 adds a follow-up circle on the victim's position at the moment of the
                // hit, with a 2-block radius and 7 damage, landing 28 ticks later; a shorter
                // 24-tick cooldown follows.
                if (this.phase() == 2) {
                    this.warnings.add(new Warning(
                            victim.position(),
                            2.0,
                            this.tickCount + 28,
                            7.0f
                    ));
                    this.notice("followup");
                }
            }
            if (this.elapsed >= WelveniaIveliaPatterns.TALENT_END) this.finish(this.phase() == 2 ? 24 : 40);
            return;
        }
        if (this.action() == SANCTUARY) {
            // In phase 2 a second wave of the phase-1 pattern is queued at tick 60. It is centred
            // on where the victim stands then and lands 42 ticks later.
            if (this.phase() == 2 && this.elapsed == 60) {
                for (WelveniaIveliaPatterns.Point point : WelveniaIveliaPatterns.sanctuary(
                        victim.getX(),
                        victim.getZ(),
                        1
                )) {
                    this.warnings.add(new Warning(
                            new Vec3(point.x(), victim.getY(), point.z()),
                            1.65,
                            this.tickCount + 42,
                            8.0f
                    ));
                }
            }
            if (this.elapsed >= WelveniaIveliaPatterns.SANCTUARY_END) this.finish(32);
            return;
        }
        if (this.action() != ADORATION) return;
        // Destroying every prayer effigy before PRAYER_HIT interrupts the prayer and staggers the
        // boss. noneMatch is true on an empty list, so if no effigy could be placed the stagger
        // starts on the first prayer tick.
        if (this.elapsed < WelveniaIveliaPatterns.PRAYER_HIT && this.objectives.stream().noneMatch(Entity::isAlive)) {
            this.clearAttack();
            this.entityData.set(ACTION, STAGGER);
            this.elapsed = 0;
            this.entityData.set(TIME, 0);
            this.notice("interrupted");
            this.sound(level, SoundEvents.GLASS_BREAK, 0.8f, 0.7f);
            return;
        }
        // Every 6 ticks each living effigy draws a beam to the boss at chest height.
        if (this.elapsed % 6 == 0) {
            for (WelveniaIveliaEffigyEntity effigy : this.objectives) {
                if (effigy.isAlive()) {
                    this.beam(
                            level,
                            effigy.position().add(0, 1.2, 0),
                            this.position().add(0, 1.7, 0),
                            GREEN
                    );
                }
            }
        }
        if (this.elapsed < WelveniaIveliaPatterns.PRAYER_HIT && this.elapsed % 8 == 0) {
            this.ring(level, this.origin, 18.0, GREEN);
        }
        // The prayer blast hits valid players within 18 blocks of origin and 3 blocks vertically
        // for 12 damage, once each through hit, and then discards the effigies.
        if (this.elapsed == WelveniaIveliaPatterns.PRAYER_HIT) {
            for (ServerPlayer player : level.players()) {
                if (this.valid(player) && Math.abs(player.getY() - this.origin.y) < 3.0
                        && WelveniaIveliaPatterns.circle(
                        player.getX() - this.origin.x,
                        player.getZ() - this.origin.z,
                        18.0
                )) this.hit(level, player, 12.0f);
            }
            this.ring(level, this.origin, 18.0, ParticleTypes.SOUL_FIRE_FLAME);
            this.sound(level, SoundEvents.EVOKER_CAST_SPELL, 0.8f, 0.6f);
            this.discardObjectives();
        }
        if (this.elapsed >= WelveniaIveliaPatterns.PRAYER_END) this.finish(48);
    }

    /**
     * Telegraph for the captured talent kind. Kind 0 draws 11 beams of length 7 fanned at
     * 0.16-radian steps, spanning ±0.8 radians. Kinds 1 and 4 draw a ring at aim of radius 3 or 4.
     * Any other kind draws 20-block lanes: three rotated by -0.18, 0 and 0.18 radians for kind 2,
     * and one otherwise.
     */
    private void talentWarning(ServerLevel level) {
        if (this.talent() == 0) {
            for (int i = -5; i <= 5; i++) {
                double angle = Math.atan2(this.direction.z, this.direction.x) + i * 0.16;
                Vec3 target = this.origin.add(Math.cos(angle) * 7.0, 0.1, Math.sin(angle) * 7.0);
                this.beam(level, this.origin.add(0, 0.1, 0), target, GREEN);
            }
            return;
        }
        if (this.talent() == 1 || this.talent() == 4) {
            this.ring(
                    level,
                    this.aim,
                    this.talent() == 1 ? 3.0 : 4.0,
                    GREEN
            );
            return;
        }
        int[] rows = this.talent() == 2 ? new int[]{-1, 0, 1} : new int[]{0};
        for (int row : rows) {
            Vec3 edge = this.direction.yRot(row * 0.18f);
            this.beam(
                    level,
                    this.origin.add(0, 0.15, 0),
                    this.origin.add(edge.scale(20.0)).add(0, 0.15, 0),
                    GREEN
            );
        }
    }

    /**
     * Resolves the talent at TALENT_HIT. Each valid player within 3 blocks of origin's height is
     * tested against the kind's shape: lanes or a cone measured from origin along direction, or a
     * circle around aim. Unknown kinds hit nobody.
     */
    private void executeTalent(ServerLevel level) {
        this.sound(level, SoundEvents.EVOKER_CAST_SPELL, 0.65f, 0.8f);
        for (ServerPlayer player : level.players()) {
            if (!this.valid(player) || Math.abs(player.getY() - this.origin.y) > 3.0) continue;
            boolean threatened = switch (this.talent()) {
                // Kind 2 ORs three lane tests, so standing in any one lane counts.
                case 2 -> {
                    boolean value = false;
                    for (int row = -1; row <= 1; row++) {
                        Vec3 edge = this.direction.yRot(row * 0.18f);
                        value |= WelveniaIveliaPatterns.lane(
                                player.getX() - this.origin.x,
                                player.getZ() - this.origin.z,
                                edge.x,
                                edge.z,
                                20.0,
                                0.65
                        );
                    }
                    yield value;
                }
                case 1 -> WelveniaIveliaPatterns.circle(
                        player.getX() - this.aim.x,
                        player.getZ() - this.aim.z,
                        3.0
                );
                case 3 -> WelveniaIveliaPatterns.lane(
                        player.getX() - this.origin.x,
                        player.getZ() - this.origin.z,
                        this.direction.x,
                        this.direction.z,
                        20.0,
                        1.15
                );
                case 4 -> WelveniaIveliaPatterns.circle(
                        player.getX() - this.aim.x,
                        player.getZ() - this.aim.z,
                        4.0
                );
                case 0 -> WelveniaIveliaPatterns.cone(
                        player.getX() - this.origin.x,
                        player.getZ() - this.origin.z,
                        this.direction.x,
                        this.direction.z,
                        7.0
                );
                default -> false;
            };
            // hit short-circuits for players already struck, so kind 4 heals 1.5% of max health
            // only per player actually damaged; with 600 max health that is 9 per hit.
            if (threatened && this.hit(level, player, 8.5f)
                    && this.talent() == 4) {
                this.heal(this.getMaxHealth() * 0.015f);
            }
        }
        int[] rows = this.talent() == 2 ? new int[]{-1, 0, 1} : new int[]{0};
        // Area kinds leave one thorn at aim. The others leave 7 thorns per lane at 2.3-block
        // steps, reaching 16.1 blocks out.
        if (this.talent() == 1 || this.talent() == 4) {
            this.thorn(level, this.aim, 22);
            return;
        }
        for (int row : rows) {
            for (int step = 1; step <= 7; step++) {
                this.thorn(
                        level,
                        this.origin.add(this.direction.yRot(row * 0.18f).scale(step * 2.3)),
                        18
                );
            }
        }
    }

    /**
     * While tickCount is before its deadline, a warning draws its ring on every fourth tick. On or
     * after the deadline it damages valid players inside the circle and within 2.6 blocks
     * vertically, leaves a thorn and a flame burst, and is removed through the iterator.
     */
    private void tickWarnings(ServerLevel level) {
        Iterator<Warning> warnings = this.warnings.iterator();
        while (warnings.hasNext()) {
            Warning warning = warnings.next();
            if (this.tickCount < warning.deadline) {
                if (this.tickCount % 4 == 0) {
                    this.ring(level, warning.at, warning.radius, GREEN);
                }
                continue;
            }
            // Warnings call hurtServer directly rather than hit, so overlapping warnings can each
            // damage the same player.
            for (ServerPlayer player : level.players()) {
                if (this.valid(player) && Math.abs(player.getY() - warning.at.y) < 2.6
                        && WelveniaIveliaPatterns.circle(
                        player.getX() - warning.at.x,
                        player.getZ() - warning.at.z,
                        warning.radius
                )) player.hurtServer(
                        level,
                        this.damageSources().mobAttack(this),
                        warning.damage
                );
            }
            this.thorn(level, warning.at, 24);
            level.sendParticles(
                    ParticleTypes.SOUL_FIRE_FLAME,
                    warning.at.x,
                    warning.at.y + 0.5,
                    warning.at.z,
                    8,
                    0.5,
                    0.5,
                    0.5,
                    0.005
            );
            warnings.remove();
        }
    }

    /**
     * Records the player before dealing damage. The player stays recorded even if the damage is
     * refused, so they are not retried during this attack.
     */
    private boolean hit(ServerLevel level, Player player, float damage) {
        return this.struck.add(player.getUUID())
                && player.hurtServer(level, this.damageSources().mobAttack(this), damage);
    }

    /**
     * Replaces any existing objectives with up to four effigies at 45, 135, 225 and 315 degrees, 9
     * blocks from home (or from origin before home is set), each living 236 ticks. Example: the
     * first sits at an offset of about (6.36, 0, 6.36).
     */
    private void spawnObjectives() {
        if (!(this.level() instanceof ServerLevel level)) return;
        this.discardObjectives();
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI * 0.5 + Math.PI * 0.25;
            WelveniaIveliaEffigyEntity effigy = this.spawn(
                    level,
                    0,
                    (this.home == null ? this.origin : this.home)
                            .add(Math.cos(angle) * 9.0, 0.0, Math.sin(angle) * 9.0),
                    236
            );
            if (effigy != null) this.objectives.add(effigy);
        }
    }

    /**
     * Creates and binds an effigy. One that is blocked or not accepted by the level is discarded,
     * and null is returned, which callers skip.
     */
    private WelveniaIveliaEffigyEntity spawn(ServerLevel level, int kind, Vec3 position, int lifetime) {
        WelveniaIveliaEffigyEntity entity = Welvenia.IVELIA_EFFIGY_ENTITY.get()
                .create(level, EntitySpawnReason.COMMAND);
        if (entity == null) return null;
        entity.bind(this, kind, position, lifetime);
        // Objectives (kind 0) must fit in free space; thorns are placed regardless.
        if ((kind != 0 || level.noCollision(entity))
                && level.addFreshEntity(entity)) return entity;
        entity.discard();
        return null;
    }

    /**
     * Spawns a kind 1 effigy and tracks it in effects so clearAttack can discard it.
     */
    private void thorn(ServerLevel level, Vec3 position, int lifetime) {
        WelveniaIveliaEffigyEntity entity = this.spawn(
                level,
                1,
                position,
                lifetime
        );
        if (entity != null) this.effects.add(entity);
    }

    /**
     * 36 particles at 10-degree steps (π/18 radians), raised 0.12 above center.
     */
    private void ring(ServerLevel level, Vec3 center, double radius, ParticleOptions particle) {
        for (int point = 0; point < 36; point++) {
            double angle = point * Math.PI / 18.0;
            level.sendParticles(
                    particle,
                    center.x + Math.cos(angle) * radius,
                    center.y + 0.12,
                    center.z + Math.sin(angle) * radius,
                    1,
                    0,
                    0,
                    0,
                    0
            );
        }
    }

    /**
     * Particle count scales with length at two steps per block, clamped to 3..28 steps, with both
     * ends included. Example: a 7-block beam gets 14 steps and 15 particles; a 20-block beam is
     * capped at 28 steps.
     */
    private void beam(ServerLevel level, Vec3 start, Vec3 end, ParticleOptions particle) {
        int steps = Math.min(28, Math.max(3, (int) (start.distanceTo(end) * 2.0)));
        for (int point = 0; point <= steps; point++) {
            Vec3 at = start.lerp(end, point / (double) steps);
            level.sendParticles(particle, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
    }

    private void discardObjectives() {
        for (WelveniaIveliaEffigyEntity objective : this.objectives) objective.discard();
        this.objectives.clear();
    }

    /**
     * Removes every pending consequence of an attack: queued warnings, prayer effigies and thorns.
     */
    private void clearAttack() {
        this.warnings.clear();
        this.discardObjectives();
        for (WelveniaIveliaEffigyEntity thorn : this.effects) thorn.discard();
        this.effects.clear();
    }

    /**
     * Returns to idle with the given cooldown. If a scene is running, its viewers get a close
     * message, a defeat scene also reports its end to the chapters for each viewer, and the viewer
     * and vote sets are emptied. Because the action then becomes IDLE, later sceneKind checks in
     * die, remove and skipIntro see no scene and do not close it twice.
     */
    private void finish(int cooldown) {
        if (this.sceneKind() >= 0 && this.level() instanceof ServerLevel level) {
            for (ServerPlayer player : level.players()) {
                if (this.viewers.contains(player.getUUID())) {
                    WelveniaIveliaStoryNetwork.send(this, player, false);
                    if (this.action() == DEFEATED) {
                        WelveniaChapters.iveliaSceneEnded(this, player);
                    }
                }
            }
            this.viewers.clear();
            this.votes.clear();
        }
        this.entityData.set(ACTION, IDLE);
        this.entityData.set(TIME, 0);
        this.elapsed = 0;
        this.cooldown = cooldown;
    }

    /**
     * For damage that does not bypass invulnerability, the first player hit that can start the
     * intro is cancelled and starts it instead, and all damage during a scene is ignored. In
     * stagger, damage is multiplied by 1.3, so 10 becomes 13.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (!this.introduced && source.getEntity() instanceof Player player
                    && this.beginIntroduction(player)) return false;
            if (this.sceneKind() >= 0) return false;
        }
        return super.hurtServer(
                level,
                source,
                this.action() == STAGGER ? amount * 1.3f : amount
        );
    }

    /**
     * Guards against repeat calls and returns if super.die did not mark the entity dead. Otherwise
     * the attack and any scene are closed, the dungeon is told, and two ENVY_THORN items drop only
     * for a player kill. The bar is then cleared and the defeat scene starts, and the body stays
     * until tickDeath removes it.
     */
    @Override
    public void die(DamageSource source) {
        if (this.dead || this.isRemoved()) return;
        super.die(source);
        if (!this.dead) return;
        this.clearAttack();
        if (this.sceneKind() >= 0) this.finish(0);
        if (!(this.level() instanceof ServerLevel level)) return;
        this.notice("defeat");
        this.ring(level, this.position(), 4.0, ParticleTypes.END_ROD);
        WelveniaDungeons.iveliaDefeated(this);
        if (source.getEntity() instanceof ServerPlayer) {
            this.spawnAtLocation(
                    level,
                    new ItemStack(Welvenia.ENVY_THORN.get(), 2)
            );
        }
        this.bar.removeAllPlayers();
        this.startScene(DEFEATED);
    }

    /**
     * Replaces the vanilla death timer: deathTime still counts, but removal waits for the defeat
     * scene. That scene ends at its story duration, after 20 ticks when no one is watching, or
     * once every viewer has voted to skip.
     */
    @Override
    protected void tickDeath() {
        this.deathTime++;
        if (!(this.level() instanceof ServerLevel level)) return;
        this.entityData.set(TIME, ++this.elapsed);
        this.tickViewers(level);
        if (this.elapsed % 9 == 0) {
            level.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY() + 1.4, this.getZ(), 8, 1, 1, 1, 0.025);
        }
        if (this.elapsed >= WelveniaIveliaStory.duration(2)
                || this.viewers.isEmpty() && this.elapsed >= 20
                || !this.viewers.isEmpty() && this.votes.containsAll(this.viewers)) {
            this.finish(0);
            // Broadcasts the same entity event vanilla sends just before removing a dead mob.
            level.broadcastEntityEvent(this, (byte) 60);
            this.remove(RemovalReason.KILLED);
        }
    }

    /**
     * Clears attack effigies and closes any scene before removal, so viewers get their close
     * message; the bar is emptied after.
     */
    @Override
    public void remove(RemovalReason reason) {
        this.clearAttack();
        if (this.sceneKind() >= 0) this.finish(0);
        super.remove(reason);
        this.bar.removeAllPlayers();
    }

    /**
     * The intro is saved as seen only when it is not in progress, so an intro interrupted by
     * unloading plays again on reload. The action is not saved, so attacks and scenes restart from
     * idle.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("EnvyIntroSeen", this.introduced && this.action() != INTRO);
        output.putInt("EnvyPhase", this.phase());
        if (this.home != null) {
            output.putDouble("EnvyHomeX", this.home.x);
            output.putDouble("EnvyHomeY", this.home.y);
            output.putDouble("EnvyHomeZ", this.home.z);
        }
    }

    /**
     * Any stored phase other than 2 reads as 1, and without stored home coordinates the current
     * position becomes home.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.introduced = input.getBooleanOr("EnvyIntroSeen", false);
        this.entityData.set(
                PHASE,
                input.getIntOr("EnvyPhase", 1) == 2 ? 2 : 1
        );
        this.home = new Vec3(
                input.getDoubleOr("EnvyHomeX", this.getX()),
                input.getDoubleOr("EnvyHomeY", this.getY()),
                input.getDoubleOr("EnvyHomeZ", this.getZ())
        );
        this.setCustomName(Component.translatable("entity.welvenia.ivelia"));
    }

    /**
     * A delayed circular strike: centre, radius, the tickCount at which it lands, and its damage.
     */
    private record Warning(Vec3 at, double radius, int deadline, float damage) {
    }
}
