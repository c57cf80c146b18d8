/*
 * Builds a chapter test arena in the air above an overworld player and moves the player into it;
 * returning is handed to the return helper. testSite refuses unless chapters are unlocked and not
 * paused, the player is in the overworld, and a 71 by 71 block column, 25 blocks tall and starting
 * 24 blocks up, is all air. Only then does it lay a floor chosen by chapter, add the glass rim,
 * lanterns and chapter markers, store the return position, teleport the player and send the
 * journal message. It returns 1 on success and 0 on any refusal.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class WelveniaChapterWorld {
    /**
     * Key in the player's persistent data that holds the x, y and z to return to; it is written
     * only when absent, so building several test sites keeps the first saved position.
     */
    static final String RETURN = "WelveniaChapterReturn";
    private static final int RADIUS = 35;
    private static final int CLEARANCE = 24;

    private WelveniaChapterWorld() {}

    public static int testSite(ServerPlayer player, int chapter) {
        if (!WelveniaChapters.unlocked(player) || WelveniaChapters.load(player).paused()) {
            WelveniaChapters.tell(player, "현재 장면이 끝난 뒤 시험 구역을 만들 수 있어.");
            return 0;
        }
        if (!player.level().dimension().equals(Level.OVERWORLD)) {
            WelveniaChapters.tell(player, "밤 조사까지 확인하려면 오버월드에서 시험 구역을 만들어줘.");
            return 0;
        }
        ServerLevel level = player.level();
        BlockPos origin = player.blockPosition().offset(0, CLEARANCE, 0);
        // This bound covers origin through origin plus CLEARANCE, the same span the air scan below
        // reads.
        if (origin.getY() < level.getMinY() || origin.getY() + CLEARANCE > level.getMaxY()) {
            WelveniaChapters.tell(player, "시험 구역을 만들 높이가 부족해. 더 낮은 위치에서 실행해줘.");
            return 0;
        }
        // The whole volume above the floor must be empty before anything is built.
        for (int x = -RADIUS; x <= RADIUS; ++x) {
            for (int z = -RADIUS; z <= RADIUS; ++z) {
                for (int y = 0; y <= CLEARANCE; ++y) {
                    if (!level.getBlockState(origin.offset(x, y, z)).isAir()) {
                        WelveniaChapters.tell(player, "위쪽 공간에 기존 블록이 있어. 넓게 비어 있는 장소에서 실행해줘.");
                        return 0;
                    }
                }
            }
        }

        // Any chapter outside 1 to 4 gets a quartz floor.
        Block floor = switch (chapter) {
            case 1 -> Blocks.OAK_PLANKS;
            case 2 -> Blocks.DEEPSLATE_TILES;
            case 3 -> Blocks.POLISHED_BLACKSTONE;
            case 4 -> Blocks.MOSSY_STONE_BRICKS;
            default -> Blocks.QUARTZ_BLOCK;
        };
        // Floor with a glass rim on the border and a lantern grid inside.
        for (int x = -RADIUS; x <= RADIUS; ++x) {
            for (int z = -RADIUS; z <= RADIUS; ++z) {
                level.setBlock(origin.offset(x, 0, z), floor.defaultBlockState(), 3);
                // Only border cells have x or z at exactly ±35; they get three glass blocks above
                // the floor instead of a lantern.
                if (Math.abs(x) == RADIUS || Math.abs(z) == RADIUS) {
                    for (int h = 1; h <= 3; ++h) {
                        level.setBlock(origin.offset(x, h, z), Blocks.GLASS.defaultBlockState(), 3);
                    }
                } else if (x % 14 == 0 && z % 14 == 0) {
                    // Java's remainder keeps negative multiples of 14 at zero, so lanterns sit at
                    // -28, -14, 0, 14 and 28 on each axis, a 5 by 5 grid replacing the floor block
                    // just set.
                    level.setBlock(origin.offset(x, 0, z), Blocks.SEA_LANTERN.defaultBlockState(), 3);
                }
            }
        }

        // Non-arena markers go on a ring around the center; the arena marker goes in the middle.
        List<WelveniaChapterCatalog.Target> targets = WelveniaChapterCatalog.TARGETS.stream()
                .filter(target -> target.chapter() == chapter && !target.kind().equals("ARENA")).toList();
        int failed = 0;
        for (int i = 0; i < targets.size(); ++i) {
            // Markers are spaced evenly on a radius-30 circle starting at negative z; with four
            // targets, i = 1 gives an angle of π/2, so x = 30 and z = 0.
            double angle = Math.PI * 2 * i / targets.size();
            int x = (int) Math.round(Math.sin(angle) * 30.0);
            int z = (int) Math.round(-Math.cos(angle) * 30.0);
            // A null result counts as one unplaced marker, and the loop continues so the rest are
            // still placed.
            if (WelveniaChapters.createMarker(level, targets.get(i), origin.offset(x, 1, z)) == null) ++failed;
        }
        // orElseThrow throws if the chapter has no ARENA target, and by then the floor and ring
        // markers are already built.
        WelveniaChapterCatalog.Target arena = WelveniaChapterCatalog.TARGETS.stream()
                .filter(target -> target.chapter() == chapter && target.kind().equals("ARENA")).findFirst().orElseThrow();
        if (WelveniaChapters.createMarker(level, arena, origin.offset(0, 1, 0)) == null) ++failed;

        if (!player.getPersistentData().contains(RETURN)) {
            CompoundTag position = new CompoundTag();
            position.putDouble("x", player.getX());
            position.putDouble("y", player.getY());
            position.putDouble("z", player.getZ());
            player.getPersistentData().put(RETURN, position);
        }
        // The player lands at the center x, one block above the floor, 27.5 blocks toward negative
        // z, just inside the radius-30 marker ring.
        player.teleportTo(origin.getX() + 0.5, origin.getY() + 1.0, origin.getZ() - RADIUS + 7.5);
        WelveniaChapters.tell(player, chapter + "장 시험 구역 준비 완료 · NPC 우클릭 / H 모험 기록");
        if (failed > 0) WelveniaChapters.tell(player, "표식 " + failed + "개를 배치하지 못했어. targets와 bind로 다시 배치할 수 있어.");
        WelveniaChapterNetwork.send(player, WelveniaChapterNetwork.JOURNAL);
        return 1;
    }

    /**
     * Passes the result of WelveniaChapterReturn.leave through unchanged.
     */
    public static int returnFromSite(ServerPlayer player) {
        return WelveniaChapterReturn.leave(player);
    }
}
