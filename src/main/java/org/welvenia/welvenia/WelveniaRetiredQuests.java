/*
 * Reads retired side-quest definitions from a bundled JSON file once, when the class initialises,
 * and looks them up by id. It also finds which of four world regions a player stands in and
 * whether that region's map is finished. `prop` picks the block that stands for a quest step.
 * `quest`, `mapReady` and `prop` all depend on `OLD` having loaded.
 */
package org.welvenia.welvenia;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

final class WelveniaRetiredQuests {
    static final String MARKER = "WelveniaSideMarker";
    static final String OWNER = "WelveniaSideOwner";
    static final String ENCOUNTER = "WelveniaSideEncounter";
    record LegacyStage(String kind) {}
    record LegacyQuest(String id, List<LegacyStage> steps) {}

    /**
     * `load` runs during class initialisation, so a missing resource or a read failure throws
     * `IllegalStateException` and the class fails to initialise.
     */
    static final List<LegacyQuest> OLD = load();
    static List<LegacyQuest> load() {
        try (InputStream in = WelveniaRetiredQuests.class.getResourceAsStream("/data/welvenia/retired_side_quests.json")) {
            if (in == null) throw new IllegalStateException("Missing retirement metadata");
            return List.of(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), LegacyQuest[].class));
        } catch (IOException e) { throw new IllegalStateException(e); }
    }
    /**
     * This is a linear scan: with duplicate ids the first one wins, and an unknown id returns
     * null.
     */
    static LegacyQuest quest(String id) { return OLD.stream().filter(q -> q.id().equals(id)).findFirst().orElse(null); }
    static int region(ServerPlayer player) {
        // Region checks run in order (village 1, Erdia 2, dry village 3, kingdom 4), the first
        // match wins, and any other level gives 0.
        return WelveniaVillageWorld.isVillage(player.level()) ? 1 : WelveniaErdiaWorld.isErdia(player.level()) ? 2
            : WelveniaDryVillageWorld.isDryVillage(player.level()) ? 3 : WelveniaKingdomWorld.isKingdom(player.level()) ? 4 : 0;
    }
    static boolean mapReady(ServerPlayer player) {
        ServerLevel level = player.level();
        // Region 0 is never ready.
        return switch (region(player)) {
            case 1 -> WelveniaVillageWorld.finished(level);
            case 2 -> WelveniaErdiaWorld.finished(level);
            case 3 -> WelveniaDryVillageWorld.finished(level);
            case 4 -> WelveniaKingdomWorld.finished(level);
            default -> false;
        };
    }
    /**
     * Checks run in order, so id-specific rules win over the generic KILL rule. For example, sq08
     * always returns chiseled stone bricks, and sq22 returns a lectern at step 1 but otherwise
     * bricks.
     */
    static Block prop(LegacyQuest q, int step) {
        if (q.id().equals("sq04")) return Blocks.WATER_CAULDRON;
        if (q.id().equals("sq05") && step == 1) return Blocks.CAMPFIRE;
        if (Set.of("sq09", "sq10", "sq13", "sq19", "sq23").contains(q.id())) return Blocks.LECTERN;
        if (q.id().equals("sq22") && step == 1) return Blocks.LECTERN;
        if (q.id().equals("sq15")) return Blocks.STAINED_GLASS.red();
        if (q.id().equals("sq08")) return Blocks.CHISELED_STONE_BRICKS;
        // A negative step skips the step lookup and falls to the per-id choice. A non-negative
        // step must be a valid index into `steps`, or `get` throws.
        if (step >= 0 && q.steps().get(step).kind().equals("KILL")) return Blocks.CHISELED_STONE_BRICKS;
        return switch (q.id()) {
            case "sq01" -> Blocks.FLOWER_POT;
            case "sq02" -> Blocks.ANVIL;
            case "sq07" -> Blocks.WOOL.pick(DyeColor.PINK);
            case "sq11" -> Blocks.AMETHYST_BLOCK;
            case "sq14", "sq18" -> Blocks.LANTERN;
            case "sq16", "sq17", "sq21" -> Blocks.CHEST;
            case "sq20" -> Blocks.GRINDSTONE;
            case "sq22" -> Blocks.CHISELED_STONE_BRICKS;
            default -> Blocks.BARREL;
        };
    }
    private WelveniaRetiredQuests() {}
}
