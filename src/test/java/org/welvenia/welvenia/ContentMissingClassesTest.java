/*
 * Starts a fresh game for each test and reaches content through the code that uses it: the
 * chapter-one village and its NPCs, three dungeons entered by the network action the dungeon
 * screen sends, and a reaper skill cast by its key mapping. Each test waits on the world with
 * bounded tick loops, then checks both server state and what the client side holds or draws.
 * Because the game is started before and stopped after every test, nothing a test changes reaches
 * the next.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The classes the mod used but lacked, reached from the start through their callers. */
class ContentMissingClassesTest {
    /**
     * Both fields are replaced before each test, so each test has its own game and player.
     */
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

    /** The chapter-one village is stood with its NPCs; the elder's role and look reach the client's renderer. */
    @Test
    void villageNpcsStandInChapterOneWithTheirLooksOnTheClient() {
        game.run("welvenia chapter village 1");
        // Polls in 20-tick steps, for at most 4000 ticks, until the chapter's story area is ready,
        // then two more ticks let the NPCs reach the client.
        for (int i = 0; i < 4000 && !WelveniaChapterTravel.story(player.level()); i += 20) game.tick(20);
        game.tick(2);
        List<WelveniaVillageNpcEntity> npcs = player.level().getEntitiesOfClass(WelveniaVillageNpcEntity.class,
                new AABB(player.blockPosition()).inflate(300), e -> true);
        WelveniaVillageNpcEntity elder = npcs.stream()
                .filter(n -> n.getPersistentData().getStringOr(WelveniaChapters.MARKER, "").equals("village_elder")).findFirst().orElseThrow();
        assertEquals(0, elder.role());
        // Dividing the appearance by VARIANTS gives 0 only for values 0 to VARIANTS - 1, the range
        // this assertion expects of an elder.
        assertEquals(0, elder.appearance() / WelveniaNpcLooks.VARIANTS, "an elder's look");
        // The client level's lookup of this id must return the very same entity object.
        assertSame(elder, game.minecraft().level.getEntity(elder.getId()));
        @SuppressWarnings({"unchecked", "rawtypes"})
        EntityRenderer<WelveniaVillageNpcEntity, WelveniaVillageNpcRenderState> renderer =
                (EntityRenderer) game.mods().entityRenderers().get(Welvenia.VILLAGE_NPC_ENTITY.get());
        // The renderer obtained through the raw cast must copy the elder's appearance into its
        // render state unchanged.
        assertEquals(elder.appearance(), renderer.createRenderState(elder, 0F).appearance);
    }

    /** The three bosses only these dungeons bind are released once the player nears the hall. */
    @Test
    void theBoundBossesAreReleasedInTheirDungeons() {
        player.getPersistentData().putInt("welvenia_level", 80);
        // Level 80 and the cleared flag for whisper_sanctum are set first, so all three dungeons
        // are open to enter.
        player.getPersistentData().putBoolean("WelveniaDungeonCleared_whisper_sanctum", true);
        List<String> ids = List.of("first_contract_ballroom", "eclipse_observatory", "lucerina_veil_trial");
        List<Class<?>> bosses = List.of(WelveniaPrimeBelgrasEntity.class, WelveniaEclipseLetheiaEntity.class, WelveniaAwakenedLucerinaEntity.class);
        for (int i = 0; i < ids.size(); i++) {
            // Stone under the player and a gate two blocks east are placed afresh on each pass,
            // around wherever the player stands after leaving the previous dungeon.
            BlockPos gate = player.blockPosition().east(2);
            player.level().setBlock(player.blockPosition().below(), Blocks.STONE.defaultBlockState(), 3);
            player.level().setBlock(gate, WelveniaDungeonGate.BLOCK.get().defaultBlockState(), 3);
            game.tick(10);
            // Sends the same ENTER action the dungeon screen sends, then waits at most 600 ticks
            // to be inside.
            ClientPacketDistributor.sendToServer(new WelveniaDungeonNetwork.Action(WelveniaDungeonNetwork.ENTER, ids.get(i)));
            for (int t = 0; t < 600 && !WelveniaDungeons.inside(player.level()); t++) game.tick(1);
            assertTrue(WelveniaDungeons.inside(player.level()), ids.get(i));
            BlockPos at = player.blockPosition();
            // Fifty blocks along +z from the entry point must bring the player near the hall, so
            // after 20 ticks the one living mob within 60 blocks must be that dungeon's boss.
            player.teleportTo(at.getX() + 0.5, at.getY(), at.getZ() + 50.5);
            game.tick(20);
            List<Mob> mobs = player.level().getEntitiesOfClass(Mob.class, new AABB(player.blockPosition()).inflate(60), Mob::isAlive);
            assertEquals(1, mobs.size(), ids.get(i) + " " + mobs);
            assertInstanceOf(bosses.get(i), mobs.getFirst(), ids.get(i));
            // The boss is removed before leaving; after the exit, 100 more ticks pass before the
            // next dungeon is tried.
            mobs.getFirst().discard();
            game.run("welvenia dungeon leave");
            for (int t = 0; t < 600 && WelveniaDungeons.inside(player.level()); t++) game.tick(1);
            game.tick(100);
        }
    }

    /** A reaper cast the server sends is kept by the client and drawn as its mesh in the next frame. */
    @Test
    void aReaperCastIsDrawnInTheNextFrame() {
        player.getPersistentData().putInt("welvenia_job", Welvenia.Job.SOUL_REAPER.getId());
        player.getPersistentData().putInt("welvenia_level", 50);
        game.run("welvenia refillmp");
        game.run("welvenia equip 1 reaper_crescent");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        // Before any cast, the rendered frame counts no custom_geometry.
        assertEquals(0, game.minecraft().gameRenderer.renderFrame(DeltaTracker.ONE).count("custom_geometry"));

        KeyMapping.get("key.welvenia.skill1").press();
        // Eight ticks after the key press the only message is the skill's action-bar name, and the
        // next frame draws the cast's mesh.
        assertEquals(List.of("[action bar] 사신의 초승달"), game.run("tick 8"));
        assertTrue(game.minecraft().gameRenderer.renderFrame(DeltaTracker.ONE).count("custom_geometry") > 0);
    }
}
