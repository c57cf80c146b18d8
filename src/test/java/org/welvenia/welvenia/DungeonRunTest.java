/*
 * Drives the dungeon feature end to end through a started game. Each test gets a fresh game and
 * player from start() and stops it in stop(), so no run, return point or cleared flag carries over
 * between tests. readyAtGate levels the player and stands a gate beside them, enter sends the
 * menu's ENTER payload and ticks until the player is inside a dungeon level, and mobs and strike
 * find and kill every living mob within range. Positions inside a run are fixed offsets from where
 * entry leaves the player, so they hold only for the layouts as built.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.core.Direction;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Dungeon menu and runs (WelveniaDungeons), and the boss hall encounters they start. */
class DungeonRunTest {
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

    /**
     * Builds the same translated string the server sends for a dungeon message key, so tests can
     * compare collected chat lines directly; for example text("entered", name) matches the entry
     * line with the dungeon's name filled in.
     */
    static String text(String key, Object... args) {
        return Component.translatable("ui.welvenia.dungeon." + key, args).getString();
    }

    /** Levels the player with the mod's command and stands a dungeon gate next to them. */
    static BlockPos readyAtGate(Launcher game, int exp) {
        ServerPlayer player = game.player();
        // With exp 0 no command runs and the level stays as it is; the refusals test relies on
        // this to get the "locked" answer.
        if (exp > 0) game.command("welvenia addexp " + exp);
        // Two blocks east keeps the gate close by; the refusals test shows that walking 40 blocks
        // away while a run is preparing cancels it with gate_needed.
        BlockPos gate = player.blockPosition().east(2);
        // Flag 3 updates neighbours and sends the change to clients; the stone gives the player a
        // solid block to stand on.
        player.level().setBlock(player.blockPosition().below(), Blocks.STONE.defaultBlockState(), 3);
        player.level().setBlock(gate, WelveniaDungeonGate.BLOCK.get().defaultBlockState(), 3);
        return gate;
    }

    /** Asks to enter from the menu (the screen's ENTER action) and ticks until the build is done. */
    static List<String> enter(Launcher game, String id) {
        // Sends the same Action payload as the screen's ENTER button, so the server's own handling
        // of it is tested.
        ClientPacketDistributor.sendToServer(new WelveniaDungeonNetwork.Action(WelveniaDungeonNetwork.ENTER, id));
        List<String> lines = new java.util.ArrayList<>();
        // Takes at most 400 single ticks and stops as soon as the player's level is a dungeon,
        // collecting every chat line. If the build never finishes, the loop simply ends and the
        // caller's assertions fail.
        for (int i = 0; i < 400 && !WelveniaDungeons.inside(game.player().level()); i++) lines.addAll(game.run("tick 1"));
        return lines;
    }

    static List<Mob> mobs(ServerPlayer player) {
        // The box is the player's block grown 200 blocks in each direction, and only mobs that are
        // still alive are returned.
        return player.level().getEntitiesOfClass(Mob.class, new AABB(player.blockPosition()).inflate(200), Mob::isAlive);
    }

    static void strike(ServerPlayer player, Mob mob) {
        // With a million base damage each swing kills, whatever the mob's health or armor.
        player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1_000_000);
        for (int i = 0; i < 20 && mob.isAlive() && !mob.isDeadOrDying(); i++) {
            // Clears the invulnerability frames left by the last hit; without this every swing
            // after the first would be ignored.
            mob.invulnerableTime = 0;
            player.attack(mob);
        }
    }

    @Test
    void keyCommandAndGateOpenTheMenu() {
        // The key press is handled on the next client tick, so one tick must pass before the
        // screen is checked.
        KeyMapping.get("key.welvenia.dungeons").press();
        game.tick(1);
        assertInstanceOf(WelveniaDungeonScreen.class, game.minecraft().gui.screen());
        // Closes the screen so that each assertion sees a screen opened by the path it tests.
        game.minecraft().gui.setScreen(null);

        game.command("welvenia dungeon");
        assertInstanceOf(WelveniaDungeonScreen.class, game.minecraft().gui.screen());
        game.minecraft().gui.setScreen(null);

        BlockPos gate = readyAtGate(game, 0);
        // A right-click with an empty hand on the gate's top face, as a player would open it.
        player.gameMode.useItemOn(player, player.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(gate), Direction.UP, gate, false));
        assertInstanceOf(WelveniaDungeonScreen.class, game.minecraft().gui.screen());
    }

    @Test
    void boneSpiderRunIsBuiltFoughtClearedAndReturns() {
        // 3000 exp is enough to enter bone_spider and goblin_raid; the refusals test shows
        // goblin_raid locked at 0 exp.
        readyAtGate(game, 3000);
        Vec3 from = player.position();
        List<String> lines = enter(game, "bone_spider");
        assertTrue(lines.contains(text("preparing")), lines.toString());
        assertTrue(lines.contains(text("entered", Component.translatable("dungeon.welvenia.bone_spider.name"))), lines.toString());
        assertTrue(WelveniaDungeons.inside(player.level()));
        assertEquals(0.5, player.getPersistentData().getCompoundOrEmpty(WelveniaDungeons.RETURN).getDoubleOr("x", 0));
        // The build must have placed a floor under the entry point.
        assertFalse(player.level().getBlockState(player.blockPosition().below()).isAir());

        Mob boss = fightHall();
        strike(player, boss);
        // One tick lets the boss's death be processed before the cleared flag, which is keyed by
        // dungeon id, is read.
        game.tick(1);
        assertTrue(player.getPersistentData().getBooleanOr("WelveniaDungeonCleared_bone_spider", false));
        // 600 ticks is long enough for the automatic return after clearing.
        List<String> done = game.run("tick 600");
        assertTrue(done.contains(text("returned")), done.toString());
        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertTrue(player.position().distanceTo(from) < 0.01, player.position() + " vs " + from);
        // Once the player is back, the return point is removed from persistent data.
        assertFalse(player.getPersistentData().contains(WelveniaDungeons.RETURN));
    }

    @Test
    void goblinRaidFromTheMenuIsEnteredFoughtToGruksDeathAndLeft() {
        readyAtGate(game, 3000);
        List<String> lines = enter(game, "goblin_raid");
        assertTrue(lines.contains(text("entered", Component.translatable("dungeon.welvenia.goblin_raid.name"))), lines.toString());
        // The fort centre is 69 blocks along +Z from the entry point.
        BlockPos centre = player.blockPosition().offset(0, 0, 69);
        game.tick(20);
        // After 20 ticks exactly 16 defenders must be alive.
        assertEquals(16, mobs(player).size(), "the fort's defenders stand");
        // Standing 34.5 blocks past the centre is what brings Gruk out within the next 20 ticks.
        player.teleportTo(centre.getX() + 0.5, centre.getY(), centre.getZ() + 34.5);
        game.tick(20);
        Mob gruk = mobs(player).stream().filter(WelveniaGrukBoss::isGruk).findFirst().orElseThrow();
        strike(player, gruk);
        List<String> done = game.run("tick 20");
        assertTrue(player.getPersistentData().getBooleanOr("WelveniaDungeonCleared_goblin_raid", false));
        assertTrue(done.contains(text("complete")), done.toString());
        assertEquals(1, game.command("welvenia dungeon leave"));
        assertEquals(Level.OVERWORLD, player.level().dimension());
    }

    /** The placed template holds the cores the sites count: goblin alarm towers, then belltower seals. */
    @Test
    void placedSitesStartWithTheirCoresStandingAndCountOneBroken() {
        readyAtGate(game, 3000);
        List<String> lines = enter(game, "goblin_raid");
        BlockPos centre = player.blockPosition().offset(0, 0, 69);
        lines.addAll(game.run("tick 20"));
        // No broken-core line appears before anything is broken, so every core is counted as
        // standing at the start.
        assertTrue(lines.stream().noneMatch(line -> line.startsWith("경보탑 파괴!")), lines.toString());
        // Breaks one alarm-tower core at a fixed layout offset; false means the block drops
        // nothing.
        player.level().destroyBlock(centre.offset(29, 11, -5), false);
        // The next tick reports 2 of 3 remaining.
        assertTrue(game.run("tick 1").contains("경보탑 파괴!  남은 경보망 2/3"));

        assertEquals(1, game.command("welvenia dungeon leave"));
        // Ten ticks let the leave finish before a new entry is asked for.
        game.tick(10);
        lines = enter(game, "belltower");
        // The belltower centre sits at a different offset from its entry point than the fort's
        // centre does.
        centre = player.blockPosition().offset(0, -1, 16);
        lines.addAll(game.run("tick 20"));
        assertTrue(lines.stream().noneMatch(line -> line.startsWith("저주 봉인 파괴!")), lines.toString());
        player.level().destroyBlock(centre.offset(9, 2, 8), false);
        // Breaking one of the four seals leaves 3 of 4.
        assertTrue(game.run("tick 1").contains("저주 봉인 파괴!  남은 봉인 3/4"));
    }

    @Test
    void deathFailsTheRunBringsTheDropsBackAndTheRetryScreenRestartsIt() {
        BlockPos gate = readyAtGate(game, 3000);
        Vec3 from = player.position();
        // Three diamonds in the inventory let the test check that items dropped on death come
        // back.
        player.getInventory().add(new ItemStack(net.minecraft.world.item.Items.DIAMOND, 3));
        enter(game, "bone_spider");
        Mob guard = mobs(player).getFirst();
        guard.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1_000_000);
        // The guard hits with huge damage, and invulnerability is reset each time, until the
        // player dies (at most 20 hits).
        for (int i = 0; i < 20 && player.isAlive(); i++) {
            player.invulnerableTime = 0;
            guard.doHurtTarget(player.level(), player);
        }
        assertTrue(player.isDeadOrDying());
        // Death ends the run at once and marks a failed "dungeon" attempt that the retry offer
        // reads.
        assertFalse(WelveniaDungeons.hasRun(player));
        assertTrue(WelveniaBossRetry.failed(player, "dungeon"));
        List<String> lines = game.run("tick 30");
        // The player is fetched again because respawning gives a new ServerPlayer object.
        ServerPlayer back = game.player();
        assertTrue(lines.contains(text("returned")), lines.toString());
        assertEquals(Level.OVERWORLD, back.level().dimension());
        assertTrue(back.position().distanceTo(from) < 0.01, back.position() + " vs " + from);
        assertTrue(ItemStack.matches(new ItemStack(net.minecraft.world.item.Items.DIAMOND, 3), back.getInventory().getItem(0)), "the drops brought back were picked up");
        var drops = back.level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, new AABB(gate).inflate(4));
        assertEquals(0, drops.size(), drops.toString());

        assertInstanceOf(WelveniaBossRetryScreen.class, game.minecraft().gui.screen(), "boss_retry_view opened the offer");
        game.minecraft().pressKey(258); // Tab: from "later" (selected first) to "retry"
        // GLFW key 257 is Enter, which activates the retry button selected by the Tab press.
        game.minecraft().pressKey(257);
        assertTrue(WelveniaDungeons.hasRun(back), "boss_retry_answer restarted the dungeon");
        for (int i = 0; i < 400 && !WelveniaDungeons.inside(game.player().level()); i++) game.tick(1);
        assertTrue(WelveniaDungeons.inside(back.level()));
        // The failed mark is cleared once the retry has started the run again.
        assertFalse(WelveniaBossRetry.failed(back, "dungeon"));
    }

    @Test
    void refusalsAreAnsweredAsTheCodeAnswers() {
        assertEquals(0, game.command("welvenia dungeon leave"));
        assertEquals(Level.OVERWORLD, player.level().dimension());

        BlockPos gate = readyAtGate(game, 0);
        // With no exp added the level is too low for goblin_raid.
        assertTrue(enterNow("goblin_raid").contains(text("locked")));
        game.command("welvenia addexp 3000");
        // Removing the gate after levelling makes the next refusal gate_needed instead of locked.
        player.level().removeBlock(gate, false);
        assertTrue(enterNow("goblin_raid").contains(text("gate_needed")));
        assertTrue(WelveniaDungeons.inside(player.level()) == false && !WelveniaDungeons.hasRun(player));

        readyAtGate(game, 0);
        assertTrue(enterNow("bone_spider").contains(text("preparing")));
        // While bone_spider is still preparing, asking for any other dungeon is answered with
        // "already".
        assertTrue(enterNow("scarred_forest").contains(text("already")));
        player.teleportTo(player.getX() + 40, player.getY(), player.getZ());
        List<String> cancelled = new java.util.ArrayList<>();
        // Ticks until the run is dropped (at most 400 ticks); moving away from the gate during
        // preparation cancels it.
        for (int i = 0; i < 400 && WelveniaDungeons.hasRun(player); i++) cancelled.addAll(game.run("tick 1"));
        assertTrue(cancelled.contains(text("gate_needed")), cancelled.toString());
        assertEquals(Level.OVERWORLD, player.level().dimension());
    }

    private List<String> enterNow(String id) {
        // Ten ticks first let earlier actions settle, so the single tick after the send holds only
        // this request's answer.
        game.tick(10);
        ClientPacketDistributor.sendToServer(new WelveniaDungeonNetwork.Action(WelveniaDungeonNetwork.ENTER, id));
        return game.run("tick 1");
    }

    /** Kills the hall's guards, walks up to the boss and returns the boss the encounter released. */
    private Mob fightHall() {
        List<Mob> guards = mobs(player);
        // A boss hall starts with exactly four guards alive.
        assertEquals(4, guards.size(), guards.toString());
        // Assumes the first guard returned stands at (47, 2, 27) from the layout origin; center is
        // derived from that origin.
        BlockPos origin = guards.getFirst().blockPosition().offset(-47, -2, -27);
        BlockPos center = WelveniaBossDungeonLayouts.center(origin);
        // Standing 20.5 blocks toward -Z from the centre triggers the clear_guards prompt within
        // 20 ticks.
        player.teleportTo(center.getX() + 0.5, center.getY(), center.getZ() - 20.5);
        assertTrue(game.run("tick 20").contains(text("clear_guards")));
        guards.forEach(guard -> strike(player, guard));
        List<String> awake = game.run("tick 20");
        assertTrue(awake.stream().anyMatch(line -> line.equals(Component.translatable("ui.welvenia.dungeon.boss_awake",
                Component.translatable("entity.welvenia.forest_spider")).getString())), awake.toString());
        // Iron bars stand at this layout offset once the boss has woken.
        assertTrue(player.level().getBlockState(origin.offset(56, 3, 41)).is(Blocks.IRON_BARS));
        List<Mob> left = mobs(player);
        // With the guards dead, the single mob left alive is the boss.
        assertEquals(1, left.size(), left.toString());
        return left.getFirst();
    }
}
