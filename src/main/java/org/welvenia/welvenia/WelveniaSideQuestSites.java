/*
 * Builds side-quest sites in the server world when a quest reaches certain stages. prepare picks
 * the site from the quest id and stage. mine and secret skip the work if the marker block is
 * already present; otherwise they fetch the plan and pass it to apply, which places tiles in plan
 * order. Because the marker comes last, repeated calls build each site once.
 */
package org.welvenia.welvenia;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

final class WelveniaSideQuestSites {
    private WelveniaSideQuestSites() {}

    static void prepare(ServerLevel level, String quest, int stage) {
        if (quest.equals("sq02") && stage == 0) mine(level, 98, 90);
        // sq14 matches every non-negative stage, so this runs on each such call and depends on the
        // marker check to avoid rebuilding.
        if (quest.equals("sq14") && stage >= 0) mine(level, 66, 80);
        if (quest.equals("sq16") && stage == 1) secret(level);
    }

    static void mine(ServerLevel level, int x, int z) {
        // Skip if the marker block shows the site is already built
        if (level.getBlockState(new BlockPos(x, 62, z)).is(Blocks.POLISHED_DIORITE)) return;
        apply(level, WelveniaSideQuestSitePlan.mine(x, z));
    }

    static void secret(ServerLevel level) {
        // This must match the marker position that WelveniaSideQuestSitePlan.secret places last.
        if (level.getBlockState(new BlockPos(-41, 51, -132)).is(Blocks.POLISHED_DIORITE)) return;
        apply(level, WelveniaSideQuestSitePlan.secret());
    }

    private static void apply(
        ServerLevel level,
        Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> plan
    ) {
        for (Map.Entry<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> entry : plan.entrySet()) {
            WelveniaVillageLayout.Tile tile = entry.getValue();
            // An unknown name comes back as air, so air for any name other than "air" stops the
            // build. Tiles already placed stay, but the marker is not yet down, so the next call
            // builds again.
            Block block = BuiltInRegistries.BLOCK.getValue(
                Identifier.fromNamespaceAndPath("minecraft", tile.block())
            );
            if (block == Blocks.AIR && !tile.block().equals("air")) {
                throw new IllegalStateException("Missing site block " + tile.block());
            }
            BlockState state = block.defaultBlockState();
            if (tile.facing().equals("west")) {
                state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST);
            }
            WelveniaVillageLayout.Pos p = entry.getKey();
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(new BlockPos(p.x(), p.y(), p.z()), state, 3);
        }
    }
}
