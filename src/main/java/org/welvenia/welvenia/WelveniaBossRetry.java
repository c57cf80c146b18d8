/*
 * Keeps a per-player record of a lost boss encounter or a failed dungeon, and offers a retry when
 * the player comes back to that spot. Player deaths and dungeon failures write a stamped record
 * into the player's persistent data. A check every 10 player ticks sees whether the player stands
 * on site and opens a timed offer, which is sent to the client as a View payload and refreshed
 * each second. The client's Answer, routed to answer, starts the retry only if its ticket still
 * matches and the player is still on site. Boss members left with no qualifying player nearby are
 * discarded together with their minions.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaBossRetry {
    /**
     * Key of the compound in player persistent data that holds one record per failure key: a story
     * step id, or "dungeon" for the single dungeon record.
     */
    static final String SAVE = "FateboundBossRetriesV1";

    /**
     * Tag on minions naming the UUID of their boss; abort discards every entity whose tag matches.
     */
    static final String CHILD_OWNER = "WelveniaEncounterOwner";

    /**
     * Set on a boss member once a player lost to it, so that joined can put it back in WAITING
     * when it enters a level again.
     */
    private static final String LOST_MEMBER = "WelveniaEncounterLostMember";

    /**
     * Open offer per player. There is at most one per player, because offer returns early while
     * one exists.
     */
    private static final Map<ServerPlayer, Offer> OFFERS = new WeakHashMap<>();

    /**
     * Stamp of the record already offered during the current stay on site. An offer that was
     * declined or expired is not reopened until the player leaves the site and tick clears this
     * entry.
     */
    private static final Map<ServerPlayer, UUID> VISITS = new WeakHashMap<>();

    /**
     * Boss members that beat a player while other players remained; sweep rechecks them once a
     * second. Only the keys are used.
     */
    private static final Map<LivingEntity, Boolean> WAITING = new WeakHashMap<>();

    private WelveniaBossRetry() {
    }

    /**
     * Returns null for a record missing its id, dimension or any coordinate. It also returns null
     * when the stamp is absent or malformed, because UUID.fromString then throws
     * IllegalArgumentException. The dungeon flag comes only from the key being "dungeon".
     */
    private static Failure read(ServerPlayer player, String key) {
        CompoundTag root = player.getPersistentData().getCompoundOrEmpty(SAVE);
        CompoundTag value = root.getCompoundOrEmpty(key);
        try {
            String id = value.getStringOr("id", "");
            String dimension = value.getStringOr("dimension", "");
            UUID stamp = UUID.fromString(value.getStringOr("stamp", ""));
            if (id.isEmpty() || dimension.isEmpty() || !value.contains("x")
                    || !value.contains("y") || !value.contains("z")) return null;
            return new Failure(key, id, dimension,
                    new BlockPos(value.getIntOr("x", 0), value.getIntOr("y", 0),
                            value.getIntOr("z", 0)), stamp,
                    key.equals("dungeon"));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static void remember(ServerPlayer player, String key, String id,
                                 ServerLevel level, BlockPos at) {
        // Works on a copy of the saved compound and writes it back with put, replacing any older
        // record under the same key with a fresh stamp.
        CompoundTag root = player.getPersistentData().getCompoundOrEmpty(SAVE).copy();
        CompoundTag value = new CompoundTag();
        value.putString("id", id);
        value.putString("dimension", level.dimension().identifier().toString());
        value.putInt("x", at.getX());
        value.putInt("y", at.getY());
        value.putInt("z", at.getZ());
        value.putString("stamp", UUID.randomUUID().toString());
        root.put(key, value);
        player.getPersistentData().put(SAVE, root);
        // Closing the open offer and clearing the visit drops state that belonged to the record
        // being replaced.
        close(player);
        VISITS.remove(player);
    }

    private static void forget(ServerPlayer player, Failure failure) {
        // Removes the record only if the stored stamp still equals the one passed in, so a newer
        // record written after this failure was read is kept.
        Failure stored = read(player, failure.key());
        if (stored == null || !stored.stamp().equals(failure.stamp())) return;
        CompoundTag root = player.getPersistentData().getCompoundOrEmpty(SAVE).copy();
        root.remove(failure.key());
        player.getPersistentData().put(SAVE, root);
        close(player);
        VISITS.remove(player);
    }

    /**
     * True when the record's dimension is the player's current one and its position equals the
     * anchor position of the given entity; false for a null entity or record.
     */
    private static boolean samePlace(ServerPlayer player, Failure failure, Entity anchor) {
        return anchor != null && failure != null
                && failure.dimension().equals(player.level().dimension().identifier().toString())
                && failure.at().equals(WelveniaChapters.anchor(anchor));
    }

    static boolean failed(ServerPlayer player, String key) {
        return read(player, key) != null;
    }

    /**
     * Looks up the player's record under the entity's encounter id. Returns true when one exists
     * in the entity's dimension, which makes survivor skip that player.
     */
    static boolean blockedMember(ServerPlayer player, LivingEntity entity) {
        Failure failure = read(player,
                entity.getPersistentData().getStringOr("WelveniaChapterEncounter", ""));
        return failure != null && failure.dimension()
                .equals(entity.level().dimension().identifier().toString());
    }

    /**
     * Returns false when no record matches this marker's place, or when restoreReserve is set.
     * Otherwise it tries to open an offer and returns true, even if offer declined to send one.
     */
    static boolean guard(ServerPlayer player, Entity marker, WelveniaChapterCatalog.Step step,
                         boolean restoreReserve) {
        Failure failure = read(player, step.id());
        if (!samePlace(player, failure, marker)) return false;
        if (restoreReserve) return false;
        offer(player, failure);
        return true;
    }

    /**
     * Starting the story step again at the failed place clears its record.
     */
    static void storyStarted(ServerPlayer player, Entity anchor, String id) {
        Failure failure = read(player, id);
        if (samePlace(player, failure, anchor)) forget(player, failure);
    }

    /**
     * Records the failure at the player's dungeon destination, converted to the block containing
     * that position.
     */
    static void dungeonFailed(ServerPlayer player, WelveniaDungeonCatalog.Dungeon dungeon) {
        WelveniaDungeons.Destination destination = WelveniaDungeons.destination(player);
        remember(player, "dungeon", dungeon.id(), destination.level(),
                BlockPos.containing(destination.position()));
    }

    /**
     * Clears the dungeon record only when the dungeon being started is the one that failed.
     */
    static void dungeonStarted(ServerPlayer player, String id) {
        Failure failure = read(player, "dungeon");
        if (failure != null && failure.id().equals(id)) forget(player, failure);
    }

    static void inherit(Entity minion, Entity boss) {
        minion.getPersistentData().putString(CHILD_OWNER, boss.getUUID().toString());
    }

    /**
     * Resolves the site marker from the UUID string stored on the entity. A missing or malformed
     * string makes UUID.fromString throw, and the method then returns null.
     */
    private static Entity marker(LivingEntity entity) {
        try {
            ServerLevel level = (ServerLevel) entity.level();
            return level.getEntity(UUID.fromString(entity.getPersistentData()
                    .getStringOr("WelveniaChapterSite", "")));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Looks for another player in the entity's level who is alive, not spectating, within 96
     * blocks (squared distance 9216), enrolled in its encounter and without a failure record for
     * it. The dying player is excluded; sweep passes null, so no player is skipped there.
     */
    private static boolean survivor(LivingEntity entity, ServerPlayer dying) {
        for (ServerPlayer other : ((ServerLevel) entity.level()).players()) {
            if (other == dying || !other.isAlive() || other.isSpectator()
                    || other.distanceToSqr(entity) > 96.0 * 96.0
                    || !WelveniaChapters.enrolled(entity, other)
                    || blockedMember(other, entity)) continue;
            return true;
        }
        return false;
    }

    /**
     * Children are collected first and discarded after the scan, so the level's entities are not
     * removed while they are being iterated.
     */
    private static void abort(LivingEntity entity) {
        WAITING.remove(entity);
        ServerLevel level = (ServerLevel) entity.level();
        String id = entity.getUUID().toString();
        ArrayList<Entity> children = new ArrayList<>();
        for (Entity candidate : level.getAllEntities()) {
            if (id.equals(candidate.getPersistentData().getStringOr(CHILD_OWNER, "")))
                children.add(candidate);
        }
        for (Entity child : children) child.discard();
        entity.discard();
    }

    /**
     * Runs at lowest priority and skips canceled events, so it acts only on deaths that other
     * handlers let through.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level)) return;
        // Members are gathered before any change, because abort discards entities from the same
        // level that is being scanned.
        ArrayList<LivingEntity> members = new ArrayList<>();
        for (Entity candidate : level.getAllEntities()) {
            if (!(candidate instanceof LivingEntity member) || !member.isAlive()
                    || WelveniaSkills.isNecromancerSoldier(member)
                    || WelveniaChapters.bossId(member).isEmpty()
                    || !WelveniaChapters.enrolled(member, player)) continue;
            members.add(member);
        }
        for (LivingEntity member : members) {
            // A member counts only if it has a resolvable site marker and its encounter tag equals
            // the player's current step, which must be a boss step.
            var current = WelveniaChapters.load(player).current();
            Entity marker = marker(member);
            if (marker == null || current == null
                    || current.kind() != WelveniaChapterCatalog.Kind.BOSS
                    || !current.id().equals(member.getPersistentData()
                    .getStringOr("WelveniaChapterEncounter", ""))) continue;
            // The record is keyed by the step id and placed at the marker's anchor, the same
            // position that samePlace compares later.
            remember(player, current.id(), current.id(), level,
                    WelveniaChapters.anchor(marker));
            WelveniaChapters.leaveEncounter(member, player);
            member.getPersistentData().putBoolean(LOST_MEMBER, true);
            // If another qualifying player is nearby, the boss stays and sweep rechecks it;
            // otherwise the boss and its minions are removed at once.
            if (survivor(member, player)) WAITING.put(member, true);
            else abort(member);
        }
        close(player);
        VISITS.remove(player);
    }

    /**
     * Requires the player to be within 48 blocks of the marker. Chapters 1 to 5 use the dedicated
     * world's arena bounds and fall back to 12 blocks around the marker in any other level.
     * Chapters 6 to 12 require the dedicated world and its arena, and any other chapter never
     * counts as in an arena.
     */
    static boolean inStoryArena(ServerPlayer player, WelveniaChapterCatalog.Step step,
                                Entity marker) {
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        if (marker == null || player.distanceToSqr(marker) > 48.0 * 48.0) return false;
        return switch (step.chapter()) {
            case 1 -> WelveniaVillageWorld.isVillage(player.level())
                    ? WelveniaVillageLayout.insideArena(x, y, z) : player.distanceToSqr(marker)
                    <= 12.0 * 12.0;
            case 2 -> WelveniaErdiaWorld.isErdia(player.level())
                    ? WelveniaErdiaLayout.insideArena(x, y, z)
                    : player.distanceToSqr(marker) <= 12.0 * 12.0;
            case 3 -> WelveniaDryVillageWorld.isDryVillage(player.level())
                    ? WelveniaDryVillageLayout.insideArena(x, y, z)
                    : player.distanceToSqr(marker) <= 12.0 * 12.0;
            case 4, 5 -> WelveniaKingdomWorld.isKingdom(player.level())
                    ? WelveniaKingdomLayout.arena(WelveniaChapterCatalog.chapter(step.chapter()).boss(), x, y, z)
                    : player.distanceToSqr(marker) <= 12.0 * 12.0;
            case 6 -> WelveniaSilvermereWorld.isSilvermere(player.level())
                    && WelveniaSilvermereLayout.arena(x, y, z);
            case 7 -> WelveniaHarborWorld.isHarbor(player.level())
                    && WelveniaHarborLayout.arena(x, y, z);
            case 8 -> WelveniaAurelWorld.isAurel(player.level())
                    && WelveniaAurelLayout.arena(WelveniaChapterCatalog.bossFor(step), x, y, z);
            case 9 -> WelveniaCalionWorld.isCalion(player.level()) && WelveniaCalionLayout.arena(x, y, z);
            case 10 -> WelveniaSerneWorld.isSerne(player.level())
                    && WelveniaSerneLayout.arena(WelveniaChapterCatalog.bossFor(step), x, y, z);
            case 11 -> WelveniaVarhenWorld.isVarhen(player.level())
                    && WelveniaVarhenLayout.arena(WelveniaChapterCatalog.bossFor(step), x, y, z);
            case 12 -> WelveniaStillmereWorld.isStillmere(player.level())
                    && WelveniaStillmereLayout.arena(WelveniaChapterCatalog.bossFor(step), x, y, z);
            default -> false;
        };
    }

    /**
     * Returns the nearby marker only if progress is compatible, started, not finished and not
     * paused, the current step is a boss step matching the record, and the player is at the
     * recorded place inside its arena.
     */
    private static Entity storyMarker(ServerPlayer player, Failure failure) {
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        WelveniaChapterCatalog.Step step = progress.current();
        if (!progress.compatible() || !progress.started() || progress.finished()
                || progress.paused() || step == null
                || step.kind() != WelveniaChapterCatalog.Kind.BOSS
                || !step.id().equals(failure.id())) return null;
        Entity marker = WelveniaChapters.nearestMarker(player, step.target(), 48.0);
        return samePlace(player, failure, marker) && inStoryArena(player, step, marker)
                ? marker : null;
    }

    /**
     * Rejects a record whose stamp no longer matches storage, so an offer made for a cleared or
     * replaced record stops being valid. A dungeon record also needs the player outside any
     * dungeon level, with no run, within 8 blocks of the recorded spot and near a gate.
     */
    private static boolean onSite(ServerPlayer player, Failure failure) {
        if (!player.isAlive() || player.isSpectator()
                || !failure.dimension().equals(player.level().dimension().identifier().toString())
                || !WelveniaChapters.unlocked(player)) return false;
        Failure stored = read(player, failure.key());
        if (stored == null || !stored.stamp().equals(failure.stamp())) return false;
        if (!failure.dungeon()) return storyMarker(player, failure) != null;
        return WelveniaDungeonCatalog.find(failure.id()) != null
                && !WelveniaDungeons.inside(player.level()) && !WelveniaDungeons.hasRun(player)
                && player.distanceToSqr(Vec3.atBottomCenterOf(failure.at())) <= 8.0 * 8.0
                && WelveniaDungeonGate.near(player);
    }

    /**
     * True when a live entity of this encounter, tied to this marker, is within 96 blocks of the
     * marker's box, meaning the fight is still going. The client receives this as the joining
     * flag.
     */
    private static boolean activeBoss(ServerPlayer player, Failure failure) {
        if (failure.dungeon()) return false;
        Entity marker = storyMarker(player, failure);
        if (marker == null) return false;
        return !player.level().getEntitiesOfClass(LivingEntity.class,
                marker.getBoundingBox().inflate(96.0),
                entity -> entity.isAlive() && failure.id().equals(entity.getPersistentData()
                        .getStringOr("WelveniaChapterEncounter", ""))
                        && marker.getUUID().toString().equals(entity.getPersistentData()
                        .getStringOr("WelveniaChapterSite", "")))
                .isEmpty();
    }

    /**
     * The name key is the dungeon's translation key, or "entity.welvenia." plus the boss of the
     * failed step, found by that step's index in the catalog.
     */
    private static WelveniaBossRetryNetwork.View view(Offer offer, boolean show,
                                                       ServerPlayer player) {
        Failure failure = offer.failure();
        String key = failure.dungeon() ? WelveniaDungeonCatalog.find(failure.id()).key("name")
                : "entity.welvenia." + WelveniaChapterCatalog.bossFor(
                WelveniaChapterCatalog.STEPS.get(WelveniaChapterCatalog.index(failure.id())));
        return new WelveniaBossRetryNetwork.View(offer.ticket(), show, key,
                failure.dungeon(), activeBoss(player, failure), failure.dimension());
    }

    /**
     * Skips when the player is off site, the record was already offered during this visit, or an
     * offer is already open. The offer expires after 20 × 60 = 1200 game ticks, one minute at 20
     * ticks per second.
     */
    private static void offer(ServerPlayer player, Failure failure) {
        if (!onSite(player, failure) || failure.stamp().equals(VISITS.get(player))
                || OFFERS.containsKey(player)) return;
        Offer offer = new Offer(UUID.randomUUID(), failure,
                player.level().getGameTime() + 20L * 60L);
        OFFERS.put(player, offer);
        VISITS.put(player, failure.stamp());
        PacketDistributor.sendToPlayer(player, view(offer, true, player));
    }

    /**
     * Sends a hide view carrying the same ticket, so the client can drop the matching prompt.
     */
    private static void close(ServerPlayer player) {
        Offer offer = OFFERS.remove(player);
        if (offer != null) PacketDistributor.sendToPlayer(player, view(offer, false, player));
    }

    /**
     * Answers carrying a ticket other than the open offer's are ignored.
     */
    static void answer(ServerPlayer player, UUID ticket, boolean accept) {
        Offer offer = OFFERS.get(player);
        if (offer == null || !offer.ticket().equals(ticket)) return;
        // Validity is computed before close, because close removes the offer. The offer is closed
        // whether the answer is an accept, a decline or too late.
        boolean valid = player.level().getGameTime() < offer.until()
                && onSite(player, offer.failure());
        close(player);
        if (!accept || !valid) return;
        int result = offer.failure().dungeon()
                ? WelveniaDungeons.enter(player, offer.failure().id())
                : WelveniaChapters.retryEncounter(player);
        // A result of 0 from either retry path is reported to the player as a failure.
        if (result == 0) player.sendSystemMessage(
                Component.translatable("ui.welvenia.boss_retry.failed"));
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Runs on every tenth player tick.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0) return;
        Offer offer = OFFERS.get(player);
        if (offer != null) {
            if (player.level().getGameTime() >= offer.until() || !onSite(player, offer.failure())) {
                close(player);
            } else if (player.tickCount % 20 == 0) {
                PacketDistributor.sendToPlayer(player, view(offer, true, player));
            }
        }
        // A dead or spectating player loses the visit mark, so the record can be offered again
        // after respawn.
        if (!player.isAlive() || player.isSpectator()) {
            VISITS.remove(player);
            return;
        }
        // The record for the current story step takes precedence over the dungeon record.
        Failure failure = null;
        var current = WelveniaChapters.load(player).current();
        if (current != null) {
            Failure chapter = read(player, current.id());
            if (chapter != null && onSite(player, chapter)) failure = chapter;
        }
        if (failure == null) {
            Failure dungeon = read(player, "dungeon");
            if (dungeon != null && onSite(player, dungeon)) failure = dungeon;
        }
        // When the player is off site, clearing the visit mark lets the same record be offered
        // again on the next arrival.
        if (failure == null) {
            VISITS.remove(player);
            return;
        }
        offer(player, failure);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Copies the records to the new player object so that they survive respawn.
        CompoundTag source = event.getOriginal().getPersistentData();
        if (!source.contains(SAVE)) return;
        event.getEntity().getPersistentData().put(SAVE, source.getCompoundOrEmpty(SAVE).copy());
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Lost boss members that enter a level again are put back in WAITING, so sweep checks them
        // for survivors once more.
        if (!(event.getLevel() instanceof ServerLevel) || !(event.getEntity() instanceof LivingEntity entity)
                || WelveniaSkills.isNecromancerSoldier(entity)
                || !entity.getPersistentData().getBooleanOr(LOST_MEMBER, false)
                || WelveniaChapters.bossId(entity).isEmpty()) return;
        WAITING.put(entity, true);
    }

    @SubscribeEvent
    public static void sweep(ServerTickEvent.Post event) {
        // Runs once every 20 server ticks. It iterates a copy because entries are removed inside
        // the loop, and it leaves entities of another server instance alone.
        if (event.getServer().getTickCount() % 20 != 0) return;
        for (LivingEntity entity : new ArrayList<>(WAITING.keySet())) {
            if (entity.level().getServer() != event.getServer()) continue;
            if (entity.isRemoved() || !entity.isAlive()) WAITING.remove(entity);
            else if (!survivor(entity, null)) abort(entity);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Drops the offer and visit state without sending a hide view.
        OFFERS.remove(player);
        VISITS.remove(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Changing dimension closes the offer with a hide view and resets the visit.
        close(player);
        VISITS.remove(player);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears all static state so that nothing carries into a later server run in the same
        // process.
        OFFERS.clear();
        VISITS.clear();
        WAITING.clear();
    }

    /**
     * One saved record: key is its storage key, stamp identifies this particular write, and
     * dungeon is true only for the "dungeon" key.
     */
    record Failure(String key, String id, String dimension, BlockPos at, UUID stamp,
                   boolean dungeon) {
    }

    /**
     * ticket identifies the prompt to the client, and until is the game time at which the offer
     * expires.
     */
    private record Offer(UUID ticket, Failure failure, long until) {
    }
}
