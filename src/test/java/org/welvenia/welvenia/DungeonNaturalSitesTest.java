/*
 * Tests that a tagged marker entity, whose persistent data holds a layout name, a centre and a
 * facing, becomes a live dungeon once a player is near. WelveniaNaturalDungeons marks the marker's
 * state populated and spawns the goblin fort's defenders. It announces the site once and stores
 * Gruk's UUID against the marker. After Gruk dies it reports the site completed. A marker 400
 * blocks away spawns nothing until the player moves closer. Each test starts and stops its own
 * game, so markers and goblins never carry from one test into the other.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Natural dungeon sites (WelveniaNaturalDungeons): a marker the worldgen piece leaves, found, announced, fought and completed. */
class DungeonNaturalSitesTest {
    private Launcher game;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        game = Launcher.start();
        player = game.player();
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    /** The marker WelveniaDungeonWorldgen.Piece leaves 3 blocks above a goblin_raid anchor, facing +Z. */
    private Marker marker(BlockPos centre) {
        ServerLevel level = player.level();
        Marker marker = new Marker(EntityTypes.MARKER, level);
        marker.setPos(centre.getX() + .5, centre.getY(), centre.getZ() + .5);
        // Tagged with WelveniaNaturalDungeons.TAG so the marker counts as a natural site. The
        // layout string picks the goblin_raid fort.
        marker.entityTags().add(WelveniaNaturalDungeons.TAG);
        CompoundTag data = marker.getPersistentData();
        data.putString("layout", "goblin_raid");
        data.putInt("x", centre.getX());
        data.putInt("y", centre.getY());
        data.putInt("z", centre.getZ());
        // The facing (0, 1) points along +Z. The integer x, y and z repeat the centre, while the
        // entity itself sits at the block's middle in x and z.
        data.putInt("fx", 0);
        data.putInt("fz", 1);
        level.addFreshEntity(marker);
        return marker;
    }

    private List<WelveniaGoblinEntity> goblins() {
        // A 600-block reach counts living defenders anywhere in the fort, wherever the player
        // stands.
        return player.level().getEntitiesOfClass(WelveniaGoblinEntity.class, new AABB(player.blockPosition()).inflate(600),
                WelveniaGoblinEntity::isAlive);
    }

    @Test
    void aMarkedSiteIsRecordedAnnouncedOnceFoughtAndCompleted() {
        // The site is 120 blocks ahead along +Z, close enough to be found within 40 ticks.
        BlockPos centre = player.blockPosition().offset(0, 0, 120);
        Marker marker = marker(centre);
        List<String> found = game.run("tick 40");
        // Over 40 ticks, this exact announcement must appear exactly once.
        assertEquals(1, found.stream().filter(l -> l.equals("던전 발견 · 고블린 약탈 · 권장 Lv8")).count(), found.toString());
        assertTrue(WelveniaNaturalDungeons.state(marker).getBooleanOr("populated", false));
        assertEquals(16, goblins().size(), "the fort's defenders were placed");
        assertFalse(game.run("tick 40").stream().anyMatch(l -> l.startsWith("던전 발견")), "announced once");

        // Moves the player 34 blocks past the centre along the facing and waits 20 ticks. By then
        // Gruk must be among the living goblins, and his UUID must be the one stored for the
        // marker.
        player.teleportTo(centre.getX() + .5, centre.getY(), centre.getZ() + 34.5);
        game.tick(20);
        WelveniaGoblinEntity gruk = goblins().stream().filter(WelveniaGrukBoss::isGruk).findFirst().orElseThrow();
        assertEquals(gruk.getUUID(), WelveniaNaturalDungeons.bossUuid(marker));
        player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1_000_000);
        // Up to 20 blows of one million damage. invulnerableTime is cleared before each blow so
        // the hurt cooldown does not swallow it.
        for (int i = 0; i < 20 && gruk.isAlive(); i++) {
            gruk.invulnerableTime = 0;
            player.attack(gruk);
        }
        // The completion line is looked for in the 20 ticks that follow the fight.
        assertTrue(game.run("tick 20").contains("던전 완료 | 고블린 약탈"));
        assertTrue(WelveniaNaturalDungeons.completed(marker));
    }

    /** A site far from every player is left alone: no record is read, nothing is spawned. */
    @Test
    void aSiteOutOfRangeStaysDormant() {
        // At 400 blocks out, the 40 ticks below must bring no announcement and no goblins.
        Marker marker = marker(player.blockPosition().offset(0, 0, 400));
        List<String> lines = game.run("tick 40");
        assertTrue(lines.stream().noneMatch(l -> l.startsWith("던전 발견")), lines.toString());
        assertTrue(goblins().isEmpty());
        // Moving 250 blocks along +Z leaves the site 150 blocks away. The next 40 ticks find,
        // announce and populate it.
        player.teleportTo(player.getX(), player.getY(), player.getZ() + 250);
        lines = game.run("tick 40");
        assertTrue(lines.contains("던전 발견 · 고블린 약탈 · 권장 Lv8"), lines.toString());
        assertTrue(WelveniaNaturalDungeons.state(marker).getBooleanOr("populated", false));
    }
}
