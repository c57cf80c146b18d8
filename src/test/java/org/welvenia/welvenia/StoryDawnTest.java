package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Dawn interlude from Stillmere's west gate, and the Still Observatory behind it. */
class StoryDawnTest {
    private static Launcher game;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        player = game.player();
        BlockPos spawn = game.server().overworld().getRespawnData().pos();
        game.server().overworld().setBlock(spawn.below(), Blocks.STONE.defaultBlockState(), 3);
        // All twelve chapters finished.
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema", WelveniaChapterProgress.SCHEMA);
        tag.putBoolean("started", true);
        tag.putBoolean("finished", true);
        player.getPersistentData().put(WelveniaChapters.SAVE, tag);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    private static void tickUntil(BooleanSupplier done, int limit) {
        for (int i = 0; i < limit && !done.getAsBoolean(); i += 5) game.tick(5);
        assertTrue(done.getAsBoolean(), "not reached in " + limit + " ticks");
    }

    private static List<String> said() {
        return game.printNewMessages();
    }

    @Test
    void dawnRoadBridgeAndObservatory() {
        game.run("welvenia chapter village 12");
        tickUntil(() -> WelveniaStillmereWorld.isStillmere(player.level()) , 6000);
        said();
        // The west gate: the road is built, then the player is handed over.
        player.snapTo(0.5, 64, -12.5);
        tickUntil(() -> WelveniaDawnRoad.isRoad(player.level()), 6000);
        System.out.println("ROAD " + said() + " pos " + player.position());
        // Watching the crossing.
        player.snapTo(0.5, 65, 35.5);
        tickUntil(() -> WelveniaDawnStory.state(player) == WelveniaDawnStory.READY, 400);
        System.out.println("READY " + said());
    }
}
