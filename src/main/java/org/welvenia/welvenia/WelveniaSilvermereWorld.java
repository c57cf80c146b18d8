/*
 * Builds the Silvermere dimension a little at a time from a fixed layout, then runs its story
 * objects, residents and interactions. While a per-server Job exists, the server tick forces the
 * layout's chunks one per tick and records them in Leases. It then advances a saved cursor through
 * block placements, story-point actors and residents. Players who enter early are queued in the
 * Job and moved to the entry once the cursor reaches TOTAL, and the forced chunks are released at
 * that point. Chapter progress is folded into StoryState flags by reconcile, and apply turns those
 * flags into lamp and glass changes.
 */
package org.welvenia.welvenia;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** 6장 실버메르 차원의 건축, 조사 지점, 주민을 관리한다. */
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSilvermereWorld {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION, id("silvermere"));

    /**
     * from is the dimension the player was in when queued; on completion the player is moved only
     * if still there. preview picks the arrival message and skips the journal.
     */
    private record Pending(ResourceKey<Level> from, boolean preview) {}
    /**
     * One Job per server. waiting keeps insertion order keyed by player UUID, nextChunk indexes
     * CHUNKS for forcing one chunk per tick, and ticks paces the status broadcasts every 200
     * ticks.
     */
    private static final class Job { final ServerLevel level; final Map<UUID, Pending> waiting = new LinkedHashMap<>(); int nextChunk, ticks; Job(ServerLevel level) { this.level = level; } }

    /**
     * Persistent-data key holding a resident's layout id; the residents handler reads it to pick
     * dialogue.
     */
    private static final String RESIDENT = "WelveniaSilvermereResident";
    private static final String AUTHORED = "WelveniaSilvermereAuthored";
    private static final WelveniaSilvermereLayout LAYOUT = WelveniaSilvermereLayout.create();
    private static final List<WelveniaVillageLayout.Placement> BLOCKS = LAYOUT.placements();
    /**
     * Chunk coordinates are taken from the raw layout positions with an arithmetic shift, so x =
     * -1 gives chunk -1 and x = 17 gives chunk 1. distinct keeps one entry per chunk.
     */
    private static final List<ChunkPos> CHUNKS = BLOCKS.stream()
            .map(placement -> new ChunkPos(placement.pos().x() >> 4, placement.pos().z() >> 4))
            .distinct().toList();
    /**
     * The cursor runs over three ranges in order: blocks, then story points, then residents. With
     * 1000 blocks, 5 points and 3 residents, TOTAL is 1008 and cursor 1002 means story point 2.
     */
    private static final int TOTAL = BLOCKS.size() + WelveniaSilvermereLayout.POINTS.size() + WelveniaSilvermereLayout.RESIDENTS.size();
    /**
     * Keyed weakly by server so an entry does not outlive it; stopped also removes it explicitly.
     */
    private static final Map<MinecraftServer, Job> JOBS = new WeakHashMap<>();
    /**
     * Player tickCount at the last boss check, used to space encounter checks at least 100 ticks
     * apart.
     */
    private static final Map<ServerPlayer, Integer> LAST_BOSS = new WeakHashMap<>();

    /**
     * Saved build cursor for the dimension. valid accepts 0 through TOTAL inclusive, and ready
     * means every placement, point and resident has been handled.
     */
    static final class BuildData extends SavedData {
        static final SavedDataType<BuildData> TYPE = new SavedDataType<>(
                id("silvermere_build_v2"), BuildData::new,
                Codec.INT.xmap(BuildData::new, data -> data.cursor));
        int cursor;
        BuildData() {}
        BuildData(int cursor) { this.cursor = cursor; }
        boolean valid() { return cursor >= 0 && cursor <= TOTAL; }
        boolean ready() { return cursor == TOTAL; }
    }

    /**
     * Older cursor record that is only read. It must pass valid for prepare to proceed, and a
     * positive cursor makes started resume building.
     */
    static final class LegacyBuildData extends SavedData {
        static final SavedDataType<LegacyBuildData> TYPE = new SavedDataType<>(
                id("silvermere_build_v1"), LegacyBuildData::new,
                Codec.INT.xmap(LegacyBuildData::new, data -> data.cursor));
        int cursor;
        LegacyBuildData() {}
        LegacyBuildData(int cursor) { this.cursor = cursor; }
        boolean valid() { return cursor >= 0 && cursor <= 320452; }
    }

    /**
     * Packed chunk positions this code forced, so release unforces those instead of every forced
     * chunk.
     */
    static final class Leases extends SavedData {
        static final SavedDataType<Leases> TYPE = new SavedDataType<>(
                id("silvermere_leases_v1"), Leases::new,
                Codec.LONG.listOf().xmap(Leases::new, leases -> leases.owned));
        List<Long> owned = new ArrayList<>();
        Leases() {}
        /**
         * Copied into an ArrayList because tick appends to the list and release clears it.
         */
        Leases(List<Long> owned) { this.owned = new ArrayList<>(owned); }
    }

    /** bit0 c6_past, bit1 c6_oath, bit2 c6_watch, bit3 c6_boss. */
    static final class StoryState extends SavedData {
        /**
         * Stored as a bare int. valid rejects any bit above the low four, so 9 passes and 16
         * fails.
         */
        static final SavedDataType<StoryState> TYPE = new SavedDataType<>(
                id("silvermere_story_v1"), StoryState::new,
                Codec.INT.xmap(StoryState::new, state -> state.flags));
        int flags;
        StoryState() {}
        StoryState(int flags) { this.flags = flags; }
        boolean valid() { return flags >= 0 && (flags & ~15) == 0; }
    }

    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("welvenia", path); }
    public static boolean isSilvermere(Level level) { return level.dimension().equals(DIMENSION); }
    /**
     * computeIfAbsent creates a record with cursor 0 when none is saved, so an untouched dimension
     * reports unfinished.
     */
    static boolean finished(ServerLevel level) { return level.getDataStorage().computeIfAbsent(BuildData.TYPE).ready(); }

    /**
     * Returns 0 when the dimension is missing or any saved record is out of range, otherwise 1.
     * When unfinished it loads the entry chunk and registers a Job; computeIfAbsent keeps an
     * existing Job, so repeat calls do not reset chunk progress or the queue.
     */
    public static int prepare(MinecraftServer server) {
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) return 0;
        BuildData build = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!build.valid() || !level.getDataStorage().computeIfAbsent(StoryState.TYPE).valid()
                || !level.getDataStorage().computeIfAbsent(LegacyBuildData.TYPE).valid()) return 0;
        if (!build.ready()) {
            BlockPos entry = WelveniaVillageWorld.pos(WelveniaSilvermereLayout.ENTRY);
            level.getChunk(entry.getX() >> 4, entry.getZ() >> 4);
            JOBS.computeIfAbsent(server, ignored -> new Job(level));
        }
        return 1;
    }

    /**
     * The percentage uses long arithmetic so 100 × cursor cannot overflow int; cursor 504 of 1008
     * shows 50%. A record that fails valid gets its own message, and nothing is changed.
     */
    public static String status(MinecraftServer server) {
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) return "6장 차원이 없어. 통합본 적용 후 재시작해줘.";
        BuildData build = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (!build.valid()) return "6장 생성 기록을 보존하고 있어.";
        return build.ready() ? "실버메르 준비 완료 · NPC와 조사 지점 포함"
                : "실버메르 준비 · " + 100L * build.cursor / TOTAL + "%";
    }

    /**
     * Story entry requires chapter 6; preview skips that check but still needs the build.
     */
    public static int enter(ServerPlayer player) { return enter(player, false); }
    static int preview(ServerPlayer player) { return enter(player, true); }

    /**
     * When built, leftover forced chunks are released and the player travels at once. Otherwise
     * the player is queued with their current dimension and 1 is returned even though no move
     * happened yet.
     */
    private static int enter(ServerPlayer player, boolean preview) {
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        if (!WelveniaChapters.ready(player, progress)) return 0;
        if (!preview && (!progress.started() || progress.chapterNumber() < 6)) {
            WelveniaChapters.tell(player, "왕궁 전망대에서 5장 마지막 대화를 마치면 실버메르 이야기가 열려.");
            return 0;
        }
        MinecraftServer server = player.level().getServer();
        if (prepare(server) == 0) { WelveniaChapters.tell(player, status(server)); return 0; }
        ServerLevel level = server.getLevel(DIMENSION);
        if (finished(level)) { release(level); return arrive(player, level, preview) ? 1 : 0; }
        // The Job exists here because prepare returned 1 for an unfinished build.
        JOBS.get(server).waiting.put(player.getUUID(), new Pending(player.level().dimension(), preview));
        WelveniaChapters.tell(player, status(server) + " · 완성되면 입구로 이동해.");
        return 1;
    }

    /**
     * Story reconciliation and messages happen only when the travel helper reports success.
     */
    private static boolean arrive(ServerPlayer player, ServerLevel level, boolean preview) {
        if (!WelveniaChapterTravel.arrive(player, level, WelveniaSilvermereLayout.ENTRY, 180f)) return false;
        reconcile(level, WelveniaChapters.load(player));
        WelveniaChapters.tell(player, preview
                ? "실버메르 탐방 · 진행 기록 유지 · H 마을 이동 / 귀환석으로 복귀"
                : "ACT II · 실버메르 영지 · 경비대장 오르빈에게 말을 걸자.");
        if (!preview) WelveniaChapters.journal(player);
        return true;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        Job job = JOBS.get(event.getServer());
        if (job == null) return;
        ServerLevel level = job.level;
        BuildData build = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        // An out-of-range cursor stops the job and releases its chunks but leaves the saved record
        // untouched.
        if (!build.valid()) { release(level); JOBS.remove(event.getServer()); return; }

        // Players already in the dimension who are not queued are moved to the entry when it is
        // safe, or retried on a later tick. They are queued as previews whose origin is Silvermere
        // itself, so the completion step still moves them.
        for (ServerPlayer player : level.players()) if (!job.waiting.containsKey(player.getUUID())) {
            BlockPos entry = WelveniaVillageWorld.pos(WelveniaSilvermereLayout.ENTRY);
            if (!WelveniaChapterTravel.safe(level, entry)) continue;
            player.teleportTo(level, entry.getX() + .5, entry.getY(), entry.getZ() + .5, Set.of(), 180f, 0f, true);
            job.waiting.put(player.getUUID(), new Pending(DIMENSION, true));
            WelveniaChapters.tell(player, "실버메르 건축을 준비 중이야. 진행 기록은 유지되고, 준비되면 입구에서 이어갈 수 있어.");
        }

        // Chunks are forced one per tick and the method returns afterwards, so placement starts
        // only once every chunk in CHUNKS has been handled.
        if (job.nextChunk < CHUNKS.size()) {
            ChunkPos pos = CHUNKS.get(job.nextChunk++);
            // A lease is recorded only when the forcing call reports a change, and the contains
            // check keeps restarts from adding duplicates.
            if (level.setChunkForced(pos.x(), pos.z(), true)) {
                Leases leases = level.getDataStorage().computeIfAbsent(Leases.TYPE);
                long packed = ChunkPos.pack(pos.x(), pos.z());
                if (!leases.owned.contains(packed)) { leases.owned.add(packed); leases.setDirty(); }
            }
            return;
        }

        int start = build.cursor;
        // A tick does at most 1536 steps and aims to stop soon after 8 ms.
        int end = Math.min(TOTAL, start + 1536);
        long deadline = System.nanoTime() + 8_000_000L;
        // The first step always runs, and the clock is read only after each 64 steps. From start
        // 0, if the deadline has passed at step 64 the tick stops there; otherwise it continues to
        // 128, and so on up to 1536.
        while (build.cursor < end && (build.cursor <= start || ((build.cursor - start) % 64) != 0
                || System.nanoTime() <= deadline)) {
            int index = build.cursor;
            if (index < BLOCKS.size()) {
                WelveniaVillageLayout.Placement placement = BLOCKS.get(index);
                BlockPos pos = WelveniaVillageWorld.pos(placement.pos());
                BlockState state = WelveniaVillageWorld.connectedState(placement, LAYOUT.tiles());
                // Matching states are skipped, so re-walking after a restart is cheap. Flag 2
                // sends the change to clients, and a refused set leaves the cursor on this index
                // so it is retried next tick.
                if (!level.getBlockState(pos).equals(state) && !level.setBlock(pos, state, 2)) break;
            } else if (index - BLOCKS.size() < WelveniaSilvermereLayout.POINTS.size()) {
                // Story points and residents return false while their entities are not loaded or
                // the spot is blocked; the break retries the same index later.
                if (!ensureStory(level, WelveniaSilvermereLayout.POINTS.get(index - BLOCKS.size()))) break;
            } else if (!ensureResident(level, WelveniaSilvermereLayout.RESIDENTS.get(
                    index - BLOCKS.size() - WelveniaSilvermereLayout.POINTS.size()))) break;
            build.cursor++;
        }
        // Marks the cursor for saving only when it moved.
        if (build.cursor != start) build.setDirty();

        if (++job.ticks % 200 == 0) for (UUID id : job.waiting.keySet()) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(id);
            if (player != null) WelveniaChapters.tell(player, status(event.getServer()));
        }
        // On completion, story blocks are applied and forced chunks released before anyone is
        // moved. Queued players who changed dimension or are not chapter-ready are simply dropped
        // with the job.
        if (!build.ready()) return;
        apply(level);
        release(level);
        for (Map.Entry<UUID, Pending> entry : job.waiting.entrySet()) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player != null && player.level().dimension().equals(entry.getValue().from())
                    && WelveniaChapters.ready(player, WelveniaChapters.load(player)))
                arrive(player, level, entry.getValue().preview());
        }
        JOBS.remove(event.getServer());
    }

    /**
     * Only leased chunks that belong to CHUNKS are unforced, but the whole lease list is cleared
     * either way.
     */
    private static void release(ServerLevel level) {
        Leases leases = level.getDataStorage().computeIfAbsent(Leases.TYPE);
        if (leases.owned.isEmpty()) return;
        HashSet<Long> expected = new HashSet<>();
        for (ChunkPos pos : CHUNKS) expected.add(ChunkPos.pack(pos.x(), pos.z()));
        for (long packed : leases.owned) if (expected.contains(packed)) {
            // ChunkPos.pack keeps x in the low 32 bits and z in the high 32, so the int cast
            // recovers x and the shift recovers z, signs included.
            ChunkPos pos = new ChunkPos((int) packed, (int) (packed >> 32));
            level.setChunkForced(pos.x(), pos.z(), false);
        }
        leases.owned.clear();
        leases.setDirty();
    }

    /**
     * Checks entity loading for the chunk holding the layout position, using the same shift as
     * CHUNKS.
     */
    private static boolean loaded(ServerLevel level, WelveniaVillageLayout.Pos pos) {
        return level.areEntitiesLoaded(ChunkPos.pack(pos.x() >> 4, pos.z() >> 4));
    }

    /**
     * Existing actors for the target at the anchor are only restyled. Otherwise an NPC or an
     * invisible marker is created, tagged with the target id, kind, block coordinates and
     * AUTHORED, and handed to the actor registry. Returning false makes callers retry.
     */
    private static boolean ensureStory(ServerLevel level, WelveniaVillageLayout.StoryPoint point) {
        BlockPos pos = WelveniaVillageWorld.pos(point.anchor());
        if (!loaded(level, point.anchor())) return false;
        List<Entity> matches = WelveniaAuthoredActors.matching(level, pos, "WelveniaChapterTarget", point.target());
        if (!matches.isEmpty()) {
            for (Entity match : matches) if (match instanceof WelveniaVillageNpcEntity npc) style(npc, point.target());
            return true;
        }
        WelveniaChapterCatalog.Target target = WelveniaChapterCatalog.TARGET_BY_ID.get(point.target());
        Entity actor;
        if (target.kind().equals("NPC")) {
            WelveniaVillageNpcEntity npc = Welvenia.VILLAGE_NPC_ENTITY.get().create(level, EntitySpawnReason.COMMAND);
            if (npc == null) return false;
            // Role numbers come from the target id; any other NPC target gets role 3.
            int role = switch (point.target()) {
                case "silvermere_warden" -> 5;
                case "silvermere_valet" -> 7;
                case "silvermere_heir" -> 8;
                default -> 3;
            };
            npc.role(role);
            style(npc, point.target());
            npc.setNoGravity(true);
            npc.setPos(pos.getX() + .5d, pos.getY(), pos.getZ() + .5d);
            // If the body would collide, the NPC is never added and the step is retried.
            if (!level.noCollision(npc)) return false;
            npc.setCustomName(WelveniaText.component(target.label()));
            npc.setCustomNameVisible(true);
            actor = npc;
        } else {
            Marker marker = new Marker(EntityTypes.MARKER, level);
            // Markers sit at the block centre, half a block higher than NPCs, which stand on the
            // anchor's floor.
            marker.setPos(pos.getX() + .5d, pos.getY() + .5d, pos.getZ() + .5d);
            actor = marker;
        }
        CompoundTag data = actor.getPersistentData();
        data.putString("WelveniaChapterTarget", point.target());
        data.putString("ChapterKind", target.kind());
        data.putInt("ChapterX", pos.getX());
        data.putInt("ChapterY", pos.getY());
        data.putInt("ChapterZ", pos.getZ());
        data.putBoolean(AUTHORED, true);
        return WelveniaAuthoredActors.add(level, actor);
    }

    /**
     * Uses the same pattern as ensureStory, but names stay hidden and the only tag is the resident
     * id. The residents handler relies on that tag.
     */
    private static boolean ensureResident(ServerLevel level, WelveniaSilvermereLayout.Resident resident) {
        BlockPos pos = WelveniaVillageWorld.pos(resident.pos());
        if (!loaded(level, resident.pos())) return false;
        List<Entity> matching = WelveniaAuthoredActors.matching(level, pos, RESIDENT, resident.id());
        if (!matching.isEmpty()) {
            for (Entity match : matching) if (match instanceof WelveniaVillageNpcEntity npc) residentStyle(npc, resident);
            return true;
        }
        WelveniaVillageNpcEntity npc = Welvenia.VILLAGE_NPC_ENTITY.get().create(level, EntitySpawnReason.COMMAND);
        if (npc == null) return false;
        residentStyle(npc, resident);
        npc.setNoGravity(true);
        npc.setPos(pos.getX() + .5d, pos.getY(), pos.getZ() + .5d);
        if (!level.noCollision(npc)) return false;
        npc.setCustomName(WelveniaText.component(resident.name()));
        npc.setCustomNameVisible(false);
        npc.getPersistentData().putString(RESIDENT, resident.id());
        return WelveniaAuthoredActors.add(level, npc);
    }

    private static void residentStyle(WelveniaVillageNpcEntity npc, WelveniaSilvermereLayout.Resident resident) {
        npc.role(resident.role());
        // guard_west faces south (180). Other residents face toward x = 0: yaw -90 looks toward +X
        // for those west of centre, and 90 looks toward -X otherwise.
        float yaw = resident.id().equals("guard_west") ? 180f
                : resident.pos().x() < 0 ? -90f : 90f;
        npc.setYRot(yaw);
        npc.yBodyRot = npc.getYRot();
    }

    /**
     * Returns true outside Silvermere or once built. Otherwise it makes sure the build job is
     * running, tells the player, and blocks the interaction.
     */
    static boolean interactionReady(ServerPlayer player) {
        if (!isSilvermere(player.level()) || finished(player.level())) return true;
        prepare(player.level().getServer());
        WelveniaChapters.tell(player, "실버메르 건축 준비가 끝나면 이야기를 이어갈 수 있어. H의 진행 기록은 유지돼.");
        return false;
    }

    /**
     * Sets body and head yaw from the target id. The heir stays in stance 3 until the c6_boss bit
     * (8) is set; every other NPC gets stance 0.
     */
    private static void style(WelveniaVillageNpcEntity npc, String target) {
        float yaw = switch (target) {
            case "silvermere_warden" -> 90f;
            case "silvermere_valet" -> 90f;
            case "silvermere_gardener" -> -90f;
            default -> 0f;
        };
        npc.setYRot(yaw);
        npc.yBodyRot = yaw; npc.yHeadRot = yaw;
        boolean waitingHeir = target.equals("silvermere_heir") && npc.level() instanceof ServerLevel level
                && (level.getDataStorage().computeIfAbsent(StoryState.TYPE).flags & 8) == 0;
        npc.dreaming(false); npc.stance(waitingHeir ? 3 : 0);
    }

    /** 챕터 진행을 실버메르 세계에 반영한다. */
    static void reconcile(ServerLevel level, WelveniaChapterProgress progress) {
        // Flags are only ever ORed in, so progress never clears a bit, and after ^ before is
        // exactly the newly gained bits. From 1, completing oath and watch gives 7 with gained 6:
        // one chime for bit 2, plus the glass sound and particles for bit 4.
        if (!progress.compatible() || !progress.started()) return;
        StoryState story = level.getDataStorage().computeIfAbsent(StoryState.TYPE);
        if (!story.valid()) return;
        int before = story.flags;
        int after = before
                | (progress.completed("c6_past") ? 1 : 0)
                | (progress.completed("c6_oath") ? 2 : 0)
                | (progress.completed("c6_watch") ? 4 : 0)
                | (progress.completed("c6_boss") ? 8 : 0);
        if (after != before) {
            int gained = after ^ before;
            story.flags = after;
            story.setDirty();
            if ((gained & 3) != 0) level.playSound(null, new BlockPos(0, 65, -84),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, .7f, 1.15f);
            if ((gained & 4) != 0) {
                level.playSound(null, new BlockPos(0, 65, -88), SoundEvents.GLASS_BREAK,
                        SoundSource.BLOCKS, .65f, .7f);
                // Seven particle columns along x -3 to 3 at the z of the glass wall that apply
                // removes.
                for (int x = -3; x <= 3; x++) level.sendParticles(ParticleTypes.END_ROD, x + .5d, 66d,
                        -87.5d, 4, .2d, 1d, .2d, .025d);
            }
            if ((gained & 8) != 0) level.playSound(null, new BlockPos(0, 65, -103),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, .8f, .8f);
        }
        // Runs even without new bits, so blocks changed since are set back to match the flags.
        apply(level);
    }

    /**
     * Only acts when the player stands in a finished Silvermere.
     */
    static void progressed(ServerPlayer player, WelveniaChapterProgress progress) {
        if (player.level() instanceof ServerLevel level && isSilvermere(level) && finished(level))
            reconcile(level, progress);
    }

    /**
     * c6_past (bit 1) lights the lamp at x = -17 and c6_oath (bit 2) the one at x = 17. With bits
     * 1, 2 and 4 all set, the 7 × 4 wall at z = -88 loses only its tinted glass. Repeat calls
     * change nothing.
     */
    private static void apply(ServerLevel level) {
        StoryState story = level.getDataStorage().computeIfAbsent(StoryState.TYPE);
        if (!story.valid()) return;
        for (int side : new int[]{-1, 1}) if ((story.flags & (side < 0 ? 1 : 2)) != 0) {
            BlockPos lamp = new BlockPos(side * 17, 63, -84);
            if (!level.getBlockState(lamp).is(Blocks.SEA_LANTERN))
                level.setBlock(lamp, Blocks.SEA_LANTERN.defaultBlockState(), 2);
        }
        if ((story.flags & 7) == 7) for (int x = -3; x <= 3; x++) for (int y = 64; y <= 67; y++) {
            BlockPos pos = new BlockPos(x, y, -88);
            if (level.getBlockState(pos).is(Blocks.TINTED_GLASS))
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }
    }

    /**
     * Runs every 20 player ticks. It restores story actors and residents near the player, draws
     * guidance particles for the current chapter 6 step, and starts the boss encounter when
     * needed.
     */
    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isSilvermere(player.level())
                || player.tickCount % 20 != 0) return;
        ServerLevel level = player.level();
        // Before completion it only keeps the build job alive.
        if (!finished(level)) { prepare(level.getServer()); return; }
        WelveniaChapterProgress progress = WelveniaChapters.load(player);
        reconcile(level, progress);
        // Distances are compared squared: story actors are ensured within 32 blocks and residents
        // within 24.
        for (WelveniaVillageLayout.StoryPoint point : WelveniaSilvermereLayout.POINTS)
            if (player.blockPosition().distSqr(WelveniaVillageWorld.pos(point.anchor())) < 32d * 32d)
                ensureStory(level, point);
        for (WelveniaSilvermereLayout.Resident resident : WelveniaSilvermereLayout.RESIDENTS)
            if (player.blockPosition().distSqr(WelveniaVillageWorld.pos(resident.pos())) < 24d * 24d)
                ensureResident(level, resident);
        WelveniaChapterCatalog.Step step = progress.current();
        if (step == null || step.chapter() != 6 || progress.paused() || !player.isAlive()
                || player.isSpectator() || !WelveniaChapters.unlocked(player)) return;
        WelveniaVillageLayout.StoryPoint point = WelveniaSilvermereLayout.point(step.target());
        if (point == null) return;
        WelveniaVillageLayout.Pos anchor = point.anchor();
        boolean npc = WelveniaChapterCatalog.TARGET_BY_ID.get(point.target()).kind().equals("NPC");
        if (player.blockPosition().distSqr(WelveniaVillageWorld.pos(anchor)) < 48d * 48d) {
            // Near the target, NPCs get 4 particles at radius 0.35 above the head, boss sites 40
            // at radius 14, and other points 12 at radius 1.4 (30° apart). Non-NPC rings sit no
            // lower than y 64.12.
            int count = npc ? 4 : step.kind() == WelveniaChapterCatalog.Kind.BOSS ? 40 : 12;
            double radius = npc ? .35d : step.kind() == WelveniaChapterCatalog.Kind.BOSS ? 14d : 1.4d;
            double y = npc ? anchor.y() + 2.2d : Math.max(64.12d, anchor.y() + .2d);
            for (int i = 0; i < count; i++) {
                double angle = i * Math.PI * 2d / count;
                level.sendParticles(player, ParticleTypes.END_ROD, true, true,
                        anchor.x() + .5d + radius * Math.cos(angle), y,
                        anchor.z() + .5d + radius * Math.sin(angle), 1, 0d, 0d, 0d, 0d);
            }
        }
        // The -1000 default lets the first check pass at once; later checks wait 100 ticks of the
        // player's tickCount.
        if (step.kind() == WelveniaChapterCatalog.Kind.BOSS
                && WelveniaSilvermereLayout.arena(player.getX(), player.getY(), player.getZ())
                && player.tickCount - LAST_BOSS.getOrDefault(player, -1000) >= 100) {
            LAST_BOSS.put(player, player.tickCount);
            // An encounter starts only if a marker exists and no living Vaelith within 96 blocks
            // carries both this step's id and that marker's UUID.
            Entity marker = WelveniaChapters.nearestMarker(player, step.target(), 48.0d);
            if (marker != null && level.getEntitiesOfClass(WelveniaVaelithEntity.class, marker.getBoundingBox().inflate(96.0d),
                    boss -> boss.isAlive() && step.id().equals(boss.getPersistentData().getStringOr("WelveniaChapterEncounter", ""))
                            && marker.getUUID().toString().equals(boss.getPersistentData().getStringOr("WelveniaChapterSite", ""))).isEmpty())
                WelveniaChapters.encounter(player);
        }
    }

    @SubscribeEvent
    public static void objects(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player)
                || !isSilvermere(player.level())
                || !event.getPos().equals(WelveniaVillageWorld.pos(WelveniaSilvermereLayout.RETURN_STONE))) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        WelveniaVillageWorld.leave(player);
    }

    @SubscribeEvent
    public static void residents(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player)
                || !isSilvermere(player.level())) return;
        String id = event.getTarget().getPersistentData().getStringOr(RESIDENT, "");
        if (id.isEmpty()) return;
        for (WelveniaSilvermereLayout.Resident resident : WelveniaSilvermereLayout.RESIDENTS)
            if (resident.id().equals(id)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                boolean recovered = (player.level().getDataStorage().computeIfAbsent(StoryState.TYPE).flags & 8) != 0;
                String line = recovered ? switch (id) {
                    case "resident_west" -> "기억났어요. 저 그림 속 사람은 제 어머니예요. 이름도, 목소리도 이제 떠올라요.";
                    case "resident_east" -> "아이가 저를 다시 불러줬어요. 이름을 되찾아줘서 고마워요.";
                    case "scribe" -> "지워졌던 이름들이 돌아왔어요. 이번 기록은 오래도록 남겨둘 거예요.";
                    case "guard_west" -> "회랑의 봉인이 풀렸소. 안쪽 기록을 확인한 뒤에도 언제든 돌아오시오.";
                    default -> "우리 이름과 기억을 되찾아줘서 고마워요. 이 영지는 당신을 기억할 거예요.";
                } : resident.line();
                String name = recovered && id.startsWith("resident_")
                        ? switch (id) { case "resident_west" -> "기억을 되찾은 주민"; default -> "아이를 만난 주민"; }
                        : resident.name();
                event.getTarget().setCustomName(WelveniaText.component(name));
                WelveniaChapters.tell(player, name + " · " + line);
                return;
            }
    }

    @SubscribeEvent
    public static void joining(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !isSilvermere(event.getLevel())) return;
        if (event.getEntity() instanceof Monster
                && !(event.getEntity() instanceof WelveniaVaelithEntity)
                && event.getEntity().getPersistentData().getStringOr("WelveniaChapterEncounter", "").isEmpty()
                && !WelveniaSkills.isNecromancerSoldier(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        ServerLevel level = event.getServer().getLevel(DIMENSION);
        if (level == null) return;
        BuildData build = level.getDataStorage().computeIfAbsent(BuildData.TYPE);
        if (build.ready()) release(level);
        else if (build.cursor > 0
                || level.getDataStorage().computeIfAbsent(LegacyBuildData.TYPE).cursor > 0) prepare(event.getServer());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops the job and all boss timers when the server stops.
        JOBS.remove(event.getServer());
        LAST_BOSS.clear();
    }

    private WelveniaSilvermereWorld() {}
}
