/*
 * Runs timed "ascension" skills on the server. A press goes through cast, which checks the player
 * and the skill, aims a shape, pays soul costs and stores a Cast in a per-player State. The player
 * tick handler then moves each cast through its spec's scheduled phases, dealing damage, healing
 * and sending cues through WelveniaAscensionNetwork. Melee, arrow and elemental hits leave
 * short-lived marks on enemies, which some skills read or consume. The incoming-damage handler
 * lets guarding casts spend charges to reduce damage and schedule counterstrikes. A State is
 * thrown away when the player's level, job, dungeon status or availability changes, and on death,
 * logout, dimension change or server stop.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Registered on the NeoForge game bus for the "welvenia" mod. All entry points are the event
 * handlers plus the package-level cast, elementalHit and commandedEnemy; everything else is
 * private helpers that share the STATES map.
 */
@EventBusSubscriber(modid = "welvenia")
final class WelveniaAscension {
    /**
     * Cap on tracked marks per player. stamp evicts the oldest-inserted entries until the map
     * holds at most 8.
     */
    private static final int MAX_MARKS = 8;
    /**
     * cast refuses a new skill silently while four casts are still alive for the player.
     */
    private static final int MAX_CASTS = 4;
    /**
     * valid compares squared distance against 400, so a cast ends once the player is more than 20
     * blocks from where it started. At 21 blocks the squared distance is 441, which fails.
     */
    private static final double MAX_OWNER_DISTANCE = 20.0;
    /**
     * Keyed by object identity, not UUID, so only the exact ServerPlayer instance finds its State.
     * Entries are created by state(), dropped by clear, by tick once a state has no marks and no
     * casts, and by stop.
     */
    private static final Map<ServerPlayer, State> STATES = new IdentityHashMap<>();

    /**
     * variant 0 comes from contact hits by warriors, rogues and archers; 1 to 3 come from
     * elementalHit. expires is an absolute game tick, and mark treats any stamp at or past it as
     * absent.
     */
    private record Stamp(int variant, long expires) {
    }

    /**
     * Planned by recallPlan and applied only after the skill commit and cost have gone through, so
     * a failed cast moves no soldiers.
     */
    private record Relocation(Mob soldier, Vec3 destination) {
    }

    /**
     * Captures level, job and dungeon status when created. current compares these with the live
     * player, and any difference makes state() or tick discard the whole State, including its
     * marks and casts.
     */
    private static final class State {
        final ServerLevel level;
        final Welvenia.Job job;
        final boolean dungeon;
        /**
         * Insertion order matters. stamp removes an entry before putting it back, so a refreshed
         * mark moves to the end and eviction always drops the least recently stamped enemy.
         */
        final Map<UUID, Stamp> marks = new LinkedHashMap<>();
        final List<Cast> casts = new ArrayList<>();
        /**
         * True only while hit is delivering skill damage. contact reads it so skill damage never
         * stamps new marks.
         */
        boolean delivering;

        State(ServerPlayer player) {
            this.level = player.level();
            this.job = Welvenia.getJob(player);
            this.dungeon = WelveniaDungeons.hasRun(player);
        }
    }

    /**
     * One running skill instance. Positions and aim are fixed when it is created; the mutable
     * fields are scratch space whose meaning depends on the spec reading them.
     */
    private static final class Cast {
        /**
         * Random per cast; every cue for this cast carries it so all cues can be tied to the same
         * instance.
         */
        final UUID token = UUID.randomUUID();
        final UUID owner;
        final WelveniaAscensionSpec spec;
        final long start;
        final Vec3 ownerAt;
        final Vec3 from;
        final Vec3 to;
        final Vec3 aim;
        final UUID target;
        /**
         * Stays null for skills without a weapon rule. Otherwise valid compares the live main-hand
         * stack by reference, so swapping or emptying the weapon ends the cast.
         */
        final ItemStack held;
        final int variant;
        /**
         * UUIDs already struck by this cast. Several specs use it to hit each enemy only once, and
         * SILVER_RELAY uses it to skip allies it has already healed.
         */
        final Set<UUID> hits = new HashSet<>();
        /**
         * Index of the next scheduled phase that progress has not yet performed; tryRecast may
         * jump it to count() to skip the rest.
         */
        int phase;
        /**
         * Guard uses left. guard spends one per absorbed hit and skips casts at zero.
         */
        int charges;
        /**
         * Attacker UUID queued by guard for IRON_REPRISAL or BARK_OATH. progress resolves it once
         * the game time reaches responseAt, then clears it.
         */
        UUID response;
        long responseAt;
        boolean connected;
        boolean recast;
        /**
         * Tick until which follow-up work keeps the cast alive. tick will not remove an expired
         * cast before it, and GRAVITY_KNOT resets it to 0 once its detonation fires.
         */
        long followAt;
        /**
         * Tick for which feedbackCount is counted. The initial value guarantees the first
         * contactNew call resets the counter.
         */
        long feedbackTick = Long.MIN_VALUE;
        /**
         * Starts far enough in the past that, with non-negative game time, the first contact sound
         * is never throttled.
         */
        long lastContactSound = -80L;
        /**
         * Number of kills counted into an OSSUARY_RITE by chargeRite, capped at 2.
         */
        int fuel;
        int feedbackCount;
        /**
         * Holds a stored amount between phases: heal owed for SOUL_TRADE, detonation damage for a
         * recast GRAVITY_KNOT.
         */
        float reward;
        Vec3 travelFrom;
        Vec3 linkFrom;
        List<UUID> branchTargets = List.of();

        Cast(
                ServerPlayer player,
                WelveniaAscensionSpec spec,
                Vec3 ownerAt,
                Vec3 from,
                Vec3 to,
                Vec3 aim,
                LivingEntity target,
                int variant) {
            this.spec = spec;
            this.owner = player.getUUID();
            this.start = player.level().getGameTime();
            this.ownerAt = ownerAt;
            this.from = from;
            this.to = to;
            this.aim = aim;
            this.target = target == null ? null : target.getUUID();
            this.variant = variant;
            // Reads skill data through spec.skill, so a spec must always carry its skill.
            held = spec.skill.getWeaponRule() == WelveniaSkills.WeaponRule.NONE
                    ? null
                    : player.getMainHandItem();
            // REFRACTION_VEIL can absorb two hits; every other spec gets one charge, which only
            // matters for specs that guard gives a multiplier below 1.
            charges = spec == WelveniaAscensionSpec.REFRACTION_VEIL ? 2 : 1;
        }
    }

    /**
     * Base gate for casting and stamping: a living, non-spectator player with the chapters
     * unlocked.
     */
    private static boolean available(ServerPlayer player) {
        return player.isAlive()
                && !player.isSpectator()
                && WelveniaChapters.unlocked(player);
    }

    /**
     * True while the snapshot in State still matches the player. The job, level and dungeon checks
     * mean a class swap, world change or dungeon entry or exit invalidates every running cast.
     */
    private static boolean current(ServerPlayer player, State state) {
        return player.level() == state.level
                && Welvenia.getJob(player) == state.job
                && available(player)
                && WelveniaDungeons.hasRun(player) == state.dungeon;
    }

    /**
     * Returns the player's State, creating one if needed. A stale state is cleared first, which
     * also sends end cues for its casts, so callers never get a state from an old job or level.
     */
    private static State state(ServerPlayer player) {
        State state = STATES.get(player);
        if (state != null && !current(player, state)) {
            clear(player);
            state = null;
        }
        if (state == null) {
            state = new State(player);
            STATES.put(player, state);
        }
        return state;
    }

    /**
     * A cast stays valid only while the player keeps the skill's level, stays within 20 blocks of
     * the cast origin, and, for weapon skills, still holds the very same non-empty stack.
     */
    private static boolean valid(ServerPlayer player, Cast cast) {
        return Welvenia.getLevel(player) >= cast.spec.skill.getRequiredLevel()
                && player.distanceToSqr(cast.ownerAt) <= MAX_OWNER_DISTANCE * MAX_OWNER_DISTANCE
                && (cast.held == null || player.getMainHandItem() == cast.held && !cast.held.isEmpty());
    }

    /**
     * Targets must implement Enemy, be alive in the player's level, be vulnerable and be allied in
     * neither direction. The player's own necromancer soldiers are excluded even when they count
     * as Enemy.
     */
    private static boolean enemy(ServerPlayer player, LivingEntity target) {
        return target instanceof Enemy
                && target.isAlive()
                && target.level() == player.level()
                && !target.isInvulnerable()
                && !target.isAlliedTo(player)
                && !player.isAlliedTo(target)
                && !WelveniaSkills.isNecromancerSoldier(target);
    }

    /**
     * Uses the bounding-box centre rather than the feet, so lines and line-of-sight checks aim at
     * the body.
     */
    private static Vec3 center(LivingEntity entity) {
        return entity.getBoundingBox().getCenter();
    }

    /**
     * Rejects points outside build height or in chunks not present, so later block queries never
     * touch unloaded terrain.
     */
    private static boolean loaded(ServerLevel level, Vec3 point) {
        BlockPos position = BlockPos.containing(point);
        return !level.isOutsideBuildHeight(position) && level.hasChunkAt(position);
    }

    /**
     * Returns the farthest reachable point from from toward requested. Under 0.001 blocks apart,
     * or from an unloaded start, it returns from unchanged.
     */
    private static Vec3 clip(ServerPlayer player, Vec3 from, Vec3 requested) {
        double distance = from.distanceTo(requested);
        if (distance < 1.0E-3 || !loaded(player.level(), from)) {
            return from;
        }

        // Stop the ray at the first unloaded point before clipping against blocks.
        int steps = Math.max(1, (int) Math.ceil(distance * 2.0));
        Vec3 checked = from;
        for (int i = 1; i <= steps; i++) {
            Vec3 point = from.lerp(requested, i / (double) steps);
            if (!loaded(player.level(), point)) {
                break;
            }
            checked = point;
        }

        // Collider shapes stop the ray, fluids do not, and the player is the collision context.
        return player.level()
                .clip(new ClipContext(
                        from,
                        checked,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        player))
                .getLocation();
    }

    /**
     * Counts a target as visible when the clipped ray ends within 0.05 blocks of its centre
     * (squared tolerance 0.0025), so any block in between hides it.
     */
    private static boolean visible(ServerPlayer player, Vec3 from, LivingEntity target) {
        Vec3 point = center(target);
        return clip(player, from, point).distanceToSqr(point) < 0.0025;
    }

    /**
     * Finds enemies along a segment, up to max of them. The segment is clipped at blocks first,
     * and a result under 0.2 blocks long (0.04 squared) yields nothing. An enemy counts if its box
     * inflated by radius contains the start or crosses the segment and it is visible from the
     * start. Results are sorted nearest-centre first before the cap applies.
     */
    private static List<LivingEntity> line(
            ServerPlayer player,
            Vec3 from,
            Vec3 requested,
            double radius,
            int max) {
        Vec3 to = clip(player, from, requested);
        if (from.distanceToSqr(to) < 0.04) {
            return List.of();
        }
        return player.level()
                .getEntitiesOfClass(
                        LivingEntity.class,
                        new AABB(from, to).inflate(radius),
                        entity -> enemy(player, entity)
                                && (entity.getBoundingBox().inflate(radius).contains(from)
                                || entity.getBoundingBox().inflate(radius).clip(from, to).isPresent())
                                && visible(player, from, entity))
                .stream()
                .sorted(Comparator.comparingDouble(entity -> center(entity).distanceToSqr(from)))
                .limit(max)
                .toList();
    }

    /**
     * Picks the single nearest enemy along the player's look ray out to distance, or returns null.
     */
    private static LivingEntity aimed(ServerPlayer player, double distance, double radius) {
        Vec3 from = player.getEyePosition();
        return line(player, from, from.add(player.getLookAngle().scale(distance)), radius, 1)
                .stream()
                .findFirst()
                .orElse(null);
    }

    /**
     * Uses a vertical cylinder, not a sphere. Enemies must be within radius horizontally and 2.8
     * blocks vertically of center, visible from 0.9 blocks above it, and only the 8 nearest are
     * returned. An unloaded center gives an empty list.
     */
    private static List<LivingEntity> area(
            ServerPlayer player,
            Vec3 center,
            double radius) {
        if (!loaded(player.level(), center)) {
            return List.of();
        }

        return player.level()
                .getEntitiesOfClass(
                        LivingEntity.class,
                        new AABB(center, center).inflate(radius, 3.0, radius),
                        entity -> enemy(player, entity)
                                && Math.abs(entity.getY() - center.y) <= 2.8
                                && entity.position()
                                        .subtract(center)
                                        .horizontalDistanceSqr() <= radius * radius
                                && visible(player, center.add(0.0, 0.9, 0.0), entity))
                .stream()
                .sorted(Comparator.comparingDouble(entity -> entity.distanceToSqr(center)))
                .limit(8)
                .toList();
    }

    /**
     * Re-resolves a stored target UUID each time. It returns null when the entity is gone, no
     * longer an enemy, beyond distance, or hidden from the player's eyes, so later phases can skip
     * silently.
     */
    private static LivingEntity liveTarget(ServerPlayer player, UUID id, double distance) {
        if (id == null
                || !(player.level().getEntity(id) instanceof LivingEntity target)
                || !enemy(player, target)
                || player.distanceToSqr(target) > distance * distance) {
            return null;
        }
        return visible(player, player.getEyePosition(), target) ? target : null;
    }

    private static Vec3 flat(Vec3 vector) {
        return WelveniaReaperCombat.horizontal(vector);
    }

    /**
     * An aimed enemy's feet win first. Otherwise the look ray is clipped to at most 8 blocks (for
     * a reach of 12 the ray stops at 8), then probed from 0.2 above to 7 below for a floor. Only
     * an upward face within reach of the player is accepted; anything else falls back to the
     * player's own position.
     */
    private static Vec3 aimedGround(ServerPlayer player, double distance) {
        LivingEntity entity = aimed(player, distance, 0.6);
        if (entity != null) {
            return entity.position();
        }
        Vec3 start = player.getEyePosition();
        Vec3 end = clip(
                player,
                start,
                start.add(player.getLookAngle().scale(Math.min(8.0, distance))));
        if (!loaded(player.level(), end)) {
            return player.position();
        }
        BlockHitResult ground = player.level()
                .clip(new ClipContext(
                        end.add(0.0, 0.2, 0.0),
                        end.add(0.0, -7.0, 0.0),
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        player));
        return ground.getType() == HitResult.Type.BLOCK
                && ground.getDirection() == Direction.UP
                && ground.getLocation().distanceToSqr(player.position()) <= distance * distance
                        ? ground.getLocation()
                        : player.position();
    }

    /**
     * Walks from the player's feet in steps of about 0.2 blocks and stops at the first step whose
     * body box is unloaded or unsafe. A 4.8-block dash tries 24 steps. When the player is airborne
     * it returns the start, which callers then reject as a too-short move.
     */
    private static Vec3 path(
            ServerPlayer player,
            Vec3 direction,
            double distance) {
        Vec3 origin = player.position();
        Vec3 result = origin;
        if (!player.onGround()) {
            return result;
        }
        for (int i = 1; i <= Math.ceil(distance * 5.0); i++) {
            Vec3 candidate = origin.add(direction.scale(distance * i / Math.ceil(distance * 5.0)));
            AABB box = player.getBoundingBox().move(candidate.subtract(origin));
            if (loadedBody(player.level(), box)
                    && WelveniaChapterReturn.safe(player, player.level(), candidate)) {
                result = candidate;
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Checks the world border plus four corners of the box. The first corner sits 0.15 below the
     * feet, so the ground under the body must also be loaded.
     */
    private static boolean loadedBody(ServerLevel level, AABB box) {
        return level.getWorldBorder().isWithinBounds(box)
                && loaded(level, new Vec3(box.minX, box.minY - 0.15, box.minZ))
                && loaded(level, new Vec3(box.maxX, box.maxY, box.maxZ))
                && loaded(level, new Vec3(box.minX, box.minY, box.maxZ))
                && loaded(level, new Vec3(box.maxX, box.minY, box.minZ));
    }

    /**
     * Finds a spot for each soldier within 48 blocks of the player. Each ring starts directly
     * behind the look direction and advances 36 degrees per try (angle = base + pi*(1 + 0.2i)),
     * moving out to the next ring only when all 10 spots fail. A spot needs loaded, safe,
     * collision-free space, no overlap with spots already reserved, and a block collision 0.12
     * below the box. Soldiers that fit nowhere are left out of the plan.
     */
    private static List<Relocation> recallPlan(ServerPlayer player, List<Mob> soldiers) {
        List<Relocation> result = new ArrayList<>();
        List<AABB> reserved = new ArrayList<>();
        Vec3 center = player.position();
        Vec3 look = flat(player.getLookAngle());
        double baseAngle = Math.atan2(look.z, look.x);
        nextSoldier:
        for (Mob soldier : soldiers) {
            if (soldier.distanceToSqr(center) > 48.0 * 48.0) {
                continue;
            }
            // Try rings behind the player until a free, grounded spot is found.
            for (double radius : new double[] { 2.2, 3.6, 4.9 }) {
                for (int i = 0; i < 10; i++) {
                    double angle = baseAngle + Math.PI * (1.0 + i * 0.2);
                    Vec3 destination = center.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
                    AABB box = soldier.getBoundingBox().move(destination.subtract(soldier.position()));
                    if (loadedBody(player.level(), box)
                            && WelveniaChapterReturn.safe(player, player.level(), destination)
                            && player.level().noCollision(soldier, box)
                            && reserved.stream().noneMatch(box::intersects)
                            && player.level().getBlockCollisions(soldier, box.move(0.0, -0.12, 0.0)).iterator().hasNext()) {
                        reserved.add(box);
                        result.add(new Relocation(soldier, destination));
                        continue nextSoldier;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Shows a grey action-bar message from the "message.welvenia.ascension." key family, used for
     * failed casts.
     */
    private static void warn(ServerPlayer player, String key, Object... arguments) {
        player.sendOverlayMessage(Component.translatable(
                "message.welvenia.ascension." + key,
                arguments)
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Returns the enemy's mark only while it has not expired; a null enemy or an expired entry
     * reads as no mark. Expired entries stay in the map until tick purges them.
     */
    private static Stamp mark(State state, LivingEntity enemy, long now) {
        Stamp stamp = enemy == null ? null : state.marks.get(enemy.getUUID());
        return stamp == null || stamp.expires <= now ? null : stamp;
    }

    /**
     * Marks require level 55, an available player, and a valid enemy within 30 blocks. The new
     * stamp replaces any older one with the new variant and expiry, and the oldest marks are
     * evicted beyond MAX_MARKS.
     */
    private static void stamp(ServerPlayer player, LivingEntity enemy, int variant, int ticks) {
        if (Welvenia.getLevel(player) < 55
                || !available(player)
                || !enemy(player, enemy)
                || player.distanceToSqr(enemy) > 30.0 * 30.0) {
            return;
        }
        State state = state(player);
        state.marks.remove(enemy.getUUID());
        state.marks.put(enemy.getUUID(), new Stamp(variant, state.level.getGameTime() + ticks));
        while (state.marks.size() > MAX_MARKS) {
            state.marks.remove(state.marks.keySet().iterator().next());
        }
    }

    /**
     * Only mages leave elemental marks, only for variants 1 to 3, lasting 115 ticks. ELEMENT_RELAY
     * and AURORA_LANCE call this after their own hits, so skills can spread marks.
     */
    static void elementalHit(ServerPlayer player, LivingEntity enemy, int variant) {
        if (Welvenia.getJob(player) == Welvenia.Job.MAGE && variant >= 1 && variant <= 3) {
            stamp(player, enemy, variant, 115);
        }
    }

    /**
     * Runs after damage lands and ignores hits that removed no health. It uses STATES.get rather
     * than state() so a miss creates no state before the source checks.
     */
    @SubscribeEvent
    public static void contact(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || Welvenia.getLevel(player) < 55) {
            return;
        }
        State state = STATES.get(player);
        // Skill damage from hit() is filtered out here, so only the player's own attacks and
        // arrows leave marks.
        if (state != null && state.delivering) {
            return;
        }
        DamageSource source = event.getSource();
        if (!(source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.ARROW))) {
            return;
        }

        // Warriors and rogues mark only with direct player attacks. Archers mark with arrows, or
        // with player attacks while holding a Welvenia bow. Every other job leaves no contact
        // mark.
        boolean member = switch (Welvenia.getJob(player)) {
            case WARRIOR, ROGUE -> source.is(DamageTypes.PLAYER_ATTACK);
            case ARCHER -> source.is(DamageTypes.ARROW) || Welvenia.isHoldingWelveniaBow(player);
            default -> false;
        };
        if (member) {
            stamp(player, event.getEntity(), 0, 100);
        }
    }

    /**
     * Entry point for a skill press. The order is: look up the spec, offer a recast of a live
     * cast, check readiness and the 4-cast cap, check soul cost, then shape the skill. Every
     * failing shape check returns before commitPreparedSkill, so a rejected cast spends nothing.
     * After commit it spends souls, consumes marks, stores the cast, moves the player or soldiers,
     * sends the opening cue and runs phases due at age 0.
     */
    static void cast(ServerPlayer player, WelveniaSkills.Skill skill) {
        WelveniaAscensionSpec spec = WelveniaAscensionSpec.forId(skill.getId());
        if (spec == null || !available(player)) {
            return;
        }
        // Recast comes before the readiness check, so a second press of IRON_TETHER or
        // GRAVITY_KNOT can trigger the live cast even while the skill itself could not be prepared
        // again.
        if (tryRecast(player, spec)) {
            return;
        }
        if (!WelveniaSkills.canPrepareSkill(player, skill)) {
            return;
        }

        State state = state(player);
        if (state.casts.size() >= MAX_CASTS) {
            return;
        }
        long now = state.level.getGameTime();
        Vec3 origin = player.position();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 flatLook = flat(look);

        Vec3 from = origin;
        Vec3 to = origin;
        LivingEntity target = null;
        int variant = 0;
        // Only four soul-reaper specs cost souls. The check happens before any shaping so a player
        // short on souls gets the current and required counts straight away.
        int soulCost = switch (spec) {
            case SOUL_MANTLE -> 3;
            case SOUL_DASH -> 4;
            case SOUL_TRADE -> 7;
            case TWILIGHT_GUILLOTINE -> 12;
            default -> 0;
        };
        List<Relocation> relocations = List.of();
        if (soulCost > 0 && WelveniaSkills.ascensionSouls(player) < soulCost) {
            warn(player, "souls", WelveniaSkills.ascensionSouls(player), soulCost);
            return;
        }

        // Each group fills from, to, target and variant for the spec's shape. Cases not listed
        // keep from and to at the player's feet with no target.
        switch (spec) {
            case TWILIGHT_GUILLOTINE, DIVINE_BLADE, ROOT_FANG, SOUL_HOOK,
                    TWIN_FAULT, RETURNING_EDGE, DAYBREAK_LANCE -> {
                // Ground-level slashes travel horizontally from 0.65 blocks up (1.02 for
                // SOUL_HOOK) and are clipped at the first block within reach.
                from = origin.add(0.0, spec == WelveniaAscensionSpec.SOUL_HOOK ? 1.02 : 0.65, 0.0);
                to = clip(player, from, from.add(flatLook.scale(spec.reach)));
                if (spec == WelveniaAscensionSpec.ROOT_FANG) {
                    variant = WelveniaDruid.form(player);
                }
            }
            // Projectile-like shots follow the full 3D look vector from the eyes, so they can
            // angle up or down.
            case WEDGE_SHOT, STAR_PIERCER, AURORA_LANCE, TRIDENT_VOLLEY -> {
                from = player.getEyePosition();
                to = clip(player, from, from.add(look.scale(spec.reach)));
            }
            // Movement skills plan their landing with path. HOLLOW_STEP and a sneaking
            // GRAPPLE_STEP go backwards; distances are 4.8 for SOUL_DASH, 4.2 for GRAPPLE_STEP and
            // 3.6 otherwise. A move under 1.2 blocks (1.44 squared), including any attempt while
            // airborne, is refused.
            case SOUL_DASH, GRAPPLE_STEP, HOLLOW_STEP -> {
                to = path(
                        player,
                        spec == WelveniaAscensionSpec.HOLLOW_STEP
                                        || (spec == WelveniaAscensionSpec.GRAPPLE_STEP && player.isShiftKeyDown())
                                ? flatLook.scale(-1.0)
                                : flatLook,
                        spec == WelveniaAscensionSpec.SOUL_DASH
                                ? 4.8
                                : spec == WelveniaAscensionSpec.GRAPPLE_STEP ? 4.2 : 3.6);
                if (from.distanceToSqr(to) < 1.44) {
                    warn(player, "path");
                    return;
                }
            }
            // The mine's tripwire runs 2.85 blocks from the ground point along the horizontal
            // perpendicular of the look. trySnare mirrors it to both sides, so the full wire spans
            // 5.7 blocks.
            case SNARE_MINE -> {
                from = aimedGround(player, spec.reach);
                to = from.add(new Vec3(-flatLook.z, 0.0, flatLook.x).scale(2.85));
            }
            case NIGHT_KNOT -> {
                from = aimedGround(player, spec.reach);
                to = from.add(flatLook.scale(2.0));
            }
            // Needs an aimed target first, then sidesteps 2.8 blocks perpendicular to the look;
            // sneaking picks the other side.
            case SIDELONG_FANG -> {
                target = aimed(player, spec.reach, 0.5);
                if (target == null) {
                    warn(player, "target");
                    return;
                }
                Vec3 side = new Vec3(-flatLook.z, 0.0, flatLook.x);
                to = path(player, player.isShiftKeyDown() ? side.scale(-1.0) : side, 2.8);
                if (from.distanceToSqr(to) < 1.44) {
                    warn(player, "path");
                    return;
                }
            }
            // Single-target skills need an aimed enemy. WRAITH_VOLLEY also needs at least one
            // soldier able to see it. ELEMENT_RELAY inherits the target's mark variant, so a
            // mage-marked target makes its later branches re-apply that element.
            case IRON_TETHER, SOUL_TRADE, ELEMENT_RELAY, HAWK_TRACE, WRAITH_VOLLEY -> {
                target = aimed(player, spec.reach, 0.54);
                if (target == null) {
                    warn(player, "target");
                    return;
                }
                if (spec == WelveniaAscensionSpec.WRAITH_VOLLEY && volleySoldiers(player, target).isEmpty()) {
                    warn(player, "soldiers");
                    return;
                }
                from = player.getEyePosition();
                to = center(target);
                Stamp stamp = mark(state, target, now);
                if (spec == WelveniaAscensionSpec.ELEMENT_RELAY && stamp != null) {
                    variant = stamp.variant;
                }
            }
            // ELEMENT_BREAK refuses unless the target carries an elemental mark (variant 1 to 3);
            // contact marks with variant 0 do not count. GRAVE_COMMAND needs soldiers. For the
            // other specs any live mark just sets variant to 1, which enables their bonus second
            // strike or effect.
            case SCAR_CUT, ECLIPSE_VERDICT, CRESCENT_FOLLOW, HALO_ECHO, GRAVE_COMMAND, ELEMENT_BREAK -> {
                target = aimed(
                        player,
                        spec.reach,
                        spec == WelveniaAscensionSpec.ELEMENT_BREAK
                                || spec == WelveniaAscensionSpec.GRAVE_COMMAND
                                        ? 0.55
                                        : 0.4);
                Stamp stamp = mark(state, target, now);
                if (spec == WelveniaAscensionSpec.ELEMENT_BREAK
                        && (target == null || stamp == null || stamp.variant == 0)) {
                    warn(player, "mark");
                    return;
                }
                if (target == null) {
                    warn(player, "target");
                    return;
                }
                if (spec == WelveniaAscensionSpec.GRAVE_COMMAND
                        && WelveniaSkills.ascensionSoldiers(player).isEmpty()) {
                    warn(player, "soldiers");
                    return;
                }
                // Some skills centre their effect on the target's feet instead of the player's
                // eyes; ELEMENT_BREAK then uses from as its blast centre.
                from = spec == WelveniaAscensionSpec.ECLIPSE_VERDICT
                                || spec == WelveniaAscensionSpec.ELEMENT_BREAK
                                || spec == WelveniaAscensionSpec.GRAVE_COMMAND
                        ? target.position()
                        : player.getEyePosition();
                to = center(target);
                if (stamp != null) {
                    variant = spec == WelveniaAscensionSpec.ELEMENT_BREAK ? stamp.variant : 1;
                }
            }
            // Ground-targeted area skills put both ends on the aimed floor point, so from is the
            // area centre in every later phase.
            case TRIUNE_COLLAPSE, GRAVE_CROWN, GRAVITY_KNOT, LIFE_ANCHOR,
                    SAP_SIPHON, GRAVE_LANTERN, OSSUARY_RITE, CINDER_HARVEST -> {
                to = aimedGround(player, spec.reach);
                from = to;
            }
            // The rampart centre sits up to 4 blocks ahead and its wall extends 4.2 blocks to each
            // side. Each half is clipped from the centre, so walls shorten the rampart on that
            // side only.
            case BRIAR_RAMPART -> {
                Vec3 start = origin.add(0.0, 0.72, 0.0);
                Vec3 center = clip(player, start, start.add(flatLook.scale(4.0)));
                Vec3 span = new Vec3(-flatLook.z, 0.0, flatLook.x).scale(4.2);
                from = clip(player, center, center.subtract(span));
                to = clip(player, center, center.add(span));
            }
            case LEGION_RECALL -> {
                List<Mob> soldiers = WelveniaSkills.ascensionSoldiers(player);
                if (soldiers.isEmpty()) {
                    warn(player, "soldiers");
                    return;
                }
                relocations = recallPlan(player, soldiers);
                if (relocations.isEmpty()) {
                    warn(player, "path");
                    return;
                }
                // variant records how many soldiers were placed, and it travels to the client in
                // every cue.
                variant = relocations.size();
            }
            default -> {
            }
        }

        // The commit is the single point where the skill's cost is taken; every earlier return
        // leaves the player charged nothing beyond the State that state() may have created.
        if (!WelveniaSkills.commitPreparedSkill(player, skill)) {
            return;
        }
        if (soulCost > 0) {
            WelveniaSkills.ascensionSpendSouls(player, soulCost);
        }
        // These three skills consume the target's mark whether or not it was present; the bonus it
        // granted is already fixed in variant.
        if (target != null
                && (spec == WelveniaAscensionSpec.ELEMENT_BREAK
                        || spec == WelveniaAscensionSpec.CRESCENT_FOLLOW
                        || spec == WelveniaAscensionSpec.SCAR_CUT)) {
            state.marks.remove(target.getUUID());
        }

        // origin becomes ownerAt, the anchor for the 20-block validity check and for ally searches
        // by DAYBREAK_LANCE and SILVER_RELAY.
        Cast cast = new Cast(player, spec, origin, from, to, look, target, variant);
        state.casts.add(cast);

        // The cast is stored before teleporting so it can be withdrawn when the teleport is
        // refused. On success velocity and fall distance are reset, so the jump neither keeps
        // momentum nor causes fall damage.
        if (spec == WelveniaAscensionSpec.GRAPPLE_STEP
                || spec == WelveniaAscensionSpec.HOLLOW_STEP
                || spec == WelveniaAscensionSpec.SIDELONG_FANG
                || spec == WelveniaAscensionSpec.SOUL_DASH) {
            if (!player.teleportTo(
                    state.level,
                    to.x,
                    to.y,
                    to.z,
                    Set.of(),
                    player.getYRot(),
                    player.getXRot(),
                    true)) {
                state.casts.remove(cast);
                return;
            }
            player.setDeltaMovement(Vec3.ZERO);
            player.resetFallDistance();
        }
        // Soldiers move only now, after the commit, following the plan built during shaping; the
        // caster also gets 3 seconds of Resistance I.
        if (spec == WelveniaAscensionSpec.LEGION_RECALL) {
            for (Relocation relocation : relocations) {
                WelveniaSkills.ascensionMoveSoldier(player, relocation.soldier, relocation.destination);
            }
            player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 60, 0), player);
        }

        // Sequence -1 announces the cast with its initial shape. Phase cues use their phase index,
        // and -2 is sent when a cast ends early, is spent or triggers.
        WelveniaAscensionNetwork.send(
                state.level,
                cast.owner,
                cast.token,
                cast.spec,
                -1,
                cast.variant,
                cast.from,
                cast.to);
        if (skill.getWeaponRule() != WelveniaSkills.WeaponRule.NONE) {
            player.swing(InteractionHand.MAIN_HAND, true);
        }
        sound(
                player,
                from,
                spec.ultimate()
                        ? SoundEvents.BEACON_ACTIVATE
                        : SoundEvents.AMETHYST_BLOCK_CHIME,
                spec.ultimate() ? 0.5F : 0.34F,
                spec.ultimate() ? 0.78F : 1.14F);
        WelveniaSkills.ascensionShown(player, skill);
        // Runs every phase scheduled at age 0 at once, so instant skills resolve on the same tick
        // as the press.
        progress(player, state, cast, 0);
    }

    /**
     * Used by code outside this class to learn which enemy soldiers should attack. Only the first
     * GRAVE_COMMAND cast between windup and lifetime is consulted; if its target no longer
     * qualifies, this returns null without checking later casts.
     */
    static LivingEntity commandedEnemy(ServerPlayer player) {
        State state = STATES.get(player);
        if (state == null || !current(player, state)) {
            return null;
        }
        long now = state.level.getGameTime();
        for (Cast cast : state.casts) {
            if (cast.spec == WelveniaAscensionSpec.GRAVE_COMMAND
                    && valid(player, cast)
                    && now - cast.start >= cast.spec.windup()
                    && now - cast.start < cast.spec.lifetime) {
                return liveTarget(player, cast.target, cast.spec.reach + 1.0);
            }
        }
        return null;
    }

    /**
     * Returns false at once for non-enemies, so callers can chain slows and bonuses on a real hit.
     * Damage is scaled by the skill level's ascension power. The carry share is 0.35 for
     * ultimates, 0.25 from level 70 and 0.18 below. The finally block clears delivering even if
     * the damage call throws.
     */
    private static boolean hit(
            ServerPlayer player,
            State state,
            Cast cast,
            LivingEntity target,
            float damage,
            boolean rampart) {
        if (!enemy(player, target)) {
            return false;
        }
        // Suppresses mark stamping from the damage this delivers.
        state.delivering = true;
        try {
            float carry = cast.spec.ultimate()
                    ? 0.35F
                    : cast.spec.skill.getRequiredLevel() >= 70 ? 0.25F : 0.18F;
            return WelveniaSkills.ascensionDamage(
                    player,
                    target,
                    damage * WelveniaBalance.ascensionPower(cast.spec.skill.getRequiredLevel()),
                    rampart,
                    carry);
        } finally {
            state.delivering = false;
        }
    }

    /**
     * Passing null as the player means the caster hears the sound too, not only nearby players.
     */
    private static void sound(
            ServerPlayer player,
            Vec3 position,
            SoundEvent sound,
            float volume,
            float pitch) {
        player.level().playSound(
                null,
                BlockPos.containing(position),
                sound,
                SoundSource.PLAYERS,
                volume,
                pitch);
    }

    /**
     * Shared send path for every cue after the opening one, using the cast's token, spec and
     * variant with a caller-chosen sequence and segment.
     */
    private static void cue(State state, Cast cast, int sequence, Vec3 from, Vec3 to) {
        WelveniaAscensionNetwork.send(
                state.level,
                cast.owner,
                cast.token,
                cast.spec,
                sequence,
                cast.variant,
                from,
                to);
    }

    /**
     * The caster always qualifies when in range. Other players qualify only when neither side is
     * in a dungeon run and they are allied or both teamless. All must be alive, non-spectators,
     * within 2.8 blocks vertically and radius horizontally, and visible from 0.9 above the centre.
     */
    private static List<ServerPlayer> allies(
            ServerPlayer player,
            Vec3 center,
            double radius) {
        boolean dungeon = WelveniaDungeons.hasRun(player);
        return player.level().players().stream()
                .filter(ally -> ally.isAlive()
                        && !ally.isSpectator()
                        && (ally == player
                                || (!dungeon && !WelveniaDungeons.hasRun(ally)
                                && (player.isAlliedTo(ally)
                                || (player.getTeam() == null && ally.getTeam() == null))))
                        && Math.abs(ally.getY() - center.y) <= 2.8
                        && ally.position().subtract(center).horizontalDistanceSqr()
                                <= radius * radius
                        && visible(player, center.add(0.0, 0.9, 0.0), ally))
                .toList();
    }

    /**
     * Applies Slowness with visible particles, credited to the player, and skips dead targets.
     */
    private static void slow(
            ServerPlayer player,
            LivingEntity target,
            int ticks,
            int amplifier) {
        if (target.isAlive()) {
            target.addEffect(
                    new MobEffectInstance(
                            MobEffects.SLOWNESS,
                            ticks,
                            amplifier,
                            false,
                            true),
                    player);
        }
    }

    /**
     * Checks the angle between the target's horizontal facing and the direction from it to the
     * player. Directly behind gives a dot of -1, side-on gives 0, so a threshold of -0.32 demands
     * roughly more than 109 degrees off its facing. Within about 0.2 blocks horizontally it never
     * counts.
     */
    private static boolean flank(
            ServerPlayer player,
            LivingEntity target,
            double requiredDot) {
        Vec3 toPlayer = player.position().subtract(target.position()).multiply(1.0, 0.0, 1.0);
        return toPlayer.lengthSqr() > 0.04
                && toPlayer.normalize().dot(flat(target.getLookAngle())) <= requiredDot;
    }

    /**
     * Catches up every phase whose scheduled tick has passed, rechecking current and valid before
     * each. phase is advanced before perform runs, so a phase that returns early is never retried.
     * Added specs then get per-tick follow logic, and a queued counterstrike resolves one tick
     * after guard set it.
     */
    private static void progress(ServerPlayer player, State state, Cast cast, int age) {
        while (cast.phase < cast.spec.count() && age >= cast.spec.tick(cast.phase)) {
            if (!current(player, state) || !valid(player, cast)) {
                return;
            }
            perform(player, state, cast, cast.phase++);
        }
        if (cast.spec.addedIn258() && current(player, state) && valid(player, cast)) {
            followNew(player, state, cast, age);
        }

        // The response is cleared whether or not the attacker is still a valid target within 5.7
        // blocks. BARK_OATH's burst around the player fires even when that attacker is gone.
        if (cast.response != null && state.level.getGameTime() >= cast.responseAt) {
            LivingEntity target = liveTarget(player, cast.response, 5.7);
            cast.response = null;
            if (cast.spec == WelveniaAscensionSpec.IRON_REPRISAL && target != null) {
                hit(player, state, cast, target, 32.0F, false);
                cue(state, cast, 0, player.position().add(0.0, 0.95, 0.0), center(target));
                sound(player, player.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.64F, 0.93F);
            } else if (cast.spec == WelveniaAscensionSpec.BARK_OATH) {
                for (LivingEntity nearby : area(player, player.position(), 3.5)) {
                    if (hit(player, state, cast, nearby, 11.0F, true)) {
                        slow(player, nearby, 55, 1);
                    }
                }
                cue(state, cast, 0, player.position(), player.position());
            }
        }
    }

    /**
     * Runs one scheduled phase. Added specs go to performNewActive. Listed cases may adjust from
     * and to before the shared cue and job sound; default and early returns send neither.
     */
    private static void perform(
            ServerPlayer player,
            State state,
            Cast cast,
            int sequence) {
        WelveniaAscensionSpec spec = cast.spec;
        if (spec.addedIn258()) {
            performNewActive(player, state, cast, sequence);
            return;
        }
        Vec3 from = cast.from;
        Vec3 to = cast.to;
        switch (spec) {
            // GRAPPLE_STEP fires from its landing spot at eye height along the original aim.
            // Target caps are 5 for STAR_PIERCER, 2 for WEDGE_SHOT and 1 for the grapple.
            case WEDGE_SHOT, STAR_PIERCER, GRAPPLE_STEP -> {
                if (spec == WelveniaAscensionSpec.GRAPPLE_STEP) {
                    from = cast.to.add(0.0, player.getEyeHeight(), 0.0);
                    to = from.add(cast.aim.scale(spec.reach));
                }
                to = clip(player, from, to);
                for (LivingEntity target : line(
                        player,
                        from,
                        to,
                        spec == WelveniaAscensionSpec.STAR_PIERCER ? 0.58 : 0.29,
                        spec == WelveniaAscensionSpec.STAR_PIERCER
                                ? 5
                                : spec == WelveniaAscensionSpec.WEDGE_SHOT ? 2 : 1)) {
                    // WEDGE_SHOT deals 32 instead of 22 to marked targets and consumes the mark
                    // only when the hit lands.
                    boolean marked = spec == WelveniaAscensionSpec.WEDGE_SHOT
                            && mark(state, target, state.level.getGameTime()) != null;
                    if (hit(
                            player,
                            state,
                            cast,
                            target,
                            spec == WelveniaAscensionSpec.STAR_PIERCER
                                    ? 96.0F
                                    : marked ? 32.0F : 22.0F,
                            false)
                            && marked) {
                        state.marks.remove(target.getUUID());
                    }
                }
            }
            // Every enemy within 1.2 of the blade line takes 72, while one whose box inflated by
            // 0.26 still crosses the core line takes 100.
            case DIVINE_BLADE -> {
                to = clip(player, from, to);
                for (LivingEntity target : line(player, from, to, 1.2, 7)) {
                    hit(
                            player,
                            state,
                            cast,
                            target,
                            target.getBoundingBox()
                                    .inflate(0.26)
                                    .clip(from, to)
                                    .isPresent()
                                    ? 100.0F
                                    : 72.0F,
                            false);
                }
            }
            // variant holds the druid form captured at cast time: form 1 hits for 30 instead of
            // 24, and form 2 applies a longer, stronger slow (78 ticks, amplifier 2).
            case ROOT_FANG -> {
                to = clip(player, from, to);
                for (LivingEntity target : line(player, from, to, 0.68, 5)) {
                    if (hit(player, state, cast, target, cast.variant == 1 ? 30.0F : 24.0F, true)) {
                        slow(player, target, cast.variant == 2 ? 78 : 43, cast.variant == 2 ? 2 : 1);
                    }
                }
            }
            // souls turns true if any hit lands, so at most 3 souls are restored per phase however
            // many enemies are struck.
            case SOUL_HOOK -> {
                to = clip(player, from, to);
                boolean souls = false;
                for (LivingEntity target : line(player, from, to, 0.74, 4)) {
                    souls |= hit(player, state, cast, target, 24.0F, true);
                }
                if (souls) {
                    WelveniaSkills.reaperRestoreSouls(player, 3);
                }
            }
            // The first phase hits for 42 and later phases for 58 along the same line.
            case TWILIGHT_GUILLOTINE -> {
                to = clip(player, from, to);
                for (LivingEntity target : line(player, from, to, 1.05, 7)) {
                    hit(player, state, cast, target, sequence == 0 ? 42.0F : 58.0F, true);
                }
            }
            // Three phases with different radii and damage (28, 22, 46); only the middle phase
            // slows.
            case TRIUNE_COLLAPSE -> {
                for (LivingEntity target : area(player, from, sequence == 0 ? 3.4 : sequence == 1 ? 4.3 : 3.7)) {
                    if (hit(player, state, cast, target, sequence == 2 ? 46.0F : sequence == 1 ? 22.0F : 28.0F, true)
                            && sequence == 1) {
                        slow(player, target, 65, 2);
                    }
                }
            }
            // The second strike needs the first to have connected and the target to have been
            // marked when the skill was cast.
            case CRESCENT_FOLLOW -> {
                if (sequence == 1 && (!cast.connected || cast.variant == 0)) {
                    return;
                }
                LivingEntity target = liveTarget(player, cast.target, spec.reach);
                if (target == null) {
                    return;
                }
                cast.connected = hit(player, state, cast, target, sequence == 0 ? 20.0F : 14.0F, false);
                from = player.position().add(0.0, 0.93, 0.0);
                to = center(target);
            }
            // The second phase requires a first hit that landed. ECLIPSE_VERDICT stops if the
            // target drifted over 3.6 blocks (12.96 squared) from where it stood at cast time.
            case SCAR_CUT, ECLIPSE_VERDICT -> {
                LivingEntity target = liveTarget(player, cast.target, spec.reach);
                if (target == null || sequence == 1 && !cast.connected) {
                    return;
                }
                if (spec == WelveniaAscensionSpec.ECLIPSE_VERDICT
                        && target.position().distanceToSqr(cast.from) > 12.96) {
                    return;
                }
                // Ultimates accept a wider rear arc (-0.12) than SCAR_CUT (-0.32). SCAR_CUT deals
                // 34 from behind or 22; ECLIPSE_VERDICT opens with 34, then 66 from behind or 50.
                boolean backstab = flank(player, target, spec.ultimate() ? -0.12 : -0.32);
                cast.connected = hit(
                        player,
                        state,
                        cast,
                        target,
                        spec == WelveniaAscensionSpec.SCAR_CUT
                                ? backstab ? 34 : 22
                                : sequence == 0 ? 34.0F : backstab ? 66.0F : 50.0F,
                        false);
                if (spec == WelveniaAscensionSpec.SCAR_CUT
                        && cast.variant != 0
                        && cast.connected
                        && target.isAlive()) {
                    target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 48, 0), player);
                }
                from = spec == WelveniaAscensionSpec.SCAR_CUT
                        ? player.position().add(0.0, 0.93, 0.0)
                        : target.position();
                to = spec == WelveniaAscensionSpec.SCAR_CUT
                        ? center(target)
                        : from.add(flat(target.getLookAngle()).scale(2.0));
            }
            // A landed hit heals the caster and also the single ally in 6 blocks with the lowest
            // health fraction, if that ally is hurt.
            case HALO_ECHO -> {
                LivingEntity target = liveTarget(player, cast.target, spec.reach + 1.0);
                if (target == null) {
                    return;
                }
                from = player.getEyePosition();
                to = center(target);
                if (hit(player, state, cast, target, 24.0F, true)) {
                    healAscension(player, player, 9.0F, player.getMaxHealth() * 0.15F);
                    allies(player, player.position(), 6.0)
                            .stream()
                            .filter(ally -> ally != player && ally.getHealth() < ally.getMaxHealth())
                            .min(Comparator.comparingDouble(ally -> ally.getHealth() / ally.getMaxHealth()))
                            .ifPresent(ally -> healAscension(player, ally, 9.0F, ally.getMaxHealth() * 0.15F));
                }
            }
            // Deals no damage; its phases only re-send cues on the target while commandedEnemy
            // lets soldiers use it.
            case GRAVE_COMMAND -> {
                LivingEntity target = liveTarget(player, cast.target, spec.reach + 1.0);
                if (target == null) {
                    return;
                }
                from = target.position();
                to = center(target);
            }
            // Blast size and effect follow the consumed element: variant 1 is 3.45 radius for 25,
            // variant 2 is 2.95 for 23 with slow, variant 3 is 2.55 for 32.
            case ELEMENT_BREAK -> {
                for (LivingEntity enemy : area(
                        player,
                        from,
                        cast.variant == 1 ? 3.45 : cast.variant == 2 ? 2.95 : 2.55)) {
                    if (hit(
                            player,
                            state,
                            cast,
                            enemy,
                            cast.variant == 1 ? 25.0F : cast.variant == 2 ? 23.0F : 32.0F,
                            true)
                            && cast.variant == 2) {
                        slow(player, enemy, 64, 2);
                    }
                }
                to = from;
            }
            // Each soldier up to four adds 4 damage; with 3 soldiers the second phase deals 40 +
            // 12 = 52.
            case GRAVE_CROWN -> {
                int soldiers = Math.min(4, WelveniaSkills.ascensionSoldiers(player).size());
                for (LivingEntity enemy : area(player, from, sequence == 0 ? 3.7 : 4.9)) {
                    hit(
                            player,
                            state,
                            cast,
                            enemy,
                            (sequence == 0 ? 28 : 40) + 4.0F * soldiers,
                            true);
                }
            }
            // Hits enemies around the departure point, since from is the position before the
            // backward step.
            case HOLLOW_STEP -> {
                for (LivingEntity enemy : area(player, from, 2.5)) {
                    if (hit(player, state, cast, enemy, 26.0F, false)) {
                        slow(player, enemy, 52, 1);
                    }
                }
                to = from;
            }
            // Strips four harmful effects from eligible allies, including the caster, and grants
            // brief Resistance.
            case PURIFYING_CIRCLE -> {
                for (ServerPlayer ally : allies(player, from, spec.reach)) {
                    ally.removeEffect(MobEffects.POISON);
                    ally.removeEffect(MobEffects.WITHER);
                    ally.removeEffect(MobEffects.SLOWNESS);
                    ally.removeEffect(MobEffects.WEAKNESS);
                    ally.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 24, 0), player);
                }
            }
            // Phases 0 to 2 heal allies; phase 3 and any later phase damages enemies.
            case DAWN_BASTION -> {
                if (sequence < 3) {
                    for (ServerPlayer ally : allies(player, from, spec.reach)) {
                        healAscension(player, ally, 14.0F, ally.getMaxHealth() * 0.18F);
                    }
                } else {
                    for (LivingEntity enemy : area(player, from, spec.reach)) {
                        hit(player, state, cast, enemy, 58.0F, true);
                    }
                }
            }
            // Every phase both damages nearby enemies and heals allies, with phase 2 hitting
            // hardest.
            case HEART_OF_WOOD -> {
                for (LivingEntity enemy : area(player, from, spec.reach)) {
                    if (hit(player, state, cast, enemy, sequence == 2 ? 34.0F : 18.0F, true)) {
                        slow(player, enemy, 40, 1);
                    }
                }
                for (ServerPlayer ally : allies(player, from, spec.reach)) {
                    healAscension(player, ally, 6.0F, ally.getMaxHealth() * 0.08F);
                }
            }
            default -> {
                return;
            }
        }

        // Phase pitch rises by 0.10 per sequence, so a three-phase skill sounds at 1.06, 1.16 and
        // 1.26.
        cue(state, cast, sequence, from, to);
        sound(
                player,
                from,
                switch (spec.skill.getJob()) {
                    case WARRIOR -> SoundEvents.PLAYER_ATTACK_SWEEP;
                    case ROGUE -> SoundEvents.PLAYER_ATTACK_SWEEP;
                    case ARCHER -> SoundEvents.ARROW_SHOOT;
                    case DRUID -> SoundEvents.ROOTED_DIRT_BREAK;
                    case MAGE, HEALER -> SoundEvents.AMETHYST_BLOCK_HIT;
                    case NECROMANCER, SOUL_REAPER -> SoundEvents.SOUL_ESCAPE.value();
                    default -> SoundEvents.PLAYER_ATTACK_SWEEP;
                },
                spec.ultimate() ? 0.65F : 0.48F,
                1.06F + sequence * 0.10F);
    }

    /**
     * Soldiers must be within 20 blocks of the player, 19 of the target and see it; the three
     * nearest to the target are picked, nearest first.
     */
    private static List<Mob> volleySoldiers(ServerPlayer player, LivingEntity target) {
        return WelveniaSkills.ascensionSoldiers(player).stream()
                .filter(soldier -> soldier.distanceToSqr(player) <= 20 * 20
                        && soldier.distanceToSqr(target) <= 19 * 19
                        && visible(player, soldier.getEyePosition(), target))
                .sorted(Comparator.comparingDouble(soldier -> soldier.distanceToSqr(target)))
                .limit(3)
                .toList();
    }

    /**
     * Moves only pushable, common-rank mobs, never the ender dragon or wither. It does nothing
     * within about 0.63 blocks (0.4 squared) of the owner. The owner-to-target offset is given as
     * the knockback vector, while pushAlong passes its direction negated, so the two move targets
     * in opposite senses relative to their vectors.
     */
    private static void drawIn(
            ServerPlayer player,
            LivingEntity target,
            Vec3 owner,
            double strength) {
        if (!(target instanceof Mob)
                || !target.isAlive()
                || !target.isPushable()
                || target.getType() == EntityTypes.ENDER_DRAGON
                || target.getType() == EntityTypes.WITHER) {
            return;
        }
        WelveniaEnemyBalance.Profile profile = WelveniaEnemyBalance.profile(target);
        if (profile != null && profile.rank() != WelveniaEnemyBalance.Rank.COMMON) {
            return;
        }
        Vec3 offset = target.position().subtract(owner);
        if (offset.horizontalDistanceSqr() > 0.4) {
            target.knockback(
                    strength,
                    offset.x,
                    offset.z,
                    player.damageSources().playerAttack(player),
                    0.0F,
                    false);
        }
    }

    /**
     * Returns the eligible ally with the lowest health fraction, optionally skipping the caster,
     * or null when none is in range.
     */
    private static ServerPlayer weakest(
            ServerPlayer player,
            Vec3 center,
            double radius,
            boolean excludeSelf) {
        return allies(player, center, radius).stream()
                .filter(ally -> !excludeSelf || ally != player)
                .min(Comparator.comparingDouble(ally -> ally.getHealth() / ally.getMaxHealth()))
                .orElse(null);
    }

    /**
     * Same eligibility as drawIn's guard, shared by pushAlong and the IRON_TETHER fling check.
     */
    private static boolean pushableEnemy(LivingEntity target) {
        if (!(target instanceof Mob)
                || !target.isAlive()
                || !target.isPushable()
                || target.getType() == EntityTypes.ENDER_DRAGON
                || target.getType() == EntityTypes.WITHER) {
            return false;
        }
        WelveniaEnemyBalance.Profile profile = WelveniaEnemyBalance.profile(target);
        return profile == null || profile.rank() == WelveniaEnemyBalance.Rank.COMMON;
    }

    /**
     * Ignores nearly vertical or zero directions, with a horizontal length of about 0.17 or less.
     */
    private static void pushAlong(
            ServerPlayer player,
            LivingEntity target,
            Vec3 direction,
            double strength) {
        if (!pushableEnemy(target) || direction.horizontalDistanceSqr() <= 0.03) {
            return;
        }
        target.knockback(
                strength,
                -direction.x,
                -direction.z,
                player.damageSources().playerAttack(player),
                0.0F,
                false);
    }

    /**
     * Sends per-contact cues with sequences 4 and 5, two per cast per tick at most, pointing
     * outward from the player. The impact sound plays at most once every 4 ticks, chosen by job;
     * skills of level 75 and above use a lower pitch.
     */
    private static void contactNew(ServerPlayer player, State state, Cast cast, Vec3 position) {
        long now = state.level.getGameTime();
        if (cast.feedbackTick != now) {
            cast.feedbackTick = now;
            cast.feedbackCount = 0;
        }
        // At most two contact cues per cast each tick.
        if (cast.feedbackCount >= 2) {
            return;
        }
        Vec3 outward = flat(position.subtract(player.position()));
        cue(state, cast, 4 + cast.feedbackCount++, position, position.add(outward));
        if (now - cast.lastContactSound < 4) {
            return;
        }
        cast.lastContactSound = now;
        sound(
                player,
                position,
                switch (cast.spec.skill.getJob()) {
                    case WARRIOR -> SoundEvents.ANVIL_LAND;
                    case ROGUE -> SoundEvents.PLAYER_ATTACK_CRIT;
                    case ARCHER -> SoundEvents.ARROW_HIT;
                    case DRUID -> SoundEvents.ROOTED_DIRT_BREAK;
                    case MAGE -> SoundEvents.AMETHYST_BLOCK_BREAK;
                    case HEALER -> SoundEvents.AMETHYST_BLOCK_CHIME;
                    case NECROMANCER -> SoundEvents.BONE_BLOCK_BREAK;
                    case SOUL_REAPER -> SoundEvents.SOUL_ESCAPE.value();
                    default -> SoundEvents.PLAYER_ATTACK_SWEEP;
                },
                0.39F,
                cast.spec.skill.getRequiredLevel() >= 75 ? 0.88F : 1.13F);
    }

    /**
     * The centre is read before damage, so the contact cue marks where the target stood even if
     * the hit kills or moves it.
     */
    private static boolean hitNew(
            ServerPlayer player,
            State state,
            Cast cast,
            LivingEntity target,
            float damage,
            boolean rampart) {
        Vec3 point = center(target);
        if (!hit(player, state, cast, target, damage, rampart)) {
            return false;
        }
        contactNew(player, state, cast, point);
        return true;
    }

    /**
     * Every ascension heal adds 10 percent to its base amount before the shared heal routine.
     */
    private static void healAscension(
            ServerPlayer owner,
            ServerPlayer ally,
            float base,
            float missingShare) {
        WelveniaSkills.awakenedHeal(owner, ally, base * 1.10F, missingShare);
    }

    /**
     * The contact cue fires only when the ally's health actually rose, so full-health allies
     * produce no feedback.
     */
    private static void healNew(
            ServerPlayer player,
            State state,
            Cast cast,
            ServerPlayer ally,
            float base,
            float missingShare) {
        float before = ally.getHealth();
        healAscension(player, ally, base, missingShare);
        if (ally.getHealth() > before) {
            contactNew(player, state, cast, ally.position().add(0.0, 0.48, 0.0));
        }
    }

    /**
     * Gold action-bar prompt telling the player a recast is ready.
     */
    private static void recastNotice(ServerPlayer player, String key) {
        player.sendOverlayMessage(Component.translatable("message.welvenia.ascension." + key)
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Handles a second press of IRON_TETHER or GRAVITY_KNOT on the first matching, not yet recast
     * cast that is valid and between windup and lifetime. Returns true when the press is consumed,
     * false so cast proceeds normally.
     */
    private static boolean tryRecast(ServerPlayer player, WelveniaAscensionSpec spec) {
        if (spec != WelveniaAscensionSpec.IRON_TETHER
                && spec != WelveniaAscensionSpec.GRAVITY_KNOT) {
            return false;
        }
        State state = STATES.get(player);
        if (state == null || !current(player, state)) {
            return false;
        }
        long now = state.level.getGameTime();
        for (Cast cast : state.casts) {
            long age = now - cast.start;
            if (cast.spec != spec
                    || cast.recast
                    || !valid(player, cast)
                    || age < spec.windup()
                    || age >= spec.lifetime) {
                continue;
            }
            // Only a tethered, still valid target can be yanked; it takes 38. It is flung along
            // the look only when pushable and at least 0.7 blocks of open space lie ahead.
            // travelFrom and followAt then open a 10-tick window for collateral hits in followNew.
            if (spec == WelveniaAscensionSpec.IRON_TETHER) {
                LivingEntity target = cast.connected
                        ? liveTarget(player, cast.target, spec.reach + 1.0)
                        : null;
                if (target == null) {
                    continue;
                }
                cast.recast = true;
                cast.connected = false;
                Vec3 point = center(target);
                Vec3 toward = flat(player.getLookAngle());
                cue(state, cast, -2, cast.from, cast.to);
                boolean fling = pushableEnemy(target)
                        && clip(player, point, point.add(toward)).distanceToSqr(point) > 0.49;
                if (hitNew(player, state, cast, target, 38.0F, false) && fling && target.isAlive()) {
                    pushAlong(player, target, toward, 1.08);
                    cast.travelFrom = point;
                    cast.followAt = now + 10;
                }
                cue(
                        state,
                        cast,
                        1,
                        point,
                        clip(player, point, point.add(toward.scale(3.4))));
                sound(player, point, SoundEvents.CHAIN_BREAK, 0.59F, 0.80F);
                player.swing(InteractionHand.MAIN_HAND, true);
                return true;
            }

            // GRAVITY_KNOT can only be recast before its third scheduled phase.
            if (age >= spec.tick(2)) {
                continue;
            }
            // Skips the remaining phases and schedules a detonation 6 ticks later. Its damage
            // grows with age past 11, capped at +12 and truncated: at age 20 it is 42 + (int)4.95
            // = 46, at age 33 or later 54.
            cast.recast = true;
            cast.phase = spec.count();
            cast.followAt = now + 6;
            cast.reward = 42 + (int) Math.min(12.0, Math.max(0L, age - 11) * 0.55);
            cue(state, cast, -2, cast.from, cast.to);
            cue(state, cast, 7, cast.from, cast.from);
            sound(player, cast.from, SoundEvents.AMETHYST_BLOCK_CHIME, 0.44F, 0.71F);
            return true;
        }
        return false;
    }

    /**
     * Per-tick logic for added specs, run after the scheduled phases on the same tick.
     */
    private static void followNew(ServerPlayer player, State state, Cast cast, int age) {
        long now = state.level.getGameTime();
        if (cast.spec == WelveniaAscensionSpec.SNARE_MINE) {
            trySnare(player, state, cast, age);
        }
        if (cast.spec == WelveniaAscensionSpec.BRIAR_RAMPART
                && age >= cast.spec.windup()
                && age % 3 == 0) {
            strikeBriar(player, state, cast);
        }

        if (cast.spec == WelveniaAscensionSpec.IRON_TETHER) {
            // Every 7 ticks after windup the tether cue is refreshed; a target that no longer
            // qualifies breaks the link, which disables the recast.
            if (cast.connected && age >= cast.spec.windup() && (age - cast.spec.windup()) % 7 == 0) {
                LivingEntity target = liveTarget(player, cast.target, cast.spec.reach + 1.0);
                if (target != null) {
                    cue(state, cast, 6, player.getEyePosition(), center(target));
                } else {
                    cast.connected = false;
                }
            }

            // Enemies along the flung target's path take collateral hits.
            if (cast.travelFrom != null
                    && now <= cast.followAt
                    && state.level.getEntity(cast.target) instanceof LivingEntity target
                    && enemy(player, target)
                    && player.distanceToSqr(target) <= 20.0 * 20.0) {
                // Enemies along the path the flung target covered since last tick take 21 each, at
                // most three distinct ones per cast. A jump over 2.5 blocks in one tick ends the
                // tracking.
                Vec3 point = center(target);
                double traveled = point.distanceToSqr(cast.travelFrom);
                if (traveled >= 0.02 && traveled <= 2.5 * 2.5) {
                    for (LivingEntity enemy : line(player, cast.travelFrom, point, 0.62, 5)) {
                        if (enemy != target && cast.hits.size() < 3 && cast.hits.add(enemy.getUUID())) {
                            hitNew(player, state, cast, enemy, 21.0F, false);
                        }
                    }
                }
                cast.travelFrom = traveled > 2.5 * 2.5 ? null : point;
            }
            return;
        }

        // Fires once: followAt drops to 0 so later ticks skip it. tick then removes the cast after
        // lifetime because now is past followAt.
        if (cast.spec == WelveniaAscensionSpec.GRAVITY_KNOT
                && cast.recast
                && cast.followAt > 0
                && now >= cast.followAt) {
            cast.followAt = 0;
            for (LivingEntity enemy : area(player, cast.from, 4.25)) {
                hitNew(player, state, cast, enemy, cast.reward, true);
            }
            cue(state, cast, 3, cast.from, cast.from);
            sound(player, cast.from, SoundEvents.AMETHYST_BLOCK_BREAK, 0.63F, 0.68F);
        }
    }

    /**
     * Called every third tick after windup. The wall segment is re-clipped outward from its
     * midpoint each time, and each enemy is hit only once, up to 12 per rampart.
     */
    private static void strikeBriar(ServerPlayer player, State state, Cast cast) {
        Vec3 midpoint = cast.from.lerp(cast.to, 0.5);
        for (LivingEntity target : line(
                player,
                clip(player, midpoint, cast.from),
                clip(player, midpoint, cast.to),
                0.53,
                8)) {
            if (cast.hits.size() >= 12 || !cast.hits.add(target.getUUID())) {
                continue;
            }
            if (hitNew(player, state, cast, target, 44.0F, true)) {
                slow(player, target, 58, 1);
                Vec3 point = target.position();
                cue(state, cast, 1, point, point.add(0.0, 1.2, 0.0));
            }
        }
    }

    /**
     * Checks every other tick after windup until the first trigger. The wire is only 0.18 thick
     * and centred 0.38 above the ground; the first enemy touching it becomes the blast centre for
     * a 1.82-radius burst.
     */
    private static void trySnare(ServerPlayer player, State state, Cast cast, int age) {
        if (age < cast.spec.windup() || cast.connected || age % 2 != 0) {
            return;
        }
        Vec3 start = cast.from.add(0.0, 0.38, 0.0);
        Vec3 span = cast.to.subtract(cast.from);
        List<LivingEntity> found = line(
                player,
                clip(player, start, start.subtract(span)),
                clip(player, start, start.add(span)),
                0.18,
                1);
        if (found.isEmpty()) {
            return;
        }

        cast.connected = true;
        cue(state, cast, -2, cast.from, cast.to);
        Vec3 blast = found.getFirst().position();
        for (LivingEntity enemy : area(player, blast, 1.82)) {
            if (hitNew(player, state, cast, enemy, 38.0F, false)) {
                slow(player, enemy, 61, 2);
            }
        }
        cue(state, cast, 1, blast, blast);
        sound(player, blast, SoundEvents.CHAIN_BREAK, 0.58F, 1.19F);
    }

    /**
     * Phase logic for specs flagged addedIn258. Hits go through hitNew for contact feedback, and
     * the shared cue and sound at the end use a lower base pitch than perform.
     */
    private static void performNewActive(
            ServerPlayer player,
            State state,
            Cast cast,
            int sequence) {
        WelveniaAscensionSpec spec = cast.spec;
        Vec3 from = cast.from;
        Vec3 to = cast.to;
        switch (spec) {
            // Strikes along the travelled path, from the landing point back to the start.
            case SOUL_DASH -> {
                from = cast.to.add(0.0, 0.83, 0.0);
                to = cast.from.add(0.0, 0.83, 0.0);
                for (LivingEntity enemy : line(player, from, to, 0.9, 6)) {
                    hitNew(player, state, cast, enemy, 44.0F, true);
                }
            }
            // Phase 0 stores a heal equal to 40 percent of the health actually removed, capped at
            // 20 and at 22 percent of the caster's max health. With 40 max health and 30 removed:
            // min(8.8, 12) = 8.8. Phase 1 pays it out once and zeroes it.
            case SOUL_TRADE -> {
                if (sequence == 0) {
                    LivingEntity target = liveTarget(player, cast.target, spec.reach + 0.5);
                    if (target == null) {
                        return;
                    }
                    from = player.getEyePosition();
                    to = center(target);
                    float before = target.getHealth();
                    if (hitNew(player, state, cast, target, 58.0F, true)) {
                        cast.reward = Math.min(
                                Math.min(20.0F, player.getMaxHealth() * 0.22F),
                                (before - target.getHealth()) * 0.40F);
                        cast.linkFrom = to;
                    }
                } else {
                    if (cast.reward <= 0.0F) {
                        return;
                    }
                    from = cast.linkFrom;
                    to = player.position().add(0.0, 0.69, 0.0);
                    float before = player.getHealth();
                    player.heal(cast.reward);
                    cast.reward = 0.0F;
                    if (player.getHealth() > before) {
                        contactNew(
                                player,
                                state,
                                cast,
                                player.position().add(0.0, 0.54, 0.0));
                    }
                }
            }
            // Branch enemies are chosen before the main hit: up to three within 5 blocks of the
            // target and visible from it. Phase n hits branch n-1 for 18 if it is still an enemy
            // within about 6.2 blocks (38 squared) of the link point and visible, and re-applies
            // the captured element.
            case ELEMENT_RELAY -> {
                if (sequence == 0) {
                    LivingEntity target = liveTarget(player, cast.target, spec.reach + 1.0);
                    if (target == null) {
                        return;
                    }
                    from = player.getEyePosition();
                    to = center(target);
                    List<LivingEntity> branches = area(player, target.position(), 5.0)
                            .stream()
                            .filter(enemy -> enemy != target && visible(player, center(target), enemy))
                            .limit(3)
                            .toList();
                    if (hitNew(player, state, cast, target, 28.0F, true)) {
                        cast.branchTargets = branches.stream().map(Entity::getUUID).toList();
                        cast.linkFrom = to;
                    }
                } else if (sequence <= cast.branchTargets.size()
                        && state.level.getEntity(cast.branchTargets.get(sequence - 1))
                                instanceof LivingEntity target
                        && enemy(player, target)
                        && target.distanceToSqr(cast.linkFrom) <= 38.0
                        && visible(player, cast.linkFrom, target)) {
                    from = cast.linkFrom;
                    to = center(target);
                    if (hitNew(player, state, cast, target, 18.0F, true) && cast.variant > 0) {
                        elementalHit(player, target, cast.variant);
                    }
                } else {
                    return;
                }
            }
            // The soldier list is rebuilt at phase 0, so it may differ from the one checked when
            // casting. Phase n fires from soldier n, dealing 34 on the first shot and 23 after,
            // and a phase whose soldier is gone does nothing.
            case WRAITH_VOLLEY -> {
                LivingEntity target = liveTarget(player, cast.target, spec.reach + 1.0);
                if (target == null) {
                    return;
                }
                if (sequence == 0) {
                    cast.branchTargets = volleySoldiers(player, target)
                            .stream()
                            .map(Entity::getUUID)
                            .toList();
                }
                if (sequence >= cast.branchTargets.size()) {
                    return;
                }
                if (!(state.level.getEntity(cast.branchTargets.get(sequence)) instanceof Mob soldier)
                        || !soldier.isAlive()
                        || !WelveniaSkills.isActiveNecromancerSoldier(player, soldier)
                        || soldier.distanceToSqr(target) > 19.0 * 19.0
                        || !visible(player, soldier.getEyePosition(), target)) {
                    return;
                }
                from = soldier.getEyePosition();
                to = center(target);
                hitNew(player, state, cast, target, sequence == 0 ? 34.0F : 23.0F, true);
            }
            // Only phase 0 sets connected; later phases deal 42 after a landed opener or 20
            // otherwise.
            case HAWK_TRACE -> {
                LivingEntity target = liveTarget(player, cast.target, spec.reach);
                if (target == null) {
                    return;
                }
                from = player.getEyePosition();
                to = center(target);
                boolean hit = hitNew(
                        player,
                        state,
                        cast,
                        target,
                        sequence == 0 ? 30.0F : cast.connected ? 42.0F : 20.0F,
                        false);
                if (sequence == 0) {
                    cast.connected = hit;
                }
            }
            // The follow-up strike needs the opener to land from the target's flank or rear (dot
            // at most -0.22).
            case SIDELONG_FANG -> {
                LivingEntity target = liveTarget(player, cast.target, spec.reach);
                if (target == null || sequence == 1 && !cast.connected) {
                    return;
                }
                from = player.getEyePosition();
                to = center(target);
                boolean flank = flank(player, target, -0.22);
                boolean hit = hitNew(
                        player,
                        state,
                        cast,
                        target,
                        sequence == 0 ? 34.0F : 18.0F,
                        false);
                if (sequence == 0) {
                    cast.connected = flank && hit;
                }
            }
            // Phases 0 and 1 hit lightly and pull enemies toward the knot; phase 2 hits for 38
            // without pulling. The ready prompt appears after phase 0, matching the recast window
            // before phase 2.
            case GRAVITY_KNOT -> {
                for (LivingEntity enemy : area(player, from, 4.25)) {
                    if (hitNew(player, state, cast, enemy, sequence == 2 ? 38.0F : 16.0F, true)
                            && sequence != 2) {
                        drawIn(player, enemy, from, 0.52);
                    }
                }
                if (sequence == 0) {
                    recastNotice(player, "gravity_ready");
                }
            }
            // A landed hit draws the target toward the player and arms the tether recast.
            case IRON_TETHER -> {
                LivingEntity target = liveTarget(player, cast.target, spec.reach + 0.4);
                if (target == null) {
                    return;
                }
                from = player.getEyePosition();
                to = center(target);
                if (hitNew(player, state, cast, target, 30.0F, false) && target.isAlive()) {
                    drawIn(player, target, player.position(), 0.91);
                    cast.connected = true;
                    recastNotice(player, "tether_ready");
                }
            }
            // The nearest target hit gets mark variant 2 and, with two or more targets, the
            // farthest gets variant 3; middle targets get no mark.
            case AURORA_LANCE -> {
                to = clip(player, from, to);
                List<LivingEntity> targets = line(player, from, to, 0.58, 5);
                for (int i = 0; i < targets.size(); i++) {
                    LivingEntity target = targets.get(i);
                    if (hitNew(player, state, cast, target, i == 0 ? 60.0F : 48.0F, true)) {
                        if (i == 0) {
                            elementalHit(player, target, 2);
                        } else if (i == targets.size() - 1) {
                            elementalHit(player, target, 3);
                        }
                    }
                }
            }
            // Each phase rotates the aim by (sequence - 1) * 0.22 radians, so phases 0, 1 and 2
            // fan out to the left, centre and right. hits keeps any enemy from being struck by
            // more than one bolt.
            case TRIDENT_VOLLEY -> {
                to = clip(player, from, from.add(cast.aim.yRot((sequence - 1) * 0.22F).scale(spec.reach)));
                for (LivingEntity enemy : line(player, from, to, 0.45, 3)) {
                    if (cast.hits.add(enemy.getUUID())) {
                        hitNew(player, state, cast, enemy, 40.0F, false);
                    }
                }
            }
            // Damages enemies along the lance and heals eligible allies near the cast origin whose
            // box, inflated by 0.74, the lance touches.
            case DAYBREAK_LANCE -> {
                Vec3 end = clip(player, from, to);
                for (LivingEntity enemy : line(player, from, end, 0.63, 6)) {
                    hitNew(player, state, cast, enemy, 36.0F, true);
                }
                for (ServerPlayer ally : allies(player, cast.ownerAt, spec.reach)) {
                    AABB box = ally.getBoundingBox().inflate(0.74);
                    if (!box.contains(from) && !box.clip(from, end).isPresent()) {
                        continue;
                    }
                    healNew(player, state, cast, ally, 17.0F, ally.getMaxHealth() * 0.22F);
                }
                to = end;
            }
            // Heals the weakest eligible ally in 5.2 blocks, caster included, and restores 8 MP
            // capped at their maximum.
            case LIFE_ANCHOR -> {
                ServerPlayer ally = weakest(player, from, 5.2, false);
                if (ally != null) {
                    healNew(player, state, cast, ally, 18.0F, ally.getMaxHealth() * 0.23F);
                    Welvenia.setCurrentMp(
                            ally,
                            Math.min(Welvenia.getMaxMp(ally), Welvenia.getCurrentMp(ally) + 8));
                    to = center(ally);
                }
            }
            // Phase 0 strikes the nearest enemy and records it; later phases deal 36 to that enemy
            // and 26 to the rest.
            case GRAVE_LANTERN -> {
                List<LivingEntity> enemies = area(player, from, sequence == 0 ? 3.5 : 4.6);
                if (sequence == 0) {
                    if (!enemies.isEmpty()
                            && hitNew(player, state, cast, enemies.getFirst(), 24.0F, true)) {
                        cast.hits.add(enemies.getFirst().getUUID());
                        to = center(enemies.getFirst());
                    }
                } else {
                    for (LivingEntity enemy : enemies) {
                        hitNew(
                                player,
                                state,
                                cast,
                                enemy,
                                cast.hits.contains(enemy.getUUID()) ? 36.0F : 26.0F,
                                true);
                    }
                }
            }
            // Each counted kill adds 13, so the blast ranges from 46 to 72 with two fuel.
            case OSSUARY_RITE -> {
                for (LivingEntity enemy : area(player, from, 4.85)) {
                    hitNew(player, state, cast, enemy, 46 + 13 * cast.fuel, true);
                }
                if (cast.fuel > 0) {
                    cue(state, cast, 2, from, to);
                }
            }
            // Any hit restores exactly one soul per phase, however many enemies are struck.
            case CINDER_HARVEST -> {
                boolean struck = false;
                for (LivingEntity enemy : area(player, from, sequence == 0 ? 2.65 : 3.6)) {
                    struck |= hitNew(
                            player,
                            state,
                            cast,
                            enemy,
                            20.0F,
                            true);
                }
                if (struck) {
                    WelveniaSkills.reaperRestoreSouls(player, 1);
                    cue(state, cast, 7, from, player.position().add(0.0, 0.65, 0.0));
                }
            }
            // Their effects run from followNew; phases only send the shared cue and sound.
            case SNARE_MINE, BRIAR_RAMPART -> {
            }
            // Landed hits weaken enemies and push them outward from the centre; eligible allies in
            // range gain Speed.
            case RALLY_CRY -> {
                for (LivingEntity enemy : area(player, from, spec.reach)) {
                    if (hitNew(player, state, cast, enemy, 22.0F, false) && enemy.isAlive()) {
                        enemy.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 65, 0), player);
                        pushAlong(player, enemy, enemy.position().subtract(from), 0.44);
                    }
                }
                for (ServerPlayer ally : allies(player, from, spec.reach)) {
                    ally.addEffect(new MobEffectInstance(MobEffects.SPEED, 55, 0), player);
                }
            }
            // The first two phases pulse around the player's current position; later phases sweep
            // a 6.8-block horizontal line ahead.
            case CANOPY_SPIRAL -> {
                if (sequence < 2) {
                    from = to = player.position();
                    for (LivingEntity enemy : area(player, from, spec.reach)) {
                        hitNew(player, state, cast, enemy, 17.0F, true);
                    }
                } else {
                    from = player.position().add(0.0, 0.70, 0.0);
                    to = clip(player, from, from.add(flat(player.getLookAngle()).scale(6.8)));
                    for (LivingEntity enemy : line(player, from, to, 1.24, 6)) {
                        hitNew(player, state, cast, enemy, 30.0F, true);
                    }
                }
            }
            // Heals the caster for 30 percent of total health drained and the weakest other ally
            // for 20 percent, each capped. With 50 drained the caster gets min(18, 16% of max, 15)
            // and the ally min(12, 14% of max, 10).
            case SAP_SIPHON -> {
                float drained = 0.0F;
                for (LivingEntity enemy : area(player, from, 3.5)) {
                    float before = enemy.getHealth();
                    if (hitNew(player, state, cast, enemy, 28.0F, true)) {
                        drained += before - enemy.getHealth();
                    }
                }
                if (drained > 0.0F) {
                    player.heal(Math.min(
                            Math.min(18.0F, player.getMaxHealth() * 0.16F),
                            drained * 0.30F));
                    to = player.position().add(0.0, 0.6, 0.0);
                    ServerPlayer ally = weakest(player, from, 5.5, true);
                    if (ally != null) {
                        ally.heal(Math.min(
                                Math.min(12.0F, ally.getMaxHealth() * 0.14F),
                                drained * 0.20F));
                        cue(state, cast, 2, from, ally.position().add(0.0, 0.65, 0.0));
                    }
                }
            }
            // Phase 0 picks the nearest hurt ally crossing the aim ray, falling back to the
            // caster. Later phases need a hurt, unvisited ally within 8 blocks of the previous
            // link and visible from it. Heals are 18, then 17, 15 and so on (19 - 2 * sequence).
            case SILVER_RELAY -> {
                Vec3 start = cast.linkFrom == null ? player.getEyePosition() : cast.linkFrom;
                List<ServerPlayer> allies = allies(player, cast.ownerAt, spec.reach);
                // The first link follows the aim; later links jump to the most wounded ally nearby.
                ServerPlayer ally = sequence == 0
                        ? allies.stream()
                                .filter(candidate -> candidate != player
                                        && candidate.getHealth() < candidate.getMaxHealth()
                                        && candidate.getBoundingBox()
                                                .inflate(0.65)
                                                .clip(start, start.add(cast.aim.scale(spec.reach)))
                                                .isPresent())
                                .min(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(player)))
                                .orElse(player)
                        : allies.stream()
                                .filter(candidate -> !cast.hits.contains(candidate.getUUID())
                                        && candidate.getHealth() < candidate.getMaxHealth()
                                        && start.distanceToSqr(center(candidate)) <= 8.0 * 8.0
                                        && visible(player, start, candidate))
                                .min(Comparator.comparingDouble(
                                        candidate -> candidate.getHealth() / candidate.getMaxHealth()))
                                .orElse(null);
                if (ally == null) {
                    return;
                }
                cast.hits.add(ally.getUUID());
                from = start;
                to = center(ally);
                cast.linkFrom = to;
                healNew(
                        player,
                        state,
                        cast,
                        ally,
                        sequence == 0 ? 18.0F : 19.0F - sequence * 2.0F,
                        ally.getMaxHealth() * 0.22F);
            }
            // Two crossed slashes at about 45 degrees either side of the cast aim, each up to 7.3
            // blocks through a point 0.78 above the knot; each enemy is hit once.
            case NIGHT_KNOT -> {
                Vec3 plant = from.add(0.0, 0.78, 0.0);
                Vec3 side = flat(cast.aim).yRot(sequence == 0 ? -0.785F : 0.785F);
                from = clip(player, plant, plant.subtract(side.scale(3.65)));
                to = clip(player, plant, plant.add(side.scale(3.65)));
                for (LivingEntity enemy : line(player, from, to, 0.88, 7)) {
                    if (cast.hits.add(enemy.getUUID())
                            && hitNew(player, state, cast, enemy, 48.0F, false)) {
                        slow(player, enemy, 63, 1);
                    }
                }
            }
            // Even phases angle 0.21 radians one way and odd phases the other. Phases 0 and 1
            // cover the first 54 percent of the line, later phases run from 48 percent to the end,
            // and each enemy is hit once.
            case TWIN_FAULT -> {
                Vec3 direction = flat(cast.aim);
                Vec3 second = clip(
                        player,
                        from,
                        from.add(direction.yRot(sequence % 2 == 0 ? -0.21F : 0.21F).scale(spec.reach)));
                from = sequence < 2 ? from : from.lerp(second, 0.48);
                to = sequence < 2 ? from.lerp(second, 0.54) : second;
                for (LivingEntity enemy : line(player, from, to, 0.91, 7)) {
                    if (cast.hits.add(enemy.getUUID())) {
                        hitNew(player, state, cast, enemy, 44.0F, false);
                    }
                }
            }
            // Phase 0 throws outward and stores where the edge stopped; later phases fly back from
            // there toward the player's current position, so moving changes the return line.
            case RETURNING_EDGE -> {
                if (sequence == 0) {
                    to = clip(player, from, to);
                    cast.travelFrom = to;
                } else {
                    if (cast.travelFrom == null) {
                        return;
                    }
                    from = cast.travelFrom;
                    to = clip(player, from, player.position().add(0.0, 0.78, 0.0));
                }
                for (LivingEntity enemy : line(player, from, to, 0.66, 4)) {
                    hitNew(player, state, cast, enemy, 23.0F, false);
                }
            }
            default -> {
                return;
            }
        }
        cue(state, cast, sequence, from, to);
        sound(
                player,
                from,
                switch (spec.skill.getJob()) {
                    case WARRIOR -> SoundEvents.PLAYER_ATTACK_SWEEP;
                    case ROGUE -> SoundEvents.PLAYER_ATTACK_SWEEP;
                    case ARCHER -> SoundEvents.ARROW_SHOOT;
                    case DRUID -> SoundEvents.ROOTED_DIRT_BREAK;
                    case MAGE, HEALER -> SoundEvents.AMETHYST_BLOCK_HIT;
                    case NECROMANCER, SOUL_REAPER -> SoundEvents.SOUL_ESCAPE.value();
                    default -> SoundEvents.PLAYER_ATTACK_SWEEP;
                },
                0.37F,
                0.84F + sequence * 0.15F);
    }

    /**
     * A kill by the player of a non-soldier Enemy in the same level fuels every matching
     * OSSUARY_RITE that has not run its first phase. The kill must be within 4.85 blocks
     * horizontally and 2.8 vertically of the rite and visible from it, and fuel stops at 2.
     */
    private static void chargeRite(LivingDeathEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)
                || !(event.getEntity() instanceof Enemy)
                || WelveniaSkills.isNecromancerSoldier(event.getEntity())) {
            return;
        }
        State state = STATES.get(player);
        if (state == null || !current(player, state) || event.getEntity().level() != state.level) {
            return;
        }
        for (Cast cast : state.casts) {
            if (cast.spec != WelveniaAscensionSpec.OSSUARY_RITE
                    || cast.fuel >= 2
                    || cast.phase != 0
                    || !valid(player, cast)) {
                continue;
            }
            Vec3 offset = event.getEntity().position().subtract(cast.from);
            if (Math.abs(offset.y) <= 2.8
                    && offset.horizontalDistanceSqr() <= 4.85 * 4.85
                    && visible(player, cast.from.add(0.0, 0.9, 0.0), event.getEntity())) {
                cast.fuel++;
                cue(state, cast, 7, event.getEntity().position(), cast.from);
            }
        }
    }

    /**
     * Runs at lowest priority so it scales the amount left after other handlers. Execution damage
     * and damage that bypasses effects or invulnerability are never reduced.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void guard(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getAmount() <= 0.0F) {
            return;
        }
        State state = STATES.get(player);
        if (state == null || !current(player, state)) {
            return;
        }

        DamageSource source = event.getSource();
        if (source.is(WelveniaLucerinaTrial.EXECUTION_DAMAGE)
                || source.is(DamageTypeTags.BYPASSES_EFFECTS)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }

        boolean projectile = source.is(DamageTypeTags.IS_PROJECTILE);
        boolean enemy = source.getEntity() instanceof LivingEntity attacker
                && enemy(player, attacker);
        long now = state.level.getGameTime();
        // The first active guarding cast absorbs the hit and spends a charge.
        for (Cast cast : state.casts) {
            if (cast.charges <= 0
                    || now >= cast.start + cast.spec.lifetime
                    || !valid(player, cast)) {
                continue;
            }
            float multiplier = switch (cast.spec) {
                case SOUL_MANTLE -> enemy ? 0.55F : 1.0F;
                case REFRACTION_VEIL -> projectile ? 0.35F : 1.0F;
                case IRON_REPRISAL -> enemy
                        && !projectile
                        && source.getEntity() == source.getDirectEntity() ? 0.50F : 1.0F;
                case BARK_OATH -> enemy ? 0.66F : 1.0F;
                default -> 1.0F;
            };
            if (multiplier >= 1.0F) {
                continue;
            }

            event.setAmount(event.getAmount() * multiplier);
            cast.charges--;
            Vec3 point = player.position();
            // The last charge sends the end cue; the cast itself stays until tick removes it.
            if (cast.charges == 0) {
                cue(state, cast, -2, cast.from, cast.to);
            }
            // Both multipliers for these specs require an enemy attacker, so the source entity is
            // present. The counterstrike is queued for the next tick rather than dealt inside this
            // damage event.
            if (cast.spec == WelveniaAscensionSpec.IRON_REPRISAL
                    || cast.spec == WelveniaAscensionSpec.BARK_OATH) {
                cast.response = source.getEntity().getUUID();
                cast.responseAt = now + 1;
            } else {
                cue(state, cast, cast.charges, point, point);
                if (cast.spec == WelveniaAscensionSpec.SOUL_MANTLE) {
                    player.addEffect(new MobEffectInstance(MobEffects.SPEED, 45, 0), player);
                }
            }
            sound(player, point, SoundEvents.SHIELD_BLOCK.value(), 0.40F, 1.28F);
            return;
        }
    }

    /**
     * Drives every running cast once per player tick. Expired marks are purged first, then each
     * cast is ended, retired or advanced.
     */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        State state = STATES.get(player);
        if (state == null) {
            return;
        }
        if (!current(player, state)) {
            clear(player);
            return;
        }

        long now = state.level.getGameTime();
        state.marks.values().removeIf(stamp -> now >= stamp.expires);
        // Iterates a copy because removals here and inside progress change the live list.
        for (Cast cast : List.copyOf(state.casts)) {
            long age = now - cast.start;
            // Invalid casts, or ones with a start in the future, end early with a -2 cue. Casts
            // past lifetime are dropped quietly once no counterstrike is pending and any follow-up
            // window has passed.
            if (!valid(player, cast) || age < 0) {
                state.casts.remove(cast);
                cue(state, cast, -2, cast.from, cast.to);
            } else if (age >= cast.spec.lifetime
                    && cast.response == null
                    && now >= cast.followAt) {
                state.casts.remove(cast);
            } else {
                progress(player, state, cast, (int) age);
            }
            // Stops if processing cleared or replaced this player's state, so later casts of a
            // discarded state never run.
            if (STATES.get(player) != state) {
                return;
            }
        }
        // Removing an empty state keeps STATES limited to players with live marks or casts.
        if (state.marks.isEmpty() && state.casts.isEmpty()) {
            STATES.remove(player);
        }
    }

    /**
     * Drops the player's state and sends an end cue for every cast still stored.
     */
    private static void clear(ServerPlayer player) {
        State state = STATES.remove(player);
        if (state == null) {
            return;
        }
        for (Cast cast : state.casts) {
            cue(state, cast, -2, cast.from, cast.to);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    /**
     * Lowest priority and the cancel check ensure only deaths that really happen count. A player's
     * death clears their casts; any other death may fuel rites.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.isCanceled()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        } else {
            chargeRite(event);
        }
    }

    /**
     * Discards every state belonging to the stopping server without sending cues.
     */
    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        STATES.keySet().removeIf(player -> player.level().getServer() == event.getServer());
    }

    private WelveniaAscension() {
    }
}
