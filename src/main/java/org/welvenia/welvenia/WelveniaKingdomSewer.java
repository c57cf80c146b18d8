/*
 * Runs a sewer puzzle and boss fight in the kingdom dimension. Right-clicking the valve toggles
 * the water level, and a server tick handler then applies the matching block edits in time-limited
 * batches. Once the inner passage is open, right-clicking the sewer start spawns a boss. All
 * progress lives in one saved record per level, holding flags, a cooldown end time and an edit
 * cursor; each handler here first checks that the record passes validation. The cursor is -1 while
 * idle; the valve sets it to 0, and the tick handler advances it to EDIT_COUNT and then resets it.
 * A boss death grants a first-time chest reward and starts a retry cooldown.
 */
package org.welvenia.welvenia;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaKingdomSewer {
    static final String BOSS = "WelveniaArcadiaSewerBoss";
    static final String CREDITED = "WelveniaArcadiaSewerCredited";
    /**
     * Bit flags kept in Data.flags. LOW means the valve has selected drained water, OPEN is set
     * when a drain pass completes, and REWARDED is set once the first boss kill has filled the
     * reward chest.
     */
    static final int LOW = 1;
    static final int OPEN = 2;
    static final int REWARDED = 4;
    /**
     * WATER_COUNT covers 4 layers of 49 by 58 columns (4 × 2842) and DRY_COUNT covers 10 layers of
     * 58 by 65 (10 × 3770). EDIT_COUNT is their sum and is the cursor value at which a pass
     * finishes.
     */
    static final int WATER_COUNT = 11_368;
    static final int DRY_COUNT = 37_700;
    static final int EDIT_COUNT = 49_068;
    /**
     * Retry delay in game ticks after a boss kill; 12000 ticks is ten minutes at the usual 20
     * ticks per second, which matches the death message.
     */
    static final long COOLDOWN = 12_000L;

    private WelveniaKingdomSewer() {
    }

    /**
     * Saved per level under the arcadia_sewer_v1 id. The codec field names are the keys written to
     * disk, so renaming them drops stored progress.
     */
    static final class Data extends SavedData {
        static final Codec<Data> CODEC = RecordCodecBuilder.create(
                instance -> instance.group(
                        Codec.INT.fieldOf("schema").forGetter(data -> data.schema),
                        Codec.INT.fieldOf("flags").forGetter(data -> data.flags),
                        Codec.LONG.fieldOf("ready_at").forGetter(data -> data.readyAt),
                        Codec.INT.fieldOf("water_cursor").forGetter(data -> data.cursor)
                ).apply(instance, Data::new)
        );
        static final SavedDataType<Data> TYPE = new SavedDataType<>(WelveniaKingdomWorld.id("arcadia_sewer_v1"), Data::new, CODEC);

        int schema = 1;
        int flags;
        long readyAt;
        /**
         * -1 means no water pass is running; a value from 0 to EDIT_COUNT is the index of the next
         * block edit.
         */
        int cursor = -1;

        Data() {
        }

        Data(int schema, int flags, long readyAt, int cursor) {
            this.schema = schema;
            this.flags = flags;
            this.readyAt = readyAt;
            this.cursor = cursor;
        }

        /**
         * Rejects an unknown schema, unknown flag bits, a negative cooldown or an out-of-range
         * cursor. When this fails, the valve, tick, encounter and death handlers all stop before
         * changing anything.
         */
        boolean valid() {
            return this.schema == 1 && this.flags >= 0 && (this.flags & ~(LOW | OPEN | REWARDED)) == 0
                    && this.readyAt >= 0L && this.cursor >= -1 && this.cursor <= EDIT_COUNT;
        }

        boolean low() {
            return (this.flags & LOW) != 0;
        }
    }

    private static Data data(ServerLevel level) {
        // Creates a default record (schema 1, no flags, cursor -1) the first time a level asks for
        // it.
        return level.getDataStorage().computeIfAbsent(Data.TYPE);
    }

    /**
     * Returns 1 only when the toggle is accepted. The chapter and world checks fail silently,
     * while the other refusals tell the player why.
     */
    static int valve(ServerPlayer player) {
        ServerLevel level = player.level();
        Data data = data(level);
        if (!WelveniaChapters.ready(player, WelveniaChapters.load(player))
                || !WelveniaKingdomWorld.finished(level)) {
            return 0;
        }
        if (!data.valid()) {
            WelveniaChapters.tell(player, "수로의 제어 기록을 보존하고 있어.");
            return 0;
        }
        // A toggle during a running pass would restart the cursor partway through, so it is
        // refused until the tick handler resets the cursor to -1.
        if (data.cursor >= 0) {
            WelveniaChapters.tell(player, "수위가 바뀌고 있어. 잠시 기다려줘.");
            return 0;
        }
        // Flipping LOW picks the direction, and setting the cursor to 0 makes the next server tick
        // start a full pass over both regions.
        data.flags ^= LOW;
        data.cursor = 0;
        data.setDirty();
        WelveniaChapters.tell(player, data.low()
                ? "밸브를 돌렸다 · 물이 빠지며 안쪽 통로가 드러난다."
                : "밸브를 돌렸다 · 수로에 물이 다시 차오른다.");
        return 1;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        ServerLevel level = event.getServer().getLevel(WelveniaKingdomWorld.DIMENSION);
        if (level == null || !WelveniaKingdomWorld.finished(level)) {
            return;
        }
        Data data = data(level);
        if (!data.valid() || data.cursor < 0) {
            return;
        }
        // At most 1024 edits per tick; the 4 ms budget is checked every 64 edits.
        int end = Math.min(EDIT_COUNT, data.cursor + 1_024);
        // The clock is checked only when the cursor is a multiple of 64, so a batch that starts at
        // 0 checks it first. After 4 ms the loop stops at the next multiple of 64, and the pass
        // resumes from the saved cursor on the next tick.
        long limit = System.nanoTime() + 4_000_000L;
        while (data.cursor < end && (data.cursor % 64 != 0 || System.nanoTime() <= limit)) {
            int order = data.cursor;
            // Orders below WATER_COUNT walk the channel region: y 30 to 33, then x -128 to -80,
            // then z -88 to -31. For example, order 2900 gives y 31 and inset 58, so x -127 and z
            // -88.
            if (order < WATER_COUNT) {
                int y = 30 + order / 2_842;
                int inset = order % 2_842;
                int x = -128 + inset / 58;
                int z = -88 + inset % 58;
                BlockPos pos = new BlockPos(x, y, z);
                WelveniaVillageLayout.Tile tile = WelveniaKingdomWorld.LAYOUT.tiles()
                        .get(new WelveniaVillageLayout.Pos(x, y, z));
                BlockState state = level.getBlockState(pos);
                // Only cells the layout marks as water are toggled, and only when their current
                // state fits the direction, so any other block in the region is left alone.
                if (tile != null && tile.block().equals("water")) {
                    if (data.low() && state.is(Blocks.WATER)) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    } else if (!data.low() && state.isAir()) {
                        level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            } else {
                // The remaining orders walk a wider region (y 34 to 43, x -132 to -75, z -93 to
                // -29) and, in either direction, clear water from cells the layout marks as air.
                // UPDATE_ALL here also notifies neighbours, unlike the channel edits.
                int edit = order - WATER_COUNT;
                int y = 34 + edit / 3_770;
                int inset = edit % 3_770;
                int x = -132 + inset / 65;
                int z = -93 + inset % 65;
                BlockPos pos = new BlockPos(x, y, z);
                WelveniaVillageLayout.Tile tile = WelveniaKingdomWorld.LAYOUT.tiles()
                        .get(new WelveniaVillageLayout.Pos(x, y, z));
                if (tile != null && tile.block().equals("air")
                        && level.getBlockState(pos).is(Blocks.WATER)) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
            data.cursor++;
        }
        // Saved after every batch so that a restart resumes from the same cursor.
        data.setDirty();
        if (data.cursor != EDIT_COUNT) {
            return;
        }
        // A finished drain opens the passage: OPEN is set and any iron bars in the 4 by 5 wall at
        // x -78 are removed.
        if (data.low()) {
            data.flags |= OPEN;
            for (int y = 35; y <= 38; y++) {
                for (int z = -60; z <= -56; z++) {
                    BlockPos pos = new BlockPos(-78, y, z);
                    if (level.getBlockState(pos).is(Blocks.IRON_BARS)) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        // The lever at the valve is set here to match LOW, because the interact handler cancels
        // the click that would normally flip it.
        BlockPos valve = WelveniaVillageWorld.pos(WelveniaKingdomLayout.VALVE);
        BlockState state = level.getBlockState(valve);
        if (state.is(Blocks.LEVER)) {
            level.setBlock(valve, state.setValue(BlockStateProperties.POWERED, data.low()), Block.UPDATE_CLIENTS);
        }
        // Returning to idle lets the valve be used again and lets encounter proceed.
        data.cursor = -1;
        data.setDirty();
    }

    /**
     * Returns 1 when a boss is already present or has just been spawned, and 0 otherwise.
     */
    static int encounter(ServerPlayer player) {
        ServerLevel level = player.level();
        Data data = data(level);
        if (!WelveniaChapters.ready(player, WelveniaChapters.load(player))
                || !WelveniaKingdomWorld.finished(level) || !data.valid()) {
            return 0;
        }
        // No fight is allowed while a pass is running or before any drain pass has completed.
        if (data.cursor >= 0 || (data.flags & OPEN) == 0) {
            WelveniaChapters.tell(player, "동쪽 밸브로 물을 빼면 안쪽 통로가 열린다.");
            return 0;
        }
        BlockPos spawn = WelveniaVillageWorld.pos(WelveniaKingdomLayout.SEWER_BOSS);
        // The chunk is loaded first. If its entities are still not loaded, the player is asked to
        // retry, because the search below could otherwise miss a living boss and spawn a second
        // one.
        level.getChunk(spawn.getX() >> 4, spawn.getZ() >> 4);
        if (!level.areEntitiesLoaded(ChunkPos.pack(spawn.getX() >> 4, spawn.getZ() >> 4))) {
            WelveniaChapters.tell(player, "수로 안쪽을 불러오는 중이야. 다시 조사해줘.");
            return 0;
        }
        // Only living predators tagged with BOSS inside the sewer box count as an active fight.
        if (!level.getEntitiesOfClass(WelveniaSewerPredatorEntity.class,
                new AABB(-133.0D, 26.0D, -94.0D, -74.0D, 44.0D, -28.0D),
                entity -> entity.isAlive() && entity.getPersistentData().getBooleanOr(BOSS, false)).isEmpty()) {
            WelveniaChapters.tell(player, "수로의 포식자가 안쪽에서 기다리고 있다. 밸브로 수위를 조절할 수 있어.");
            return 1;
        }
        if (level.getGameTime() < data.readyAt) {
            // Remaining ticks are rounded up to whole seconds: 41 ticks left gives (41 + 19) / 20
            // = 3 seconds, shown as 0분 3초.
            long seconds = (data.readyAt - level.getGameTime() + 19L) / 20L;
            WelveniaChapters.tell(player, "수로는 잠잠하다 · 다시 도전까지 "
                    + seconds / 60L + "분 " + seconds % 60L + "초");
            return 0;
        }
        WelveniaSewerPredatorEntity predator = Welvenia.SEWER_PREDATOR_ENTITY.get()
                .create(level, EntitySpawnReason.COMMAND);
        if (predator == null) {
            return 0;
        }
        predator.setPos(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D);
        // The BOSS tag is what the search above and the death handler look for, and requiring
        // persistence keeps the boss from despawning.
        predator.getPersistentData().putBoolean(BOSS, true);
        predator.setPersistenceRequired();
        // If the spawn spot is blocked or the level refuses the entity, the player gets a message
        // and nothing is spawned.
        if (!level.noCollision(predator) || !level.addFreshEntity(predator)) {
            WelveniaChapters.tell(player, "포식자가 나올 공간이나 소환 허용을 확인해줘.");
            return 0;
        }
        WelveniaChapters.tell(player, "아르카디아 지하수로 · 수로의 포식자 · 수위 밸브를 사용할 수 있어.");
        return 1;
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        // Only main-hand clicks by a server-side player in the kingdom dimension go on to the
        // position checks.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)
                || !WelveniaKingdomWorld.isKingdom(player.level())) {
            return;
        }
        boolean valve = event.getPos().equals(WelveniaVillageWorld.pos(WelveniaKingdomLayout.VALVE));
        if (!valve && !event.getPos().equals(WelveniaVillageWorld.pos(WelveniaKingdomLayout.SEWER_START))) {
            return;
        }
        // Cancelling with SUCCESS stops vanilla use of the block at these two positions, including
        // the lever flip, whether or not the action below succeeds.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (valve) {
            valve(player);
        } else {
            encounter(player);
        }
    }

    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        // Runs once every 20 ticks for each living, non-spectator player in the kingdom.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !WelveniaKingdomWorld.isKingdom(player.level())
                || player.tickCount % 20 != 0 || !player.isAlive() || player.isSpectator()) {
            return;
        }
        ServerLevel level = player.level();
        if (!WelveniaKingdomWorld.finished(level)) {
            return;
        }
        for (WelveniaVillageLayout.Pos point : new WelveniaVillageLayout.Pos[]{
                WelveniaKingdomLayout.VALVE,
                WelveniaKingdomLayout.SEWER_START
        }) {
            double dx = player.getX() - point.x();
            double dz = player.getZ() - point.z();
            // Markers appear within 20 blocks horizontally (400 is 20 squared) and 6 blocks
            // vertically of each point, and are sent only to that player.
            if (dx * dx + dz * dz < 400.0D && Math.abs(player.getY() - point.y()) < 6.0D) {
                level.sendParticles(player, ParticleTypes.END_ROD, true, true,
                        point.x() + 0.5D, point.y() + 1.2D, point.z() + 0.5D,
                        2, 0.2D, 0.1D, 0.2D, 0.0D);
            }
        }
    }

    /**
     * Lowest priority lets other handlers cancel the death first; a cancelled death is ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.isCanceled()
                || !(event.getEntity() instanceof WelveniaSewerPredatorEntity predator)
                || !(predator.level() instanceof ServerLevel level)
                || !WelveniaKingdomWorld.isKingdom(level)
                || !predator.getPersistentData().getBooleanOr(BOSS, false)
                || predator.getPersistentData().getBooleanOr(CREDITED, false)) {
            return;
        }
        Data data = data(level);
        if (!data.valid()) {
            return;
        }
        // The entity is marked before any reward is given, so a second death event for the same
        // boss does nothing.
        predator.getPersistentData().putBoolean(CREDITED, true);
        // Only the first kill for this level fills the chest, while every credited kill restarts
        // the cooldown from the current game time.
        boolean first = (data.flags & REWARDED) == 0;
        data.flags |= REWARDED;
        data.readyAt = level.getGameTime() + COOLDOWN;
        data.setDirty();
        if (first && level.getBlockEntity(WelveniaVillageWorld.pos(WelveniaKingdomLayout.SEWER_REWARD))
                instanceof ChestBlockEntity chest) {
            for (ItemStack stack : new ItemStack[]{
                    new ItemStack(Items.IRON_INGOT, 12),
                    new ItemStack(Items.GOLD_INGOT, 4),
                    new ItemStack(Items.EMERALD, 3)
            }) {
                // Each stack goes into the first empty slot, so the three stacks take the earliest
                // free slots in order.
                for (int index = 0; index < chest.getContainerSize(); index++) {
                    if (chest.getItem(index).isEmpty()) {
                        chest.setItem(index, stack);
                        break;
                    }
                }
            }
            chest.setChanged();
        }
        // Only players that sewerArena places inside the arena receive the kill message.
        for (ServerPlayer participant : level.players()) {
            if (WelveniaKingdomLayout.sewerArena(participant.getX(), participant.getY(), participant.getZ())) {
                WelveniaChapters.tell(participant, first
                        ? "수로의 포식자 처치 · 북서쪽 둑의 보급 상자를 확인하자. 10분 후 재도전 가능."
                        : "수로의 포식자 처치 · 10분 후 다시 도전할 수 있어.");
            }
        }
    }
}
