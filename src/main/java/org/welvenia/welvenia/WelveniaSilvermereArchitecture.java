/*
 * Writes a fixed set of village structures into a shared map from positions to tiles, using
 * hard-coded coordinates. refine wraps the caller's map and runs seven build steps in a set order.
 * Each step writes through place, which uses Map.put, so a later write to a position replaces an
 * earlier one. Doors, windows and clearings rely on this: an "air" tile written after a wall
 * replaces that wall. Reordering the steps, or the lines inside one, changes the result wherever
 * regions overlap. Paving is written at y 63, and most objects start at y 64.
 */
package org.welvenia.welvenia;

import java.util.Map;

import org.welvenia.welvenia.WelveniaVillageLayout.Pos;
import org.welvenia.welvenia.WelveniaVillageLayout.Tile;

final class WelveniaSilvermereArchitecture {
	/**
	 * The caller's map, changed in place; refine makes no copy, so every write lands in the map
	 * that was passed in.
	 */
	private final Map<Pos, Tile> tiles;

	private WelveniaSilvermereArchitecture(Map<Pos, Tile> tiles) {
		this.tiles = tiles;
	}

	/**
	 * The steps share one map, and later steps overwrite earlier ones where they overlap, so this
	 * order decides which tile survives.
	 */
	static void refine(Map<Pos, Tile> tiles) {
		WelveniaSilvermereArchitecture refiner = new WelveniaSilvermereArchitecture(tiles);
		refiner.streets();
		refiner.shops();
		refiner.manor();
		refiner.conservatory();
		refiner.garden();
		refiner.basilica();
		refiner.periphery();
	}

	private void place(int x, int y, int z, String material) {
		this.tiles.put(new Pos(x, y, z), new Tile(material));
	}

	/**
	 * Callers pass an empty string for whichever of facing or half they do not set.
	 */
	private void place(int x, int y, int z, String material, String facing, String half) {
		this.tiles.put(new Pos(x, y, z), new Tile(material, facing, half));
	}

	/**
	 * Bounds are inclusive on all three axes, and each minimum must not exceed its maximum. If one
	 * does, that loop runs zero times and nothing is placed.
	 */
	private void fill(int x1, int y1, int z1, int x2, int y2, int z2, String material) {
		for (int x = x1; x <= x2; x++) {
			for (int y = y1; y <= y2; y++) {
				for (int z = z1; z <= z2; z++) {
					this.place(x, y, z, material);
				}
			}
		}
	}

	private void air(int x1, int y1, int z1, int x2, int y2, int z2) {
		this.fill(x1, y1, z1, x2, y2, z2, "air");
	}

	private void seat(int x, int y, int z, String facing) {
		this.place(x, y, z, "dark_oak_stairs", facing, "");
	}

	/**
	 * The chain goes at baseY and the lantern hangs one block below it, so baseY is the top of the
	 * fixture.
	 */
	private void lamp(int x, int baseY, int z) {
		this.place(x, baseY, z, "iron_chain");
		this.place(x, baseY - 1, z, "lantern", "", "hanging");
	}

	/**
	 * Always at ground height: moss at y 64 with the plant on top at 65.
	 */
	private void planter(int x, int z, String plant) {
		this.place(x, 64, z, "moss_block");
		this.place(x, 65, z, plant);
	}

	private void streets() {
		// Two parallel kerb lines at x −4 and x 4, each running 101 blocks from z −6 to 94.
		for (int z = -6; z <= 94; z++) {
			for (int x : new int[]{-4, 4}) {
				this.place(x, 63, z, "smooth_stone");
			}
		}

		// Crosswalks every 14 blocks: z 8, 22, 36, 50, 64 and 78. The next one, 92, fails the z <=
		// 90 test.
		for (int z = 8; z <= 90; z += 14) {
			for (int x = -2; x <= 2; x++) {
				this.place(x, 63, z, "polished_andesite");
			}
		}

		for (int x = -35; x <= 35; x++) {
			for (int z : new int[]{35, 39, 62, 66}) {
				this.place(x, 63, z, "smooth_stone");
			}
		}

		// Mirrored plazas at x −13 and 13. Each seat faces the centre line, east on the west side
		// and west on the east side.
		for (int side : new int[]{-1, 1}) {
			int x0 = side * 13;
			this.fill(x0 - 2, 63, 72, x0 + 2, 63, 84, "polished_andesite");
			for (int z : new int[]{74, 82}) {
				this.place(x0, 64, z, "chiseled_stone_bricks");
				this.place(x0, 65, z, "flowering_azalea");
			}
			this.seat(x0, 64, 78, side < 0 ? "east" : "west");
			this.fill(side < 0 ? -17 : 10, 63, 90, side < 0 ? -10 : 17, 63, 94, "smooth_quartz");
		}

		for (int x : new int[]{-11, 11}) {
			this.fill(x - 1, 64, 98, x + 1, 66, 100, "stone_bricks");
			this.fill(x, 67, 99, x, 74, 99, "quartz_pillar");
			this.fill(x - 1, 75, 98, x + 1, 75, 100, "chiseled_quartz_block");
			this.place(x, 76, 99, "lantern");
		}

		// Boundary posts every 16 blocks from z −128 to 80, which is 14 per side. Each post is 3
		// blocks deep in z and topped with a slab.
		for (int z = -128; z <= 90; z += 16) {
			for (int x : new int[]{-89, 89}) {
				this.fill(x, 64, z - 1, x, 68, z + 1, "polished_andesite");
				this.place(x, 69, z, "stone_brick_slab");
			}
		}

		for (int x = -80; x <= 80; x += 16) {
			for (int z : new int[]{-137, 99}) {
				// The post at x 0 would stand in the gate gap of the z 100 wall: it is air instead,
				// keeping the tile count.
				boolean gate = z == 99 && Math.abs(x) <= 6;
				this.fill(x - 1, 64, z, x + 1, 68, z, gate ? "air" : "polished_andesite");
				this.place(x, 69, z, gate ? "air" : "stone_brick_slab");
			}
		}

		for (int x = -2; x <= 2; x++) {
			for (int z = 16; z <= 20; z++) {
				// Keeps cells within √5 of (0, 18), so the 5×5 square loses only its 4 corners (4
				// + 4 = 8 > 5), leaving 21 slabs. Water and the centrepiece then sit above these
				// slabs.
				if (x * x + (z - 18) * (z - 18) <= 5) {
					this.place(x, 65, z, "smooth_quartz_slab", "", "top");
				}
			}
		}
		this.fill(-1, 66, 17, 1, 66, 19, "water");
		this.place(0, 67, 18, "chiseled_quartz_block");
		this.place(0, 68, 18, "sea_lantern");
		for (int x : new int[]{-12, 12}) {
			for (int z : new int[]{12, 24}) {
				this.planter(x, z, "flowering_azalea");
			}
		}
	}

	private void shops() {
		this.shop(-51, 45, -28, 62, "dark_oak_stairs");
		this.shop(28, 45, 51, 62, "spruce_stairs");
		this.shop(-51, 15, -28, 32, "spruce_stairs");
		this.shop(28, 15, 51, 32, "dark_oak_stairs");

		// Table fill; the empty facing and half select the three-string fill overload.
		this.fill(-44, 64, 58, -39, 64, 58, "dark_oak_slab", "", "");
		for (int x : new int[]{-44, -41}) {
			this.seat(x, 64, 56, "south");
		}
		this.fill(-48, 64, 59, -46, 65, 60, "barrel");
		this.place(-47, 66, 60, "flower_pot");
		this.fill(-34, 64, 47, -32, 64, 48, "spruce_slab");
		this.place(-33, 65, 47, "flower_pot");

		for (int z : new int[]{48, 54}) {
			this.place(49, 64, z, "barrel");
			this.place(49, 65, z, "lantern");
		}

		this.fill(31, 64, 57, 36, 64, 57, "polished_andesite");
		this.place(32, 65, 57, "grindstone", "south", "floor");
		this.place(35, 65, 57, "anvil");
		this.place(44, 64, 49, "lava_cauldron");
		this.place(44, 65, 49, "iron_bars");
		this.fill(45, 64, 47, 48, 67, 47, "stone_bricks");

		this.fill(-46, 64, 24, -43, 64, 25, "dark_oak_slab");
		this.place(-44, 65, 24, "lantern");
		this.seat(-44, 64, 27, "north");
		this.fill(-30, 64, 17, -30, 67, 28, "bookshelf");
		this.place(-32, 64, 29, "cartography_table");
		this.place(-34, 64, 29, "barrel");

		this.fill(33, 64, 28, 43, 64, 28, "dark_oak_slab");
		for (int x : new int[]{34, 38, 42}) {
			this.place(x, 65, 28, "flower_pot");
			this.place(x, 64, 26, "barrel");
		}
		this.fill(49, 64, 20, 49, 66, 27, "bookshelf");
		this.place(45, 64, 18, "water_cauldron");

		for (int z : new int[]{72, 78, 84}) {
			this.fill(39, 64, z, 42, 64, z, "spruce_fence");
			this.place(40, 65, z, "lantern");
		}
		this.fill(24, 64, 70, 44, 65, 70, "spruce_fence");
		this.fill(46, 64, 71, 46, 67, 85, "spruce_planks");
		this.fill(22, 70, 69, 47, 70, 69, "spruce_stairs", "north", "");
		this.fill(22, 70, 87, 47, 70, 87, "spruce_stairs", "south", "");
	}

	private void fill(int x1, int y1, int z1, int x2, int y2, int z2, String material, String facing,
			String half) {
		for (int x = x1; x <= x2; x++) {
			for (int y = y1; y <= y2; y++) {
				for (int z = z1; z <= z2; z++) {
					this.place(x, y, z, material, facing, half);
				}
			}
		}
	}

	/**
	 * Builds one shop between the given x and z bounds. The roof stair block is a parameter, so
	 * the four calls can alternate between two roof types. midX uses integer division, which
	 * truncates toward zero. For −51..−28 it gives −39, and for 28..51 it gives 39, so mirrored
	 * shops get mirrored doors. The interiors written in shops() come after this method, so they
	 * overwrite anything here.
	 */
	private void shop(int xMin, int zMin, int xMax, int zMax, String roofStairs) {
		int midX = (xMin + xMax) / 2;
		for (int y : new int[]{64, 69}) {
			this.fill(xMin, y, zMin, xMax, y, zMin, "dark_oak_planks");
			this.fill(xMin, y, zMax, xMax, y, zMax, "dark_oak_planks");
		}
		for (int x = xMin + 4; x < xMax; x += 6) {
			for (int z : new int[]{zMin, zMax}) {
				this.place(x - 1, 66, z, "stripped_dark_oak_log");
				this.place(x + 2, 66, z, "stripped_dark_oak_log");
				this.fill(x - 1, 68, z, x + 2, 68, z, "dark_oak_slab");
			}
		}
		// Cuts the 3-wide door through the zMax beam at y 64, which was written above; this must
		// come after the beams.
		this.air(midX - 1, 64, zMax, midX + 1, 67, zMax);
		this.fill(midX - 2, 68, zMax + 1, midX + 2, 68, zMax + 2, "dark_oak_slab");
		for (int x : new int[]{midX - 3, midX + 3}) {
			this.fill(x, 64, zMax + 2, x, 67, zMax + 2, "dark_oak_fence");
		}
		this.place(midX - 2, 65, zMax + 1, "lantern");
		this.place(midX + 2, 65, zMax + 1, "lantern");
		// For z 45..62 or 15..32, halfSpan = 19 / 2 = 9. Offsets 0..9 raise the roof from y 71 to
		// 80. The north rows run from zMin − 1 toward the middle and the south rows from zMax + 1
		// toward it. At offset 9 they sit at z 53 and 54, so the two slopes meet. The gable walls
		// shrink the same way; at offset 9 their z range is empty and they add nothing.
		int halfSpan = (zMax - zMin + 2) / 2;
		for (int offset = 0; offset <= halfSpan; offset++) {
			int y = 71 + offset;
			this.fill(xMin - 1, y, zMin - 1 + offset, xMax + 1, y, zMin - 1 + offset, roofStairs,
					"north", "");
			this.fill(xMin - 1, y, zMax + 1 - offset, xMax + 1, y, zMax + 1 - offset, roofStairs,
					"south", "");
			for (int x : new int[]{xMin, xMax}) {
				this.fill(x, 71, zMin + offset, x, y, zMax - offset, "spruce_planks");
			}
		}
		// Chimney written after the roof, so it replaces any roof stairs it passes through.
		this.fill(xMin + 3, 71, zMin + 3, xMin + 4, 81, zMin + 4, "stone_bricks");
		this.fill(xMin + 2, 82, zMin + 2, xMin + 5, 82, zMin + 5, "stone_brick_slab");
		this.lamp(midX, 69, (zMin + zMax) / 2);
	}

	private void manor() {
		// Clears the roof volume first so the hip roof below does not mix with tiles already in
		// the map.
		this.air(-34, 83, -58, 34, 107, -13);
		// Each step is one ring, one block higher and one block smaller on every side. The west
		// and east edges are written last, so the corner stairs face west or east.
		for (int step = 0; step <= 4; step++) {
			int west = -34 + step;
			int east = 34 - step;
			int south = -58 + step;
			int north = -13 - step;
			int y = 83 + step;
			this.fill(west, y, south, east, y, south, "dark_oak_stairs", "north", "");
			this.fill(west, y, north, east, y, north, "dark_oak_stairs", "south", "");
			this.fill(west, y, south, west, y, north, "dark_oak_stairs", "west", "");
			this.fill(east, y, south, east, y, north, "dark_oak_stairs", "east", "");
		}
		// Spans exactly the step-4 ring at y 87, so that ring becomes a flat plank top.
		this.fill(-30, 87, -54, 30, 87, -17, "dark_oak_planks");
		for (int z : new int[]{-56, -15}) {
			this.air(33, 65, z, 37, 81, z);
		}

		for (int x : new int[]{-22, -12, 12, 22}) {
			this.fill(x - 2, 85, -17, x + 2, 88, -17, "smooth_quartz");
			this.fill(x - 1, 86, -17, x + 1, 87, -17, "light_blue_stained_glass");
			this.fill(x - 3, 89, -18, x + 3, 89, -15, "dark_oak_stairs", "south", "");
		}
		this.fill(-7, 88, -33, 7, 88, -23, "smooth_quartz");
		for (int x : new int[]{-6, 6}) {
			for (int z : new int[]{-32, -24}) {
				this.fill(x, 89, z, x, 94, z, "quartz_pillar");
				this.place(x, 95, z, "chiseled_quartz_block");
			}
		}
		for (int z : new int[]{-32, -24}) {
			for (int x = -5; x <= 5; x++) {
				this.place(x, 89, z, "stone_brick_wall");
			}
		}
		this.fill(-7, 95, -33, 7, 95, -23, "smooth_quartz_slab");
		// Same stepped-ring scheme as the main roof, from y 96 to 100. The plank fill after it
		// again covers the final ring's footprint.
		for (int step = 0; step <= 4; step++) {
			this.fill(-7 + step, 96 + step, -33 + step, 7 - step, 96 + step, -33 + step,
					"dark_oak_stairs", "north", "");
			this.fill(-7 + step, 96 + step, -23 - step, 7 - step, 96 + step, -23 - step,
					"dark_oak_stairs", "south", "");
			this.fill(-7 + step, 96 + step, -33 + step, -7 + step, 96 + step, -23 - step,
					"dark_oak_stairs", "west", "");
			this.fill(7 - step, 96 + step, -33 + step, 7 - step, 96 + step, -23 - step,
					"dark_oak_stairs", "east", "");
		}
		this.fill(-3, 100, -29, 3, 100, -27, "dark_oak_planks");

		for (int x : new int[]{-32, 32}) {
			this.fill(x - 1, 83, -52, x + 1, 91, -50, "stone_bricks");
			this.fill(x - 2, 92, -53, x + 2, 92, -49, "stone_brick_slab");
		}

		for (int y : new int[]{64, 71, 80, 82}) {
			for (int z : new int[]{-56, -15}) {
				this.fill(-32, y, z, 32, y, z, "smooth_quartz");
			}
		}
		// Six window bays per facade, at x −30, −20, …, 20, on two floors. For y 66 the sill is at
		// 65, the posts cover 66–69 and the lintel is at 70. The upper floor uses y 75, giving 74,
		// 75–78 and 79.
		for (int x = -30; x <= 20; x += 10) {
			for (int z : new int[]{-56, -15}) {
				for (int y : new int[]{66, 75}) {
					this.fill(x + 2, y, z, x + 2, y + 3, z, "polished_andesite");
					this.fill(x + 7, y, z, x + 7, y + 3, z, "polished_andesite");
					this.fill(x + 2, y - 1, z, x + 7, y - 1, z, "smooth_quartz_slab", "", "top");
					this.fill(x + 2, y + 4, z, x + 7, y + 4, z, "smooth_quartz_slab");
				}
			}
		}

		this.fill(-10, 72, -14, 10, 72, -10, "smooth_quartz");
		for (int x = -10; x <= 10; x++) {
			this.place(x, 73, -10, "stone_brick_wall");
		}
		for (int z = -14; z <= -10; z++) {
			for (int x : new int[]{-10, 10}) {
				this.place(x, 73, z, "stone_brick_wall");
			}
		}
		// These air cuts replace any facade band, window post or sill already written in their
		// range, opening a balcony door and the ground entrance.
		this.air(-3, 73, -15, 3, 77, -15);
		this.air(-3, 64, -15, 3, 69, -15);
		for (int x : new int[]{-5, 5}) {
			this.fill(x, 64, -15, x, 70, -15, "quartz_pillar");
			this.fill(x, 74, -15, x, 79, -15, "quartz_pillar");
		}
		// Eight quartz rows, each two shorter and one higher. They form a stepped gable from 15
		// wide at y 83 to a single block at (0, 90).
		for (int step = 0; step <= 7; step++) {
			this.fill(-7 + step, 83 + step, -15, 7 - step, 83 + step, -14, "smooth_quartz");
		}
		this.place(0, 86, -13, "amethyst_block");
		this.place(0, 87, -13, "chiseled_quartz_block");

		for (int x = -8; x <= 8; x++) {
			for (int z = -34; z <= -18; z++) {
				// The border is chiseled. Inside, calcite appears where x + z is a multiple of 4,
				// giving diagonal stripes. Example: (0, −20) gives −20, which is calcite, and (1,
				// −20) gives −19, which is andesite.
				String tile = Math.abs(x) == 8 || z == -34 || z == -18
						? "chiseled_stone_bricks"
						: Math.floorMod(x + z, 4) == 0 ? "calcite" : "polished_andesite";
				this.place(x, 63, z, tile);
			}
		}
		for (int x : new int[]{-8, 8}) {
			for (int z : new int[]{-20, -34, -47}) {
				this.place(x, 66, z, "andesite_wall");
				this.place(x, 67, z, "lantern");
			}
		}
		this.fill(0, 69, -30, 0, 71, -30, "iron_chain");
		for (int x = -2; x <= 2; x++) {
			this.place(x, 68, -30, "iron_bars");
			// Lanterns hang only at even x, which is −2, 0 and 2.
			if (x % 2 == 0) {
				this.place(x, 67, -30, "lantern", "", "hanging");
			}
		}
		for (int z = -32; z <= -28; z++) {
			this.place(0, 68, z, "iron_bars");
		}
		for (int z : new int[]{-20, -31}) {
			this.seat(-29, 64, z, "east");
			this.place(-27, 64, z, "dark_oak_slab");
			this.place(-27, 65, z, "flower_pot");
		}
		this.fill(-30, 64, -49, -27, 64, -48, "dark_oak_slab");
		this.place(-29, 65, -49, "lantern");
		this.seat(-29, 64, -46, "north");
		this.fill(-18, 64, -50, -15, 64, -49, "dark_oak_slab");
		this.place(-16, 65, -50, "flower_pot");
		this.seat(-16, 64, -47, "north");
		for (int z : new int[]{-46, -31, -19}) {
			this.fill(-13, 66, z, -13, 68, z, "chiseled_quartz_block");
		}
		// Each post is one higher and one further north than the last. Nine steps take the rails
		// from y 65 to 73, the level of the upper carpet floor.
		for (int step = 0; step < 9; step++) {
			for (int x : new int[]{22, 28}) {
				this.place(x, 65 + step, -25 - step, "dark_oak_fence");
			}
		}

		for (int x = -8; x <= 8; x++) {
			for (int z = -48; z <= -36; z++) {
				this.place(x, 73, z, Math.abs(x) == 8 || z == -48 || z == -36 ? "light_gray_carpet"
						: "blue_carpet");
			}
		}
		for (int x : new int[]{-11, 11}) {
			for (int z = -44; z <= -38; z++) {
				this.seat(x, 73, z, x < 0 ? "east" : "west");
			}
		}
		this.fill(-4, 73, -48, 4, 73, -47, "dark_oak_slab");
		this.place(-3, 74, -48, "flower_pot");
		this.place(3, 74, -48, "lantern");
		this.fill(17, 73, -51, 21, 73, -50, "dark_oak_slab");
		this.place(18, 74, -51, "lectern", "south", "");
		this.seat(19, 73, -48, "north");
		for (int z = -48; z <= -42; z++) {
			this.place(28, 74, z, "chiseled_quartz_block");
			this.place(28, 79, z, "chiseled_quartz_block");
			this.fill(28, 75, z, 28, 78, z, "light_blue_stained_glass");
		}
		this.lamp(0, 80, -42);
	}

	private void conservatory() {
		this.air(-77, 74, -28, -48, 80, -4);
		for (int z = -28; z <= -4; z++) {
			// Uses the distance to the nearer end wall, halved. z −28 gives 74, z −25 gives min(3,
			// 21) / 2 = 1, so 75, and the middle, z −16, gives 12 / 2 = 6, so 80.
			int peak = 74 + Math.min(6, Math.min(z + 28, -4 - z) / 2);
			this.fill(-77, peak, z, -48, peak, z, "glass");
			for (int x : new int[]{-77, -48}) {
				this.fill(x, 74, z, x, peak, z, "glass");
			}
			// Where z is −28, −22, −16, −10 or −4, the glass ridge row is overwritten with quartz
			// slab ribs.
			if (Math.floorMod(z + 28, 6) == 0) {
				this.fill(-77, peak, z, -48, peak, z, "smooth_quartz_slab");
			}
		}
		for (int x = -77; x <= -48; x += 6) {
			for (int z : new int[]{-28, -4}) {
				this.fill(x, 64, z, x, 73, z, "quartz_pillar");
				this.place(x, 74, z, "smooth_quartz_slab");
			}
		}
		this.air(-66, 64, -28, -64, 67, -28);
		this.air(-48, 64, -16, -48, 67, -12);

		for (int x = -73; x <= -52; x += 7) {
			for (int z : new int[]{-23, -8}) {
				this.place(x, 64, z, "flower_pot");
				// Clears the block above each pot, including any earlier tile there.
				this.place(x, 65, z, "air");
			}
		}
		this.fill(-74, 64, -21, -71, 64, -18, "moss_block");
		this.fill(-61, 64, -9, -58, 64, -7, "moss_block");
		this.planter(-73, -20, "flowering_azalea");
		this.planter(-60, -8, "azalea");
		this.fill(-59, 64, -25, -53, 64, -25, "spruce_slab");
		this.place(-58, 65, -25, "flower_pot");
		this.place(-54, 65, -25, "lantern");
		this.place(-69, 64, -8, "water_cauldron");
		this.place(-67, 64, -8, "composter");
		for (int x : new int[]{-70, -57}) {
			this.lamp(x, 73, -16);
		}

		for (int x = -70; x <= -60; x++) {
			for (int z = -45; z <= -35; z++) {
				// Only the outline of the 11×11 square is paved, leaving the interior untouched.
				if (x == -70 || x == -60 || z == -45 || z == -35) {
					this.place(x, 63, z, "smooth_quartz");
				}
			}
		}
		for (int x : new int[]{-69, -61}) {
			this.seat(x, 64, -40, x < -65 ? "east" : "west");
		}
		for (int x = -68; x <= -62; x++) {
			for (int z : new int[]{-43, -37}) {
				this.place(x, 70, z, "dark_oak_stairs", z == -43 ? "north" : "south", "");
			}
		}
		this.lamp(-65, 68, -40);
	}

	private void garden() {
		for (int x = 53; x <= 81; x++) {
			for (int z = -58; z <= 0; z++) {
				// Each test matches a whole line across the rectangle, not just a closed ring. The
				// gravel lines at x 55 and 79 and at z −56 and −2 run the full length, ending
				// under the hedge.
				if (x == 53 || x == 81 || z == -58 || z == 0) {
					this.place(x, 64, z, "oak_leaves");
				}
				if (x == 55 || x == 79 || z == -56 || z == -2) {
					this.place(x, 63, z, "gravel");
				}
			}
		}
		for (int x = 58; x <= 76; x++) {
			for (int z = -35; z <= -19; z++) {
				// Clears 11 blocks above every pond cell before the rim or water is set.
				this.air(x, 64, z, x, 74, z);
				this.place(x, 63, z, x == 58 || x == 76 || z == -35 || z == -19 ? "smooth_quartz"
						: "water");
			}
		}
		for (int z : new int[]{-43, -11}) {
			for (int x : new int[]{59, 75}) {
				this.planter(x, z, "flowering_azalea");
			}
		}
		for (int z : new int[]{-39, -15}) {
			for (int x = 63; x <= 71; x += 2) {
				// Seats face the pond: the row at z −39, north of it, faces south, and the row at
				// z −15 faces north.
				this.seat(x, 64, z, z == -39 ? "south" : "north");
			}
		}
		for (int z : new int[]{-50, -6}) {
			this.fill(63, 63, z, 71, 63, z + 3, "polished_andesite");
			this.place(67, 64, z + 1, "chiseled_quartz_block");
			this.place(67, 65, z + 1, "lantern");
		}
		for (int x = 53; x <= 81; x++) {
			this.place(x, 63, -39, "gravel");
		}
		// Opens gaps in the west hedge at x 53 where paths enter.
		this.air(53, 64, -42, 55, 66, -37);
		this.air(53, 64, -12, 55, 66, -7);

		for (int x = -82; x <= -35; x++) {
			for (int z : new int[]{6, -63}) {
				this.place(x, 63, z, "gravel");
				// Java's % gives 0 for negative multiples too, so azaleas stand at x −78, −72, …,
				// −36, eight per row.
				if (x % 6 == 0) {
					this.place(x, 64, z - 1, "flowering_azalea");
				}
			}
		}
	}

	private void grove(int x, int z) {
		this.fill(x, 64, z, x, 71, z, "birch_log");
		for (int y = 68; y <= 76; y++) {
			for (int dx = -3; dx <= 3; dx++) {
				for (int dz = -3; dz <= 3; dz++) {
					// (y − 72)² / 2 is integer division, so the crown is flatter at top and
					// bottom. At y 72 the limit on dx² + dz² is 11: (3, 1) = 10 is kept, and (3,
					// 2) = 13 is not. At y 76 or 68 the term is 8, leaving dx² + dz² ≤ 3.
					if (dx * dx + dz * dz + (y - 72) * (y - 72) / 2 <= 11) {
						this.place(x + dx, y, z + dz, "birch_leaves");
					}
				}
			}
		}
	}

	private void periphery() {
		for (int z = -125; z <= 87; z += 16) {
			for (int x : new int[]{-82, 82}) {
				this.grove(x, z);
			}
		}
		for (int x = -74; x <= 74; x += 16) {
			// Skips x −26, −10, 6 and 22, keeping groves off the central span; six remain at z
			// −131.
			if (Math.abs(x) > 34) {
				this.grove(x, -131);
			}
		}

		for (int x = -75; x <= -38; x++) {
			for (int z = -117; z <= -71; z++) {
				if (x == -75 || x == -38 || z == -117 || z == -71) {
					this.place(x, 64, z, "oak_leaves");
				}
				// Full-length gravel lines inset by four, the same crossing pattern as the eastern
				// garden.
				if (x == -71 || x == -42 || z == -113 || z == -75) {
					this.place(x, 63, z, "gravel");
				}
			}
		}
		// Gap in the southern hedge, leading onto the stone brick path below it.
		this.air(-46, 64, -71, -42, 66, -71);
		this.fill(-44, 63, -70, -42, 63, -63, "stone_bricks");
		this.fill(-69, 63, -108, -49, 63, -91, "polished_andesite");
		for (int x : new int[]{-69, -49}) {
			for (int z : new int[]{-108, -91}) {
				this.fill(x, 64, z, x, 71, z, "quartz_pillar");
				this.place(x, 72, z, "chiseled_quartz_block");
			}
		}
		this.fill(-70, 72, -109, -48, 72, -90, "dark_oak_slab");
		for (int x = -66; x <= -52; x += 3) {
			this.seat(x, 64, -105, "south");
		}
		this.fill(-64, 64, -100, -54, 64, -99, "smooth_quartz_slab");
		this.place(-59, 65, -100, "flower_pot");
		for (int x : new int[]{-68, -50}) {
			this.lamp(x, 71, -99);
		}
		for (int x : new int[]{-65, -53}) {
			this.planter(x, -81, "flowering_azalea");
		}

		for (int z = -114; z <= -76; z += 12) {
			for (int x : new int[]{57, 72}) {
				this.grove(x, z);
			}
		}
		this.fill(50, 63, -126, 77, 63, -122, "stone_bricks");
		this.fill(50, 63, -122, 53, 63, -65, "stone_bricks");
		for (int x = 60; x <= 69; x++) {
			for (int z = -127; z <= -122; z++) {
				this.place(x, 63, z, "smooth_quartz");
			}
		}
		this.fill(63, 64, -125, 66, 66, -124, "chiseled_quartz_block");
		this.place(64, 67, -124, "sea_lantern");
		for (int x : new int[]{60, 69}) {
			this.seat(x, 64, -121, "north");
		}
	}

	private void basilica() {
		this.air(-28, 85, -131, 28, 119, -69);
		for (int x = -28; x <= 28; x++) {
			// x ±28 gives 86, and x 0 gives 86 + 14 = 100. Halving with integer division makes the
			// roof rise one block every two columns.
			int roofY = 86 + (28 - Math.abs(x)) / 2;
			this.fill(x, roofY, -131, x, roofY, -69, "deepslate_tile_stairs", x < 0 ? "west" : "east",
					"");
			// Gable columns reach roofY, so the roof stair at each gable end becomes brick.
			for (int z : new int[]{-131, -69}) {
				this.fill(x, 85, z, x, roofY, z, "deepslate_bricks");
			}
		}

		for (int z = -125; z <= -75; z += 10) {
			for (int x = -26; x <= 26; x++) {
				// Vault ribs at z −125, −115, …, −75: y runs from 83 at x ±26 to 96 at the centre,
				// with chiseled quartz one block above.
				int y = 83 + (26 - Math.abs(x)) / 2;
				this.place(x, y, z, "smooth_quartz");
				this.place(x, y + 1, z, "chiseled_quartz_block");
			}
			for (int side : new int[]{-1, 1}) {
				int x = side * 27;
				this.fill(x, 72, z - 2, x, 80, z + 2, "cyan_stained_glass");
				this.fill(x, 71, z - 3, x, 71, z + 3, "smooth_quartz");
				this.fill(x, 81, z - 3, x, 81, z + 3, "smooth_quartz");
				this.fill(side < 0 ? -31 : 29, 64, z - 1, side < 0 ? -29 : 31, 68, z + 1,
						"stone_bricks");
				this.fill(side < 0 ? -29 : 28, 69, z, side < 0 ? -28 : 29, 81, z,
						"polished_andesite");
			}
		}
		for (int x = -7; x <= 7; x++) {
			for (int y = 75; y <= 89; y++) {
				double distance = Math.hypot(x, y - 82);
				// A disc of radius 6.6 around (0, 82). Cells beyond 5.6 form the quartz rim, and
				// the axes and diagonals form spokes; the rest is glass. Example: (3, 85) is on a
				// diagonal, so quartz. (2, 85) is at 3.6, so glass. (6, 84) is at 6.32, so rim.
				if (distance < 6.6) {
					this.place(x, y, -130,
							distance > 5.6 || x == 0 || y == 82 || Math.abs(x) == Math.abs(y - 82)
									? "smooth_quartz"
									: "purple_stained_glass");
				}
			}
		}
		// Written after the disc, replacing the quartz at the centre.
		this.place(0, 82, -130, "sea_lantern");
		for (int x : new int[]{-18, 18}) {
			for (int z = -121; z <= -91; z++) {
				this.place(x, 63, z, "smooth_quartz");
			}
		}

		for (int x = -16; x <= 16; x++) {
			for (int z = -119; z <= -90; z++) {
				double distance = Math.hypot(x, z + 103);
				// Centred on (0, −103): a blackstone ring between 12.2 and 13.2, and deepslate
				// spokes inside 11.8. Example: (12, −98) is at distance 13, which falls in the
				// ring.
				if (distance < 13.2 && distance > 12.2) {
					this.place(x, 63, z, "chiseled_polished_blackstone");
				} else if (distance < 11.8
						&& (Math.abs(x) == Math.abs(z + 103) || x == 0 || z == -103)) {
					this.place(x, 63, z, "polished_deepslate");
				}
			}
		}
		for (int side : new int[]{-1, 1}) {
			int x = side * 20;
			for (int z = -89; z <= -79; z++) {
				this.place(x, 63, z, "smooth_quartz");
				this.place(x, 73, z, "chiseled_quartz_block");
			}
			for (int z : new int[]{-89, -79}) {
				this.fill(x, 64, z, x, 72, z, "quartz_pillar");
			}
			for (int step = 5; step <= 17; step++) {
				this.place(side * step, 63, -80, "chiseled_stone_bricks");
				this.place(side * step, 63, -81, "smooth_quartz");
			}
		}
		for (int x : new int[]{-5, 5}) {
			this.fill(x, 64, -87, x, 73, -87, "quartz_pillar");
		}
		// Two stair runs rise toward each other. At step 4 both write (0, 74, −87), and the later
		// west-facing stair is the one kept.
		for (int step = 0; step <= 4; step++) {
			this.place(-4 + step, 70 + step, -87, "smooth_quartz_stairs", "east", "");
			this.place(4 - step, 70 + step, -87, "smooth_quartz_stairs", "west", "");
		}
		this.fill(-10, 63, -127, 10, 63, -118, "smooth_quartz");
		for (int x : new int[]{-9, 9}) {
			this.fill(x, 64, -125, x, 67, -125, "quartz_pillar");
			this.place(x, 68, -125, "soul_lantern");
		}
		for (int x : new int[]{-21, 21}) {
			for (int z : new int[]{-76, -93, -112, -126}) {
				this.place(x, 66, z, "chiseled_quartz_block");
				this.place(x, 67, z, "soul_lantern");
			}
		}
	}
}
