/*
 * Builds the Eremia sanctuary as a map from block position to block state: a walled quartz hall on
 * x 18–94, z 36–112, centered at (56, 74), with a sloped roof, pillars, floor rings and a back
 * altar, plus an entrance approach at lower z. Every write goes through put into one
 * LinkedHashMap, so a later write at the same position replaces the state but keeps that
 * position's first place in iteration order. The order of steps in build therefore decides what
 * survives, and the finished map goes read-only into a Blueprint with an empty second map.
 */
package org.welvenia.welvenia;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class WelveniaEremiaDungeon {
	static final String ID = "eremia_sanctuary";
	static final int CLEAR_RADIUS = 32;
	static final int MAX_Y = 34;

	private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

	private WelveniaEremiaDungeon() {
	}

	static WelveniaBossDungeonLayouts.Blueprint blueprint() {
		WelveniaEremiaDungeon dungeon = new WelveniaEremiaDungeon();
		dungeon.build();
		return new WelveniaBossDungeonLayouts.Blueprint(Collections.unmodifiableMap(dungeon.blocks), Map.of());
	}

	private void put(int x, int y, int z, Block block) {
		blocks.put(new BlockPos(x, y, z), block.defaultBlockState());
	}

	private void box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Block block) {
		// Inclusive on every axis, so a single column from y 1 to 2 writes two blocks; nothing is
		// written when a minimum exceeds its maximum.
		for (int x = minX; x <= maxX; x++)
			for (int y = minY; y <= maxY; y++)
				for (int z = minZ; z <= maxZ; z++) put(x, y, z, block);
	}

	private void floor(int minX, int minZ, int maxX, int maxZ) {
		// Each column gets bricks at y -1, quartz at y 0 and air from 1 to MAX_Y, which also wipes
		// anything written there earlier.
		for (int x = minX; x <= maxX; x++)
			for (int z = minZ; z <= maxZ; z++) {
				put(x, -1, z, Blocks.STONE_BRICKS);
				put(x, 0, z, Blocks.SMOOTH_QUARTZ);
				box(x, 1, z, x, MAX_Y, z, Blocks.AIR);
			}
	}

	private void pillar(int x, int z) {
		box(x - 1, 1, z - 1, x + 1, 2, z + 1, Blocks.CHISELED_QUARTZ_BLOCK);
		box(x, 3, z, x, 23, z, Blocks.QUARTZ_PILLAR);
		// The 3×3 capital from y 22 to 24 overwrites the top two shaft blocks, and the lantern
		// sits against the shaft's -z face.
		box(x - 1, 22, z - 1, x + 1, 24, z + 1, Blocks.SMOOTH_QUARTZ);
		put(x, 20, z - 1, Blocks.SEA_LANTERN);
	}

	private void build() {
		floor(18, 36, 94, 112);
		// Side and back walls rise to y 27; the front wall leaves x 46 to 66 open, and the lintel
		// from y 21 turns that gap into a 20-high doorway.
		for (int x : new int[] {18, 94}) box(x, 1, 36, x, 27, 112, Blocks.CALCITE);
		box(18, 1, 112, 94, 27, 112, Blocks.CALCITE);
		box(18, 1, 36, 45, 27, 36, Blocks.CALCITE);
		box(67, 1, 36, 94, 27, 36, Blocks.CALCITE);
		box(45, 21, 36, 67, 27, 36, Blocks.SMOOTH_QUARTZ);
		for (int x = 17; x <= 95; x++)
			for (int z = 35; z <= 113; z++) {
				// Integer division steps the roof down from the middle: x 56 gives 27 + 39/6 = 33,
				// so the layers are 33 and 34 (MAX_Y), while x 17 or 95 gives 27.
				int height = 27 + (39 - Math.abs(x - 56)) / 6;
				put(x, height, z, Blocks.SMOOTH_QUARTZ);
				put(x, height + 1, z, Blocks.SMOOTH_QUARTZ);
			}
		for (int x = 18; x <= 94; x++)
			for (int z : new int[] {36, 112}) box(x, 28, z, x, 27 + (39 - Math.abs(x - 56)) / 6 - 1, z, Blocks.CALCITE);
		for (int x : new int[] {21, 91}) for (int z : new int[] {41, 57, 74, 91, 107}) pillar(x, z);
		for (int x = 23; x <= 89; x++)
			for (int z = 41; z <= 107; z++) {
				double distance = Math.hypot(x - 56, z - 74);
				// The tolerances set how thick each rasterized ring of radius about 29 and 15
				// comes out.
				if (Math.abs(distance - 29.0D) < 0.42D || Math.abs(distance - 15.0D) < 0.38D) put(x, 0, z, Blocks.GOLD_BLOCK);
			}
		for (int step = 0; step < 18; step++)
			for (int sign : new int[] {-1, 1}) {
				// Mirrored lines from x 56 ± 5 out to ± 22 that move one z lower every two steps,
				// from 76 to 68; e.g. step 4 lands on x 47 and 65, z 74.
				put(56 + sign * (5 + step), 0, 76 - step / 2, Blocks.GOLD_BLOCK);
				if (step % 3 == 0) put(56 + sign * (5 + step), 0, 77 - step / 2, Blocks.CHISELED_QUARTZ_BLOCK);
			}
		for (int x : new int[] {18, 94}) for (int z : new int[] {48, 65, 83, 100})
			box(x, 8, z - 3, x, 20, z + 3, Blocks.STAINED_GLASS.pick(DyeColor.YELLOW));
		// Altar wall against the back wall, then a radius-8 gold ring around (56, 19) in the plane
		// z 109, and quartz rays that rise one block every two steps outward.
		box(44, 2, 110, 68, 21, 111, Blocks.CHISELED_QUARTZ_BLOCK);
		for (int x = 47; x <= 65; x++)
			for (int y = 10; y <= 28; y++)
				if (Math.abs(Math.hypot(x - 56, y - 19) - 8.0D) < 0.7D) put(x, y, 109, Blocks.GOLD_BLOCK);
		for (int side : new int[] {-1, 1})
			for (int step = 0; step < 13; step++) box(56 + side * (10 + step), 12 + step / 2, 109, 56 + side * (10 + step), 14 + step / 2, 110, Blocks.QUARTZ_PILLAR);
		for (int x : new int[] {27, 85}) for (int z : new int[] {45, 103}) put(x, 0, z, Blocks.SEA_LANTERN);
		approach();
		// Lanterns on a grid, shifted east past any gold ring they would land on.
		for (int x = 24; x <= 88; x += 8)
			for (int z = 42; z <= 106; z += 8) {
				int lanternX = x;
				while (blocks.get(new BlockPos(lanternX, 0, z)).is(Blocks.GOLD_BLOCK)) lanternX++;
				put(lanternX, 0, z, Blocks.SEA_LANTERN);
			}
		// Placed after approach, so these replace gold stripe blocks at x 51 and 61.
		for (int z = 16; z <= 32; z += 8) for (int x : new int[] {51, 61}) put(x, 0, z, Blocks.SEA_LANTERN);
		// Re-lays plain floor and headroom here after approach, covering that stretch of its
		// runner and stripes.
		for (int x = 51; x <= 61; x++) for (int z = 5; z <= 13; z++) {
			put(x, -1, z, Blocks.STONE_BRICKS);
			put(x, 0, z, Blocks.SMOOTH_QUARTZ);
			box(x, 1, z, x, 8, z, Blocks.AIR);
		}
		// Clears the space above the hall center after every other write.
		box(50, 1, 68, 62, 13, 80, Blocks.AIR);
	}

	private void approach() {
		// Entrance hall on x 40–72, z 3–22, then a corridor on x 47–65 reaching z 34.
		floor(40, 3, 72, 22);
		floor(47, 20, 65, 34);
		for (int side : new int[] {-1, 1}) {
			int edgeX = 56 + side * 16;
			box(edgeX, 1, 3, edgeX, 6, 22, Blocks.CALCITE);
			box(edgeX, 7, 3, edgeX, 7, 22, Blocks.GOLD_BLOCK);
			for (int z : new int[] {6, 19}) {
				box(edgeX, 1, z, edgeX, 12, z, Blocks.QUARTZ_PILLAR);
				put(edgeX, 13, z, Blocks.SEA_LANTERN);
			}
			int x = 56 + side * 9;
			box(x, 1, 22, x, 3, 35, Blocks.CALCITE);
		}
		for (int z = 4; z <= 44; z++) {
			// Runner along x 56 with a lantern wherever z is a multiple of 8, flanked by gold
			// stripes at x 51 and 61.
			put(56, 0, z, z % 8 == 0 ? Blocks.SEA_LANTERN : Blocks.CHISELED_QUARTZ_BLOCK);
			for (int side : new int[] {-1, 1}) put(56 + side * 5, 0, z, Blocks.GOLD_BLOCK);
		}
		for (int side : new int[] {-1, 1}) box(56 + side * 10, 1, 34, 56 + side * 10, 20, 37, Blocks.QUARTZ_PILLAR);
		box(46, 20, 34, 66, 22, 37, Blocks.SMOOTH_QUARTZ);
		// Clears the gateway, then re-lays the floor under it, so runner and stripe blocks on z
		// 33–43, the z 40 lantern among them, end as plain quartz.
		box(49, 1, 33, 63, 12, 43, Blocks.AIR);
		for (int x = 47; x <= 65; x++) for (int z = 33; z <= 43; z++) {
			put(x, -1, z, Blocks.STONE_BRICKS);
			put(x, 0, z, Blocks.SMOOTH_QUARTZ);
		}
	}
}
