/*
 * Plays the Dawn road and the Still Observatory after chapter 12, and tests the rewards and the
 * practice egg, through one shared game and player. OrderAnnotation fixes the order: test 2 reuses
 * the road test 1 built and builds it only when missing. Test 3 relies on test 1 having emptied
 * nothing it needs. chapters and progress write the chapter save and the three story counters
 * directly. said returns the messages printed since the last read. toRoad, one, beat and
 * answerPrompt walk, fight and choose through the same paths a player would use.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Dawn interlude from Stillmere's west gate, the Still Observatory behind it, and their rewards. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoryDawnTest {
    private static Launcher game;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        player = game.player();
        // Marks the chapters finished before any test runs.
        chapters(true);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /** All twelve chapters finished, or the player still in chapter 12. */
    private static void chapters(boolean finished) {
        // Replaces the whole save. The step is c12_departure in both cases, and only the finished
        // flag differs.
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema", WelveniaChapterProgress.SCHEMA);
        tag.putBoolean("started", true);
        tag.putBoolean("finished", finished);
        tag.putString("step", "c12_departure");
        player.getPersistentData().put(WelveniaChapters.SAVE, tag);
    }

    private static void progress(int dawn, int observatory, int claims) {
        // Writes the Dawn state, the observatory state and the artifact-claims value in one go, so
        // each test can start from a chosen point.
        player.getPersistentData().putInt(WelveniaDawnStory.SAVE, dawn);
        player.getPersistentData().putInt(WelveniaObservatoryStory.SAVE, observatory);
        player.getPersistentData().putInt(WelveniaTrailArtifactRewards.SAVE, claims);
    }

    private static void tickUntil(BooleanSupplier done, int limit) {
        // Waits in 5-tick batches, finer than 20, so a state seen briefly is not skipped over.
        for (int i = 0; i < limit && !done.getAsBoolean(); i += 5) game.tick(5);
        assertTrue(done.getAsBoolean(), "not reached in " + limit + " ticks");
    }

    private static List<String> said() {
        // Each call takes the pending messages, so a call made just to clear them sets the
        // starting point for the next check.
        return game.printNewMessages();
    }

    private static int count(Item item) {
        int n = 0;
        // Adds up the stack counts across every inventory slot holding the item.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(item)) n += player.getInventory().getItem(i).getCount();
        }
        return n;
    }

    /** Walks out of Stillmere's west gate onto the road (built on the first walk). */
    private static List<String> toRoad() {
        // Stillmere is built only when the player is not already there, with up to 6000 ticks
        // allowed.
        if (!WelveniaStillmereWorld.isStillmere(player.level())) {
            game.run("welvenia chapter village 12");
            tickUntil(() -> WelveniaStillmereWorld.isStillmere(player.level()), 6000);
        }
        if (game.minecraft().gui.screen() != null) game.run("key ESCAPE");
        said();
        // The west gate point. The road is built on the first walk out, and the messages printed
        // while it is built are returned.
        player.snapTo(0.5, 64, -12.5);
        tickUntil(() -> WelveniaDawnRoad.isRoad(player.level()), 6000);
        return said();
    }

    private static <T extends LivingEntity> T one(Class<T> type) {
        // Fails unless exactly one living entity of the type is within the 64-block cube, naming
        // the type in the message.
        List<T> found = player.level().getEntitiesOfClass(type, player.getBoundingBox().inflate(64), LivingEntity::isAlive);
        assertEquals(1, found.size(), type.getSimpleName());
        return found.get(0);
    }

    /** Hits the mob as the player until it is beaten or done says so. */
    private static void beat(LivingEntity mob, BooleanSupplier done) {
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            // Healed every round so the loop ends on done and not because the player was beaten.
            player.setHealth(player.getMaxHealth());
            // 2000 damage per round with 10 ticks between, for at most 80 rounds.
            mob.hurtServer(player.level(), player.damageSources().playerAttack(player), 2000F);
            game.tick(10);
        }
        assertTrue(done.getAsBoolean(), mob + " beaten");
    }

    private static void rightClickBlock(BlockPos pos, Direction face, ItemStack stack) {
        player.gameMode.useItemOn(player, player.level(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
    }

    private static List<String> answerPrompt(String choice) {
        WelveniaDawnStoryScreen screen = assertInstanceOf(WelveniaDawnStoryScreen.class, game.minecraft().gui.screen());
        // Finds the button whose label equals choice and clicks two pixels inside its top-left
        // corner through the click command, so the answer goes out the way a player click would
        // send it.
        Button button = screen.children().stream().filter(w -> w instanceof Button b && b.getMessage().getString().equals(choice))
                .map(Button.class::cast).findFirst().orElseThrow();
        return game.run("click " + (button.getX() + 2) + " " + (button.getY() + 2));
    }

    @Test
    @Order(1)
    void dawnBridgeAndStillObservatoryFromStillmereGate() {
        chapters(true);
        progress(0, 0, 0);
        List<String> arrival = toRoad();
        // Both messages come from toRoad: the one while the road is being built and the one on
        // arrival.
        assertTrue(arrival.contains("안개 낀 옛길을 준비하고 있다. 잠시 기다리면 길이 열린다."), arrival.toString());
        assertTrue(arrival.contains("안개 속 옛길에 들어섰다. 저 앞에 돌다리가 보인다."), arrival.toString());
        assertTrue(WelveniaDawnRoad.finished(player.level()));

        // Watching the child cross from the approach makes the knight speak: progress 1.
        player.snapTo(0.5, 65, 35.5);
        tickUntil(() -> WelveniaDawnStory.state(player) == WelveniaDawnStory.READY, 400);
        assertTrue(said().contains("기사: 건너려는 건가. 그렇다면 먼저 나를 지나가라."));

        // Right-click: dawn_crossing_prompt opens the choice, its button sends dawn_crossing_answer.
        WelveniaDawnEntity knight = one(WelveniaDawnEntity.class);
        player.interactOn(knight, InteractionHand.MAIN_HAND);
        assertTrue(answerPrompt("다리로 들어간다").contains("[action bar] 돌다리에 들어섰다. 선봉장이 검을 든다."));
        assertTrue(knight.isDueling());
        // Accepting moves the player onto the bridge at z 48.5.
        assertEquals(48.5, player.getZ());

        // The duel won: progress 3 until the child has crossed, then 2 with the clasp.
        beat(knight, () -> WelveniaDawnStory.state(player) != WelveniaDawnStory.READY);
        // Right after the duel the state is ENDING_DUE. It becomes completed only after the child
        // has crossed, and that is when the clasp is given.
        assertEquals(WelveniaDawnStory.ENDING_DUE, WelveniaDawnStory.state(player));
        tickUntil(() -> WelveniaDawnStory.completed(player), 400);
        assertEquals(1, count(WelveniaArtifactContent.item("artifact_dawn_clasp")));

        // The guide stone at the road's end leads into the observatory.
        player.snapTo(-4.5, 65, 91.5);
        game.tick(40);
        // Clicking the guide stone moves the player into the observatory at (0.5, 65, 0.5).
        rightClickBlock(WelveniaObservatoryStory.STONE, Direction.UP, ItemStack.EMPTY);
        assertTrue(WelveniaObservatoryStory.inside(player.level()));
        assertEquals(new Vec3(0.5, 65, 0.5), player.position());

        // Star Deer in the gallery, then Orbel in the dome.
        player.snapTo(0.5, 65, 10.5);
        game.tick(5);
        beat(one(WelveniaStarDeerEntity.class), () -> WelveniaObservatoryStory.state(player) == WelveniaObservatoryStory.DOME);
        player.snapTo(0.5, 65, 40.5);
        // Orbel appears only after the player reaches z 40.5, within 60 ticks.
        tickUntil(() -> !player.level().getEntitiesOfClass(WelveniaOrbelEntity.class, player.getBoundingBox().inflate(64), LivingEntity::isAlive).isEmpty(), 60);
        beat(one(WelveniaOrbelEntity.class), () -> WelveniaObservatoryStory.state(player) == WelveniaObservatoryStory.ENDING);

        // The star chart is drawn, then the reward: the astral core and the spindle.
        said();
        tickUntil(() -> WelveniaObservatoryStory.state(player) == WelveniaObservatoryStory.COMPLETE, 100);
        assertTrue(said().contains("천장 별자리가 완성되었다. 관측소의 시간이 다시 흐른다."));
        assertEquals(1, count(WelveniaAstralContent.CORE.get()));
        assertEquals(1, count(WelveniaArtifactContent.item("artifact_orbel_spindle")));
        // The claims value is 3 once both the clasp and the spindle have been paid.
        assertEquals(3, player.getPersistentData().getIntOr(WelveniaTrailArtifactRewards.SAVE, 0));
    }

    @Test
    @Order(2)
    void bridgeHoldsBackAndCallsOffWhatIsNotWon() {
        chapters(true);
        progress(WelveniaDawnStory.READY, 0, 0);
        if (!WelveniaDawnRoad.isRoad(player.level())) toRoad();

        // Before the duel is won nobody passes the bridge: the far side (and the observatory's
        // stone) sends an unfinished player back to the approach.
        said();
        // Reaching the far side before the duel is won sends the player back to (0.5, 65, 40), and
        // the road stays.
        player.snapTo(-4.5, 65, 91.5);
        game.tick(5);
        assertEquals(new Vec3(0.5, 65, 40), player.position());
        assertTrue(said().contains("[action bar] 길이 정리될 때까지 잠시 기다리세요."));
        assertTrue(WelveniaDawnRoad.isRoad(player.level()));

        // Declining the choice starts nothing; a duel left behind is called off, progress stays 1.
        player.snapTo(0.5, 65, 36.5);
        game.tick(5);
        WelveniaDawnEntity knight = one(WelveniaDawnEntity.class);
        player.interactOn(knight, InteractionHand.MAIN_HAND);
        // Choosing to watch closes the screen, starts no duel and leaves the player at z 36.5.
        answerPrompt("지켜본다");
        assertFalse(knight.isDueling());
        assertEquals(36.5, player.getZ());
        assertEquals(null, game.minecraft().gui.screen());
        player.interactOn(knight, InteractionHand.MAIN_HAND);
        answerPrompt("다리로 들어간다");
        assertTrue(knight.isDueling());
        // Walking back to z 15.5 leaves the duel behind, so it is called off, the knight is
        // removed and the state stays READY.
        player.snapTo(0.5, 65, 15.5);
        game.tick(5);
        assertTrue(said().contains("[action bar] 선봉장에게 쓰러졌다. 다리 앞에서 다시 도전할 수 있다."));
        assertTrue(knight.isRemoved());
        assertEquals(WelveniaDawnStory.READY, WelveniaDawnStory.state(player));
    }

    @Test
    @Order(3)
    void trailArtifactsWaitForAFreeSlotAndArePaidOnce() {
        Item clasp = WelveniaArtifactContent.item("artifact_dawn_clasp");
        player.getInventory().clearContent();
        // Fills the 36 main inventory slots with sticks so the clasp has nowhere to go.
        for (int i = 0; i < 36; i++) player.getInventory().setItem(i, new ItemStack(Items.STICK));
        progress(WelveniaDawnStory.COMPLETE, 0, 0);
        said();
        game.tick(40);
        List<String> waiting = said();
        assertEquals(List.of("소지품에 빈칸이 생기면 새벽의 망토 고리을(를) 받는다."), waiting);
        // While waiting for a free slot, the claims value reads 256.
        assertEquals(256, player.getPersistentData().getIntOr(WelveniaTrailArtifactRewards.SAVE, 0));

        // Slot 5 becomes the only free slot, so the clasp lands there and the value becomes 1.
        player.getInventory().setItem(5, ItemStack.EMPTY);
        game.tick(40);
        assertEquals(List.of("옛길의 전리품을 받았다: 새벽의 망토 고리"), said());
        assertEquals(1, player.getPersistentData().getIntOr(WelveniaTrailArtifactRewards.SAVE, 0));
        // Emptying slot 5 again takes the clasp away. A count of 0 with no new message after 40
        // ticks shows it is not paid a second time.
        player.getInventory().setItem(5, ItemStack.EMPTY);
        game.tick(40);
        assertEquals(0, count(clasp));
        assertTrue(said().isEmpty());
        player.getInventory().clearContent();
    }

    @Test
    @Order(4)
    void spawnEggStartsAPracticeDuelOnTopOfABlockOnly() {
        ServerLevel overworld = game.server().overworld();
        // The floor block sits at the respawn point offset by (6, -1, 6), with the player three
        // blocks along +X on top of it.
        BlockPos floor = overworld.getRespawnData().pos().offset(6, -1, 6);
        overworld.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        player.teleportTo(overworld, floor.getX() + 3.5, floor.getY() + 1, floor.getZ() + 0.5, java.util.Set.of(), 0, 0, true);
        ItemStack egg = new ItemStack(WelveniaDawnContent.EGG.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, egg);
        said();

        // A click on the north face is refused and the egg is kept.
        rightClickBlock(floor, Direction.NORTH, egg);
        assertTrue(said().contains("[action bar] 연습전을 시작할 빈 공간이 부족합니다."));
        assertEquals(1, egg.getCount());

        // A click on the top face uses up the egg and starts a practice duel, with the knight on
        // the block above the floor.
        rightClickBlock(floor, Direction.UP, egg);
        assertTrue(egg.isEmpty());
        WelveniaDawnEntity knight = one(WelveniaDawnEntity.class);
        assertTrue(knight.isEggDuel() && knight.isDueling());
        assertEquals(floor.above(), knight.blockPosition());
        // Beaten until the duel ends, then the knight stands down and is removed within 60 ticks.
        beat(knight, () -> !knight.isDueling());
        assertTrue(said().contains("[action bar] 새벽의 선봉장이 검을 거둔다. 연습전이 끝났다."));
        // The practice knight stands down and leaves.
        assertTrue(knight.isStandingDown());
        tickUntil(knight::isRemoved, 60);
    }
}
