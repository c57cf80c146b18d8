/*
 * Runs a level 50 necromancer through the whole soldier cycle. Killing a mob grants essence and
 * leaves a corpse, the skill1 key stores that corpse in the army, and ArmyActionPayload then
 * summons, recalls or releases the stored soldier. Each helper ends with "tick 1" so the
 * action-bar lines the server produced are returned for checking. The last test stops the game and
 * checks that a summoned soldier does not outlive its owner's logout.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The necromancer army: kills give essence and a corpse, raise bones stores it, army_action/army_data manage it. */
class SkillArmyTest {
    private Launcher game;
    private ServerPlayer player;

    @BeforeEach
    void necromancer() {
        game = Launcher.start();
        player = game.player();
        // The job and level are written directly, and MP is refilled, so that casting the skill is
        // not refused for level or MP.
        player.getPersistentData().putInt("welvenia_job", Welvenia.Job.NECROMANCER.getId());
        player.getPersistentData().putInt("welvenia_level", 50);
        game.run("welvenia refillmp");
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    private List<String> killZombie() {
        game.run("welvenia spawnmob zombie");
        // Soldiers are excluded so that only the freshly spawned zombie is picked, even after a
        // soldier has been summoned.
        Mob zombie = player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(20),
                m -> m.isAlive() && !WelveniaSkills.isNecromancerSoldier(m)).getFirst();
        zombie.hurtServer(player.level(), player.damageSources().playerAttack(player), 1000);
        return game.run("tick 1");
    }

    /**
     * From the assertions, action 1 summons, 2 recalls and 3 releases the soldier in the given
     * army slot.
     */
    private List<String> army(int action, int slot) {
        ClientPacketDistributor.sendToServer(new WelveniaSkills.ArmyActionPayload(action, slot));
        return game.run("tick 1");
    }

    private List<Mob> soldiers() {
        return player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(30),
                m -> m.isAlive() && WelveniaSkills.isNecromancerSoldier(m));
    }

    /** Kill, raise bones (Z), kill again for essence, then summon, recall and release from the army screen's payloads. */
    private void storeOneSoldier() {
        assertTrue(killZombie().contains("[action bar] 사령 정수 +1  [1/5]"));
        KeyMapping.get("key.welvenia.skill1").press();
        assertTrue(game.run("tick 1").contains("[action bar] [사령 귀속] 좀비  [1/12]"));
        // The second kill leaves one essence in stock, which the summon in the following test then
        // spends.
        killZombie();
    }

    @Test
    void aKilledMobBecomesASoldierThatIsSummonedRecalledAndReleased() {
        storeOneSoldier();
        // The stored soldier is kept as the mob type's registry id under a key numbered by army
        // slot.
        assertEquals("welvenia:zombie", player.getPersistentData().getStringOr("welvenia_necro_army_1_type", ""));

        assertTrue(army(1, 1).contains("[action bar] [군단 소환] 좀비"));
        assertEquals(1, soldiers().size());
        assertEquals(0, WelveniaSkills.getNecromancerEssence(player), "the summon cost one essence");
        // Summoning also sends army_data back, and that is what opens or refreshes
        // WelveniaArmyScreen on the client.
        assertInstanceOf(WelveniaArmyScreen.class, game.minecraft().gui.screen(), "army_data reached the client");

        assertTrue(army(2, 1).contains("[action bar] [군단 회수] 좀비"));
        assertEquals(0, soldiers().size());

        assertTrue(army(3, 1).contains("[action bar] [사령 해방] 좀비"));
        // Releasing clears the slot's type key, so the list command shows 0 of 12.
        assertEquals("", player.getPersistentData().getStringOr("welvenia_necro_army_1_type", ""));
        assertEquals(List.of("[사령 군단]  0/12"), game.run("welvenia army list"));
    }

    @Test
    void armyRefusals() {
        storeOneSoldier();
        // With essence set to 0 the summon is refused with a cost of 1, and no soldier appears.
        player.getPersistentData().putInt("welvenia_necro_essence", 0);
        assertTrue(army(1, 1).contains("[action bar] 사령 정수가 부족합니다.  [0/1]"));
        assertEquals(0, soldiers().size());

        List<String> list = game.run("welvenia army list");
        assertEquals("[사령 군단]  1/12", list.getFirst());
        // Only the prefix is checked because the combat power figure that follows it is not fixed.
        assertTrue(list.get(1).startsWith("  1. 좀비  · 전투력 "), list.toString());

        // With the stored soldier still present, switching to warrior makes both the payload and
        // the list command refuse.
        player.getPersistentData().putInt("welvenia_job", Welvenia.Job.WARRIOR.getId());
        assertTrue(army(1, 1).contains("[action bar] 네크로맨서만 군단을 관리할 수 있습니다."));
        assertEquals(List.of("네크로맨서만 사령 군단을 확인할 수 있습니다."), game.run("welvenia army list"));
    }

    @Test
    void soldiersAreDiscardedWhenTheOwnerLogsOut() {
        storeOneSoldier();
        army(1, 1);
        Mob soldier = soldiers().getFirst();

        // Stopping the game logs the owner out.
        game.stop();

        assertTrue(soldier.isRemoved(), "WelveniaNecromancerCleanup discarded the soldier");
    }
}
