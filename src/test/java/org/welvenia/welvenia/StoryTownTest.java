/*
 * Checks the rules the mod applies inside the chapter-one village by posting the same NeoForge
 * spawn events the server posts and by calling addFreshEntity directly, then reading the outcome.
 * One launcher, player and village level are set up in start and shared by all tests.
 * OrderAnnotation fixes the run order: renovation is confirmed first, because the final roof test
 * reads blocks that renovation places. The respawn test kills the player, so it runs after the
 * spawn tests. The persistent tag WelveniaChapterEncounter marks the mobs that must still be let
 * in.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The rules of the story towns: no hostile spawns, renovation, and respawning at the entry. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoryTownTest {
    private static Launcher game;
    private static ServerPlayer player;
    /**
     * Captured once after entry; later tests keep querying this level even after the player
     * respawns.
     */
    private static ServerLevel village;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        player = game.player();
        game.run("welvenia chapter village 1");
        // Entry takes several ticks, so this steps in 20-tick batches for up to 6000 ticks.
        for (int i = 0; i < 6000 && !WelveniaVillageWorld.isVillage(player.level()); i += 20) game.tick(20);
        assertTrue(WelveniaVillageWorld.isVillage(player.level()));
        village = player.level();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    private static MobSpawnEvent.SpawnPlacementCheck.Result placement(net.minecraft.world.entity.EntityType<?> type, ServerLevel level, EntitySpawnReason reason) {
        // Posts the placement check at a fixed spot (0, 64, 0) with a default result of true. The
        // returned value is whatever result the handlers leave; DEFAULT means none of them
        // overrode it.
        return NeoForge.EVENT_BUS.post(new MobSpawnEvent.SpawnPlacementCheck(type, level, reason, BlockPos.containing(0, 64, 0),
                level.getRandom(), true)).getResult();
    }

    /** A hostile mob spawned as the host's natural spawner does: position check, finalize, join. */
    private static boolean naturalSpawn(Mob mob, ServerLevel level) {
        // A FAIL from the position check stops the spawn before finalize, just as the host would.
        // Otherwise finalize is posted, and joining is decided by addFreshEntity, so a refusal on
        // joining also returns false.
        if (NeoForge.EVENT_BUS.post(new MobSpawnEvent.PositionCheck(mob, level, EntitySpawnReason.NATURAL)).getResult()
                == MobSpawnEvent.PositionCheck.Result.FAIL) return false;
        NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(), mob.getZ(), EntitySpawnReason.NATURAL));
        return level.addFreshEntity(mob);
    }

    private static Mob goblin(ServerLevel level, double x, double y, double z) {
        // Created with reason NATURAL and positioned, but not yet added to the level.
        Mob goblin = Welvenia.GOBLIN_ENTITY.get().create(level, EntitySpawnReason.NATURAL);
        goblin.setPos(x, y, z);
        return goblin;
    }

    @Test
    @Order(1)
    void renovationIsAppliedOnceTheVillageIsFinished() throws InterruptedException {
        // The plans are prepared on a background thread: ticks wait on the wall clock meanwhile.
        List<String> lines = new java.util.ArrayList<>();
        // Runs up to 600 rounds of 20 ticks and a 20 ms sleep each, collecting output until the
        // completion line appears. The collected lines are printed if the line never appears.
        for (int i = 0; i < 600 && !lines.contains("[action bar] 마을 정비 완료"); i++) {
            game.tick(20);
            lines.addAll(game.printNewMessages());
            Thread.sleep(20);
        }
        assertTrue(lines.contains("[action bar] 마을 정비 완료"), lines.toString());
        // Each of the three renovation data kinds must have a cursor above zero.
        assertTrue(village.getDataStorage().computeIfAbsent(WelveniaTownRenovation.Data.TYPE).cursor > 0);
        assertTrue(village.getDataStorage().computeIfAbsent(WelveniaTownRenovation.DistrictData.TYPE).cursor > 0);
        assertTrue(village.getDataStorage().computeIfAbsent(WelveniaTownRenovation.EntranceData.TYPE).cursor > 0);
        // Erdia is not built, so nothing of its plan is applied.
        ServerLevel erdia = game.server().getLevel(WelveniaErdiaWorld.DIMENSION);
        // In Erdia, the same data kind must still have a cursor of 0.
        assertEquals(0, erdia.getDataStorage().computeIfAbsent(WelveniaTownRenovation.Data.TYPE).cursor);
    }

    @Test
    @Order(2)
    void hostileNaturalSpawnsAreRefusedInTowns() {
        ServerLevel overworld = game.server().overworld();
        // Placement: hostile types (the mod's wolf too) fail in a town, for natural reasons only.
        assertEquals(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL, placement(Welvenia.GOBLIN_ENTITY.get(), village, EntitySpawnReason.NATURAL));
        // PATROL is refused like NATURAL. SPAWNER in the village and NATURAL in the overworld both
        // stay DEFAULT.
        assertEquals(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL, placement(Welvenia.WOLF_ENTITY.get(), village, EntitySpawnReason.PATROL));
        assertEquals(MobSpawnEvent.SpawnPlacementCheck.Result.DEFAULT, placement(Welvenia.GOBLIN_ENTITY.get(), village, EntitySpawnReason.SPAWNER));
        assertEquals(MobSpawnEvent.SpawnPlacementCheck.Result.DEFAULT, placement(Welvenia.GOBLIN_ENTITY.get(), overworld, EntitySpawnReason.NATURAL));

        // A natural goblin outdoors in the village never joins; in the overworld it does; a
        // chapter encounter's mob passes.
        Mob wild = goblin(village, 0.5, 64, -60.5);
        assertFalse(naturalSpawn(wild, village));
        Mob outside = goblin(overworld, 20.5, 64, 20.5);
        assertTrue(naturalSpawn(outside, overworld));
        Mob encounter = goblin(village, 0.5, 64, -60.5);
        // The encounter tag with a step id lets an otherwise identical goblin through.
        encounter.getPersistentData().putString("WelveniaChapterEncounter", "c1_boss");
        assertTrue(naturalSpawn(encounter, village));
        // Spawned with the chunk, only finalized: tagged there and refused on joining.
        Mob generated = goblin(village, 0.5, 64, -60.5);
        // Only finalize is posted, with reason CHUNK_GENERATION and no position check. The refusal
        // must then come from addFreshEntity.
        NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(generated, village, 0.5, 64, -60.5, EntitySpawnReason.CHUNK_GENERATION));
        assertFalse(village.addFreshEntity(generated));
        // Removes the goblins that did join, so they do not remain in the shared levels.
        encounter.discard();
        outside.discard();
    }

    @Test
    @Order(3)
    void monstersAreKeptOutOfVillageInteriors() {
        // Summoned, not natural: only the house interiors refuse it.
        WelveniaVillageFinish.Interior house = WelveniaVillageFinish.INTERIORS.get(1);
        Mob indoors = Welvenia.GOBLIN_ENTITY.get().create(village, EntitySpawnReason.COMMAND);
        // Three and a half blocks inside the interior's x1/z1 corner. The street goblin below
        // stands 4.5 blocks past x2 at the same z, outside that interior.
        indoors.setPos(house.x1() + 3.5, 64, house.z1() + 3.5);
        // A COMMAND spawn is refused inside the house but accepted in the street.
        assertFalse(village.addFreshEntity(indoors));
        Mob street = Welvenia.GOBLIN_ENTITY.get().create(village, EntitySpawnReason.COMMAND);
        street.setPos(house.x2() + 4.5, 64, house.z1() + 3.5);
        assertTrue(village.addFreshEntity(street));
        Mob boss = Welvenia.GOBLIN_ENTITY.get().create(village, EntitySpawnReason.COMMAND);
        boss.getPersistentData().putString("WelveniaChapterEncounter", "c1_boss");
        boss.setPos(house.x1() + 3.5, 64, house.z1() + 3.5);
        assertTrue(village.addFreshEntity(boss));
        // Searches a box covering the interior from x1 to x2+1, z1 to z2+1 and y 64 to 79. This
        // confirms the boss is really present inside, not just reported as added.
        assertTrue(village.getEntitiesOfClass(WelveniaGoblinEntity.class, new net.minecraft.world.phys.AABB(house.x1(), 64, house.z1(), house.x2() + 1, 79, house.z2() + 1), e -> true).contains(boss));
        street.discard();
        boss.discard();
    }

    @Test
    @Order(4)
    void respawnInAStoryRegionReturnsToItsEntry() {
        player.snapTo(10.5, 64, -60.5);
        // Kills the player in the village, 10.5 blocks east of where the spawn tests placed
        // goblins.
        player.kill(village);
        assertTrue(player.isDeadOrDying());
        // respawn returns a new ServerPlayer, so the checks below read respawned rather than
        // player.
        ServerPlayer respawned = game.server().getPlayerList().respawn(player, false);
        assertEquals(WelveniaVillageWorld.DIMENSION, respawned.level().dimension());
        WelveniaVillageLayout.Pos entry = WelveniaVillageLayout.ENTRY;
        // The respawn point is the entry block's center: x and z plus 0.5, y unchanged.
        assertEquals(new Vec3(entry.x() + 0.5, entry.y(), entry.z() + 0.5), respawned.position());
        // The region is kept, so a later return still works.
        assertEquals("welvenia:chapter_one", respawned.getPersistentData().getStringOr(WelveniaChapterTravel.REGION, ""));
    }

    @Test
    @Order(5)
    void renovatedRoofsAndBalconiesHaveNoHoles() {
        // The inn's gable fills the block under its roof stair, and the elder's upper storey keeps
        // the balcony floor in front of its door rather than canopy stairs.
        assertEquals(Blocks.SPRUCE_PLANKS, village.getBlockState(new BlockPos(20, 77, 0)).getBlock());
        // The block two to the east and one higher must be white terracotta.
        assertEquals(Blocks.WHITE_TERRACOTTA, village.getBlockState(new BlockPos(22, 78, 0)).getBlock());
        assertEquals(Blocks.SPRUCE_PLANKS, village.getBlockState(new BlockPos(-51, 69, -26)).getBlock());
    }
}
