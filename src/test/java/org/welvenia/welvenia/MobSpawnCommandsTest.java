/*
 * Runs each leaf of the welvenia command tree through one launched game and checks its effect on
 * the world. The game starts once, flat grass is laid, and every test begins with all non-player
 * entities removed. Spawns are measured by comparing entity ids from before and after a command,
 * then grouping the new ones by type and variant. A walk of the dispatcher's real tree is compared
 * against the tables below, so any leaf added or removed without updating them fails the first
 * test.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Every leaf of {@code welvenia spawnmob …} / {@code spawnboss …} run as the player. */
class MobSpawnCommandsTest {
    /** leaf = what appears (entity type id, /variant where the leaf names one, *count). */
    private static final String[] SPAWNS = {
            "spawnmob slime=slime", "spawnmob boar=boar", "spawnmob wolf=wolf", "spawnmob zombie=zombie",
            "spawnmob skeleton=skeleton", "spawnmob bandit=bandit", "spawnmob orc=orc",
            "spawnmob orc_grunt=orc/0", "spawnmob orc_bloodtusk=orc/1", "spawnmob orc_ironhide=orc/2",
            "spawnmob orc_shaman=orc/3", "spawnmob bulga=bulga", "spawnmob sleepless_one=sleepless_one",
            "spawnmob sleepless=sleepless_one", "spawnmob deserter_knight=deserter_knight",
            "spawnmob deserter=deserter_knight", "spawnmob lucerina=lucerina", "spawnmob letheia=letheia",
            "spawnmob arteon=arteon", "spawnmob grimos=grimos", "spawnmob belgras=belgras",
            "spawnmob bear=bear", "spawnmob bear_boss=ancient_bear",
            "spawnmob demon=demon_minion/0", "spawnmob demon_flame=demon_minion/1",
            "spawnmob demon_frost=demon_minion/2", "spawnmob demon_poison=demon_minion/3",
            "spawnmob demon_abyss=demon_minion/4", "spawnmob wraith=village_wraith/0",
            "spawnmob wraith_hungry=village_wraith/1", "spawnmob wraith_angry=village_wraith/2",
            "spawnmob wraith_sad=village_wraith/3", "spawnmob wraith_cursed=village_wraith/4",
            "spawnmob ancient_armor=ancient_armor/0", "spawnmob armor_ash=ancient_armor/1",
            "spawnmob armor_blood=ancient_armor/2", "spawnmob armor_frost=ancient_armor/3",
            "spawnmob armor_abyss=ancient_armor/4", "spawnmob ancient_armor_boss=ancient_armor_lord",
            "spawnmob bloodstained_armor=bloodstained_armor", "spawnmob bone_spider=forest_spider",
            "spawnmob forest_spider=forest_spider", "spawnmob goblin=goblin/0", "spawnmob scout=goblin/1",
            "spawnmob brute=goblin/2", "spawnmob squad=goblin/0 goblin/1 goblin/2",
            "spawnmob patrol=goblin/0*2 goblin/1 goblin/2", "spawnmob warband=goblin/0*4 goblin/1 goblin/2*2",
            "spawnmob grave_ghoul=grave_ghoul", "spawnmob rift_troll=rift_troll",
            "spawnmob dusk_werewolf=dusk_werewolf", "spawnmob bloodline_vampire=bloodline_vampire",
            "spawnmob ossuary_arcanist=ossuary_arcanist", "spawnmob clockwork_sentinel=clockwork_sentinel",
            "spawnmob brass_moth=brass_moth", "spawnmob hour_hound=hour_hound",
            "spawnmob frozen_scribe=frozen_scribe", "spawnmob mossback_spriggan=mossback_spriggan",
            "spawnmob crystalback_crab=crystalback_crab", "spawnmob briar_spitter=briar_spitter",
            "spawnmob chainbound_revenant=chainbound_revenant", "spawnmob frosthorn_ram=frosthorn_ram",
            "spawnmob mirror_shardling=mirror_shardling",
            "spawnboss gruk=gruk/0", "spawnboss gruk 0=gruk/0", "spawnboss gruk 3=gruk/3",
            "spawnboss wraith=belltower_wraith", "spawnboss mine_predator=mine_predator",
            "spawnboss sewer_predator=sewer_predator", "spawnboss morvain=morvain",
            "spawnboss seravelle=seravelle", "spawnboss nerez=nerez", "spawnboss astral_sentinel=astral_sentinel",
            "spawnboss clockwork_warden=clockwork_warden", "spawnboss eoran=eoran", "spawnboss eremia=eremia",
            "spawnboss nerakh=nerakh", "spawnboss pride_idol=pride_idol", "spawnboss wrath_warlord=wrath_warlord",
    };
    /** Leaves that build a site ahead of the player, each with the boss or marker it places. */
    private static final String[] SITES = {"bear_den", "urkan_arena", "gruk_dungeon", "goblin_raid",
            "belltower_dungeon", "wraith_tower", "mine_dungeon", "collapsed_mine", "blood_armor_dungeon",
            "bloodstained_keep", "ancient_armor_arena", "armor_arena", "hunting_ground"};
    /**
     * For every name here, motion and story each add a leaf. The motion and story helpers read
     * Letheia and Arteon entities directly and cast anything else to WelveniaDemonBossEntity.
     */
    private static final List<String> PREVIEWS = List.of("letheia", "arteon", "grimos", "belgras");

    /**
     * Shared by every test. It is set in start and stopped in stop, so start must run before
     * anything reads it.
     */
    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        // Lays ground around the origin column, where clearMobs returns the player before each
        // test.
        ground(0);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /** Flat grass under and ahead of the player, as a generated plain would be. */
    private static void ground(int at) {
        // Moves the player to the centre of block column (at, 0) at the same height, then uses the
        // block under the feet as the ground layer.
        ServerLevel level = game.player().level();
        game.player().snapTo(at + 0.5, game.player().getY(), 0.5);
        int y = game.player().getBlockY() - 1;
        // Covers x from at-90 to at+90 and z from -40 to 200, with most of the area ahead in +z.
        // For example, ground(1000) covers x 910 to 1090.
        for (int x = at - 90; x <= at + 90; x++)
            for (int z = -40; z <= 200; z++) level.setBlock(new BlockPos(x, y, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
    }

    @BeforeEach
    void clearMobs() {
        // Discards through a snapshot so the entity list does not change while it is being walked.
        for (ServerLevel level : game.server().getAllLevels())
            for (Entity e : List.copyOf(level.entityList())) if (!(e instanceof Player)) e.discard();
        // Puts the player back on the origin column so spawn positions and the 40-block radius are
        // measured from the same place each time.
        game.player().snapTo(0.5, game.player().getY(), 0.5);
    }

    /**
     * Builds a key from the registry path plus a variant, for example "orc/2" for an orc with
     * visual variant 2. A gruk goblin uses its alert level instead of its combat role, so
     * "spawnboss gruk 3" gives "gruk/3". Types with no variant return -1 and keep the bare path.
     */
    private static String kind(Entity e) {
        String type = EntityType.getKey(e.getType()).getPath();
        int variant = e instanceof WelveniaGoblinEntity g ? ("gruk".equals(type) ? g.getGrukAlertLevel() : g.getCombatRole())
                : e instanceof WelveniaOrcEntity o ? o.getVisualVariant()
                : e instanceof WelveniaDemonMinionEntity d ? d.getDemonVariant()
                : e instanceof WelveniaVillageWraithEntity w ? w.getWraithVariant()
                : e instanceof WelveniaAncientArmorEntity a ? a.getArmorVariant() : -1;
        return variant < 0 ? type : type + "/" + variant;
    }

    /**
     * Asserts the command returned 1, then counts only entities whose ids were not present before
     * and that lie closer than within. A TreeMap keeps keys sorted, so toString gives a stable
     * text such as "{goblin/0=8, goblin/1=3, goblin/2=5}".
     */
    private static Map<String, Integer> spawnedBy(String command, double within) {
        TreeSet<Integer> before = new TreeSet<>();
        for (Entity e : game.player().level().entityList()) before.add(e.getId());
        assertEquals(1, game.command("welvenia " + command), command);
        Map<String, Integer> seen = new TreeMap<>();
        for (Entity e : game.player().level().entityList())
            if (!before.contains(e.getId()) && e.distanceTo(game.player()) < within) seen.merge(kind(e), 1, Integer::sum);
        return seen;
    }

    /**
     * Walks the tree depth first. Argument nodes are shown as <name>, and a path is recorded only
     * for nodes that can execute. Starting with an empty path makes every entry begin with the
     * node passed in, for example "spawnmob bear".
     */
    private static void leaves(CommandNode<CommandSourceStack> node, String path, List<String> out) {
        String here = node instanceof ArgumentCommandNode<?, ?> a ? "<" + a.getName() + ">" : node.getName();
        String full = path.isEmpty() ? here : path + " " + here;
        if (node.getCommand() != null) out.add(full);
        for (CommandNode<CommandSourceStack> child : node.getChildren()) leaves(child, full, out);
    }

    @Test
    void everySpawnLeafPutsWhatItNamesBesideThePlayer() {
        List<String> tree = new ArrayList<>();
        var welvenia = game.server().getCommands().getDispatcher().getRoot().getChild("welvenia");
        leaves(welvenia.getChild("spawnmob"), "", tree);
        leaves(welvenia.getChild("spawnboss"), "", tree);
        List<String> known = new ArrayList<>();
        for (String spawn : SPAWNS) {
            String[] parts = spawn.split("=");
            // The tree shows the gruk argument as "<alert>", so the literal "gruk 0" is renamed to
            // match. "spawnboss gruk 3" is added as it stands and removed again further down.
            known.add(parts[0].replace("gruk 0", "gruk <alert>"));
            Map<String, Integer> expected = new TreeMap<>();
            for (String want : parts[1].split(" ")) {
                // "goblin/0*2" splits into the key goblin/0 with count 2. An entry without a star
                // counts as 1.
                String[] counted = want.split("\\*");
                expected.put(counted[0], counted.length > 1 ? Integer.parseInt(counted[1]) : 1);
            }
            Map<String, Integer> seen = spawnedBy(parts[0], 40);
            // A plain orc's variant is not fixed by this leaf, so seen is reduced to a single
            // "orc" entry holding the count of the first variant seen.
            if (parts[0].equals("spawnmob orc")) seen = Map.of("orc", seen.values().iterator().next());
            assertEquals(expected, seen, parts[0]);
        }
        // Site and preview leaves are only added to the expected tree here. Their effects are
        // checked by the tests below.
        for (String site : SITES) known.add("spawnmob " + site);
        for (String boss : PREVIEWS) {
            known.add("spawnmob " + boss + " motion <clip>");
            known.add("spawnmob " + boss + " story <scene>");
        }
        // "gruk 3" runs the same <alert> leaf as "gruk 0". Removing it keeps it from being an
        // extra expected path.
        known.remove("spawnboss gruk 3");
        // Sets ignore order and duplicates. They must match exactly, so a leaf missing from either
        // side fails.
        assertEquals(new TreeSet<>(known), new TreeSet<>(tree));
    }

    @Test
    void siteLeavesBuildAheadOnceThenTheirTwinRefuses() {
        // first leaf of each pair = what it places at once (bosses of the deeper sites wait for the player)
        Map<String, String> placed = Map.of("bear_den", "{ancient_bear=1}",
                "gruk_dungeon", "{goblin/0=8, goblin/1=3, goblin/2=5}", "ancient_armor_arena", "{ancient_armor_lord=1}",
                "hunting_ground", "{forest_spider=1}");
        // Sites are taken in pairs, each entry with the twin after it. With 13 sites the last
        // step, i = 12, has no twin, so it stops at the break after building.
        for (int i = 0; i < SITES.length; i += 2) {
            clearMobs();
            // Each pair gets its own ground 500 blocks further along x (1000, 2000, …), so one
            // site's blocks and mobs never overlap the next. The 500-block radius in spawnedBy
            // covers the whole site.
            ground(500 * (i + 2));
            // Counts placed blocks before and after so the build can be required to add more than
            // 1000.
            int blocks = game.player().level().placedBlocks().size();
            assertEquals(placed.getOrDefault(SITES[i], "{}"), spawnedBy("spawnmob " + SITES[i], 500).toString(), SITES[i]);
            int built = game.player().level().placedBlocks().size();
            assertTrue(built - blocks > 1000, SITES[i] + " built " + (built - blocks));
            // Drains the messages from the build so the twin's check counts only its own reply.
            game.printNewMessages();
            if (i + 1 == SITES.length) break;
            // The twin still returns 1, which spawnedBy asserts, yet it must spawn nothing, place
            // no block and send exactly one line.
            assertEquals(Map.of(), spawnedBy("spawnmob " + SITES[i + 1], 500), SITES[i + 1]);
            assertEquals(built, game.player().level().placedBlocks().size(), SITES[i + 1]);
            assertEquals(1, game.printNewMessages().size(), SITES[i + 1] + " refuses with one line");
        }
    }

    /** motion plays the named clip on the nearest boss (spawning one), story starts its scene and blocks motion. */
    @Test
    void motionAndStoryLeavesDriveTheNearestBoss() {
        for (String boss : PREVIEWS) {
            // Clips come from the real completion suggestions, not a fixed list. "demo" and "stop"
            // are skipped because they do not set one clip.
            var sug = game.server().getCommands().getDispatcher().getCompletionSuggestions(
                    "welvenia spawnmob " + boss + " motion ", game.player().createCommandSourceStack()).join().getList();
            int clip = 0;
            for (var s : sug) {
                String name = s.getText();
                if (name.equals("demo") || name.equals("stop")) continue;
                clip++;
                // Each remaining clip must set the boss's motion to its 1-based position in the
                // suggestions. For example, the third non-skipped name gives motion 3.
                assertEquals(1, game.command("welvenia spawnmob " + boss + " motion " + name), name);
                assertEquals(clip, motion(boss), boss + " " + name);
            }
            assertEquals(0, game.command("welvenia spawnmob " + boss + " motion no_such_clip"));
            // The intro sets story scene 1, and while that scene runs, motion demo must return 0.
            // Story stop returns the scene to 0.
            assertEquals(1, game.command("welvenia spawnmob " + boss + " story intro"));
            assertEquals(1, story(boss), boss);
            assertEquals(0, game.command("welvenia spawnmob " + boss + " motion demo"), boss + " is busy in its scene");
            assertEquals(1, game.command("welvenia spawnmob " + boss + " story stop"));
            assertEquals(0, story(boss), boss);
        }
    }

    /** Refusals: a wild mob into a wall, the Queen's aura from a player. */
    @Test
    void leavesRefuseWhereTheirCodeSays() {
        // Two stone blocks stacked three blocks ahead in +z must make the ram leaf fail with 0 and
        // leave no ram. Once they are removed, the same leaf succeeds.
        BlockPos ahead = game.player().blockPosition().offset(0, 0, 3);
        game.player().level().setBlock(ahead, Blocks.STONE.defaultBlockState(), 2);
        game.player().level().setBlock(ahead.above(), Blocks.STONE.defaultBlockState(), 2);
        assertEquals(0, game.command("welvenia spawnmob frosthorn_ram"));
        assertEquals(null, nearest("frosthorn_ram"));
        game.player().level().removeBlock(ahead, false);
        game.player().level().removeBlock(ahead.above(), false);
        assertEquals(1, game.command("welvenia spawnmob frosthorn_ram"));
        // This command is sent by a player, not by a casting Queen, so both forms must return 0.
        assertEquals(0, game.command("welvenia_queen_aura rose_a_warn"), "only a casting Queen may send her aura");
        assertEquals(0, game.command("welvenia_queen_aura cancel"));
    }

    /** Without operator rights a player spawns nothing, builds no site and grants himself no experience. */
    @Test
    void aPlayerWithoutOperatorRightsIsRefusedSpawnsSitesAndExperience() {
        var player = game.player();
        // Records experience and the placed-block count first, so the checks after the refused
        // commands can show nothing changed.
        long exp = PlayerExp.total(player);
        int blocks = player.level().placedBlocks().size();
        // The level is restored in finally, so a failed assertion does not leave the shared player
        // without rights for the other tests.
        player.setPermissionLevel(Commands.LEVEL_ALL);
        try {
            for (String line : List.of("spawnmob slime", "spawnmob gruk_dungeon", "spawnboss gruk", "addexp 500"))
                assertEquals(0, game.command("welvenia " + line), line);
            // Stats must still work at LEVEL_ALL, which shows the refusals come from permissions
            // and not from a broken command path.
            assertEquals(1, game.command("welvenia stats"), "his own commands stay his");
        } finally {
            player.setPermissionLevel(Commands.LEVEL_OWNERS);
        }
        assertEquals(null, nearest("slime"));
        assertEquals(null, nearest("gruk"));
        assertEquals(blocks, player.level().placedBlocks().size());
        assertEquals(exp, PlayerExp.total(player));
    }

    /**
     * Returns the first entity of that type in list order, not the closest by distance. After
     * clearMobs there is normally only one per type.
     */
    private static Entity nearest(String type) {
        for (Entity e : game.player().level().entityList())
            if (EntityType.getKey(e.getType()).getPath().equals(type)) return e;
        return null;
    }

    /**
     * Any entity that is neither Letheia nor Arteon is cast to WelveniaDemonBossEntity, which
     * covers grimos and belgras in PREVIEWS.
     */
    private static int motion(String type) {
        Entity e = nearest(type);
        return e instanceof WelveniaLetheiaEntity l ? l.getMotion() : e instanceof WelveniaArteonEntity a ? a.getMotion()
                : ((WelveniaDemonBossEntity) e).getMotion();
    }

    /**
     * Works the same way as motion, but reads the current story scene, where 0 means no scene is
     * running.
     */
    private static int story(String type) {
        Entity e = nearest(type);
        return e instanceof WelveniaLetheiaEntity l ? l.getStoryScene() : e instanceof WelveniaArteonEntity a ? a.getStoryScene()
                : ((WelveniaDemonBossEntity) e).getStoryScene();
    }
}
