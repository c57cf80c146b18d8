/*
 * Runs the skill keys end to end against one launched game that every test in the class shares. A
 * test sets a job and level in the player's persistent data, puts a zombie a set distance along
 * +Z, presses a skill key mapping and runs one tick. It then reads the zombie's health, the
 * player's MP, the per-skill cooldown stamp and the lines printed during that tick. reset runs
 * before each test so leftover mobs, cooldowns and loadouts from one test cannot leak into the
 * next. Call become before zombieAhead and press, because become also refills MP for the new job
 * and level.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Casting through the skill keys: Z..B on the client, skill_use to the server, the skill in the level. */
class SkillCastTest {
    /**
     * Started once in start and stopped once in stop, so all tests in the class share one world
     * and one player.
     */
    private static Launcher game;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        player = game.player();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @BeforeEach
    void reset() {
        // Discards every mob within 40 blocks, because zombieAhead takes the first living mob it
        // finds and would otherwise pick up one left over from an earlier test.
        for (Mob mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(40))) mob.discard();
        // The matching keys are copied into a list before any are removed, so the tag is not
        // changed while its key set is still being streamed. Job and level keys stay, because
        // become overwrites them.
        player.getPersistentData().keySet().stream()
                .filter(k -> k.startsWith("welvenia_skill_cd_") || k.startsWith("welvenia_loadout_")).toList()
                .forEach(player.getPersistentData()::remove);
        // The warrior skills refuse an empty main hand (see refusalsSpendNothing), so each test
        // starts with a sword.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        player.setHealth(player.getMaxHealth());
        // Reads off the messages collected so far, so later reads start from this test.
        game.printNewMessages();
    }

    private static void become(Welvenia.Job job, int level) {
        player.getPersistentData().putInt("welvenia_job", job.getId());
        player.getPersistentData().putInt("welvenia_level", level);
        // The refill runs after both writes, so MP is refilled for the job and level just set.
        game.run("welvenia refillmp");
    }

    /**
     * Spawns a zombie, takes the first living mob within 20 blocks, and moves it distance blocks
     * along +Z from the player. This relies on reset having cleared other mobs.
     */
    private static Mob zombieAhead(double distance) {
        game.run("welvenia spawnmob zombie");
        Mob zombie = player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(20), Mob::isAlive).getFirst();
        zombie.snapTo(player.getX(), player.getY(), player.getZ() + distance);
        // One tick lets the zombie take its variant's health before the hit is measured.
        game.tick(1);
        return zombie;
    }

    private static List<String> press(int slot) {
        // The mapping name is built from the slot, e.g. slot 3 gives key.welvenia.skill3. The
        // single tick lets the press reach the server and be handled, and the lines printed during
        // that tick are returned.
        KeyMapping.get("key.welvenia.skill" + slot).press();
        return game.run("tick 1");
    }

    private static long cooldown(WelveniaSkills.Skill skill) {
        // The stamp sits under a key built from the skill id and defaults to 0 when missing, so 0
        // means no cooldown has been set.
        return player.getPersistentData().getLongOr("welvenia_skill_cd_skill_" + skill.getId(), 0L);
    }

    @Test
    void pressingZCastsTheWarriorSlashOnTheMobInFront() {
        become(Welvenia.Job.WARRIOR, 1);
        Mob zombie = zombieAhead(2.5);
        float health = zombie.getHealth();
        int mp = Welvenia.getCurrentMp(player);

        List<String> lines = press(1);

        assertTrue(zombie.getHealth() < health, "slash hit the zombie");
        assertEquals(mp - 3, Welvenia.getCurrentMp(player));
        // The stamp is read after the press tick, so the expected value is the current game time
        // plus 20.
        assertEquals(player.level().getGameTime() + 20, cooldown(WelveniaSkills.Skill.WARRIOR_SLASH));
        assertTrue(lines.contains("[action bar] 검 휘두르기"), lines.toString());
    }

    @Test
    void everyJobsKitRunsFromTheFirstSlot() {
        // Maps each job to the command name of the skill equipped in slot 1. Map.ofEntries gives
        // no iteration order, so each entry has to stand on its own.
        Map<Welvenia.Job, String> kit = Map.ofEntries(
                Map.entry(Welvenia.Job.WARRIOR, "heavy_strike"), Map.entry(Welvenia.Job.MAGE, "lightning"),
                Map.entry(Welvenia.Job.ARCHER, "piercing_arrow"), Map.entry(Welvenia.Job.ROGUE, "vital_strike"),
                Map.entry(Welvenia.Job.HEALER, "holy_light"), Map.entry(Welvenia.Job.DRUID, "thorn_vine"),
                Map.entry(Welvenia.Job.UNDERTAKER, "tombstone"), Map.entry(Welvenia.Job.WRAITH, "soul_bolt"),
                Map.entry(Welvenia.Job.NECROMANCER, "life_drain"), Map.entry(Welvenia.Job.SOUL_EATER, "soul_shard"),
                Map.entry(Welvenia.Job.SOUL_BINDER, "soul_chain"), Map.entry(Welvenia.Job.SOUL_REAPER, "reaper_crescent"));
        for (var entry : kit.entrySet()) {
            // BeforeEach runs only once per test method, so the loop calls reset itself between
            // jobs.
            reset();
            // Level 50 keeps the level requirement from refusing any of these skills.
            become(entry.getKey(), 50);
            // Gives five stored souls before the soul jobs cast. Five is the store SkillSoulTest
            // treats as full.
            player.getPersistentData().putInt("welvenia_soul_stored", 5);
            Mob zombie = zombieAhead(2.5);
            float health = zombie.getHealth();
            game.run("welvenia equip 1 " + entry.getValue());
            // The same command name is turned into the Skill so its cooldown key can be read.
            WelveniaSkills.Skill skill = WelveniaSkills.Skill.fromCommandName(entry.getValue());

            press(1);
            // Twenty more ticks let delayed effects land before health is compared. The cooldown
            // is only checked to be set, because its length differs between skills.
            game.tick(20);

            assertTrue(cooldown(skill) > 0, skill + " started its cooldown");
            assertTrue(zombie.getHealth() < health, skill + " hurt the zombie");
        }
    }

    @Test
    void theFireballFliesOnThePlayerTicksBeforeItHits() {
        become(Welvenia.Job.MAGE, 10);
        Mob zombie = zombieAhead(9);

        press(2);
        // Health is read right after the cast tick, so any drop seen later must come from the
        // projectile arriving on a later tick.
        float afterCast = zombie.getHealth();
        game.tick(20);

        assertTrue(zombie.getHealth() < afterCast, "the fireball arrived on a later tick");
    }

    @Test
    void theDruidWolfFormIsEnteredThroughWelveniaDruid() {
        become(Welvenia.Job.DRUID, 15);

        press(4);

        assertEquals(1, WelveniaDruid.form(player));
        assertTrue(WelveniaDruid.remainingTicks(player) > 0);
    }

    /**
     * Walks through each refusal in turn: no job, level too low, empty hand, short MP, cooldown
     * running, empty slot. Each one must leave MP and the cooldown stamp as they were.
     */
    @Test
    void refusalsSpendNothing() {
        become(Welvenia.Job.NONE, 1);
        assertTrue(press(1).contains("먼저 직업을 선택하세요."));

        become(Welvenia.Job.WARRIOR, 1);
        // Captured before both the level refusal and the empty-hand refusal, so the check after
        // them covers both.
        int mp = Welvenia.getCurrentMp(player);
        assertTrue(press(2).contains("레벨이 부족합니다. Lv.5에 사용할 수 있습니다."), "heavy strike needs Lv.5");

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(press(1).contains("검을 주 손에 들어야 합니다."));
        assertEquals(mp, Welvenia.getCurrentMp(player));
        assertEquals(0L, cooldown(WelveniaSkills.Skill.WARRIOR_SLASH));

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        // Two is one below the slash's cost of 3 shown in the first test.
        Welvenia.setCurrentMp(player, 2);
        assertTrue(press(1).contains("MP가 부족합니다."));
        assertEquals(0L, cooldown(WelveniaSkills.Skill.WARRIOR_SLASH), "no cooldown when MP is short");

        game.run("welvenia refillmp");
        press(1);
        long readyAt = cooldown(WelveniaSkills.Skill.WARRIOR_SLASH);
        // Only the prefix is matched, because the message may carry more text after it. The second
        // press comes right after the cast, while the cooldown is still running.
        assertTrue(press(1).stream().anyMatch(l -> l.startsWith("[action bar] 재사용 대기 중입니다.")));
        assertEquals(readyAt, cooldown(WelveniaSkills.Skill.WARRIOR_SLASH), "a refused press does not restart the cooldown");

        become(Welvenia.Job.UNDERTAKER, 1);
        // Undertaker slot 5 has nothing equipped, so the press is refused with the empty-slot
        // message.
        assertTrue(press(5).contains("5번 슬롯에 장착한 스킬이 없습니다."), "undertakers have four skills");
    }
}
