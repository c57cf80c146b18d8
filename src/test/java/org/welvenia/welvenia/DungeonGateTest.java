/*
 * Tests, run in a fixed order on one shared game, that a story level gets a gate block on a ring
 * around its entry, that the gate's position is kept in the level's saved data and marked with
 * particles, and that a lost gate moves to the next free spot of the ring. The setup runs the
 * chapter command and ticks until the player stands in the village level. Both tests then read the
 * recorded position and scan a box around the entry. The second test breaks the gate the first one
 * saw, so the order annotations are needed.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The dungeon gate WelveniaDungeonGate places in a ring around a story level's entry. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DungeonGateTest {
    /**
     * Static because the game starts once for both tests. The second test works on the gate the
     * first test left standing.
     */
    private static Launcher game;
    private static ServerPlayer player;
    private static ServerLevel village;
    private static BlockPos entry;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        player = game.player();
        BlockPos spawn = game.server().overworld().getRespawnData().pos();
        game.server().overworld().setBlock(spawn.below(), Blocks.STONE.defaultBlockState(), 3);
        game.run("welvenia chapter village 1");
        // Ticks in 20-tick steps, giving up after 4000 ticks. If the player never arrives, village
        // holds whatever level they are in, and the first test's isVillage check fails.
        for (int i = 0; i < 4000 && !WelveniaVillageWorld.isVillage(player.level()); i += 20) game.tick(20);
        village = player.level();
        // The entry in the village level's own world coordinates, the centre of every scan below.
        entry = WelveniaVillageWorld.pos(WelveniaVillageLayout.ENTRY);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    private static BlockPos recorded(ServerLevel level) {
        // computeIfAbsent gives fresh gate data when none is saved. In that data, Long.MIN_VALUE
        // means no gate is recorded and maps to null. Any other long is unpacked as a BlockPos.
        long position = level.getDataStorage().computeIfAbsent(WelveniaDungeonGate.GateData.TYPE).position;
        return position == Long.MIN_VALUE ? null : BlockPos.of(position);
    }

    private static List<BlockPos> gatesAroundEntry() {
        // Scans a 17 by 5 by 17 box centred on the entry. Each hit is copied with immutable
        // because betweenClosedStream reuses one mutable position.
        return BlockPos.betweenClosedStream(entry.offset(-8, -2, -8), entry.offset(8, 2, 8))
                .filter(p -> village.getBlockState(p).is(WelveniaDungeonGate.BLOCK.get())).map(BlockPos::immutable).toList();
    }

    @Test
    @Order(1)
    void aGateStandsOnTheRingAroundTheChapterEntryAndGlowsThere() {
        assertTrue(WelveniaVillageWorld.isVillage(village));
        assertEquals(null, recorded(game.server().overworld()), "no gate outside story levels");
        game.tick(40);
        BlockPos gate = recorded(village);
        // Exactly one gate stands in the box, and it stands at the recorded spot. A null record
        // makes List.of throw here.
        assertEquals(List.of(gate), gatesAroundEntry());
        assertEquals(entry.offset(-3, 0, -3), gate, "first standing spot of the 3-block ring");
        assertTrue(WelveniaDungeonGate.near(player), "the player arriving at the entry stands by it");

        // Clearing the log first means the check below sees only particles sent during the next 40
        // ticks.
        village.sentParticles().clear();
        game.tick(40);
        assertEquals(List.of(gate), gatesAroundEntry(), "a standing gate is not placed again");
        // Positions are compared to the block corner plus 0.5, the centre of the gate block in x
        // and z.
        assertTrue(village.sentParticles().stream().anyMatch(p -> p.options() == ParticleTypes.END_ROD
                && p.x() == gate.getX() + .5 && p.z() == gate.getZ() + .5), "particles over the gate");
    }

    @Test
    @Order(2)
    void aBrokenGateIsReplacedOnTheNextFreeSpot() {
        game.tick(40);
        BlockPos gate = recorded(village);
        village.removeBlock(gate, false);
        village.setBlock(gate, Blocks.STONE.defaultBlockState(), 3); // the old spot no longer stands free
        game.tick(40);
        BlockPos next = recorded(village);
        // From (-3, 0, -3) off the entry, six blocks south is (-3, 0, +3), the ring's spot on the
        // opposite side.
        assertEquals(gate.south(6), next, "the next spot of the ring, across the entry");
        assertEquals(List.of(next), gatesAroundEntry());
        assertFalse(village.getBlockState(gate).is(WelveniaDungeonGate.BLOCK.get()));
    }
}
