/*
 * Runs six awakened-weapon active abilities on the server, one per index of ALL. activate checks
 * the held weapon, target and cost, deducts MP, stores absolute cooldown end times in the player's
 * persistent data and starts a Cast inside the player's State. The server tick then ages that
 * Cast, calls execute for each tick from the windup up to the lifetime, and sends a meter every 4
 * ticks. States live per server and per player UUID and are cancelled on weapon change, logout or
 * server stop. The event handlers screen tagged bow arrows, and cloning carries cooldowns to the
 * new player entity.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaAwakenedActives {
    /**
     * Times are in ticks. execute runs for cast ages windup through lifetime-1, so its local tick
     * spans lifetime-windup values; for example, 68-8 gives local 0..59 for the Letheia staff,
     * which matches its local==59 finale.
     */
    public record Ability(String id, int mp, int cooldown, int windup, int lifetime) {}

    /**
     * The list index is the kind. execute and activate branch on literal kinds 0 to 5, and allowed
     * uses the same index into WelveniaAwakenedWeapons.ENTRIES, so reordering this list changes
     * which weapon gets which behaviour.
     */
    public static final List<Ability> ALL = List.of(
            new Ability("awakened_lucerina_dagger", 12, 240, 4, 16),
            new Ability("awakened_letheia_staff", 20, 360, 8, 68),
            new Ability("awakened_grimos_blade", 18, 320, 12, 18),
            new Ability("awakened_belgras_bow", 16, 280, 10, 35),
            new Ability("awakened_prayer_staff", 24, 440, 10, 90),
            new Ability("awakened_pride_bow", 30, 600, 18, 58));

    /**
     * Each ability's cooldown is stored under PREFIX plus its id as the absolute game time when it
     * ends, not as a countdown.
     */
    static final String PREFIX = "welvenia_awakened_active_";
    /**
     * GLOBAL holds the end of a shared 12-tick lockout written by every successful activation, so
     * no other ability can start right after one.
     */
    static final String GLOBAL = PREFIX + "recovery";
    /**
     * Persistent-data tag for bow arrows; the Started, X, Y and Z suffixes hold spawn time and
     * spawn position for expired.
     */
    static final String ARROW = "WelveniaActiveOath";
    /**
     * Keyed weakly by server instance so an unreferenced server can be collected, though stopped
     * also removes its entry explicitly.
     */
    private static final Map<MinecraftServer, Map<UUID, State>> SERVERS = new WeakHashMap<>();
    /**
     * Holds players whose damage call is in progress; damage removes them in a finally block, so a
     * throw cannot leave a player marked.
     */
    private static final Set<UUID> EMITTING = new HashSet<>();

    /**
     * One per player holding an awakened weapon. weapon is compared by reference, so a different
     * stack instance counts as a new State.
     */
    private static final class State {
        final ItemStack weapon; final ServerLevel level; final UUID owner; final int kind;
        /**
         * request and notice start at -100 so the first activate and the first tell pass their 4-
         * and 20-tick throttles.
         */
        Cast cast; final List<Arrow> arrows = new ArrayList<>(); long request = -100L; long notice = -100L;

        State(ServerPlayer player, int kind) {
            weapon = player.getMainHandItem(); level = player.level(); owner = player.getUUID(); this.kind = kind;
        }
    }

    /**
     * Data for one activation. bound gathers the UUIDs already hit so most abilities strike each
     * target once and cap their target count. end, travelled and finished serve the Pride beam,
     * while drained and finished also serve Grimos.
     */
    private static final class Cast {
        final long started; final Vec3 center; final Vec3 direction; final UUID target; final Set<UUID> bound = new HashSet<>();
        Vec3 end; double travelled; float drained; boolean finished;

        Cast(long started, Vec3 center, Vec3 direction, LivingEntity target) {
            this.started = started; this.center = center; this.direction = direction; this.target = target == null ? null : target.getUUID();
        }
    }

    /**
     * Linear scan over ALL; returns -1 for any stack that is not one of the six weapons.
     */
    public static int kind(ItemStack stack) {
        for (int i = 0; i < ALL.size(); i++) if (stack.is(WelveniaAwakenedWeapons.item(ALL.get(i).id))) return i;
        return -1;
    }

    static boolean emitting(ServerPlayer player) {
        return EMITTING.contains(player.getUUID());
    }

    /**
     * Uses overworld game time as the single clock, so stored cooldown end times compare the same
     * way in every dimension.
     */
    private static long now(ServerPlayer player) {
        return player.level().getServer().overworld().getGameTime();
    }

    private static Map<UUID, State> states(MinecraftServer server) {
        return SERVERS.computeIfAbsent(server, ignored -> new HashMap<>());
    }

    /**
     * Remaining ticks, clamped to 0..cooldown. For example, an end time of 1240 at time 1000 gives
     * 240, a past end time gives 0, and an out-of-range kind gives 0.
     */
    public static int cooldown(ServerPlayer player, int kind) {
        if (kind < 0 || kind >= ALL.size()) return 0;
        return Math.clamp(player.getPersistentData()
                .getLongOr(PREFIX + ALL.get(kind).id, 0L) - now(player), 0, ALL.get(kind).cooldown);
    }

    /**
     * The level requirement comes from WelveniaAwakenedWeapons.ENTRIES at the same index as ALL,
     * so the two lists must stay aligned.
     */
    private static boolean allowed(ServerPlayer player) {
        int kind = kind(player.getMainHandItem());
        return kind >= 0 && player.isAlive() && !player.isSpectator() && !player.isSleeping()
                && !player.isPassenger() && WelveniaChapters.unlocked(player)
                && Welvenia.getLevel(player) >= WelveniaAwakenedWeapons.ENTRIES.get(kind).equipment().level();
    }

    /**
     * Only Enemy-type mobs qualify. Alliance is checked in both directions, and necromancer
     * soldiers are excluded.
     */
    static boolean enemy(ServerPlayer player, LivingEntity target) {
        return target != player && target.isAlive() && target instanceof Enemy
                && !player.isAlliedTo(target) && !target.isAlliedTo(player)
                && !WelveniaSkills.isNecromancerSoldier(target);
    }

    /**
     * A ray from eye to the target's box center, using block colliders and ignoring fluids; MISS
     * means nothing solid lies between them.
     */
    private static boolean visible(ServerLevel level, Vec3 eye, LivingEntity target, ServerPlayer player) {
        return level.clip(new ClipContext(eye, target.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
    }

    /**
     * The box from eye to range end, grown by 1.2, is only a broad filter. A target must also be
     * within range, visible, and have its box, grown by 0.65, crossed by the look ray. The nearest
     * such target wins, and the method returns null if there is none.
     */
    private static LivingEntity aimed(ServerPlayer player, double range) {
        Vec3 start = player.getEyePosition(); Vec3 end = start.add(player.getLookAngle().scale(range));
        return player.level().getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(1.2),
                target -> enemy(player, target) && player.distanceToSqr(target) <= range * range
                        && visible(player.level(), start, target, player)
                        && target.getBoundingBox().inflate(0.65).clip(start, end).isPresent()).stream()
                .min(java.util.Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
    }

    /**
     * Searches from 1 below to 3 above the center. The distance test adds 1 to the squared radius,
     * so 3.5 accepts squared distance 13.25, about 3.64 blocks. Line of sight is taken from 1
     * block above the center, and at most the nearest 8 are returned.
     */
    private static List<LivingEntity> area(ServerPlayer player, Vec3 center, double radius) {
        return player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(center.add(-radius, -1, -radius), center.add(radius, 3, radius)), target ->
                        enemy(player, target) && target.position().distanceToSqr(center) <= radius * radius + 1
                                && visible(player.level(), center.add(0, 1, 0), target, player)).stream()
                .sorted(java.util.Comparator.comparingDouble(target -> target.position().distanceToSqr(center)))
                .limit(8).toList();
    }

    /**
     * Probes 3.45 blocks ahead with a downward ray from +1.25 to -1.5. Only the height of an
     * upward-facing surface found there is used; x and z stay at the caster. An unloaded chunk or
     * no floor keeps the original cast position.
     */
    private static Vec3 grimosOrigin(ServerPlayer player, Vec3 cast, Vec3 direction) {
        Vec3 origin = cast.add(direction.scale(3.45));
        if (!player.level().hasChunkAt(BlockPos.containing(origin))) return cast;
        BlockHitResult result = player.level().clip(new ClipContext(origin.add(0, 1.25, 0),
                origin.add(0, -1.5, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return result.getType() == HitResult.Type.BLOCK && result.getDirection() == Direction.UP
                ? new Vec3(cast.x, result.getLocation().y, cast.z) : cast;
    }

    /**
     * Shape and bounds come from WelveniaGrimosDevourCombat. Line of sight runs from 1.2 above the
     * center to the nearest point of each box, and results are sorted by that same distance.
     */
    private static List<LivingEntity> grimosTargets(ServerPlayer player, Vec3 center, Vec3 forward) {
        Vec3 eye = center.add(0, 1.2, 0);
        return player.level().getEntitiesOfClass(LivingEntity.class,
                WelveniaGrimosDevourCombat.bounds(center, forward), target -> enemy(player, target)
                        && WelveniaGrimosDevourCombat.intersects(center, forward, target.getBoundingBox())
                        && player.level().clip(new ClipContext(eye,
                                WelveniaGrimosDevourCombat.nearest(eye, target.getBoundingBox()),
                                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType()
                                == HitResult.Type.MISS)
                .stream().sorted(java.util.Comparator.comparingDouble(target ->
                        WelveniaGrimosDevourCombat.nearest(eye, target.getBoundingBox()).distanceToSqr(eye))).toList();
    }

    /**
     * Accepts a position only when its chunk is loaded and WelveniaChapterReturn.safe accepts it.
     */
    private static boolean safe(ServerPlayer player, Vec3 position) {
        return player.level().hasChunkAt(BlockPos.containing(position))
                && WelveniaChapterReturn.safe(player, player.level(), position);
    }

    /**
     * Samples every 0.30 blocks and excludes the start point; for example, 3 blocks gives 10
     * checks at fractions 0.1 through 1.0. A zero-length segment makes no checks and returns true.
     */
    private static boolean segment(ServerPlayer player, Vec3 from, Vec3 to) {
        int checks = (int) Math.ceil(from.distanceTo(to) / 0.30);
        for (int i = 1; i <= checks; i++) if (!safe(player, from.lerp(to, i / (double) checks))) return false;
        return true;
    }

    /**
     * The landing point is 1.5 blocks behind the target along its facing, where yaw gives forward
     * (-sin, 0, cos). It must be within 8.5 blocks, no more than 1.1 blocks higher or lower, and
     * pass the position check. A straight route is tried first, then a detour through a corner 1.8
     * blocks to either side of the target, capped at 11 blocks total. An empty list means no
     * route.
     */
    static List<Vec3> dashPath(ServerPlayer player, LivingEntity target) {
        double yaw = Math.toRadians(target.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 side = WelveniaWrathCombat.side(forward);
        Vec3 start = player.position(); Vec3 direct = target.position().subtract(forward.scale(1.5));
        if (start.distanceToSqr(direct) <= 8.5 * 8.5 && Math.abs(direct.y - start.y) <= 1.1
                && safe(player, direct)) {
            if (segment(player, start, direct)) return List.of(start, direct);
            for (int side2 : new int[]{-1, 1}) {
                Vec3 corner = target.position().add(side.scale(side2 * 1.8));
                if (start.distanceTo(corner) + corner.distanceTo(direct) <= 11
                        && segment(player, start, corner) && segment(player, corner, direct))
                    return List.of(start, corner, direct);
            }
        }
        return List.of();
    }

    /**
     * Reuses the stored State only for the same stack instance, level and kind. Otherwise the old
     * State is cancelled, which drops any cast and discards its arrows, before a new one replaces
     * it.
     */
    private static State state(ServerPlayer player, int kind) {
        Map<UUID, State> states = states(player.level().getServer());
        State value = states.get(player.getUUID());
        if (value == null || value.weapon != player.getMainHandItem() || value.level != player.level()
                || value.kind != kind) {
            if (value != null) cancel(value);
            value = new State(player, kind); states.put(player.getUUID(), value);
        }
        return value;
    }

    /**
     * Throttles overlay messages per State to one every 20 ticks; key is appended to
     * "active.welvenia.".
     */
    private static void tell(ServerPlayer player, State state, String key) {
        long now = now(player);
        if (now - state.notice < 20) return;
        state.notice = now; player.sendOverlayMessage(Component.translatable("active.welvenia." + key));
    }

    /**
     * Returns true only when a Cast starts. The order of checks decides which message the player
     * sees, and nothing is charged until every check has passed.
     */
    public static boolean activate(ServerPlayer player) {
        int kind = kind(player.getMainHandItem()); if (kind < 0) return false;
        State state = state(player, kind); long now = now(player);
        // Presses within 4 ticks are ignored silently. request is updated even when a later check
        // fails.
        if (now - state.request < 4) return false;
        state.request = now;
        if (!allowed(player)) { tell(player, state, "unavailable"); return false; }
        // Busy covers a running cast, item use, or the shared GLOBAL lockout.
        if (state.cast != null || player.isUsingItem() || player.getPersistentData().getLongOr(GLOBAL, 0L) > now) {
            tell(player, state, "busy"); return false;
        }
        if (cooldown(player, kind) > 0) { tell(player, state, "cooldown"); return false; }
        Ability ability = ALL.get(kind); if (Welvenia.getCurrentMp(player) < ability.mp) {
            tell(player, state, "mana"); return false;
        }
        // Kinds 3 and 4 keep the player's position as the center.
        LivingEntity target = null; Vec3 center = player.position();
        Vec3 lookHorizontal = WelveniaWrathCombat.horizontal(player.getLookAngle());
        // The dagger needs an aimed enemy within 7 blocks, the player on the ground, and a dash
        // route available now; execute plans the route again at strike time.
        if (kind == 0) {
            target = aimed(player, 7); if (target == null) { tell(player, state, "target"); return false; }
            if (!player.onGround() || dashPath(player, target).isEmpty()) {
                tell(player, state, "path"); return false;
            }
            center = target.position();
        } else if (kind == 1) {
            // The staff centers on an aimed enemy within 12 blocks, or else on the block hit by
            // the look ray. It is lifted 0.03 off the surface and fails if the ray hits nothing.
            target = aimed(player, 12); if (target != null) center = target.position();
            else {
                BlockHitResult look = player.level().clip(new ClipContext(player.getEyePosition(),
                        player.getEyePosition().add(player.getLookAngle().scale(12)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (look.getType() == HitResult.Type.MISS) { tell(player, state, "target"); return false; }
                center = look.getLocation().add(0, 0.03, 0);
            }
        } else if (kind == 2) {
            // Grimos uses the floor-adjusted origin and refuses to start with no target in reach.
            center = grimosOrigin(player, center, lookHorizontal);
            if (grimosTargets(player, center, lookHorizontal).isEmpty()) {
                tell(player, state, "target"); return false;
            }
        } else if (kind == 5) {
            // Pride keeps pitch, starting 0.35 blocks ahead of the eye. It fails if the beam would
            // stop within 1 block, since the squared distance is below 1.
            lookHorizontal = player.getLookAngle().normalize();
            center = player.getEyePosition().add(lookHorizontal.scale(0.35));
            if (prideEnd(player, center, lookHorizontal, 32).distanceToSqr(center) < 1.0) {
                tell(player, state, "path"); return false;
            }
        }
        // MP, the cooldown end and the 12-tick global lockout are written together, only after all
        // checks succeed.
        Welvenia.setCurrentMp(player, Welvenia.getCurrentMp(player) - ability.mp);
        player.getPersistentData().putLong(PREFIX + ability.id, now + ability.cooldown);
        player.getPersistentData().putLong(GLOBAL, now + 12);
        // The bow also keeps pitch so its arrows follow the full look direction; other kinds use
        // lookHorizontal, which Pride replaced above.
        state.cast = new Cast(now, center, kind == 3 ? player.getLookAngle().normalize() : lookHorizontal, target);
        // The phase-0 cue lasts the whole windup. Grimos uses its adjusted center as origin, while
        // other kinds use the player's position.
        cue(player, state, 0, ability.windup, kind == 2 ? center : player.position(), center, List.of());
        // Sends the meter at once rather than waiting for the next 4-tick sync in tick.
        sync(player, state);
        switch (kind) {
            case 0 -> sound(player, SoundEvents.ENDERMAN_TELEPORT, 0.28f, 1.65f);
            case 1 -> sound(player, SoundEvents.CHAIN_PLACE, 0.5f, 1.35f);
            case 2 -> sound(player, SoundEvents.EVOKER_PREPARE_ATTACK, 0.28f, 0.65f);
            case 3 -> { sound(player, SoundEvents.CROSSBOW_LOADING_START.value(), 0.6f, 0.9f);
                sound(player, SoundEvents.ARMOR_EQUIP_GOLD.value(), 0.4f, 1.15f); }
            case 5 -> { sound(player, SoundEvents.CROSSBOW_LOADING_START.value(), 0.55f, 0.65f);
                sound(player, SoundEvents.AMETHYST_BLOCK_CHIME, 0.3f, 0.7f); }
            default -> sound(player, SoundEvents.BEACON_POWER_SELECT, 0.35f, 1.5f);
        }
        return true;
    }

    private static void sound(ServerPlayer player, net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        player.level().playSound(null, player.blockPosition(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Reads direction from state.cast, so it may only be called while a Cast exists.
     */
    private static void cue(ServerPlayer player, State state, int phase, int duration,
                            Vec3 origin, Vec3 center, List<Vec3> route) {
        WelveniaAwakenedActiveNetwork.cue(player, state.kind, phase, duration,
                origin, center, state.cast.direction, route);
    }

    /**
     * Marks the player for emitting() only for the duration of WelveniaSkills.awakenedDamage and
     * returns the amount it reports.
     */
    private static float damage(ServerPlayer player, LivingEntity target, float damage, boolean restoreMp) {
        EMITTING.add(player.getUUID());
        try { return WelveniaSkills.awakenedDamage(player, target, damage, restoreMp); }
        finally { EMITTING.remove(player.getUUID()); }
    }

    /**
     * elapsed is the local tick after the windup. Damage happens only on ticks that
     * WelveniaGrimosDevourCombat.biting accepts, and at most 6 distinct targets are hit across the
     * whole cast, each for 1.7 times attack damage.
     */
    private static void grimos(ServerPlayer player, State state, int elapsed) {
        Cast cast = state.cast;
        Vec3 mouth = cast.center.add(cast.direction.scale(3.45)).add(0, 1, 0);
        if (elapsed == 0) cue(player, state, 1, 20, cast.center.add(0, 1, 0), mouth, List.of());
        if (!WelveniaGrimosDevourCombat.biting(elapsed)) return;
        if (elapsed == 3) {
            sound(player, SoundEvents.GENERIC_EAT.value(), 0.65f, 0.65f);
            player.swing(InteractionHand.MAIN_HAND, true);
        }
        float healable = 0f;
        List<LivingEntity> targets = grimosTargets(player, cast.center, cast.direction);
        for (LivingEntity target : targets) {
            if (cast.bound.size() >= 6) break;
            if (cast.bound.contains(target.getUUID())) continue;
            float dealt = damage(player, target, (float) player.getAttributeValue(
                    Attributes.ATTACK_DAMAGE) * 1.7f, false);
            if (dealt > 0f) { cast.bound.add(target.getUUID()); healable += dealt * 0.25f; }
        }
        // Heals 25% of the damage dealt, capped so the whole cast heals at most 18% of max health.
        // For example, with max health 20 the cap is 3.6; 10 damage heals 2.5, and the next bite
        // can add only 1.1 more.
        float healAmount = Math.min(Math.max(0f, player.getMaxHealth() * 0.18f - cast.drained), healable);
        float before = player.getHealth(); cast.drained += healAmount; player.heal(healAmount);
        // The phase-2 cue is sent once, on the first bite that raises health.
        if (player.getHealth() > before && !cast.finished) {
            cue(player, state, 2, 22, player.position().add(0, 1, 0), mouth, List.of());
            cast.finished = true;
        }
    }

    /**
     * Walks the ray in steps of about 0.5 blocks (64 steps for 32) and stops before the first
     * unloaded chunk. A block clip then shortens the ray further, and the method returns the hit
     * point or the limit. If the first step is unloaded, the limit is the start itself.
     */
    private static Vec3 prideEnd(ServerPlayer player, Vec3 start, Vec3 direction, double range) {
        double scanned = 0; int steps = Math.max(1, (int) Math.ceil(range / 0.5));
        for (int i = 1; i <= steps; i++) {
            double next = range * i / steps;
            if (!player.level().hasChunkAt(BlockPos.containing(start.add(direction.scale(next))))) break;
            scanned = next;
        }
        Vec3 limit = start.add(direction.scale(Math.min(range, scanned)));
        return player.level().clip(new ClipContext(start, limit, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).getLocation();
    }

    /**
     * The head advances 1.1 blocks per local tick, so 32 blocks are reached by local 29, well
     * inside the 40 execute ticks given by 58-18. Each tick sweeps only the stretch from the
     * previous head to the new one.
     */
    private static void pride(ServerPlayer player, State state, int elapsed) {
        Cast cast = state.cast;
        if (cast.finished) return;
        if (elapsed == 0) {
            cast.end = prideEnd(player, cast.center, cast.direction, 32);
            cue(player, state, 1, 38, cast.center, cast.end, List.of());
            sound(player, SoundEvents.ENDER_DRAGON_GROWL, 0.35f, 1.5f);
            sound(player, SoundEvents.ARROW_SHOOT, 0.8f, 0.6f);
            player.swing(InteractionHand.MAIN_HAND, true);
        }
        double length = cast.center.distanceTo(cast.end);
        double current = Math.min(length, (elapsed + 1) * 1.1);
        Vec3 head = prideEnd(player, cast.center, cast.direction, current);
        double newlyTravelled = cast.center.distanceTo(head);
        Vec3 previous = cast.center.add(cast.direction.scale(cast.travelled));
        AABB sweep = new AABB(previous, head).inflate(1.45);
        // Hit boxes are grown by 1.3. Targets are taken nearest to the start first, and
        // already-bound ones are skipped.
        List<LivingEntity> targets = player.level().getEntitiesOfClass(LivingEntity.class, sweep, target ->
                enemy(player, target) && !cast.bound.contains(target.getUUID())
                        && target.getBoundingBox().inflate(1.3).clip(previous, head).isPresent()
                        && visible(player.level(), cast.center, target, player)).stream()
                .sorted(java.util.Comparator.comparingDouble(target -> target.position().distanceToSqr(cast.center))).toList();
        for (LivingEntity target : targets) {
            if (cast.bound.size() >= 8) break;
            // Damage is 48 plus 0.5 per level; for example, level 40 gives 68. Only a hit that
            // lands binds the target and slows it.
            if (damage(player, target, 48f + Welvenia.getLevel(player) * 0.5f, false) > 0f) {
                cast.bound.add(target.getUUID());
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), player);
                cue(player, state, 2, 12, target.getBoundingBox().getCenter(),
                        target.getBoundingBox().getCenter(), List.of());
            }
        }
        cast.travelled = newlyTravelled;
        // The beam ends when the head falls short of the distance it should have reached, meaning
        // a block or unloaded chunk appeared since end was computed, or when it reaches its full
        // length. Only the short case cancels the network effect.
        if (newlyTravelled + 1.0E-4 < current || current >= length) {
            cast.finished = true;
            if (newlyTravelled + 1.0E-4 < current) WelveniaAwakenedActiveNetwork.cancel(player.level(), player.getUUID());
            cue(player, state, 2, 14, head, head, List.of());
            sound(player, SoundEvents.AMETHYST_BLOCK_HIT, 0.35f, 0.7f);
        }
    }

    private static void execute(ServerPlayer player, State state, int elapsed) {
        // local starts at 0 on the first tick after the windup.
        Cast cast = state.cast; int local = elapsed - ALL.get(state.kind).windup;
        if (state.kind == 5) pride(player, state, local);
        else if (state.kind == 0 && local == 0) {
            // The dagger acts only at local 0. The target must still resolve, be an enemy within 8
            // blocks (squared 64) and be visible, and the route is planned again because the
            // target may have moved during the windup.
            Entity entity = cast.target == null ? null : player.level().getEntity(cast.target);
            if (!(entity instanceof LivingEntity target) || !enemy(player, target)
                    || player.distanceToSqr(target) > 64 || !visible(player.level(),
                    player.getEyePosition(), target, player)) return;
            List<Vec3> route = dashPath(player, target); if (route.isEmpty()) return;
            Vec3 end = route.getLast(); Vec3 look = target.position().subtract(end);
            // Yaw faces the target from the landing point, using the same (-sin, cos) convention
            // as dashPath.
            float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
            if (!player.teleportTo(player.level(), end.x, end.y, end.z, Set.of(), yaw, 0, true)) return;
            // Clearing velocity and fall distance after the teleport stops carried momentum or
            // fall damage from applying at the landing point.
            player.setDeltaMovement(Vec3.ZERO); player.resetFallDistance();
            if (damage(player, target, (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE) * 2.2f, false) > 0f) {
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), player);
                player.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 1));
                WelveniaAwakenedActiveNetwork.cue(player, 0, 2, 12, target.getBoundingBox().getCenter(),
                        target.getBoundingBox().getCenter(), look.normalize(), List.of());
            }
            WelveniaAwakenedActiveNetwork.cue(player, 0, 1, 16, route.getFirst().add(0, 1, 0),
                    end.add(0, 1, 0), look.normalize(), route.stream().map(point -> point.add(0, 1, 0)).toList());
            sound(player, SoundEvents.PLAYER_ATTACK_SWEEP, 0.65f, 1.2f);
            player.swing(InteractionHand.MAIN_HAND, true);
        } else if (state.kind == 1) {
            // Pulses at local 0, 10 and on to 50. Unbound enemies take 24 damage until 8 are
            // bound. Bound ones are re-slowed and weakened for 25 ticks, which outlasts the
            // 10-tick gap between pulses.
            if (local == 0) { cue(player, state, 1, 60, cast.center, cast.center, List.of());
                sound(player, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 0.8f); }
            if (local % 10 == 0) {
                for (LivingEntity target : area(player, cast.center, 3.5)) {
                    if (!cast.bound.contains(target.getUUID()) && cast.bound.size() < 8
                            && damage(player, target, 24f, true) > 0f) cast.bound.add(target.getUUID());
                    if (cast.bound.contains(target.getUUID()) && !target.isInvulnerable()) {
                        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 25, 3), player);
                        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 25, 0), player);
                    }
                }
            }
            // At local 59, only bound enemies still inside the area take the final 32 damage.
            if (local == 59) { for (LivingEntity target : area(player, cast.center, 3.5))
                if (cast.bound.contains(target.getUUID())) damage(player, target, 32f, true);
                cue(player, state, 2, 18, cast.center, cast.center, List.of());
                sound(player, SoundEvents.CHAIN_BREAK, 0.6f, 0.85f); }
        } else if (state.kind == 2) grimos(player, state, local);
        else if (state.kind == 3 && (local == 0 || local == 12 || local == 24)) {
            Arrow arrow = new Arrow(player.level(), player, new ItemStack(Items.ARROW), state.weapon.copy());
            // Gravity is off, pickup is disallowed, and base damage is 4.5 plus 0.025 per level.
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED; arrow.setBaseDamage(4.5 + Welvenia.getLevel(player) * 0.025);
            arrow.setNoGravity(true); arrow.getPersistentData().putBoolean(ARROW, true);
            arrow.getPersistentData().putLong(ARROW + "Started", now(player));
            arrow.shoot(cast.direction.x, cast.direction.y, cast.direction.z, 3f, 0f);
            // The spawn position is recorded after shoot, for the 32-block range test in expired.
            arrow.getPersistentData().putDouble(ARROW + "X", arrow.getX());
            arrow.getPersistentData().putDouble(ARROW + "Y", arrow.getY());
            arrow.getPersistentData().putDouble(ARROW + "Z", arrow.getZ());
            // Listing the arrow in state.arrows is what lets arrowOwner accept it later.
            state.arrows.add(arrow); player.level().addFreshEntity(arrow);
            WelveniaAwakenedActiveNetwork.flight(player, arrow);
            cue(player, state, 1, 14, player.position().add(0, 1.2, 0), player.position()
                    .add(cast.direction.scale(8)).add(0, 1.2, 0), List.of());
            player.level().playSound(null, player.blockPosition(), SoundEvents.ARROW_SHOOT,
                    SoundSource.PLAYERS, 0.9f, 0.8f + local * 0.01f);
        } else if (state.kind == 4) {
            if (local == 0) { cue(player, state, 1, 80, cast.center, cast.center, List.of());
                sound(player, SoundEvents.BEACON_ACTIVATE, 0.4f, 1.4f); }
            // Pulses at local 0, 20, 40 and 60, since the local ticks run from 0 to 79.
            if (local % 20 == 0) {
                boolean restored = false;
                // Self, allied players, or any player when both have no team qualify. They must be
                // alive, not spectating, within 4.5 blocks of the center and visible from 1 block
                // above it.
                for (ServerPlayer ally : player.level().players()) if (ally.isAlive() && !ally.isSpectator()
                        && ally.position().distanceToSqr(cast.center) <= 4.5 * 4.5
                        && (ally == player || player.isAlliedTo(ally) || player.getTeam() == null && ally.getTeam() == null)
                        && visible(player.level(), cast.center.add(0, 1, 0), ally, player)) {
                    // Passes the smaller of 5 and 5% of max health, plus 10% of max health as a
                    // second amount, to WelveniaSkills.awakenedHeal.
                    WelveniaSkills.awakenedHeal(player, ally, Math.min(5f, ally.getMaxHealth() * 0.05f),
                            ally.getMaxHealth() * 0.10f);
                    ally.removeEffect(MobEffects.SLOWNESS); ally.removeEffect(MobEffects.WEAKNESS);
                    ally.removeEffect(MobEffects.POISON);
                    ally.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 40, 0), player); restored = true;
                }
                if (restored) { cue(player, state, 2, 14, cast.center, cast.center, List.of());
                    sound(player, SoundEvents.AMETHYST_BLOCK_CHIME,
                            0.25f, 1.1f + local * 0.004f); }
            }
        }
    }

    /**
     * active is the ticks of lifetime left, floored at 0; for example, lifetime 68 started 10
     * ticks ago gives 58.
     */
    private static void sync(ServerPlayer player, State state) {
        int active = state.cast == null ? 0 : (int) Math.max(0,
                ALL.get(state.kind).lifetime - (now(player) - state.cast.started));
        WelveniaAwakenedActiveNetwork.meter(player, state.kind, cooldown(player, state.kind),
                active, ALL.get(state.kind).lifetime);
    }

    /**
     * Uses the level and owner stored in the State, so it works after the player is gone.
     */
    private static void cancel(State state) {
        state.cast = null; for (Arrow arrow : state.arrows) arrow.discard(); state.arrows.clear();
        WelveniaAwakenedActiveNetwork.cancel(state.level, state.owner);
    }

    static boolean activeArrow(Entity entity) {
        return entity instanceof AbstractArrow && entity.getPersistentData().getBooleanOr(ARROW, false);
    }

    /**
     * An arrow is expired after more than 40 ticks or more than 32 blocks from its spawn. A
     * missing Started value reads as 0, which counts as old.
     */
    private static boolean expired(AbstractArrow arrow, ServerPlayer player) {
        CompoundTag data = arrow.getPersistentData();
        return now(player) - data.getLongOr(ARROW + "Started", 0L) > 40
                || arrow.position().distanceToSqr(data.getDoubleOr(ARROW + "X", 0),
                data.getDoubleOr(ARROW + "Y", 0), data.getDoubleOr(ARROW + "Z", 0)) > 32 * 32;
    }

    /**
     * Returns the owner only while the owner may still use the ability, shares the arrow's level,
     * the arrow is not expired, and the owner's bow State with the same stack still lists this
     * arrow; otherwise null.
     */
    private static ServerPlayer arrowOwner(AbstractArrow arrow) {
        if (!(arrow.getOwner() instanceof ServerPlayer player) || !allowed(player)
                || player.level() != arrow.level() || expired(arrow, player)) return null;
        Map<UUID, State> states = SERVERS.get(player.level().getServer());
        State state = states == null ? null : states.get(player.getUUID());
        return state != null && state.kind == 3 && state.weapon == player.getMainHandItem()
                && state.arrows.contains(arrow) ? player : null;
    }

    /**
     * Runs at highest priority so an orphaned arrow, or a hit on a non-enemy, is cancelled and the
     * arrow removed before other listeners see the damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void arrowDamage(LivingIncomingDamageEvent event) {
        if (!activeArrow(event.getSource().getDirectEntity())) return;
        AbstractArrow arrow = (AbstractArrow) event.getSource().getDirectEntity();
        ServerPlayer player = arrowOwner(arrow);
        if (player == null || !enemy(player, event.getEntity())) {
            event.setCanceled(true); arrow.discard();
        }
    }

    @SubscribeEvent
    public static void arrowHit(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0f || !activeArrow(event.getSource().getDirectEntity())) return;
        AbstractArrow arrow = (AbstractArrow) event.getSource().getDirectEntity();
        ServerPlayer player = arrowOwner(arrow);
        if (player != null && enemy(player, event.getEntity())) {
            event.getEntity().addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0), player);
            WelveniaAwakenedActiveNetwork.cue(player, 3, 2, 22, event.getEntity().getBoundingBox().getCenter(),
                    event.getEntity().getBoundingBox().getCenter(), arrow.getDeltaMovement().normalize(), List.of());
        }
    }

    @SubscribeEvent
    public static void arrowLoad(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide() && activeArrow(event.getEntity())
                && arrowOwner((AbstractArrow) event.getEntity()) == null) event.setCanceled(true);
    }

    /**
     * A player who stops holding an awakened weapon or loses access has their State cancelled,
     * removed and sent meter kind -1.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        Map<UUID, State> states = states(event.getServer());
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            int held = kind(player.getMainHandItem()); State state = states.get(player.getUUID());
            if (held < 0 || !allowed(player)) {
                if (state != null) { cancel(state); states.remove(player.getUUID());
                    WelveniaAwakenedActiveNetwork.meter(player, -1, 0, 0, 0); }
                continue;
            }
            // May replace the State if the stack or level changed since the last tick.
            state = state(player, held); long now = now(player);
            // Arrows that died, changed level or expired are discarded and dropped from the list.
            state.arrows.removeIf(arrow -> { boolean gone = !arrow.isAlive()
                    || arrow.level() != player.level() || expired(arrow, player);
                if (gone) arrow.discard(); return gone; });
            if (state.cast != null) {
                // Using an item aborts the cast and its network effect, but leaves already-fired
                // arrows alone.
                if (player.isUsingItem()) { state.cast = null; WelveniaAwakenedActiveNetwork.cancel(state.level, state.owner); }
                else {
                    int age = (int) (now - state.cast.started); Ability ability = ALL.get(held);
                    if (age >= ability.windup && age < ability.lifetime) execute(player, state, age);
                    // The cast ends once its age reaches lifetime, matching the execute window.
                    if (age >= ability.lifetime) state.cast = null;
                }
            }
            if (event.getServer().getTickCount() % 4 == 0) sync(player, state);
        }
        // Cancels and drops States of players no longer in the player list.
        states.entrySet().removeIf(entry -> {
            if (event.getServer().getPlayerList().getPlayer(entry.getKey()) != null) return false;
            cancel(entry.getValue()); return true;
        });
    }

    /**
     * Copies the absolute end times to the new player entity; because they are times rather than
     * counters, the remaining cooldown carries over unchanged. Only positive values are copied.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        for (Ability ability : ALL) {
            String key = PREFIX + ability.id;
            long value = event.getOriginal().getPersistentData().getLongOr(key, 0L);
            if (value > 0) event.getEntity().getPersistentData().putLong(key, value);
        }
        long global = event.getOriginal().getPersistentData().getLongOr(GLOBAL, 0L);
        if (global > 0) event.getEntity().getPersistentData().putLong(GLOBAL, global);
    }

    /**
     * Removes and cancels the leaving player's State so their arrows and effects do not outlive
     * them.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Map<UUID, State> states = SERVERS.get(player.level().getServer());
        if (states != null) { State state = states.remove(player.getUUID()); if (state != null) cancel(state); }
    }

    /**
     * Removes the whole server entry and cancels every State in it.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        Map<UUID, State> states = SERVERS.remove(event.getServer());
        if (states != null) states.values().forEach(WelveniaAwakenedActives::cancel);
    }

    private WelveniaAwakenedActives() {}
}
