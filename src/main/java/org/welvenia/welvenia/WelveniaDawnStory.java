/*
 * Runs a scripted scene on the road dimension's bridge. The scene has a knight on the deck, a
 * child actor who walks across it, and a duel that a player can opt into. The server tick drives
 * one phase machine per level: it goes idle, then INTRO, then back to idle, or idle, then DUEL,
 * then OUTRO, then idle. Each phase's timed steps are keyed to an age counter that counts ticks.
 * Each player's progress is an int in persistent data, copied across clones. The knight's prompt
 * is a one-use offer ticket that is sent to the client and redeemed through answer. Spawned actors
 * carry a marker tag, so copies loaded from disk are refused.
 */
package org.welvenia.welvenia;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaDawnStory {
    /**
     * These are the saved player states. ENDING_DUE is written on victory before the outro ends,
     * so a player who leaves mid-outro has it resumed by the tick scan.
     */
    public static final int UNSEEN = 0, READY = 1, COMPLETE = 2, ENDING_DUE = 3;
    /**
     * These are the values of Bridge.phase. UNSEEN (0) also serves as the idle phase.
     */
    static final int INTRO = 1, DUEL = 2, OUTRO = 3;
    /**
     * SAVE is the int key in player persistent data. MARK is the boolean tag put on spawned
     * actors, and load checks it.
     */
    static final String SAVE = "WelveniaDawnBridgeProgress", MARK = "WelveniaDawnRoadActor";
    /**
     * The child walks along z from 43.5 to 75.5 at x 4.5, at deck height 65.
     */
    static final double KNIGHT_X = 0.5, KNIGHT_Z = 42.5, DECK_Y = 65, CHILD_X = 4.5, CHILD_START = 43.5, CHILD_END = 75.5;

    /**
     * Weak keys let an unloaded level or a departed player drop out of these maps; stopped also
     * clears them.
     */
    private static final WeakHashMap<ServerLevel, Bridge> BRIDGES = new WeakHashMap<>();
    private static final WeakHashMap<ServerPlayer, Offer> OFFERS = new WeakHashMap<>();

    /**
     * id is the ticket sent to the client, knight is the UUID of the knight the offer was made
     * for, and expires is a level game time.
     */
    private record Offer(UUID id, UUID knight, long expires) {}
    /**
     * Holds the scene state for one level. age counts ticks within the current phase, owner is the
     * player in DUEL or OUTRO, and witnesses are the players watching INTRO.
     */
    private static final class Bridge {
        WelveniaDawnEntity knight;
        WelveniaDawnChildEntity child;
        int phase, age;
        UUID owner;
        final Set<UUID> witnesses = new HashSet<>();
    }

    /**
     * A stored value outside 0..3, such as 7, reads as UNSEEN.
     */
    public static int state(ServerPlayer player) {
        int value = player.getPersistentData().getIntOr(SAVE, UNSEEN);
        return value >= UNSEEN && value <= ENDING_DUE ? value : UNSEEN;
    }

    public static boolean completed(ServerPlayer player) { return state(player) == COMPLETE; }

    /**
     * True only while this level's bridge is in DUEL and the player is its owner.
     */
    static boolean dueling(ServerPlayer player) {
        Bridge bridge = BRIDGES.get(player.level());
        return bridge != null && bridge.phase == DUEL && player.getUUID().equals(bridge.owner);
    }

    static void updateJournal(ServerPlayer player) {
        WelveniaChapterNetwork.send(player, WelveniaChapterNetwork.UPDATE);
    }

    @SubscribeEvent
    public static void changeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Refreshes the journal when an eligible player enters or leaves either the road or the
        // Stillmere dimension.
        if (event.getEntity() instanceof ServerPlayer player && eligible(player)
                && (event.getFrom().equals(WelveniaDawnRoad.DIMENSION) || event.getTo().equals(WelveniaDawnRoad.DIMENSION)
                || event.getFrom().equals(WelveniaStillmereWorld.DIMENSION) || event.getTo().equals(WelveniaStillmereWorld.DIMENSION))) updateJournal(player);
    }

    static boolean eligible(ServerPlayer player) {
        return WelveniaDawnRoad.eligible(player);
    }

    private static boolean present(ServerLevel level, ServerPlayer player) {
        return player != null && player.level() == level && player.isAlive() && !player.isSpectator();
    }

    /**
     * This is the viewing window in front of the knight: within 17 blocks of the knight in x,
     * within 9 blocks of the deck in y, and z from 27 to 48.
     */
    private static boolean approach(ServerPlayer player) {
        return Math.abs(player.getX() - KNIGHT_X) < 17 && Math.abs(player.getY() - DECK_Y) < 9
                && player.getZ() >= 27 && player.getZ() <= 48;
    }

    /**
     * Looks the UUID up server-wide, so the result may be in another level. Callers then reject
     * that case through present.
     */
    private static ServerPlayer player(ServerLevel level, UUID id) {
        return id == null ? null : level.getServer().getPlayerList().getPlayer(id);
    }

    private static void mark(ServerPlayer player, int value) {
        player.getPersistentData().putInt(SAVE, value);
        updateJournal(player);
    }

    private static Component t(String key) {
        return Component.translatable("story.welvenia.dawn." + key);
    }

    private static void subtitle(ServerPlayer player, String key, ChatFormatting colour) {
        MutableComponent text = t(key).copy().withStyle(colour);
        player.sendSystemMessage(text);
        player.sendOverlayMessage(text);
    }

    /**
     * Measures from (0.5, 65, 60), the middle of the bridge, not from the knight. The radius is 64
     * blocks.
     */
    private static void tellNearby(ServerLevel level, String key, ChatFormatting colour) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(KNIGHT_X, DECK_Y, 60) < 64 * 64.0D) subtitle(player, key, colour);
        }
    }

    private static boolean live(Entity entity) {
        return entity != null && entity.isAlive() && !entity.isRemoved();
    }

    private static void drop(Entity entity) {
        if (entity != null && !entity.isRemoved()) entity.discard();
    }

    /**
     * Reuses a live knight, or else spawns a tagged one facing yaw 180. On a failed create or add
     * it returns null and leaves bridge.knight unchanged.
     */
    private static WelveniaDawnEntity knight(ServerLevel level, Bridge bridge) {
        if (live(bridge.knight)) return bridge.knight;
        WelveniaDawnEntity knight = WelveniaDawnContent.VANGUARD.get().create(level, EntitySpawnReason.EVENT);
        if (knight == null) return null;
        knight.getPersistentData().putBoolean(MARK, true);
        knight.setPos(KNIGHT_X, DECK_Y, KNIGHT_Z);
        face(knight, 180);
        if (!level.addFreshEntity(knight)) return null;
        return bridge.knight = knight;
    }

    private static void face(LivingEntity entity, float yaw) {
        entity.setYRot(yaw);
        entity.setYBodyRot(yaw);
        entity.setYHeadRot(yaw);
    }

    /**
     * Ensures the child exists, then moves it to z on every call. If spawning fails it returns
     * without moving it, and the next tick tries again.
     */
    private static void child(ServerLevel level, Bridge bridge, double z) {
        if (!live(bridge.child)) {
            WelveniaDawnChildEntity child = WelveniaDawnContent.CHILD.get().create(level, EntitySpawnReason.EVENT);
            if (child == null) return;
            child.getPersistentData().putBoolean(MARK, true);
            child.setPos(CHILD_X, DECK_Y, z);
            face(child, 0);
            if (!level.addFreshEntity(child)) return;
            bridge.child = child;
        }
        bridge.child.setPos(CHILD_X, DECK_Y, z);
        face(bridge.child, 0);
        bridge.child.walking(true);
    }

    private static void hideChild(Bridge bridge) {
        drop(bridge.child);
        bridge.child = null;
    }

    /**
     * Discards both actors and returns the bridge to idle with no owner and no witnesses.
     */
    private static void reset(Bridge bridge) {
        hideChild(bridge);
        drop(bridge.knight);
        bridge.knight = null;
        bridge.phase = UNSEEN;
        bridge.age = 0;
        bridge.owner = null;
        bridge.witnesses.clear();
    }

    /**
     * Interpolates z linearly along the deck. For example, age 52 of length 104 gives 43.5 + 32 ×
     * 0.5 = 59.5. A step sound plays every 11 ticks.
     */
    private static void crossing(ServerLevel level, Bridge bridge, int age, int length) {
        double z = CHILD_START + (CHILD_END - CHILD_START) * Math.clamp(age / (double)length, 0, 1);
        child(level, bridge, z);
        if (age % 11 == 0) level.playSound(null, CHILD_X, DECK_Y, z, SoundEvents.STONE_STEP, SoundSource.NEUTRAL, 0.45F, 1.35F);
    }

    /**
     * Draws a particle trail running back from the far end over 25 ticks. At age 10, z is 75.5 −
     * 32 × 0.4 = 62.7. The chime plays only on the first tick.
     */
    private static void recoil(ServerLevel level, int age) {
        double z = CHILD_END + (CHILD_START - CHILD_END) * Math.clamp(age / 25.0, 0, 1);
        level.sendParticles(ParticleTypes.END_ROD, CHILD_X, DECK_Y + 0.35, z, 3, 0.15, 0.15, 0.30, 0.012);
        if (age == 0) level.playSound(null, 4.5, 65.5, 60, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.AMBIENT, 1.4F, 0.58F);
    }

    /**
     * Witnesses who leave the level or the viewing window are dropped, and the scene resets once
     * none remain. The timeline is: first crossing at ages 28 to 132, child removed at 133, recoil
     * at 135 to 160, second crossing at 161 to 265, child removed at 267, and the finish at 278.
     */
    private static void intro(ServerLevel level, Bridge bridge) {
        bridge.witnesses.removeIf(id -> {
            ServerPlayer player = player(level, id);
            return !present(level, player) || !approach(player);
        });
        if (bridge.witnesses.isEmpty()) { reset(bridge); return; }
        // The age is read before the increment, so the first call runs the age-0 step.
        int age = bridge.age++;
        if (age == 0) tellNearby(level, "guard_wait", ChatFormatting.GOLD);
        if (age == 28 || age == 161) level.playSound(null, CHILD_X, DECK_Y, CHILD_START, WelveniaSounds.DAWN_FOOTFALL.get(), SoundSource.NEUTRAL, 0.80F, 1.0F);
        if (age >= 28 && age <= 132) crossing(level, bridge, age - 28, 104);
        if (age == 133) hideChild(bridge);
        if (age >= 135 && age <= 160) recoil(level, age - 135);
        if (age >= 161 && age <= 265) crossing(level, bridge, age - 161, 104);
        if (age == 172) tellNearby(level, "same_scarf", ChatFormatting.GRAY);
        if (age == 267) hideChild(bridge);
        // Only witnesses still UNSEEN become READY. The phase returns to idle but the knight stays
        // for the prompt.
        if (age >= 278) {
            for (UUID id : bridge.witnesses) {
                ServerPlayer player = player(level, id);
                if (player != null && state(player) == UNSEEN) { mark(player, READY); subtitle(player, "speak", ChatFormatting.AQUA); }
            }
            bridge.witnesses.clear();
            bridge.phase = UNSEEN;
            bridge.age = 0;
        }
    }

    private static boolean talkDistance(ServerPlayer player, Entity knight) {
        return knight != null && player.distanceToSqr(knight) <= 7 * 7.0D;
    }

    /**
     * The ticket is single-use: it is removed before any check, so a declined or failed answer
     * needs a fresh prompt.
     */
    public static void answer(ServerPlayer player, UUID id, boolean accepted) {
        Offer offer = OFFERS.get(player);
        if (offer == null || !offer.id().equals(id)) return;
        OFFERS.remove(player);
        if (!accepted) return;

        ServerLevel level = player.level();
        Bridge bridge = BRIDGES.get(level);
        // Re-checks every condition at answer time, including that the same knight is still live
        // and within 7 blocks and that the ticket has not expired. Any failure only shows the
        // expiry notice.
        if (bridge == null || !WelveniaDawnRoad.isRoad(level) || !present(level, player) || state(player) != READY
                || !eligible(player) || bridge.phase != UNSEEN || !live(bridge.knight)
                || !bridge.knight.getUUID().equals(offer.knight()) || !talkDistance(player, bridge.knight)
                || level.getGameTime() > offer.expires()) {
            player.sendOverlayMessage(t("choice_expired"));
            return;
        }

        WelveniaDawnEntity knight = bridge.knight;
        // A knight that has stood down is replaced with a fresh one before the duel.
        if (knight.isStandingDown()) {
            drop(knight);
            bridge.knight = null;
            knight = knight(level, bridge);
            if (knight == null) return;
        }
        // If the teleport fails, nothing has changed yet. The player ends at z 48.5, facing the
        // knight at 61.5.
        if (!player.teleportTo(level, KNIGHT_X, DECK_Y, 48.5, Set.of(), 0, 0, true)) return;
        knight.setPos(KNIGHT_X, DECK_Y, 61.5);
        face(knight, 180);
        // If the knight refuses the duel, the player has already been moved, but the scene resets.
        if (!knight.beginDuel(player)) { reset(bridge); return; }
        bridge.phase = DUEL;
        bridge.age = 0;
        bridge.owner = player.getUUID();
        player.sendOverlayMessage(t("entered"));
        updateJournal(player);
    }

    /**
     * Keeps the existing ticket while it is unexpired and for the same knight. Otherwise it issues
     * a new one valid for 800 ticks.
     */
    private static void offer(ServerPlayer player, Bridge bridge) {
        Offer offer = OFFERS.get(player);
        long now = player.level().getGameTime();
        if (offer == null || now > offer.expires() || !offer.knight().equals(bridge.knight.getUUID())) {
            offer = new Offer(UUID.randomUUID(), bridge.knight.getUUID(), now + 800);
            OFFERS.put(player, offer);
        }
        PacketDistributor.sendToPlayer(player, new WelveniaDawnStoryNetwork.Prompt(offer.id()));
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        // Only main-hand clicks count, so a click is not handled twice.
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player)) return;
        ServerLevel level = player.level();
        Bridge bridge = BRIDGES.get(level);
        if (bridge == null || event.getTarget() != bridge.knight || !WelveniaDawnRoad.isRoad(level)
                || !present(level, player) || !talkDistance(player, bridge.knight)) return;
        // Cancelling with SUCCESS stops the knight's normal interaction once the click belongs to
        // this scene.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
        if (!eligible(player)) { player.sendOverlayMessage(t("sealed")); return; }
        if (completed(player)) { player.sendOverlayMessage(t("after")); return; }
        // An offer goes out only to a READY player while the bridge is idle. An UNSEEN player
        // clicking an idle knight gets no response.
        if (state(player) == READY && bridge.phase == UNSEEN) offer(player, bridge);
        else if (bridge.phase == DUEL || bridge.phase == OUTRO) player.sendOverlayMessage(t("occupied"));
        else if (bridge.phase == INTRO) player.sendOverlayMessage(t("watch"));
    }

    /**
     * Accepts only this duel's knight and owner while the owner is still READY. The owner is moved
     * to ENDING_DUE, so the outro can be resumed.
     */
    public static void onVictory(ServerLevel level, WelveniaDawnEntity knight, ServerPlayer player) {
        Bridge bridge = BRIDGES.get(level);
        if (bridge == null || bridge.phase != DUEL || bridge.knight != knight || !present(level, player)
                || !player.getUUID().equals(bridge.owner) || state(player) != READY) return;
        mark(player, ENDING_DUE);
        bridge.phase = OUTRO;
        bridge.age = 0;
    }

    /**
     * The timeline is: at age 0, teleport the player and place the knight; at 8 to 78, the child
     * crosses in 70 ticks; at 79, the child stops and turns; at 88, the answer sound plays and the
     * knight stands down; at 98 to 133, the knight slides to x −5.025 (−2.4 − 35 × 0.075); at 136,
     * a chime plays; at 153, the scene finishes.
     */
    private static void ending(ServerLevel level, Bridge bridge, ServerPlayer player) {
        if (!present(level, player)) { reset(bridge); return; }
        int age = bridge.age++;
        if (age == 0) {
            if (!player.teleportTo(level, 2.5, DECK_Y, 61, Set.of(), -3, 0, true)) { reset(bridge); return; }
            WelveniaDawnEntity knight = knight(level, bridge);
            if (knight != null) { knight.setPos(-2.4, DECK_Y, 66.6); face(knight, -5); }
        }
        if (age >= 8 && age <= 78) crossing(level, bridge, age - 8, 70);
        if (age == 79 && live(bridge.child)) { bridge.child.walking(false); face(bridge.child, 165); }
        if (age == 88) {
            level.playSound(null, CHILD_X, DECK_Y, CHILD_END, WelveniaSounds.DAWN_ANSWER.get(), SoundSource.NEUTRAL, 1.35F, 1.0F);
            tellNearby(level, "child_safe", ChatFormatting.GOLD);
            if (live(bridge.knight)) bridge.knight.standDown();
        }
        if (age >= 98 && age <= 133 && live(bridge.knight)) bridge.knight.setPos(-2.4 - (age - 98) * 0.075, DECK_Y, 66.6);
        if (age == 136) level.playSound(null, 0, DECK_Y, 67, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.AMBIENT, 0.7F, 1.28F);
        // COMPLETE is saved before rewards are reconciled. The knight is left standing down, and
        // the phase returns to idle.
        if (age >= 153) {
            mark(player, COMPLETE);
            WelveniaTrailArtifactRewards.reconcile(player);
            player.sendOverlayMessage(t("road_open"));
            hideChild(bridge);
            bridge.phase = UNSEEN;
            bridge.age = 0;
            bridge.owner = null;
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        ServerLevel level = event.getServer().getLevel(WelveniaDawnRoad.DIMENSION);
        // Nothing runs until the road level exists and WelveniaDawnRoad.finished allows it.
        if (level == null || !WelveniaDawnRoad.finished(level)) return;
        // An empty road level discards its bridge and actors, so the next visit starts fresh.
        if (level.players().isEmpty()) {
            Bridge bridge = BRIDGES.remove(level);
            if (bridge != null) reset(bridge);
            return;
        }
        Bridge bridge = BRIDGES.computeIfAbsent(level, ignored -> new Bridge());

        // A duel ends with a reset and a retry notice if the owner is gone, if the knight is dead
        // or no longer duelling, or if the owner is more than 42 blocks from (0.5, 65, 62.5).
        if (bridge.phase == DUEL) {
            ServerPlayer owner = player(level, bridge.owner);
            if (!present(level, owner) || !live(bridge.knight) || !bridge.knight.isDueling()
                    || owner.distanceToSqr(KNIGHT_X, DECK_Y, 62.5) > 42 * 42.0D) {
                reset(bridge);
                if (present(level, owner)) { owner.sendOverlayMessage(t("retry")); updateJournal(owner); }
            }
        } else if (bridge.phase == INTRO) intro(level, bridge);
        else if (bridge.phase == OUTRO) ending(level, bridge, player(level, bridge.owner));

        // The phase steps above run every tick, but the scans below run only every 5th tick.
        if (level.getGameTime() % 5 != 0) return;

        // Scans eligible players in a box around the bridge: x within 24, y within 12, and z from
        // 16 to 89. A player left at ENDING_DUE takes over as owner and resumes the outro at once.
        if (bridge.phase == UNSEEN) {
            boolean readyOrEnding = false, active = false;
            for (ServerPlayer player : level.players()) {
                if (!present(level, player) || Math.abs(player.getX() - 0.5) > 24 || Math.abs(player.getY() - 65) > 12
                        || player.getZ() < 16 || player.getZ() > 89) continue;
                if (!eligible(player)) continue;
                active = true;
                if (state(player) == ENDING_DUE) { bridge.phase = OUTRO; bridge.age = 0; bridge.owner = player.getUUID(); break; }
                if (!completed(player)) readyOrEnding = true;
            }
            if (active && bridge.phase == UNSEEN) {
                // If any nearby eligible player is not complete, a standing-down knight is swapped
                // for a fresh one. If all of them are complete, the knight is shown standing down
                // off to the side.
                if (readyOrEnding && live(bridge.knight) && bridge.knight.isStandingDown()) { drop(bridge.knight); bridge.knight = null; }
                WelveniaDawnEntity knight = knight(level, bridge);
                if (knight != null) {
                    if (!readyOrEnding && !knight.isStandingDown()) { knight.standDown(); knight.setPos(-5.1, DECK_Y, 66.6); face(knight, 155); }
                    // Witnesses are the UNSEEN eligible players in the viewing window, and any
                    // witness at all starts INTRO.
                    for (ServerPlayer player : level.players()) if (present(level, player) && approach(player) && state(player) == UNSEEN && eligible(player)) bridge.witnesses.add(player.getUUID());
                    if (!bridge.witnesses.isEmpty()) { bridge.phase = INTRO; bridge.age = 0; }
                }
            }
        }

        // Sends players who are not complete, and are not the owner, back to z 40 if they go past
        // z 48 near the deck. This keeps them from crossing ahead of the story.
        for (ServerPlayer player : level.players()) {
            if (present(level, player) && !completed(player) && !player.getUUID().equals(bridge.owner)
                    && player.getZ() > 48 && player.getZ() < 115
                    && Math.abs(player.getX() - KNIGHT_X) < 25) {
                player.teleportTo(level, KNIGHT_X, DECK_Y, 40, Set.of(), 0, 0, true);
                player.sendOverlayMessage(t(bridge.phase == DUEL ? "occupied" : "path_wait"));
            }
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Copies the saved state onto the cloned player. Nothing is copied when the key is absent.
        CompoundTag old = event.getOriginal().getPersistentData();
        if (old.contains(SAVE)) event.getEntity().getPersistentData().putInt(SAVE, old.getIntOr(SAVE, UNSEEN));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        OFFERS.remove(player);
        Bridge bridge = BRIDGES.get(player.level());
        if (bridge != null && player.getUUID().equals(bridge.owner)) reset(bridge);
    }

    @SubscribeEvent
    public static void load(EntityJoinLevelEvent event) {
        // Refuses tagged actors loaded from disk on the road, so the only actors are those spawned
        // through knight and child.
        if (event.loadedFromDisk() && event.getLevel() instanceof ServerLevel level && WelveniaDawnRoad.isRoad(level)
                && event.getEntity().getPersistentData().getBooleanOr(MARK, false)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        BRIDGES.clear();
        OFFERS.clear();
    }

    private WelveniaDawnStory() {}
}
