/*
 * Registers the two wrath greatsword items and runs their charge, rage and ground-wave combat
 * entirely on the server through events, keeping one mutable State per player in a map per server.
 * A melee swing is recorded by the attack event and only counts when the damage event for the same
 * target arrives in the same tick; eight spaced hits open a rage window that boosts melee damage.
 * During rage, holding the item's use for WINDUP ticks and releasing it on the ground launches a
 * wave along a traced ground path. The server tick advances waves one path point per tick, expires
 * rage and streaks, drops invalid state and pushes a client sync every five ticks.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaWrathRelic {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("welvenia");
    /**
     * The boolean marks the awakened variant, which gets longer rage, a larger damage bonus, a
     * longer and wider wave and a bigger wave multiplier.
     */
    public static final DeferredItem<Item> GREATSWORD = ITEMS.registerItem("wrath_relic_greatsword",
            properties -> new WelveniaWrathRelicItem(properties, false));
    public static final DeferredItem<Item> AWAKENED = ITEMS.registerItem("awakened_wrath_greatsword",
            properties -> new WelveniaWrathRelicItem(properties, true));

    /**
     * Number of counted hits that fills the charge; hits is clamped to it and reaching it starts
     * rage.
     */
    public static final int HITS = 8;
    /**
     * Release needs at least this many use ticks and this many server ticks since startCharge, so
     * both clocks must agree.
     */
    public static final int WINDUP = 18;

    /**
     * Keyed weakly by server instance; stopped also removes the entry explicitly when the server
     * shuts down.
     */
    private static final Map<MinecraftServer, Map<UUID, State>> SERVERS = new WeakHashMap<>();

    private static final class State {
        /**
         * Compared by reference, so swapping to another stack, even an identical one, counts as a
         * weapon change.
         */
        ItemStack weapon;
        ServerLevel level;
        int hits;
        /**
         * Starts far in the past so the first hit passes the 16-tick spacing check and resets any
         * streak.
         */
        int lastHit = -10000;
        /**
         * Server tick at which rage ends; 0 means no rage is active.
         */
        int rageUntil;
        int cooldownUntil;
        /**
         * -1 means no charge has been started since the last release or reset.
         */
        int chargeStarted = -1;
        /**
         * Set by attack and consumed by hit; a hit only counts when the damaged entity matches
         * this UUID in the same tick.
         */
        UUID pendingTarget;
        int pendingTick = -1;
        /**
         * True only if the recorded swing was near full strength and no item was in use.
         */
        boolean qualified;
        // Set while the wave deals its own damage so that it is not boosted or counted as a hit
        boolean emitting;
        /**
         * At most one wave is tracked; release replaces this reference with the new wave.
         */
        Wave wave;
    }

    private static final class Wave {
        /**
         * Identifies the wave to the network layer for begin and cancel messages.
         */
        final UUID id = UUID.randomUUID();
        final ServerLevel level;
        final List<Vec3> path;
        /**
         * Each entity is damaged at most once per wave, even if it stands in several segments.
         */
        final Set<UUID> hit = new HashSet<>();
        final float damage;
        /**
         * Game time of creation; wave compares elapsed game time with step to advance one point
         * per tick.
         */
        final long started;
        int step;

        Wave(ServerLevel level, List<Vec3> path, float damage) {
            this.level = level;
            this.path = path;
            this.damage = damage;
            started = level.getGameTime();
        }
    }

    private WelveniaWrathRelic() {}

    /**
     * Must be given the mod event bus so both items are registered.
     */
    public static void register(IEventBus bus) { ITEMS.register(bus); }

    public static Stream<Item> items() {
        return ITEMS.getEntries().stream().map(holder -> (Item) holder.get());
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.COMBAT) items().forEach(event::accept);
    }

    static boolean relic(ItemStack stack) { return stack.getItem() instanceof WelveniaWrathRelicItem; }

    /**
     * Reads the current main-hand item, not the stored weapon, so it reflects what the player
     * holds right now.
     */
    private static boolean awakened(ServerPlayer player) {
        return player.getMainHandItem().getItem() instanceof WelveniaWrathRelicItem item && item.awakened();
    }

    /**
     * Every timer in State uses this server tick count, not level game time.
     */
    private static int now(ServerPlayer player) { return player.level().getServer().getTickCount(); }

    private static Map<UUID, State> states(MinecraftServer server) {
        return SERVERS.computeIfAbsent(server, ignored -> new HashMap<>());
    }

    private static State state(ServerPlayer player) {
        State state = states(player.level().getServer()).computeIfAbsent(player.getUUID(), ignored -> new State());
        // Switching the held stack or the dimension resets the charge progress
        if (state.weapon != player.getMainHandItem() || state.level != player.level()) {
            cancel(player, state);
            state.weapon = player.getMainHandItem();
            state.level = player.level();
            state.hits = 0;
            state.rageUntil = 0;
            state.chargeStarted = -1;
            state.pendingTarget = null;
        }
        return state;
    }

    /**
     * Every public query and handler gates on this; failing it makes the tick handler discard the
     * player's state.
     */
    private static boolean allowed(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && relic(player.getMainHandItem())
                && Welvenia.getLevel(player) >= 80 && WelveniaChapterReturn.ready(player);
    }

    private static void cancel(ServerPlayer player, State state) {
        if (state.wave != null) {
            WelveniaWrathRelicNetwork.cancel(state.wave.level, state.wave.id);
            state.wave = null;
        }
    }

    /**
     * Calling state here may reset progress as a side effect if the held stack or level changed.
     */
    public static int charges(ServerPlayer player) { return allowed(player) ? state(player).hits : 0; }

    public static int rageTicks(ServerPlayer player) {
        return allowed(player) ? Math.max(0, state(player).rageUntil - now(player)) : 0;
    }

    /**
     * Requires active rage, an elapsed cooldown and standing on the ground; the tick handler
     * cancels item use when this turns false.
     */
    public static boolean canCharge(ServerPlayer player) {
        return allowed(player) && rageTicks(player) > 0 && now(player) >= state(player).cooldownUntil
                && player.onGround();
    }

    static void startCharge(ServerPlayer player) {
        state(player).chargeStarted = now(player);
    }

    /**
     * Boosts only direct player melee during rage, for example 10 damage becomes 11.5, or 12 when
     * awakened; wave damage is excluded through emitting.
     */
    public static float outgoing(ServerPlayer player, DamageSource source, boolean bypass, float damage) {
        if (!allowed(player) || bypass || !source.is(DamageTypes.PLAYER_ATTACK)
                || source.getDirectEntity() != player) return damage;
        State state = state(player);
        return !state.emitting && state.rageUntil > now(player) ? damage * (awakened(player) ? 1.20F : 1.15F) : damage;
    }

    /**
     * Runs after all other listeners and stores the swing for the damage handler to confirm.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void attack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !allowed(player)) return;
        State state = state(player);
        state.pendingTarget = event.getTarget().getUUID();
        state.pendingTick = now(player);
        state.qualified = player.getAttackStrengthScale(0.5F) >= 0.9F && !player.isUsingItem();
    }

    @SubscribeEvent
    public static void hit(LivingDamageEvent.Post post) {
        if (post.getHealthDamage() <= 0F || !(post.getSource().getEntity() instanceof ServerPlayer player)
                || !allowed(player) || WelveniaSkills.isMagicDamage(player)
                || !post.getSource().is(DamageTypes.PLAYER_ATTACK)
                || post.getSource().getDirectEntity() != player || !(post.getEntity() instanceof Enemy)
                || player.isAlliedTo(post.getEntity()) || WelveniaSkills.isNecromancerSoldier(post.getEntity())) return;
        State state = state(player);
        int now = now(player);
        // Wave hits, weak swings, swings from another tick and other targets never count.
        if (state.emitting || !state.qualified || state.pendingTick != now
                || !post.getEntity().getUUID().equals(state.pendingTarget)) return;
        state.pendingTarget = null;
        state.qualified = false;
        // Hits during rage or closer than 16 ticks apart are ignored; for lastHit 100, a hit at
        // tick 110 is dropped, while one at 116 counts.
        if (state.rageUntil > now || now - state.lastHit < 16) return;
        // A gap over 160 ticks restarts the streak, so that hit becomes the first of eight.
        if (now - state.lastHit > 160) state.hits = 0;
        state.lastHit = now;
        state.hits = Math.min(HITS, state.hits + 1);
        if (state.hits == HITS) {
            // Rage lasts 200 ticks, or 240 when awakened.
            state.rageUntil = now + (awakened(player) ? 240 : 200);
            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 0.35F, 1.6F);
            player.sendOverlayMessage(Component.translatable("relic.welvenia.ready"));
        }
        sync(player, state);
    }

    /**
     * Returns true only when a wave is launched; the charge start is cleared on every call so it
     * cannot be reused.
     */
    static boolean release(ServerPlayer player, ItemStack stack, int useTicks) {
        State state = state(player);
        int charged = state.chargeStarted < 0 ? 0 : now(player) - state.chargeStarted;
        state.chargeStarted = -1;
        if (stack != player.getMainHandItem() || useTicks < WINDUP || charged < WINDUP || !canCharge(player)) return false;
        // Needs the origin plus at least one stepped point, otherwise nothing is consumed.
        List<Vec3> path = groundPath(player, awakened(player) ? 16 : 12);
        if (path.size() < 2) return false;
        // Launching consumes the rage and charge and starts a 60-tick cooldown.
        state.hits = 0;
        state.rageUntil = 0;
        state.cooldownUntil = now(player) + 60;
        // Damage scales attack damage, for example 10 attack damage gives 22, or 26 when awakened.
        state.wave = new Wave(player.level(), path,
                (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE) * (awakened(player) ? 2.6F : 2.2F));
        WelveniaWrathRelicNetwork.begin(player, state.wave.id, path, awakened(player));
        player.swing(InteractionHand.MAIN_HAND, true);
        // Costs four durability from the main-hand stack.
        stack.hurtAndBreak(4, player, EquipmentSlot.MAINHAND);
        player.level().playSound(null, player.blockPosition(), SoundEvents.IRON_GOLEM_ATTACK,
                SoundSource.PLAYERS, 1.0F, 0.65F);
        sync(player, state);
        return true;
    }

    // Follows the ground ahead of the player block by block, stopping at drops, walls or unloaded chunks
    static List<Vec3> groundPath(ServerPlayer player, int maxSteps) {
        ServerLevel level = player.level();
        Vec3 direction = WelveniaWrathCombat.horizontal(player.getLookAngle());
        Vec3 origin = player.position().add(0, 0.04, 0);
        ArrayList<Vec3> path = new ArrayList<>();
        path.add(origin);
        Vec3 previous = origin;
        // Probes are measured from the player's position, while heights follow the previous
        // surface point; the result holds at most maxSteps plus one points.
        for (int step = 1; step <= maxSteps; step++) {
            Vec3 probe = player.position().add(direction.scale(step));
            if (!level.hasChunkAt(BlockPos.containing(probe))) break;
            // Casts from 1.2 above to 2.2 below the previous height, so larger drops end the path.
            BlockHitResult ground = level.clip(new ClipContext(
                    new Vec3(probe.x, previous.y + 1.2, probe.z),
                    new Vec3(probe.x, previous.y - 2.2, probe.z),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (ground.getType() == HitResult.Type.MISS) break;
            Vec3 surface = ground.getLocation().add(0, 0.04, 0);
            // Steps of more than 1.2 blocks, or a block between points at 0.65 height, end the
            // path.
            if (Math.abs(surface.y - previous.y) > 1.2 || level.clip(new ClipContext(
                    previous.add(0, 0.65, 0), surface.add(0, 0.65, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() != HitResult.Type.MISS) break;
            path.add(surface);
            previous = surface;
        }
        return List.copyOf(path);
    }

    private static void wave(ServerPlayer player, State state) {
        Wave wave = state.wave;
        // Advances once per elapsed game tick; with started 1000 and step 0, tick 1001 moves to
        // step 1 and damages the segment from point 0 to point 1.
        if (wave == null || wave.level.getGameTime() - wave.started <= wave.step) return;
        // The wave ends silently when the player changes level or the last point is passed.
        if (wave.level != player.level() || ++wave.step >= wave.path.size()) {
            state.wave = null;
            return;
        }
        Vec3 from = wave.path.get(wave.step - 1);
        Vec3 to = wave.path.get(wave.step);
        // The awakened wave is wider, both for the search box and the corridor test.
        double width = awakened(player) ? 1.25 : 0.95;
        for (LivingEntity entity : wave.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(width, 2.5, width),
                candidate -> candidate instanceof Enemy && candidate.isAlive()
                        && !candidate.isAlliedTo(player) && !WelveniaSkills.isNecromancerSoldier(candidate))) {
            Vec3 position = entity.position();
            if (wave.hit.contains(entity.getUUID())
                    || !WelveniaWrathCombat.corridor(position, from, to.subtract(from), -0.6, 1.6, width)) continue;
            // An entity hidden behind blocks from 0.7 above the segment start is skipped and may
            // still be hit by a later segment.
            BlockHitResult blocked = wave.level.clip(new ClipContext(
                    from.add(0, 0.7, 0), entity.getBoundingBox().getCenter(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (blocked.getType() != HitResult.Type.MISS) continue;
            wave.hit.add(entity.getUUID());
            // The flag makes hit and outgoing ignore this damage, and finally clears it even if
            // hurtServer throws.
            state.emitting = true;
            try {
                entity.hurtServer(wave.level, player.damageSources().playerAttack(player), wave.damage);
            } finally {
                state.emitting = false;
            }
        }
    }

    /**
     * Remaining times are clamped to zero so the client never receives negative values.
     */
    private static void sync(ServerPlayer player, State state) {
        WelveniaWrathRelicNetwork.state(player, state.hits,
                Math.max(0, state.rageUntil - now(player)),
                Math.max(0, state.cooldownUntil - now(player)), awakened(player));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post post) {
        // No map exists until some player has had state created.
        Map<UUID, State> states = SERVERS.get(post.getServer());
        if (states == null) return;
        // Iterates a copy because entries are removed during the loop.
        for (Map.Entry<UUID, State> entry : new ArrayList<>(states.entrySet())) {
            ServerPlayer player = post.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                states.remove(entry.getKey());
                continue;
            }
            State state = entry.getValue();
            // Invalid state is dropped and the client is sent zeros to clear its display.
            if (!allowed(player) || state.weapon != player.getMainHandItem() || state.level != player.level()) {
                cancel(player, state);
                states.remove(entry.getKey());
                WelveniaWrathRelicNetwork.state(player, 0, 0, 0, false);
                continue;
            }
            int now = now(player);
            // Rage expiry also clears the filled charge.
            if (state.rageUntil != 0 && state.rageUntil <= now) {
                state.rageUntil = 0;
                state.hits = 0;
            }
            if (state.rageUntil == 0 && now - state.lastHit > 160) state.hits = 0;
            // Stops the charge if rage ends, cooldown applies or the player leaves the ground
            // while using the weapon.
            if (player.isUsingItem() && player.getUseItem() == state.weapon && !canCharge(player)) {
                state.chargeStarted = -1;
                player.stopUsingItem();
            }
            wave(player, state);
            // Periodic sync every five ticks; hit and release also sync immediately.
            if (now % 5 == 0) sync(player, state);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Map<UUID, State> states = SERVERS.get(player.level().getServer());
        if (states == null) return;
        State state = states.remove(player.getUUID());
        if (state != null) cancel(player, state);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { SERVERS.remove(event.getServer()); }
}
