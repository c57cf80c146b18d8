/*
 * Builds and maintains the chapter-two dimension and its story state. On a first entry, a
 * per-server job force-loads chunks and then, over several server ticks, places layout blocks,
 * story markers, NPCs, residents and display props. It saves a cursor so the work resumes after a
 * restart. When the cursor reaches TOTAL, the job applies the story phase, removes hostile mobs
 * from interiors, releases its forced chunks and teleports the players who were waiting. A saved
 * phase from 0 to 2 (sealed, open, awake) rises with player chapter progress, and event handlers
 * drive per-player repairs, hints, the boss encounter, right-clicks and indoor spawn blocking.
 */
package org.welvenia.welvenia;

import com.mojang.math.Transformation;
import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaErdiaWorld {
    /**
     * The dimension key; isErdia compares against it and enter looks the level up by it, so entry
     * fails with a message when the server has no level under this key.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(
            Registries.DIMENSION, id("chapter_two"));

    /**
     * Persistent-data key whose string value is a resident's layout id; residentInteract also uses
     * its presence to decide which entities answer a right-click.
     */
    private static final String RESIDENT = "WelveniaErdiaResident";
    /**
     * Persistent-data key holding a prop id: "candle_1" to "candle_7", "drop_0" to "drop_3", or
     * "clock".
     */
    private static final String PROP = "WelveniaErdiaProp";
    private static final WelveniaErdiaLayout LAYOUT = WelveniaErdiaLayout.create();
    private static final List<WelveniaVillageLayout.Placement> BLOCKS = LAYOUT.placements();
    /**
     * Seven candle numbers, four drops and one clock, matching the index split in ensureProp.
     */
    private static final int PROP_COUNT = 12;
    /**
     * Maximum number of build steps per tick, before the time limit in build can stop the loop
     * earlier.
     */
    private static final int BUDGET = 1536;
    /**
     * The saved cursor walks these ranges in order: blocks, then story points, then residents,
     * then props. If the layout shrinks, a saved cursor larger than the new TOTAL fails
     * BuildData.valid and entry is refused.
     */
    private static final int TOTAL = BLOCKS.size() + WelveniaErdiaLayout.POINTS.size()
            + WelveniaErdiaLayout.RESIDENTS.size() + PROP_COUNT;
    private record Chunk(int x, int z) {}
    /**
     * Chunk coordinates use >> 4, which is floor division by 16, so block -1 falls in chunk -1.
     * distinct keeps first-occurrence order, so each chunk's list index stays stable; that index
     * is its bit in LeaseData.owned. The fixed chunk (-1, -3) is always forced as well.
     */
    private static final List<Chunk> CHUNKS = Stream.concat(Stream.concat(
            WelveniaErdiaLayout.POINTS.stream().map(point -> new Chunk(point.anchor().x() >> 4, point.anchor().z() >> 4)),
            WelveniaErdiaLayout.RESIDENTS.stream().map(actor -> new Chunk(actor.pos().x() >> 4, actor.pos().z() >> 4))),
            Stream.of(new Chunk(-1, -3))).distinct().toList();

    /**
     * Dimension the player was in when they asked, and whether it was a preview; build teleports
     * the player only if they are still in that dimension.
     */
    private record Pending(ResourceKey<Level> from, boolean preview) {}

    /**
     * In-memory build state for one server. nextChunk counts the chunk-forcing steps, and waiting
     * is keyed by UUID, so a repeated request from the same player replaces their entry, in
     * insertion order.
     */
    private static final class Job {
        final ServerLevel level;
        final Map<UUID, Pending> waiting = new LinkedHashMap<>();
        int nextChunk;

        Job(ServerLevel level) {
            this.level = level;
        }
    }

    /**
     * Weak keys let entries go once the server, player or level is no longer referenced elsewhere.
     */
    private static final WeakHashMap<MinecraftServer, Job> JOBS = new WeakHashMap<>();
    /**
     * Tick count of each player's last boss check, used to space checks at least 100 ticks apart.
     */
    private static final WeakHashMap<ServerPlayer, Integer> LAST_BOSS_ATTEMPT = new WeakHashMap<>();
    /**
     * Phase for which applyState last ran the seal edits; the -1 default makes the first call
     * after a restart run them again.
     */
    private static final WeakHashMap<ServerLevel, Integer> APPLIED_PHASE = new WeakHashMap<>();
    /**
     * Last clock minute drawn for each level, so the dial is redrawn only when the minute changes.
     */
    private static final WeakHashMap<ServerLevel, Long> CLOCK_MINUTE = new WeakHashMap<>();

    /**
     * Saved build progress: the number of completed steps, stored as a bare int. The no-argument
     * constructor gives 0 for a level that has not started building.
     */
    static final class BuildData extends SavedData {
        static final SavedDataType<BuildData> TYPE = new SavedDataType<>(
                id("chapter_two_v1"), BuildData::new,
                Codec.INT.xmap(BuildData::new, data -> data.cursor));
        int cursor;

        BuildData() {
        }

        BuildData(int cursor) {
            this.cursor = cursor;
        }

        boolean ready() {
            return cursor == TOTAL;
        }

        boolean valid() {
            return cursor >= 0 && cursor <= TOTAL;
        }
    }

    /**
     * Bitmask of CHUNKS indices this code forced. Only forcing calls that returned true set a bit,
     * and only those bits are released, so the record survives a restart in the middle of a build.
     */
    static final class LeaseData extends SavedData {
        static final SavedDataType<LeaseData> TYPE = new SavedDataType<>(
                id("chapter_two_leases_v1"), LeaseData::new,
                Codec.LONG.xmap(LeaseData::new, data -> data.owned));
        long owned;

        LeaseData() {
        }

        LeaseData(long owned) {
            this.owned = owned;
        }
    }

    /**
     * Saved story phase stored as a bare int: 0 sealed, 1 seal open, 2 awake.
     */
    static final class StateData extends SavedData {
        static final SavedDataType<StateData> TYPE = new SavedDataType<>(id("chapter_two_story_v1"),
                StateData::new, Codec.INT.xmap(StateData::new, data -> data.phase));
        int phase;

        StateData() {
        }

        StateData(int phase) {
            this.phase = phase;
        }

        boolean open() {
            return phase >= 1;
        }

        boolean awake() {
            return phase >= 2;
        }

        /**
         * Callers skip every state change when the saved value is outside 0 to 2.
         */
        boolean valid() {
            return phase >= 0 && phase <= 2;
        }
    }

    private WelveniaErdiaWorld() {
    }

    private static Identifier id(String value) {
        return Identifier.fromNamespaceAndPath("welvenia", value);
    }

    public static boolean isErdia(Level level) {
        return level.dimension().equals(DIMENSION);
    }

    /**
     * computeIfAbsent creates empty data when none is saved, so an unbuilt level reports false.
     */
    static boolean finished(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(BuildData.TYPE).ready();
    }

    /**
     * && binds tighter than ||, so a preview needs only ready. A normal entry also needs started
     * and either finished or chapter 2 or later; for example, started on chapter 1 and not
     * finished gives false.
     */
    private static boolean allowed(ServerPlayer player, boolean preview) {
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        return WelveniaChapters.ready(player, progress)
                && (preview || progress.started()
                && (progress.finished() || progress.chapterNumber() >= 2));
    }

    public static int enter(ServerPlayer player) {
        return enter(player, false);
    }

    static int preview(ServerPlayer player) {
        return enter(player, true);
    }

    /**
     * Returns 1 when the player is teleported or queued, and 0 otherwise. A failed ready check
     * returns quietly, while each later failure tells the player why.
     */
    private static int enter(ServerPlayer player, boolean preview) {
        if (!WelveniaChapters.ready(player, WelveniaChapters.load(player))) return 0;
        if (!allowed(player, preview)) {
            WelveniaChapters.tell(player, "이장에게 1장 사건의 결말을 전하면 에르디아로 갈 수 있어.");
            return 0;
        }
        MinecraftServer server = player.level().getServer();
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) {
            WelveniaChapters.tell(player, "에르디아를 불러오지 못했어. 통합본 적용 후 서버를 다시 시작해줘.");
            return 0;
        }
        BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!data.valid() || !level.getDataStorage().computeIfAbsent(StateData.TYPE).valid()) {
            WelveniaChapters.tell(player, "에르디아의 생성 기록을 읽을 수 없어. 기존 지역은 보존했어.");
            return 0;
        }
        if (data.ready()) {
            // Clears any chunk leases still recorded, for example after a stop between finishing
            // and releasing, before teleporting.
            releaseLeases(level);
            return arrive(player, level, preview) ? 1 : 0;
        }
        // Creating the job starts the build on the next server tick; the same player asking again
        // only overwrites their pending entry.
        JOBS.computeIfAbsent(server, ignored -> new Job(level)).waiting.put(player.getUUID(),
                new Pending(player.level().dimension(), preview));
        WelveniaChapters.tell(player, "에르디아를 준비하고 있어. 완성되면 성문 앞으로 이동해.");
        return 1;
    }

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        Job job = JOBS.get(server);
        if (job != null) build(server, job);
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // A job holds its level, which holds the server, so the entry is dropped explicitly.
        JOBS.remove(event.getServer());
    }

    private static void build(MinecraftServer server, Job job) {
        ServerLevel level = job.level;
        BuildData data = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        // A corrupt cursor ends the job and frees its chunks, without teleporting anyone who was
        // waiting.
        if (!data.valid()) {
            releaseLeases(level);
            JOBS.remove(server);
            return;
        }
        // First phase: force one chunk per tick, returning each time, so block placement starts
        // only on the tick after the last chunk. nextChunk is not saved, so this phase runs again
        // after a restart.
        if (job.nextChunk < CHUNKS.size()) {
            int index = job.nextChunk++;
            Chunk chunk = CHUNKS.get(index);
            if (level.setChunkForced(chunk.x(), chunk.z(), true)) {
                LeaseData leases = level.getDataStorage().computeIfAbsent(LeaseData.TYPE);
                leases.owned |= 1L << index;
                leases.setDirty();
            }
            return;
        }

        // Second phase: continue from the saved cursor up to BUDGET steps. The time check runs
        // only when the steps done so far are a nonzero multiple of 64. With start 100, the
        // deadline is first consulted at cursor 164, so each tick does at least 64 steps unless it
        // reaches the end or breaks.
        int start = data.cursor;
        int end = Math.min(TOTAL, start + BUDGET);
        // The deadline is 6 ms after the phase starts.
        long deadline = System.nanoTime() + 6_000_000L;
        while (data.cursor < end && (data.cursor <= start || (data.cursor - start) % 64 != 0
                || System.nanoTime() <= deadline)) {
            int index = data.cursor;
            if (index < BLOCKS.size()) {
                WelveniaVillageLayout.Placement placement = BLOCKS.get(index);
                BlockPos pos = WelveniaVillageWorld.pos(placement.pos());
                BlockState state = WelveniaVillageWorld.connectedState(placement, LAYOUT.tiles());
                // Unchanged blocks are skipped. Flag 2 sends the change to clients without
                // neighbour updates.
                if (!level.getBlockState(pos).equals(state)) level.setBlock(pos, state, 2);
            } else if (index < BLOCKS.size() + WelveniaErdiaLayout.POINTS.size()) {
                // An ensure method returns false when the chunk's entities are not loaded or
                // creation failed. The break leaves the cursor on that step, so it is retried on
                // the next tick.
                if (!ensureStory(level, WelveniaErdiaLayout.POINTS.get(index - BLOCKS.size()))) break;
            } else if (index < BLOCKS.size() + WelveniaErdiaLayout.POINTS.size()
                    + WelveniaErdiaLayout.RESIDENTS.size()) {
                int resident = index - BLOCKS.size() - WelveniaErdiaLayout.POINTS.size();
                if (!ensureResident(level, WelveniaErdiaLayout.RESIDENTS.get(resident))) break;
            } else if (!ensureProp(level, index - BLOCKS.size() - WelveniaErdiaLayout.POINTS.size()
                    - WelveniaErdiaLayout.RESIDENTS.size())) {
                break;
            }
            data.cursor++;
        }
        // Only marks the data for saving when this tick made progress.
        if (data.cursor != start) data.setDirty();
        if (!data.ready()) return;
        // Finishing order: apply the story phase, remove indoor monsters, free the chunks, then
        // teleport waiting players who are online, in their original dimension and still allowed.
        // Everyone else is dropped along with the job.
        applyState(level);
        clearInside(level);
        releaseLeases(level);
        for (Map.Entry<UUID, Pending> entry : job.waiting.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null && player.level().dimension().equals(entry.getValue().from())
                    && allowed(player, entry.getValue().preview())) {
                arrive(player, level, entry.getValue().preview());
            }
        }
        JOBS.remove(server);
    }

    /**
     * The ensure methods wait for this, so existing() can see saved entities before deciding to
     * spawn a new one.
     */
    private static boolean loaded(ServerLevel level, BlockPos pos) {
        return level.areEntitiesLoaded(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
    }

    private static Entity existing(ServerLevel level, BlockPos pos, String key, String value) {
        return WelveniaAuthoredActors.matching(level, pos, key, value).stream().findFirst().orElse(null);
    }

    /**
     * Returns true when the point is satisfied. For a non-NPC target, any tagged entity counts.
     * For an NPC target, the existing entity is kept unless it lacks the NPC class and carries the
     * layout tag, in which case an NPC is spawned to replace it.
     */
    private static boolean ensureStory(ServerLevel level, WelveniaVillageLayout.StoryPoint point) {
        BlockPos pos = WelveniaVillageWorld.pos(point.anchor());
        if (!loaded(level, pos)) return false;
        Entity existing = existing(level, pos, "WelveniaChapterTarget", point.target());
        WelveniaChapterCatalog.Target target = WelveniaChapterCatalog.TARGET_BY_ID.get(point.target());
        if (existing != null && (!target.kind().equals("NPC")
                || existing instanceof WelveniaVillageNpcEntity
                || !existing.getPersistentData().contains("WelveniaErdiaLayout"))) return true;
        if (!target.kind().equals("NPC")) {
            Entity marker = WelveniaChapters.createMarker(level, target, pos, false);
            if (marker == null) return false;
            marker.setCustomNameVisible(false);
            marker.getPersistentData().putInt("WelveniaErdiaLayout", 1);
            return true;
        }

        // The guard gets role 5 and a 90-degree yaw. The old man gets stance 2 and may dream.
        // Every other NPC gets role 0 and stance 0.
        WelveniaVillageNpcEntity npc = newNpc(level, pos, point.target().equals("erdia_guard") ? 5 : 0,
                point.target().equals("erdia_oldman"), point.target().equals("erdia_oldman") ? 2 : 0);
        if (npc == null) return false;
        npc.getPersistentData().putString("WelveniaChapterTarget", point.target());
        npc.getPersistentData().putString("ChapterKind", "NPC");
        npc.getPersistentData().putInt("ChapterX", pos.getX());
        npc.getPersistentData().putInt("ChapterY", pos.getY());
        npc.getPersistentData().putInt("ChapterZ", pos.getZ());
        npc.setCustomName(WelveniaText.component(target.label()));
        npc.setCustomNameVisible(true);
        npc.setYRot(point.target().equals("erdia_guard") ? 90.0F : 0.0F);
        // The new NPC is added before the old entity is discarded, so a failed add leaves the old
        // one in place.
        if (!WelveniaAuthoredActors.add(level, npc)) return false;
        if (existing != null) existing.discard();
        return true;
    }

    /**
     * Stance 2 raises the NPC by half a block. Dreaming is suppressed once the level is awake. The
     * layout tag is what applyState uses to wake NPCs and what ensureStory checks.
     */
    private static WelveniaVillageNpcEntity newNpc(ServerLevel level, BlockPos pos, int role,
                                                    boolean dreaming, int stance) {
        WelveniaVillageNpcEntity npc = Welvenia.VILLAGE_NPC_ENTITY.get().create(level,
                EntitySpawnReason.COMMAND);
        if (npc == null) return null;
        npc.setPos(pos.getX() + 0.5, pos.getY() + (stance == 2 ? 0.5 : 0.0), pos.getZ() + 0.5);
        npc.setNoGravity(true);
        npc.role(role);
        npc.stance(stance);
        npc.dreaming(dreaming && !level.getDataStorage().computeIfAbsent(StateData.TYPE).awake());
        npc.getPersistentData().putInt("WelveniaErdiaLayout", 1);
        return npc;
    }

    /**
     * Only a village NPC carrying this resident id counts. Any other entity with the id is
     * discarded after the replacement is added.
     */
    private static boolean ensureResident(ServerLevel level, WelveniaErdiaLayout.Resident actor) {
        BlockPos pos = WelveniaVillageWorld.pos(actor.pos());
        if (!loaded(level, pos)) return false;
        Entity existing = existing(level, pos, RESIDENT, actor.id());
        if (existing instanceof WelveniaVillageNpcEntity) return true;
        WelveniaVillageNpcEntity npc = newNpc(level, pos, actor.role(), true, actor.stance());
        if (npc == null) return false;
        npc.getPersistentData().putString(RESIDENT, actor.id());
        npc.setCustomName(WelveniaText.component(actor.name()));
        npc.setCustomNameVisible(false);
        if (!WelveniaAuthoredActors.add(level, npc)) return false;
        if (existing != null) existing.discard();
        return true;
    }

    /**
     * A squared distance below 1024 means within 32 blocks. Return values are ignored, so points
     * whose chunks are unloaded are simply retried on a later call.
     */
    static void repairNear(ServerPlayer player) {
        ServerLevel level = player.level();
        for (WelveniaVillageLayout.StoryPoint point : WelveniaErdiaLayout.POINTS) {
            if (player.blockPosition().distSqr(WelveniaVillageWorld.pos(point.anchor())) < 1024) {
                ensureStory(level, point);
            }
        }
        for (WelveniaErdiaLayout.Resident actor : WelveniaErdiaLayout.RESIDENTS) {
            if (player.blockPosition().distSqr(WelveniaVillageWorld.pos(actor.pos())) < 1024) {
                ensureResident(level, actor);
            }
        }
    }

    // Prop indices: 0-6 candle labels, 7-10 drops, 11 the clock face.
    private static boolean ensureProp(ServerLevel level, int index) {
        // Candle index 0 becomes "candle_1", and drop index 7 becomes "drop_0". All four drops
        // share one base block and are spread apart by setPos.
        boolean candle = index < 7;
        boolean clock = index == 11;
        String id = candle ? "candle_" + (index + 1)
                : clock ? "clock" : "drop_" + (index - 7);
        WelveniaVillageLayout.Pos position = candle ? WelveniaErdiaLayout.candle(index + 1)
                : clock ? new WelveniaVillageLayout.Pos(-7, 73, 14)
                : new WelveniaVillageLayout.Pos(14, 66, 21);
        BlockPos pos = WelveniaVillageWorld.pos(position);
        if (!loaded(level, pos)) return false;
        if (existing(level, pos, PROP, id) != null) return true;
        // Drops are not recreated once the level is awake, because applyState removes them then;
        // the step still counts as done.
        if (!candle && !clock
                && level.getDataStorage().computeIfAbsent(StateData.TYPE).awake()) return true;
        // Candles and the clock are text displays; drops are block displays.
        Entity display = (candle || clock ? EntityTypes.TEXT_DISPLAY : EntityTypes.BLOCK_DISPLAY)
                .create(level, EntitySpawnReason.COMMAND);
        if (display == null) return false;
        // Display properties are written as tag fields and then loaded into the new entity.
        TagValueOutput output = TagValueOutput.createWithContext(
                ProblemReporter.DISCARDING, level.registryAccess());
        output.putString("billboard", clock ? "fixed" : "center");
        output.putFloat("view_range", 0.6F);
        output.putInt("background", 1880300326);
        // The clock is 0.75 on every axis and candles 0.42; drops are 0.16 wide and 0.25 tall.
        float scale = clock ? 0.75F : candle ? 0.42F : 0.16F;
        output.store("transformation", Transformation.EXTENDED_CODEC,
                new Transformation(new Vector3f(0.0F, 0.0F, 0.0F), null,
                        new Vector3f(scale, candle || clock ? scale : 0.25F, scale), null));
        if (candle || clock) {
            output.store("text", ComponentSerialization.CODEC,
                    WelveniaText.component(clock ? "03:17" : Integer.toString(index + 1))
                            .withStyle(ChatFormatting.GOLD));
        } else {
            output.store("block_state", BlockState.CODEC,
                    Blocks.STAINED_GLASS.pick(DyeColor.LIGHT_BLUE).defaultBlockState());
        }
        display.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                output.buildResult()));
        // Drop offsets for indexes 7 to 10 are x -0.27, -0.09, 0.09, 0.27 and y 0, 0.3, 0.6, 0.9.
        // Candle numbers float 0.35 above the candle, and the clock text sits 1.06 along z from
        // the block corner.
        display.setPos(position.x() + 0.5
                        + (candle || clock ? 0.0 : (index - 8.5) * 0.18),
                position.y() + (candle ? 0.35
                        : clock ? 0.0 : (index - 7) * 0.3),
                position.z() + (clock ? 1.06 : 0.5));
        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setSilent(true);
        display.getPersistentData().putString(PROP, id);
        // A failed add returns false, so the build retries this prop on the next tick.
        return WelveniaAuthoredActors.add(level, display);
    }

    /**
     * Teleports the player to the entry, facing yaw 180, then syncs the phase with this player's
     * progress and redraws it. Only a normal entry opens the journal.
     */
    private static boolean arrive(ServerPlayer player, ServerLevel level, boolean preview) {
        if (!WelveniaChapterTravel.arrive(player, level, WelveniaErdiaLayout.ENTRY, 180.0F)) {
            return false;
        }
        reconcile(level, WelveniaChapters.load(player));
        applyState(level);
        WelveniaChapters.tell(player, "에르디아에 도착했어 · H 모험 기록 / NPC와 빛나는 사물 우클릭");
        if (!preview) WelveniaChapters.journal(player);
        return true;
    }

    /**
     * Unforces only the recorded chunks. The early return avoids marking unchanged data for
     * saving.
     */
    private static void releaseLeases(ServerLevel level) {
        LeaseData leases = level.getDataStorage().computeIfAbsent(LeaseData.TYPE);
        if (leases.owned == 0) return;
        for (int index = 0; index < CHUNKS.size(); index++) {
            if ((leases.owned & 1L << index) != 0) {
                Chunk chunk = CHUNKS.get(index);
                level.setChunkForced(chunk.x(), chunk.z(), false);
            }
        }
        leases.owned = 0;
        leases.setDirty();
    }

    /**
     * The phase only rises here, and an invalid saved phase is left as it is.
     */
    static void openSeal(ServerLevel level) {
        StateData state = level.getDataStorage().computeIfAbsent(StateData.TYPE);
        if (!state.valid() || state.open()) return;
        state.phase = 1;
        state.setDirty();
    }

    /**
     * Can jump straight from 0 to 2; applyState treats phase 2 as open too.
     */
    static void awaken(ServerLevel level) {
        StateData state = level.getDataStorage().computeIfAbsent(StateData.TYPE);
        if (!state.valid() || state.awake()) return;
        state.phase = 2;
        state.setDirty();
    }

    /**
     * Derives the phase from one player's progress. In chapter two, a step after c2_candles opens
     * the seal and a step after c2_boss awakens the level; a finished or later chapter awakens it.
     * Because the phase never falls, the player furthest ahead sets it for everyone.
     */
    static void reconcile(ServerLevel level, WelveniaChapterProgress progress) {
        if (!progress.compatible() || !progress.started()) return;
        WelveniaChapterCatalog.Step step = progress.current();
        if (!progress.finished() && progress.chapterNumber() <= 2) {
            if (step == null || step.chapter() != 2) return;
            int index = WelveniaChapterCatalog.index(step.id());
            if (index > WelveniaChapterCatalog.index("c2_candles")) openSeal(level);
            if (index > WelveniaChapterCatalog.index("c2_boss")) awaken(level);
            return;
        }
        awaken(level);
    }

    /**
     * Lights the first puzzle() candles in the order 3, 1, 7, so a puzzle value of 2 lights
     * candles 3 and 1 and unlights the rest. Only white dyed candles are changed.
     */
    static void puzzleFeedback(ServerPlayer player, WelveniaChapterProgress progress) {
        ServerLevel level = player.level();
        Set<Integer> lit = new HashSet<>();
        int[] correct = {3, 1, 7};
        for (int index = 0; index < Math.min(progress.puzzle(), correct.length); index++) {
            lit.add(correct[index]);
        }
        for (int index = 1; index <= 7; index++) {
            BlockPos pos = WelveniaVillageWorld.pos(WelveniaErdiaLayout.candle(index));
            BlockState state = level.getBlockState(pos);
            if (state.is(Blocks.DYED_CANDLE.pick(DyeColor.WHITE))) {
                level.setBlock(pos, state.setValue(BlockStateProperties.LIT, lit.contains(index)), 2);
            }
        }
    }

    private static void applyState(ServerLevel level) {
        StateData state = level.getDataStorage().computeIfAbsent(StateData.TYPE);
        if (!state.valid()) return;
        // Seal edits run whenever an open phase differs from the last one applied, so they run
        // once on opening, once on awakening and once after a restart.
        if (state.open() && APPLIED_PHASE.getOrDefault(level, -1) != state.phase) {
            for (WelveniaVillageLayout.Pos stone : WelveniaErdiaLayout.seal()) {
                BlockPos pos = WelveniaVillageWorld.pos(stone);
                if (level.getBlockState(pos).is(Blocks.POLISHED_BLACKSTONE_BRICKS)) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                }
            }
            for (int x = -4; x <= 4; x++) {
                for (int z = -43; z <= -35; z++) {
                    // Squared distance from (0, y, -39). The range 9 to 17 plus the centre picks a
                    // ring; for example, x=3 and z=-39 gives 9 and is included, while x=2 and
                    // z=-37 gives 8 and is excluded.
                    int distance = x * x + (z + 39) * (z + 39);
                    if ((distance >= 9 && distance <= 17) || (x == 0 && z == -39)) {
                        BlockPos pos = new BlockPos(x, 63, z);
                        BlockState old = level.getBlockState(pos);
                        if (old.is(Blocks.POLISHED_BLACKSTONE)
                                || old.is(Blocks.CRYING_OBSIDIAN)) {
                            level.setBlock(pos, Blocks.POLISHED_ANDESITE.defaultBlockState(), 2);
                        }
                    }
                }
            }
        }
        // Recorded even when sealed; at phase 0 open() is false, so no edits happen either way.
        APPLIED_PHASE.put(level, state.phase);
        if (!state.awake()) return;
        // Wakes every layout-tagged NPC inside the box that covers the layout.
        for (WelveniaVillageNpcEntity npc : level.getEntitiesOfClass(WelveniaVillageNpcEntity.class,
                new AABB(-64, 40, -135, 64, 99, 70),
                candidate -> candidate.getPersistentData().contains("WelveniaErdiaLayout"))) {
            if (npc.dreaming()) npc.dreaming(false);
        }
        // Removes the drop props around their base block at (14, 66, 21) once the level is awake.
        for (Entity prop : level.getEntitiesOfClass(Entity.class,
                new AABB(12, 64, 18, 17, 69, 24),
                entity -> entity.getPersistentData().getStringOr(PROP, "").startsWith("drop_"))) {
            prop.discard();
        }
        // One dial minute per 20 clock ticks. The offset of 197 makes time 0 read 03:17, the
        // initial clock text, and mod 720 keeps a 12-hour dial. For example, time 2400 gives
        // minute 120, total 317 and 05:17.
        long minute = Math.floorDiv(level.getOverworldClockTime(), 20L);
        if (CLOCK_MINUTE.getOrDefault(level, Long.MIN_VALUE) == minute) return;
        CLOCK_MINUTE.put(level, minute);
        int total = (int) Math.floorMod(minute + 197L, 12L * 60L);
        // Erases the old hands by turning every blackstone block within squared radius 17 of (-7,
        // 78, 14) back into quartz. New hands replace only quartz, so other blocks on the face are
        // kept.
        for (int x = -4; x <= 4; x++) {
            for (int y = -4; y <= 4; y++) {
                if (x * x + y * y <= 17) {
                    BlockPos pos = new BlockPos(-7 + x, 78 + y, 14);
                    if (level.getBlockState(pos).is(Blocks.POLISHED_BLACKSTONE)) {
                        level.setBlock(pos, Blocks.SMOOTH_QUARTZ.defaultBlockState(), 2);
                    }
                }
            }
        }
        for (WelveniaVillageLayout.Pos hand : WelveniaErdiaLayout.clockHands(total / 60, total % 60)) {
            BlockPos pos = WelveniaVillageWorld.pos(hand);
            if (level.getBlockState(pos).is(Blocks.SMOOTH_QUARTZ)) {
                level.setBlock(pos, Blocks.POLISHED_BLACKSTONE.defaultBlockState(), 2);
            }
        }
        // Saves the clock's full tag, merges in only the new text and reloads it, so its other
        // display fields are kept.
        Entity clock = existing(level, new BlockPos(-7, 73, 14), PROP, "clock");
        if (clock != null) {
            TagValueOutput output = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, level.registryAccess());
            clock.saveWithoutId(output);
            CompoundTag tag = output.buildResult();
            TagValueOutput time = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, level.registryAccess());
            time.store("text", ComponentSerialization.CODEC,
                    WelveniaText.component(String.format(Locale.ROOT, "%02d:%02d",
                            total / 60, total % 60)).withStyle(ChatFormatting.GOLD));
            tag.merge(time.buildResult());
            clock.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
        }
    }

    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        // Runs every 20 ticks, and only for server players inside Erdia.
        if (!(event.getEntity() instanceof ServerPlayer player) || !isErdia(player.level())
                || player.tickCount % 20 != 0) return;
        ServerLevel level = player.level();
        BuildData build = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!build.valid()) return;
        // Restarts an unfinished build, for example after a restart, with no players waiting.
        if (!build.ready()) {
            JOBS.computeIfAbsent(level.getServer(), ignored -> new Job(level));
            return;
        }
        // Syncs the phase from this player, applies it, then repairs nearby actors, before the
        // liveness checks, so spectators and dead players also trigger repairs.
        reconcile(level, WelveniaChapters.load(player));
        applyState(level);
        repairNear(player);
        if (!player.isAlive() || player.isSpectator()) return;
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        WelveniaChapterCatalog.Step step = progress.current();
        // Hints and the boss check apply only to an active, unpaused chapter-two step.
        if (!progress.compatible() || step == null || step.chapter() != 2 || progress.paused()
                || !WelveniaChapters.unlocked(player)) return;
        WelveniaVillageLayout.StoryPoint point = WelveniaErdiaLayout.point(step.target());
        WelveniaChapterCatalog.Target target = WelveniaChapterCatalog.TARGET_BY_ID.get(step.target());
        // Shows particles for a non-NPC target within 30 blocks horizontally (900 is 30 squared),
        // sent only to this player.
        if (point != null && !target.kind().equals("NPC")) {
            double dx = player.getX() - point.anchor().x();
            double dz = player.getZ() - point.anchor().z();
            if (dx * dx + dz * dz < 900.0) {
                level.sendParticles(player, ParticleTypes.END_ROD, false, false,
                        point.anchor().x() + 0.5, point.anchor().y() + 1.1, point.anchor().z() + 0.5,
                        2, 0.16, 0.2, 0.16, 0.002);
            }
        }
        // Because the method already runs only on multiples of 20, the check on 40 halves the
        // smoke rate before awakening.
        if (!level.getDataStorage().computeIfAbsent(StateData.TYPE).awake()
                && player.getY() > 60.0 && Math.abs(player.getX()) < 60.0 && player.getZ() < 68.0
                && player.tickCount % 40 == 0) {
            level.sendParticles(player, ParticleTypes.SMOKE, false, false,
                    player.getX(), player.getY() + 0.6, player.getZ(),
                    4, 9.0, 0.5, 9.0, 0.001);
        }
        // The boss check needs the c2_boss step, the player inside the arena, and 100 ticks since
        // the last check; the -1000 default lets the first check pass.
        if (!step.id().equals("c2_boss")
                || !WelveniaErdiaLayout.insideArena(player.getX(), player.getY(), player.getZ())
                || player.tickCount - LAST_BOSS_ATTEMPT.getOrDefault(player, -1000) < 100) return;
        LAST_BOSS_ATTEMPT.put(player, player.tickCount);
        Entity marker = WelveniaChapters.nearestMarker(player, "letheia_arena", 48.0);
        // Counts living entities tagged with this encounter and this arena marker's UUID within 96
        // blocks of the marker. The encounter starts only when a marker lies within 48 blocks and
        // none of them are alive.
        int live = marker == null ? 0 : level.getEntitiesOfClass(LivingEntity.class,
                marker.getBoundingBox().inflate(96.0),
                entity -> entity.isAlive()
                        && "c2_boss".equals(entity.getPersistentData()
                        .getStringOr("WelveniaChapterEncounter", ""))
                        && marker.getUUID().toString().equals(entity.getPersistentData()
                        .getStringOr("WelveniaChapterSite", ""))).size();
        if (marker != null && live == 0) WelveniaChapters.encounter(player);
    }

    @SubscribeEvent
    public static void blockInteract(PlayerInteractEvent.RightClickBlock event) {
        // Only main-hand events are handled, so one click is not handled twice.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player) || !isErdia(player.level())) return;
        if (event.getPos().equals(WelveniaVillageWorld.pos(WelveniaErdiaLayout.RETURN_STONE))) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            WelveniaVillageWorld.leave(player);
            return;
        }
        for (int index = 1; index <= 7; index++) {
            BlockPos candle = WelveniaVillageWorld.pos(WelveniaErdiaLayout.candle(index));
            // Clicking a candle or the block under it counts, and the candle number is passed as a
            // string.
            if (event.getPos().equals(candle) || event.getPos().equals(candle.below())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                WelveniaChapters.candle(player, Integer.toString(index));
                return;
            }
        }
    }

    @SubscribeEvent
    public static void residentInteract(PlayerInteractEvent.EntityInteract event) {
        // Handles only entities tagged as residents and cancels their default interaction; the
        // reply depends on whether the level is awake.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)
                || !isErdia(player.level())
                || !event.getTarget().getPersistentData().contains(RESIDENT)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        WelveniaChapters.tell(player, player.level().getDataStorage()
                .computeIfAbsent(StateData.TYPE).awake()
                ? "주민 · 길고 행복한 꿈을 꾼 것 같아요. 이제 집으로 돌아가야겠어요."
                : "숨을 쉬고 있지만 반응이 없다. 꿈속에 붙잡혀 있는 듯하다.");
    }

    /**
     * Matches indoor monsters, but never Letheia or an entity tagged for a chapter encounter.
     */
    static boolean unwanted(Entity entity) {
        return !(entity instanceof WelveniaLetheiaEntity)
                && entity.getPersistentData()
                .getStringOr("WelveniaChapterEncounter", "").isEmpty()
                && (entity instanceof Monster || entity.getType().getCategory() == MobCategory.MONSTER)
                && WelveniaErdiaLayout.indoors(entity.getX(), entity.getY(), entity.getZ());
    }

    @SubscribeEvent
    public static void joining(EntityJoinLevelEvent event) {
        // Cancels such entities joining the level on the server, which stops them spawning
        // indoors.
        if (event.getLevel() instanceof ServerLevel && isErdia(event.getLevel()) && unwanted(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Interior bounds are inclusive, so each box extends by 1 on its maximum corner; this runs
     * when a build finishes.
     */
    private static void clearInside(ServerLevel level) {
        for (WelveniaVillageFinish.Interior box : WelveniaErdiaLayout.INTERIORS) {
            for (Entity entity : level.getEntitiesOfClass(Entity.class, new AABB(box.x1(),
                    box.y1(), box.z1(), box.x2() + 1, box.y2() + 1, box.z2() + 1),
                    WelveniaErdiaWorld::unwanted)) {
                entity.discard();
            }
        }
    }
}
