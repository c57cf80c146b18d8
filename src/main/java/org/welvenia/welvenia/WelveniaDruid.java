/*
 * Runs the server-side Druid job: skill casts, four timed shapeshift forms, damage-over-time
 * marks, ground fields, root locks and absorption wards. cast checks targets and then writes into
 * a per-player State held in a weak map. tick advances forms, queued impacts, prey marks, heal
 * pulses and fields, and drops the State once nothing in it is active. All Druid damage passes
 * through deliverDamage, which flags the State so that the two LivingDamageEvent.Post handlers can
 * tell a melee hit (confirmedHit, which fires a form proc) from the Druid's own magic damage
 * (confirmedSpiritImpact, which applies push and feedback). Roots and wards live in separate weak
 * maps keyed by the affected entity and are kept up by entity-tick handlers. Login, logout,
 * dimension change, death and server stop all reset through clear.
 */
package org.welvenia.welvenia;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaDruid {
    /**
     * Durations are in game ticks at 20 per second, so forms 1 to 3 last 240 ticks and form 4 uses
     * WILD_TICKS of 280.
     */
    public static final int FORM_TICKS = 12 * 20;
    public static final int WILD_TICKS = 14 * 20;
    /**
     * Minimum gap in ticks between two melee procs in confirmedHit, which sets nextProc to now
     * plus this.
     */
    public static final int PROC_COOLDOWN = 20;
    public static final int GROVE_TICKS = 10 * 20;
    public static final int ROOT_FIELD_TICKS = 4 * 20;
    /**
     * Once the queue holds this many impacts, further delayed or blocked hits are silently dropped
     * by shapeDamage.
     */
    public static final int MAX_PENDING_IMPACTS = 32;
    /**
     * An impact is discarded this many ticks after being queued, even if it was never delivered.
     */
    public static final int PENDING_IMPACT_TICKS = 20;

    /**
     * Fixed ids let restrain and releaseRoot update or remove the movement-speed modifier, and let
     * refreshWards update or remove the absorption cap, without stacking duplicates.
     */
    private static final Identifier ROOT_SPEED = Identifier.fromNamespaceAndPath("welvenia", "druid_root");
    private static final Identifier WARD_CAP = Identifier.fromNamespaceAndPath("welvenia", "druid_ward");
    /**
     * Weak keys let entries for player objects that are no longer referenced disappear. Entries
     * are also removed explicitly by tick and clear.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    /**
     * Keyed by the rooted entity, so each entity holds at most one lock, and a newer restrain
     * replaces the older one.
     */
    private static final Map<LivingEntity, RootLock> ROOTS = new WeakHashMap<>();
    /**
     * Recipient mapped to a per-source map keyed by the Druid's UUID, so each Druid contributes at
     * most one ward to any given recipient.
     */
    private static final Map<ServerPlayer, Map<UUID, Ward>> WARDS = new WeakHashMap<>();

    /**
     * Per-player runtime data. level is fixed at creation, and validState rejects the State once
     * the player is in another level.
     */
    private static final class State {
        final ServerLevel level;
        int form, rank;
        long formUntil, nextProc, nextWildHeal;
        /**
         * dealingDamage and the delivery fields are set only for the duration of deliverDamage, so
         * the damage handlers can read which form, combo and push caused a hit.
         */
        boolean dealingDamage;
        int deliveryForm, feedbackCount;
        boolean deliveryCombo;
        float deliveryPush;
        /**
         * Starts at Long.MIN_VALUE so the first comparison in confirmedSpiritImpact differs from
         * any real game time and resets feedbackCount.
         */
        long feedbackTick = Long.MIN_VALUE;
        /**
         * Both maps are keyed by target UUID, so re-applying a mark to the same target replaces
         * its Prey instead of stacking it.
         */
        final Map<UUID, Prey> brambles = new HashMap<>();
        final Map<UUID, Prey> bleeds = new HashMap<>();
        final List<PendingImpact> pending = new ArrayList<>();
        /**
         * At most one root field and one grove exist at a time. Casting again replaces the old
         * field.
         */
        Field roots, grove;
        Healing healing;
        Pounce pounce;

        State(ServerLevel level) {
            this.level = level;
        }
    }

    /**
     * A damage-over-time mark. until is the expiry tick, next is the tick of the next damage, and
     * rank is taken at the time it was applied.
     */
    private static final class Prey {
        final long until;
        final int rank;
        long next;

        Prey(long until, long next, int rank) {
            this.until = until;
            this.next = next;
            this.rank = rank;
        }
    }

    /**
     * next starts at start. Callers run the first pulse immediately and then move next a second
     * ahead, so that tick does not pulse a second time on the same game tick.
     */
    private static final class Field {
        final Vec3 center;
        final int rank;
        final long until;
        long next;

        Field(Vec3 center, int rank, long start, int duration) {
            this.center = center;
            this.rank = rank;
            this.until = start + duration;
            this.next = start;
        }
    }

    /**
     * Three follow-up pulses 20 ticks apart, the first 20 ticks after the cast. With the initial
     * wave, a cast at tick 100 heals at ticks 100, 120, 140 and 160.
     */
    private static final class Healing {
        final int rank, form;
        int pulses = 3;
        long next;

        Healing(int rank, int form, long start) {
            this.rank = rank;
            this.form = form;
            this.next = start + 20L;
        }
    }

    /**
     * The pounce bite window lasts 7 ticks from the cast. hit lets each target be bitten at most
     * once per pounce.
     */
    private static final class Pounce {
        final int rank;
        final long until;
        final Set<UUID> hit = new HashSet<>();

        Pounce(int rank, long start) {
            this.rank = rank;
            this.until = start + 7L;
        }
    }

    /**
     * anchor is the target's position when rooted. restrainedTick releases the lock if the target
     * drifts more than 2 blocks from it.
     */
    private record RootLock(WeakReference<ServerPlayer> owner, ServerLevel level, Vec3 anchor, long until) {}

    /**
     * due is the earliest tick for delivery, and until is the tick after which the impact is
     * discarded.
     */
    private record PendingImpact(
            UUID target, float amount, long due, long until, int form, boolean combo, float push) {}

    /**
     * recipientJob is captured when the ward is granted, so refreshWards drops the ward if the
     * recipient changes job.
     */
    private record Ward(
            WeakReference<ServerPlayer> owner, ServerLevel level, long until, float amount, Welvenia.Job recipientJob) {}

    public record Snapshot(
            int form, int remainingTicks, int brambles, int bleeds, int roots, boolean rootField,
            boolean grove, int healingPulses, long nextProc) {}

    /**
     * Returns all zeros when the player has no valid State. healingPulses is the number of pulses
     * still to come.
     */
    public static Snapshot snapshot(ServerPlayer player) {
        State state = validState(player);
        return state == null ? new Snapshot(0, 0, 0, 0, 0, false, false, 0, 0) : new Snapshot(
                form(player), remainingTicks(player), state.brambles.size(), state.bleeds.size(), activeRootCount(player),
                state.roots != null, state.grove != null, state.healing == null ? 0 : state.healing.pulses, state.nextProc);
    }

    /**
     * Counts every stored State on this server, including ones whose player would fail validState.
     */
    static int trackedStateCount(MinecraftServer server) {
        return (int) STATES.values().stream().filter(state -> state.level.getServer() == server).count();
    }

    /**
     * Scans all of ROOTS. Locks that have expired but have not yet been released by restrainedTick
     * are not counted.
     */
    static int activeRootCount(ServerPlayer player) {
        return (int) ROOTS.values().stream().filter(lock ->
                lock.owner.get() == player && lock.level == player.level()
                        && lock.until > lock.level.getGameTime()).count();
    }

    static boolean activeGrove(ServerPlayer player) {
        State state = validState(player);
        return state != null && state.grove != null && state.grove.until > state.level.getGameTime();
    }

    /**
     * Refreshes first so that expired or invalid wards are pruned. Counts wards on this player
     * from every source, not wards this player cast.
     */
    static int activeWardCount(ServerPlayer player) {
        refreshWards(player);
        Map<UUID, Ward> wards = WARDS.get(player);
        return wards == null ? 0 : wards.size();
    }

    static int pendingImpactCount(ServerPlayer player) {
        State state = validState(player);
        return state == null ? 0 : state.pending.size();
    }

    /**
     * Example at rank 2: a boss is rooted for 14 ticks, any other target for 45 ticks.
     */
    public static int rootDuration(boolean boss, int rank) {
        return boss ? 10 + rank * 2 : 25 + rank * 10;
    }

    public static int form(ServerPlayer player) {
        State state = validState(player);
        // An expired form reads as 0 even before tick resets state.form.
        return state != null && state.formUntil > state.level.getGameTime() ? state.form : 0;
    }

    public static int remainingTicks(ServerPlayer player) {
        State state = validState(player);
        return state == null || form(player) == 0 ? 0 : (int) Math.max(0, state.formUntil - state.level.getGameTime());
    }

    /**
     * Damage multiplier by active form. For example, form 4 gives 1.22 and no form gives 1.
     */
    public static float outgoing(ServerPlayer player) {
        return switch (form(player)) {
            case 1 -> 1.08F;
            case 2 -> 1.10F;
            case 3 -> 1.18F;
            case 4 -> 1.22F;
            default -> 1F;
        };
    }

    /**
     * Only forms 2 and 4 reduce incoming damage.
     */
    public static float incoming(ServerPlayer player) {
        return switch (form(player)) {
            case 2 -> 0.74F;
            case 4 -> 0.80F;
            default -> 1F;
        };
    }

    public static double critBonus(ServerPlayer player) {
        return switch (form(player)) {
            case 3 -> 0.10D;
            case 4 -> 0.12D;
            default -> 0D;
        };
    }

    /**
     * Returns null, without removing the entry, when the player is dead, is not a Druid, or has
     * moved to a different level than the State.
     */
    private static State validState(ServerPlayer player) {
        State state = STATES.get(player);
        return state != null && player.isAlive() && Welvenia.getJob(player) == Welvenia.Job.DRUID
                && state.level == player.level() ? state : null;
    }

    /**
     * Gets or creates the State. If a stale entry exists, clear releases the roots and wards this
     * player owned before a fresh State is stored. Otherwise only the persistent-data keys are
     * removed.
     */
    private static State state(ServerPlayer player) {
        State state = validState(player);
        if (state == null) {
            if (STATES.containsKey(player)) {
                clear(player);
            } else {
                clearLegacyState(player);
            }
            state = new State(player.level());
            STATES.put(player, state);
        }
        return state;
    }

    /**
     * Target and ground checks run before WelveniaSkills.prepareDruidSkill. A cast with no vine
     * target or no ground therefore returns with a message and never reaches that call, and a
     * false return from it also stops the cast.
     */
    public static void cast(ServerPlayer player, WelveniaSkills.Skill skill) {
        List<LivingEntity> targets = List.of();
        Vec3 ground = null;
        if (skill == WelveniaSkills.Skill.DRUID_THORN_VINE) {
            // Up to the 3 nearest enemies within 13 blocks whose direction has a dot product of at
            // least 0.90 with the look vector.
            targets = cone(player, 13D, 0.90D, 3);
            if (targets.isEmpty()) {
                message(player, "message.welvenia.druid.no_vine_target");
                return;
            }
        }
        if (skill == WelveniaSkills.Skill.DRUID_ROOT || skill == WelveniaSkills.Skill.DRUID_ANCIENT_TREE) {
            ground = groundTarget(player, 9D);
            if (ground == null) {
                message(player, "message.welvenia.druid.no_ground");
                return;
            }
        }
        if (!WelveniaSkills.prepareDruidSkill(player, skill)) return;

        // Any skill not handled by the switch still creates the State here before the default
        // branch throws.
        State state = state(player);
        int rank = skill.getRank(Welvenia.getLevel(player));
        long now = state.level.getGameTime();
        switch (skill) {
            case DRUID_THORN_VINE -> {
                for (LivingEntity target : targets) {
                    // Rank 2 example: 6 damage, a bramble mark lasting 80 ticks with its first
                    // tick after 20, and a 22-tick root.
                    damage(player, state, target, 4 + rank);
                    // Checked again after damage because the hit may have killed the target.
                    if (target.isAlive()) {
                        state.brambles.put(target.getUUID(), new Prey(now + 60L + rank * 10L, now + 20L, rank));
                        restrain(player, target, 16 + rank * 3);
                    }
                    if (target.isAlive()) WelveniaDruidVfx.bind(player, target, 60 + rank * 10);
                }
            }
            case DRUID_NATURE_HEAL -> {
                int form = form(player);
                // The immediate wave is cast with pulse false, and Healing then runs three pulses
                // through tick. The form at cast time is stored, so later form changes do not
                // alter those pulses.
                healWave(player, state, rank, form, false);
                state.healing = new Healing(rank, form, now);
                WelveniaDruidVfx.nature(player, "heal", player.position(), 5D, 65);
            }
            case DRUID_ROOT -> {
                state.roots = new Field(ground, rank, now, ROOT_FIELD_TICKS);
                rootPulse(player, state, state.roots, true);
                // Overrides Field's next of now so the following pulse comes one second later
                // instead of again on this tick.
                state.roots.next = now + 20L;
                WelveniaDruidVfx.nature(player, "root", ground, 3.4D + rank * 0.20D, 80);
            }
            case DRUID_WOLF_FORM -> {
                // enterForm clears any pounce, so the new Pounce must be assigned afterwards.
                enterForm(player, state, 1, rank, now);
                state.pounce = new Pounce(rank, now);
                Vec3 direction = horizontalLook(player);
                // 0.65 horizontal speed. On the ground it adds a 0.20 lift. In the air the
                // vertical speed is capped at 0.10, which keeps any downward speed.
                Vec3 launch = direction.scale(0.65D).add(
                        0D, player.onGround() ? 0.20D : Math.min(0.10D, player.getDeltaMovement().y), 0D);
                // The launch is applied only if the bounding box moved 0.75 blocks ahead is free
                // of collisions. The motion packet makes the client adopt the new velocity.
                if (state.level.noCollision(player,
                        player.getBoundingBox().move(direction.scale(0.75D)))) {
                    player.setDeltaMovement(launch);
                    if (player.connection != null) {
                        player.connection.send(new ClientboundSetEntityMotionPacket(player));
                    }
                }
                WelveniaDruidVfx.attack(player, 1, 1);
                // The first bite runs immediately. tick keeps calling bitePounce until the 7-tick
                // window ends.
                bitePounce(player, state);
            }
            case DRUID_BEAR_FORM -> {
                enterForm(player, state, 2, rank, now);
                // Rank 2 gives a 9-point ward that lasts for the remaining form time, which is 240
                // ticks right after enterForm.
                ward(player, player, 5F + rank * 2F, remainingTicks(player));
                WelveniaDruidVfx.attack(player, 2, 1);
                for (LivingEntity target : enemies(player, player.position(), 3.5D))
                    shapeDamage(player, state, target, 4F + rank * 1.5F, 2, marked(state, target), 8, 0.55F);
                WelveniaDruidVfx.nature(player, "roar", player.position(), 3.5D, 18);
            }
            case DRUID_TIGER_FORM -> {
                enterForm(player, state, 3, rank, now);
                WelveniaDruidVfx.attack(player, 3, 1);
                // Up to 6 nearest enemies in a wide 4.5-block cone (dot 0.30), hit after 5 ticks.
                // Survivors get a 60-tick bleed.
                for (LivingEntity target : cone(player, 4.5D, 0.30D, 6)) {
                    shapeDamage(player, state, target, 6F + rank * 2F, 3, marked(state, target), 5, 0F);
                    if (target.isAlive()) state.bleeds.put(target.getUUID(), new Prey(now + 60L, now + 20L, rank));
                }
            }
            case DRUID_ANCIENT_TREE -> {
                state.grove = new Field(ground, rank, now, GROVE_TICKS);
                grovePulse(player, state, state.grove);
                state.grove.next = now + 20L;
                WelveniaDruidVfx.nature(player, "tree", ground, groveRadius(rank), GROVE_TICKS);
            }
            case DRUID_WILD_INCARNATION -> {
                enterForm(player, state, 4, rank, now);
                ward(player, player, 7F + rank, remainingTicks(player));
                WelveniaDruidVfx.attack(player, 4, 1);
                for (LivingEntity target : enemies(player, player.position(), 5D)) {
                    shapeDamage(player, state, target, 6F + rank * 2F, 4, marked(state, target), 6, 0F);
                    // Bosses are capped inside restrain as well, so this root never exceeds 16
                    // ticks on them.
                    restrain(player, target, rootDuration(isBoss(target), rank));
                    if (target.isAlive()) state.brambles.put(target.getUUID(), new Prey(now + 60L, now + 20L, rank));
                    if (target.isAlive()) WelveniaDruidVfx.bind(player, target, 60);
                }
                WelveniaDruidVfx.nature(player, "roar", player.position(), 5D, 30);
            }
            default -> throw new IllegalArgumentException("Not a Druid skill: " + skill);
        }
        WelveniaSkills.showDruidSkill(player, skill, rank);
    }

    /**
     * Replaces any current form outright. The wild heal is scheduled 40 ticks ahead, and the
     * pounce ends when the form changes.
     */
    private static void enterForm(ServerPlayer player, State state, int form, int rank, long now) {
        state.form = form;
        state.rank = rank;
        state.formUntil = now + (form == 4 ? WILD_TICKS : FORM_TICKS);
        state.nextWildHeal = now + 40L;
        state.pounce = null;
        WelveniaDruidVfx.syncForm(player, form, remainingTicks(player));
    }

    public static void tick(ServerPlayer player) {
        State state = STATES.get(player);
        // Players with no State are skipped. An invalid State is fully cleared, which releases
        // roots and wards as well.
        if (state == null) return;
        if (validState(player) == null) {
            clear(player);
            return;
        }
        long now = state.level.getGameTime();
        // Resets the stored form on expiry. form() already reports 0 from this tick onward.
        if (state.form != 0 && now >= state.formUntil) {
            state.form = 0;
            state.pounce = null;
        }
        int form = form(player);
        WelveniaDruidVfx.syncForm(player, form, remainingTicks(player));
        if (form == 1 || form == 3 || form == 4) {
            // An 8-tick effect refreshed every tick, so it lapses within 8 ticks after the form
            // ends. The amplifier is 0 in form 3 and 1 in forms 1 and 4.
            player.addEffect(new MobEffectInstance(
                    MobEffects.SPEED, 8, form == 3 ? 0 : 1, false, false, false));
        }
        if (form == 1) player.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 8, 0, false, false, false));
        // Form 4 heals every 40 ticks. At rank 3 that is 1.5 + 0.75 = 2.25 health.
        if (form == 4 && now >= state.nextWildHeal) {
            player.heal(1.5F + state.rank * 0.25F);
            state.nextWildHeal = now + 40L;
        }
        if (state.pounce != null) {
            if (now >= state.pounce.until) state.pounce = null;
            else bitePounce(player, state);
        }
        tickPending(player, state, now);
        tickPrey(player, state, state.brambles, false, now);
        tickPrey(player, state, state.bleeds, true, now);
        // The pulses counter runs 3, 2, 1. The third pulse reaches 0 and ends the healing.
        if (state.healing != null && now >= state.healing.next) {
            healWave(player, state, state.healing.rank, state.healing.form, true);
            state.healing.next = now + 20L;
            if (--state.healing.pulses <= 0) state.healing = null;
        }
        if (state.roots != null) {
            // The field ends on expiry, or early once the player is more than 32 blocks from its
            // center.
            if (now >= state.roots.until || player.position().distanceTo(state.roots.center) > 32D) {
                state.roots = null;
                WelveniaDruidVfx.clearField(player, 11);
            } else if (now >= state.roots.next) {
                rootPulse(player, state, state.roots, false);
                state.roots.next = now + 20L;
            }
        }
        if (state.grove != null) {
            // Walking away cancels the grove without its bloom. Only natural expiry blooms,
            // dealing 4 + rank to enemies before clearing.
            if (player.position().distanceTo(state.grove.center) > 32D) {
                state.grove = null;
                WelveniaDruidVfx.clearField(player, 13);
            } else if (now >= state.grove.until) {
                bloom(player, state, state.grove.center, groveRadius(state.grove.rank), 4F + state.grove.rank);
                state.grove = null;
            } else if (now >= state.grove.next) {
                grovePulse(player, state, state.grove);
                state.grove.next = now + 20L;
            }
        }
        // The State is dropped only when everything is idle. An unexpired proc cooldown, queued
        // impacts or roots owned by this player keep it alive.
        if (form == 0 && state.brambles.isEmpty() && state.bleeds.isEmpty()
                && state.roots == null && state.grove == null && state.healing == null
                && activeRootCount(player) == 0 && state.nextProc <= now
                && state.pending.isEmpty()) {
            STATES.remove(player);
            clearLegacyState(player);
        }
    }

    private static void bitePounce(ServerPlayer player, State state) {
        Pounce pounce = state.pounce;
        if (pounce == null) return;
        // Each target is bitten once per pounce. The bite deals 4.5 + 1.5 per rank, plus 2 on a
        // marked target, after 3 ticks.
        for (LivingEntity target : cone(player, 3.4D, 0.20D, 4)) {
            if (pounce.hit.add(target.getUUID())) {
                boolean marked = marked(state, target);
                shapeDamage(player, state, target, 4.5F + pounce.rank * 1.5F + (marked ? 2F : 0F), 1, marked, 3, 0F);
            }
        }
    }

    private static void tickPrey(
            ServerPlayer player, State state, Map<UUID, Prey> preys, boolean bleed, long now) {
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (UUID id : new ArrayList<>(preys.keySet())) {
            Prey prey = preys.get(id);
            // A mark is removed when its target is gone, no longer an enemy, expired, or more than
            // 24 blocks away. Bramble removal also removes the vine visual.
            if (!(state.level.getEntity(id) instanceof LivingEntity target)
                    || !enemy(player, target) || now >= prey.until
                    || target.distanceTo(player) > 24F) {
                preys.remove(id);
                if (!bleed) WelveniaDruidVfx.unbind(player, id);
            } else if (now >= prey.next) {
                prey.next = now + 20L;
                // next is advanced before the line-of-sight check, so a blocked tick is skipped
                // and not retried.
                if (!player.hasLineOfSight(target)) continue;
                // Rank 2 gives 2.2 per bramble tick and 1.8 per bleed tick. Brambles also apply
                // Slowness II for 24 ticks.
                damage(player, state, target, bleed ? 1F + prey.rank * 0.4F : 1.4F + prey.rank * 0.4F);
                if (!bleed) target.addEffect(new MobEffectInstance(
                        MobEffects.SLOWNESS, 24, 1, false, false, true));
            }
        }
    }

    private static void rootPulse(ServerPlayer player, State state, Field field, boolean first) {
        // Rank 3 gives a 4.0-block radius, 6 damage on the first pulse and 2.2 on later pulses.
        // Each pulse re-roots everything inside the field.
        double radius = 3.4D + field.rank * 0.20D;
        for (LivingEntity target : enemies(player, field.center, radius)) {
            restrain(player, target, rootDuration(isBoss(target), field.rank));
            damage(player, state, target, first ? 3F + field.rank : 1.3F + field.rank * 0.3F);
        }
    }

    private static double groveRadius(int rank) {
        // Rank 4 gives a 6-block radius.
        return 5D + rank * 0.25D;
    }

    private static void grovePulse(ServerPlayer player, State state, Field field) {
        double radius = groveRadius(field.rank);
        // Magic points above 5 add 0.04 each. allies can include the caster, so the Druid heals as
        // well.
        float allyHeal = 1.4F + field.rank * 0.3F + magicPoints(player) * 0.04F;
        for (ServerPlayer ally : allies(player, field.center, radius)) ally.heal(allyHeal);
        for (LivingEntity target : enemies(player, field.center, radius)) {
            boolean marked = marked(state, target);
            damage(player, state, target, 2.2F + field.rank * 0.6F + (marked ? 1.5F : 0F));
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 24, 1, false, false, true));
        }
    }

    private static void healWave(
            ServerPlayer player, State state, int rank, int form, boolean pulse) {
        // Example at rank 2 with 15 magic, giving 10 points: the cast wave heals 4 + 1.5 + 1.2 =
        // 6.7, and forms 2 and 4 multiply that by 1.15 to about 7.7. Forms 3 and 4 then add 0.4
        // per bramble mark, counting at most 3 marks.
        float base = pulse ? 1.3F + rank * 0.25F + magicPoints(player) * 0.035F
                : 4F + rank * 0.75F + magicPoints(player) * 0.12F;
        if (form == 2 || form == 4) base *= 1.15F;
        if (form == 3 || form == 4) base += Math.min(3, state.brambles.size()) * 0.4F;
        for (ServerPlayer ally : allies(player, player.position(), 5D)) {
            ally.heal(base);
            // Only the cast wave in forms 2 or 4 grants each ally, caster included, an 80-tick
            // ward of 1 + rank.
            if (!pulse && (form == 2 || form == 4)) ward(player, ally, 1F + rank, 4 * 20);
            if (form == 1 || form == 4)
                ally.addEffect(new MobEffectInstance(MobEffects.SPEED, 35, 0, false, false, true));
        }
        if (pulse) WelveniaDruidVfx.nature(player, "bloom", player.position(), 5D, 12);
    }

    private static int magicPoints(ServerPlayer player) {
        // Magic above 5, floored at 0.
        return Math.max(0, Welvenia.getMagic(player) - 5);
    }

    private static boolean marked(State state, LivingEntity entity) {
        Prey prey = state.brambles.get(entity.getUUID());
        RootLock lock = ROOTS.get(entity);
        long now = state.level.getGameTime();
        // A target is marked by an unexpired bramble or an unexpired root lock. Expired entries
        // still in the maps do not count.
        return prey != null && prey.until > now || lock != null && lock.until > now;
    }

    @SubscribeEvent
    public static void confirmedHit(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0F
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || event.getSource().getDirectEntity() != player
                || !event.getSource().is(DamageTypes.PLAYER_ATTACK)
                || WelveniaSkills.isMagicDamage(player)
                || !enemy(player, event.getEntity())) return;
        State state = validState(player);
        int form = form(player);
        // The dealingDamage check stops a proc's own damage from triggering another proc. The
        // cooldown is set before any damage is dealt.
        if (state == null || form == 0 || state.dealingDamage || state.level.getGameTime() < state.nextProc) return;
        state.nextProc = state.level.getGameTime() + PROC_COOLDOWN;
        LivingEntity target = event.getEntity();
        boolean marked = marked(state, target);
        WelveniaDruidVfx.attack(player, form);
        // Rank is copied as a float for the damage arithmetic.
        float rank = state.rank;
        if (form == 1) {
            shapeDamage(player, state, target, 2F + rank * 0.7F + (marked ? 2F : 0F), form, marked, 0, 0F);
            player.addEffect(new MobEffectInstance(MobEffects.SPEED, 30, 1, false, false, false));
        } else if (form == 2) {
            // Bear hits up to 5 enemies in a front cone, checking each one's own mark, and grants
            // a ward of 1 + rank. Because ward keeps the larger amount and later expiry, this
            // never weakens the ward from the form cast.
            for (LivingEntity enemy : cone(player, 3.6D, 0.15D, 5))
                shapeDamage(player, state, enemy, 2F + rank * 0.6F + (marked(state, enemy) ? 1F : 0F),
                        form, marked(state, enemy), 0, 0.25F);
            ward(player, player, 1F + state.rank, remainingTicks(player));
        } else if (form == 3) {
            shapeDamage(player, state, target, 2.5F + rank * 0.7F + (marked ? 3F : 0F), form, marked, 0, 0F);
            // Tiger refreshes a 60-tick bleed on the hit target.
            if (target.isAlive())
                state.bleeds.put(target.getUUID(),
                        new Prey(state.level.getGameTime() + 60L, state.level.getGameTime() + 20L, state.rank));
        } else {
            // Wild form splashes enemies within 2.8 blocks of the target and heals 1.5 on a marked
            // hit or 0.75 otherwise.
            for (LivingEntity enemy : enemies(player, target.position(), 2.8D))
                shapeDamage(player, state, enemy, 3F + rank + (marked(state, enemy) ? 2F : 0F),
                        form, marked(state, enemy), 0, 0F);
            player.heal(marked ? 1.5F : 0.75F);
            ward(player, player, 2F + state.rank, remainingTicks(player));
        }
        // A combo consumes only the primary target's bramble mark. Its root lock stays in place.
        if (marked) {
            state.brambles.remove(target.getUUID());
            WelveniaDruidVfx.unbind(player, target.getUUID());
        }
    }

    /**
     * Form 0, no combo and no push, so confirmedSpiritImpact applies no shove or feedback for
     * these hits.
     */
    private static void damage(
            ServerPlayer player, State state, LivingEntity target, float amount) {
        shapeDamage(player, state, target, amount, 0, false, 0, 0F);
    }

    private static void shapeDamage(ServerPlayer player, State state, LivingEntity target, float amount,
            int form, boolean combo, int delay, float push) {
        // Line of sight is checked when the hit is queued, and again by tickPending before
        // delivery.
        if (!target.isAlive() || !player.hasLineOfSight(target)) return;
        long now = state.level.getGameTime();
        // A hit is held back while it has a delay or the target's invulnerableTime is above 10. A
        // full queue drops it.
        if (delay > 0 || target.invulnerableTime > 10) {
            if (state.pending.size() < MAX_PENDING_IMPACTS) {
                state.pending.add(new PendingImpact(
                        target.getUUID(), amount, now + delay, now + PENDING_IMPACT_TICKS, form, combo, push));
            }
        } else {
            deliverDamage(player, state, target, amount, form, combo, push);
        }
    }

    /**
     * Iterates over a copy because impacts are removed during the loop. Example: an 8-tick impact
     * queued at tick 100 can land from tick 108 and is discarded at tick 120.
     */
    private static void tickPending(ServerPlayer player, State state, long now) {
        for (PendingImpact impact : new ArrayList<>(state.pending)) {
            Entity resolved = state.level.getEntity(impact.target);
            if (now >= impact.until || !(resolved instanceof LivingEntity target)
                    || !enemy(player, target) || target.level() != state.level
                    || target.distanceTo(player) > 24F || !player.hasLineOfSight(target)) {
                state.pending.remove(impact);
                continue;
            }
            // Impacts that are due but blocked by invulnerability stay queued until they can land
            // or time out.
            if (now >= impact.due && target.invulnerableTime <= 10) {
                state.pending.remove(impact);
                deliverDamage(player, state, target, impact.amount, impact.form, impact.combo, impact.push);
            }
        }
    }

    /**
     * Damage is routed through WelveniaSkills.damageDruidMagic while dealingDamage is true, so
     * confirmedHit ignores it and only confirmedSpiritImpact reacts. The previous flag, form,
     * combo and push are saved and restored in finally, so a nested delivery during the call
     * cannot leave the outer one's values wrong. Delivery is dropped if the player's valid state
     * is no longer this one.
     */
    private static void deliverDamage(ServerPlayer player, State state, LivingEntity target, float amount,
            int form, boolean combo, float push) {
        // Compared by identity, so a hit queued under a State that has since been replaced or
        // cleared is dropped.
        if (validState(player) != state || !target.isAlive() || target.level() != state.level) return;
        boolean old = state.dealingDamage;
        boolean oldCombo = state.deliveryCombo;
        int oldForm = state.deliveryForm;
        float oldPush = state.deliveryPush;
        state.dealingDamage = true;
        state.deliveryForm = form;
        state.deliveryCombo = combo;
        state.deliveryPush = push;
        try {
            WelveniaSkills.damageDruidMagic(player, target, amount);
        } finally {
            state.dealingDamage = old;
            state.deliveryForm = oldForm;
            state.deliveryCombo = oldCombo;
            state.deliveryPush = oldPush;
        }
    }

    @SubscribeEvent
    public static void confirmedSpiritImpact(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0F
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || !WelveniaSkills.isMagicDamage(player)) return;
        State state = validState(player);
        if (state == null || !state.dealingDamage) return;
        // The push is applied on every delivered hit that has one, even when no visual feedback
        // follows.
        if (state.deliveryPush > 0F && event.getEntity().isAlive())
            shove(player, event.getEntity(), state.deliveryPush);
        // Hits from damage() stop here.
        if (state.deliveryForm == 0 && !state.deliveryCombo) return;
        long now = state.level.getGameTime();
        if (state.feedbackTick != now) {
            state.feedbackTick = now;
            state.feedbackCount = 0;
        }
        // The post-increment lets counts 0, 1 and 2 through, so at most 3 impact visuals play per
        // game tick.
        if (state.feedbackCount++ < 3)
            WelveniaDruidVfx.impact(
                    player, event.getEntity(), state.deliveryForm, state.deliveryCombo);
    }

    /**
     * Used for the grove's end burst. This plain damage carries no form, combo or push.
     */
    private static void bloom(
            ServerPlayer player, State state, Vec3 center, double radius, float amount) {
        for (LivingEntity target : enemies(player, center, radius))
            damage(player, state, target, amount);
        WelveniaDruidVfx.nature(player, "bloom", center, radius, 25);
    }

    private static boolean enemy(ServerPlayer player, LivingEntity entity) {
        // Only entities implementing Enemy qualify. Necromancer soldiers, entities allied to the
        // player and the player itself are excluded.
        return entity != player && entity.isAlive() && entity instanceof Enemy
                && !WelveniaSkills.isNecromancerSoldier(entity) && !entity.isAlliedTo(player);
    }

    private static List<LivingEntity> enemies(ServerPlayer player, Vec3 center, double radius) {
        // The box query is narrowed to a true sphere. Targets also need the player's line of sight
        // and a clear block line from 0.6 above the center to the target's box center.
        return player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius),
                target -> enemy(player, target)
                        && target.position().distanceTo(center) <= radius
                        && player.hasLineOfSight(target)
                        && visibleFrom(player, center.add(0D, 0.6D, 0D), target.getBoundingBox().getCenter()));
    }

    private static List<ServerPlayer> allies(ServerPlayer player, Vec3 center, double radius) {
        // Any live non-spectator player counts, including the caster, with no team check.
        // Visibility is tested from the field center, not from the caster.
        return player.level().getEntitiesOfClass(ServerPlayer.class,
                new AABB(center, center).inflate(radius),
                ally -> ally.isAlive() && !ally.isSpectator()
                        && ally.position().distanceTo(center) <= radius
                        && visibleFrom(player, center.add(0D, 0.6D, 0D), ally.getBoundingBox().getCenter()));
    }

    private static List<LivingEntity> cone(
            ServerPlayer player, double range, double dot, int limit) {
        // Distances and angles are measured from the eye to the target's box center.
        Vec3 look = player.getLookAngle().normalize();
        return player.level().getEntitiesOfClass(LivingEntity.class,
                        player.getBoundingBox().inflate(range), target -> {
                    Vec3 to = target.getBoundingBox().getCenter().subtract(player.getEyePosition());
                    // Targets closer than 0.1 blocks pass regardless of angle, which avoids
                    // normalizing a near-zero vector. The list is then sorted by squared distance
                    // from the player's position and cut to limit.
                    return enemy(player, target) && to.lengthSqr() <= range * range
                            && (to.lengthSqr() < 0.01D || to.normalize().dot(look) >= dot)
                            && player.hasLineOfSight(target);
                })
                .stream().sorted(Comparator.comparingDouble(player::distanceToSqr)).limit(limit).toList();
    }

    private static boolean visibleFrom(ServerPlayer player, Vec3 from, Vec3 to) {
        // Only block collision shapes block the ray, and fluids are ignored. The path is visible
        // only when nothing is hit.
        return player.level().clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType()
                == HitResult.Type.MISS;
    }

    static Vec3 groundTarget(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        // A block hit is stepped back 0.08 along the look so the probe stays on the near side.
        // With no hit, the probe is range blocks ahead horizontally and 1 block above the feet.
        BlockHitResult view = player.level().clip(new ClipContext(eye,
                eye.add(player.getLookAngle().scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 probe = view.getType() == HitResult.Type.BLOCK
                ? view.getLocation().subtract(player.getLookAngle().scale(0.08D))
                : player.position().add(horizontalLook(player).scale(range)).add(0D, 1D, 0D);
        // Returns null if the probe is in an unloaded chunk.
        if (!player.level().hasChunkAt(BlockPos.containing(probe))) return null;
        // A downward ray from 2 above to 6 below the probe must hit the top face of a block.
        BlockHitResult ground = player.level().clip(new ClipContext(
                probe.add(0D, 2D, 0D), probe.add(0D, -6D, 0D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (ground.getType() != HitResult.Type.BLOCK || ground.getDirection() != Direction.UP)
            return null;
        Vec3 target = ground.getLocation().add(0D, 0.04D, 0D);
        // The point is lifted 0.04 above the surface. With range 9 it is accepted up to 12 blocks
        // from the feet, and it must be visible from the eye at 0.25 above the point.
        return target.distanceTo(player.position()) <= range + 3D
                && visibleFrom(player, eye, target.add(0D, 0.25D, 0D)) ? target : null;
    }

    private static Vec3 horizontalLook(ServerPlayer player) {
        Vec3 look = player.getLookAngle().multiply(1D, 0D, 1D);
        // Falls back to +Z when looking almost straight up or down, where the flattened vector is
        // near zero.
        return look.lengthSqr() < 0.001D ? new Vec3(0D, 0D, 1D) : look.normalize();
    }

    private static void shove(ServerPlayer player, LivingEntity target, double strength) {
        // Pushes horizontally away from the player with a 0.1 lift. It does nothing when both
        // stand at the same x and z.
        Vec3 away = target.position().subtract(player.position()).multiply(1D, 0D, 1D);
        if (away.lengthSqr() > 0.001D)
            target.push(away.normalize().scale(strength).add(0D, 0.1D, 0D));
    }

    public static boolean isBoss(LivingEntity target) {
        // Besides the listed boss types, anything with at least 180 max health counts as a boss.
        return target instanceof WelveniaDemonBossEntity
                || target instanceof WelveniaAncientBearEntity
                || target instanceof WelveniaAncientArmorEntity
                || WelveniaGrukBoss.isGruk(target)
                || WelveniaBellWraithBoss.isBoss(target)
                || target.getMaxHealth() >= 180F;
    }

    /**
     * Replaces any existing lock on the target, so a shorter new root can shorten a longer one.
     * Bosses are capped at rootDuration(true, 3), which is 16 ticks.
     */
    private static void restrain(ServerPlayer player, LivingEntity target, int duration) {
        if (!target.isAlive()) return;
        if (isBoss(target)) duration = Math.min(duration, rootDuration(true, 3));
        ROOTS.put(target, new RootLock(new WeakReference<>(player), player.level(),
                target.position(), player.level().getGameTime() + duration));
        AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
        // A -95% total multiplier on movement speed, plus zeroed horizontal motion, holds the
        // target almost still.
        if (speed != null) speed.addOrUpdateTransientModifier(new AttributeModifier(
                ROOT_SPEED, -0.95D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        target.setDeltaMovement(target.getDeltaMovement().multiply(0D, 1D, 0D));
    }

    @SubscribeEvent
    public static void restrainedTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)
                || living.level().isClientSide()) return;
        RootLock lock = ROOTS.get(living);
        if (lock == null) return;
        ServerPlayer owner = lock.owner.get();
        // The root breaks if the owner is gone, dead, no longer a Druid or in another level, if
        // the target has died or left that level, if the lock has expired, or if the target has
        // moved more than 2 blocks from the anchor.
        if (owner == null || !owner.isAlive() || Welvenia.getJob(owner) != Welvenia.Job.DRUID
                || owner.level() != lock.level || living.level() != lock.level || !living.isAlive()
                || lock.level.getGameTime() >= lock.until
                || living.position().distanceTo(lock.anchor) > 2D) {
            releaseRoot(living);
            return;
        }
        living.setDeltaMovement(living.getDeltaMovement().multiply(0D, 1D, 0D));
    }

    /**
     * Also works on entities with no lock, which death relies on for every non-player entity.
     */
    private static void releaseRoot(LivingEntity target) {
        ROOTS.remove(target);
        AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(ROOT_SPEED);
    }

    private static void ward(
            ServerPlayer source, ServerPlayer recipient, float amount, int duration) {
        // Wards are granted only between live players in the same level, and only by a Druid.
        if (amount <= 0F || duration <= 0 || !source.isAlive() || !recipient.isAlive()
                || source.level() != recipient.level() || Welvenia.getJob(source) != Welvenia.Job.DRUID) return;
        // Pruned first so an expired ward from this source does not feed its values into the
        // merge.
        refreshWards(recipient);
        Map<UUID, Ward> wards = WARDS.computeIfAbsent(recipient, ignored -> new HashMap<>());
        Ward old = wards.get(source.getUUID());
        long until = source.level().getGameTime() + duration;
        // Merged per source by keeping the larger amount and the later expiry. An existing 9-point
        // ward ending at tick 500 stays at 9 until 500 when a 3-point ward ending at 300 arrives.
        wards.put(source.getUUID(), new Ward(new WeakReference<>(source), source.level(),
                old == null ? until : Math.max(old.until, until),
                old == null ? amount : Math.max(old.amount, amount),
                Welvenia.getJob(recipient)));
        refreshWards(recipient);
        // Absorption is raised to the amount and never lowered here. The refresh just before
        // updated the cap.
        recipient.setAbsorptionAmount(Math.max(recipient.getAbsorptionAmount(), amount));
    }

    private static void refreshWards(ServerPlayer player) {
        Map<UUID, Ward> wards = WARDS.get(player);
        if (wards != null) {
            // Drops wards whose source is gone, dead or no longer a Druid, whose recipient is dead
            // or has changed job, where either player has changed level, or that have expired.
            wards.values().removeIf(ward -> {
                ServerPlayer owner = ward.owner.get();
                return owner == null || !owner.isAlive() || !player.isAlive()
                        || Welvenia.getJob(owner) != Welvenia.Job.DRUID
                        || Welvenia.getJob(player) != ward.recipientJob
                        || owner.level() != ward.level || player.level() != ward.level
                        || ward.level.getGameTime() >= ward.until;
            });
            if (wards.isEmpty()) {
                WARDS.remove(player);
                wards = null;
            }
        }
        AttributeInstance max = player.getAttribute(Attributes.MAX_ABSORPTION);
        if (max == null) return;
        if (wards == null) {
            max.removeModifier(WARD_CAP);
        } else {
            // The cap is the largest single ward amount, not the sum. Wards of 9 and 3 raise the
            // maximum absorption by 9.
            float cap = 0F;
            for (Ward ward : wards.values()) cap = Math.max(cap, ward.amount);
            max.addOrUpdateTransientModifier(new AttributeModifier(
                    WARD_CAP, cap, AttributeModifier.Operation.ADD_VALUE));
        }
        // Absorption is clipped to the current maximum, so it falls once the wards that allowed it
        // are gone.
        if (player.getAbsorptionAmount() > player.getMaxAbsorption())
            player.setAbsorptionAmount(player.getMaxAbsorption());
    }

    @SubscribeEvent
    public static void wardTick(EntityTickEvent.Post event) {
        // Refreshes only players that hold wards, once per entity tick.
        if (event.getEntity() instanceof ServerPlayer player && WARDS.containsKey(player))
            refreshWards(player);
    }

    /**
     * Releases every root this player owns. It removes all wards on this player and this player's
     * wards on others, refreshing each recipient so its cap updates.
     */
    public static void clear(ServerPlayer player) {
        STATES.remove(player);
        for (LivingEntity target : new ArrayList<>(ROOTS.keySet())) {
            RootLock lock = ROOTS.get(target);
            if (lock != null && lock.owner.get() == player) releaseRoot(target);
        }
        for (ServerPlayer warded : new ArrayList<>(WARDS.keySet())) {
            Map<UUID, Ward> wards = WARDS.get(warded);
            if (wards == null) continue;
            if (warded == player) wards.clear();
            else wards.remove(player.getUUID());
            refreshWards(warded);
        }
        WelveniaDruidVfx.clear(player);
        clearLegacyState(player);
    }

    private static void clearLegacyState(ServerPlayer player) {
        // Removes a fixed set of player persistent-data keys, each prefixed with welvenia_druid_.
        for (String key : new String[] {
                "form", "form_until", "thorn_target", "thorn_ticks", "ancient_tree_ticks",
                "ancient_tree_x", "ancient_tree_y", "ancient_tree_z", "wild_hits",
                "spirit_attack_ticks", "spirit_wolf_entity", "spirit_bear_entity",
                "spirit_tiger_entity", "tree_visual_entity"
        }) player.getPersistentData().remove("welvenia_druid_" + key);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // A player starts every session with no Druid state.
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Players are fully cleared. Any other entity has only its root released.
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
        else releaseRoot(event.getEntity());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Each pass is limited to entities of the stopping server and works on a copy of the keys,
        // since clear and releaseRoot modify the maps.
        for (ServerPlayer player : new ArrayList<>(STATES.keySet()))
            if (player.level().getServer() == event.getServer()) clear(player);
        for (LivingEntity target : new ArrayList<>(ROOTS.keySet()))
            if (target.level().getServer() == event.getServer()) releaseRoot(target);
        for (ServerPlayer player : new ArrayList<>(WARDS.keySet())) {
            if (player.level().getServer() != event.getServer()) continue;
            Map<UUID, Ward> wards = WARDS.get(player);
            if (wards != null) wards.clear();
            refreshWards(player);
        }
    }

    private static void message(ServerPlayer player, String key) {
        // The true argument shows the gray text on the action bar instead of in chat.
        player.sendSystemMessage(WelveniaText.rewrite(
                Component.translatable(key).withStyle(ChatFormatting.GRAY)), true);
    }

    private WelveniaDruid() {}
}
