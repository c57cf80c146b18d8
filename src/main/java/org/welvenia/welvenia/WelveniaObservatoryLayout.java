package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * The Still Observatory, authored in blocks.
 *
 * A fixed blueprint is placed once into its own dimension and then sealed; the star chart on
 * the crown plate is redrawn step by step during the ending.
 */
final class WelveniaObservatoryLayout {

	/** Where players arrive. */
	static final Vec3 ENTRY = new Vec3(0.5D, 65.0D, 0.5D);

	/** Where Deer stands, on the approach before the dial. */
	static final Vec3 DEER = new Vec3(0.5D, 65.0D, 19.5D);
	/** Orbel's place at the centre of the dial. */
	static final Vec3 ORBEL = new Vec3(0.5D, 65.0D, 58.5D),
			/** Exit point beyond the far portal. */
		EXIT = new Vec3(0.5D, 65.0D, 78.5D),
			/** Just under the centre of the crown plate. */
		CEILING = new Vec3(0.5D, 82.0D, 68.5D),
			/** Six posts ringed around Orbel; each gets a winch column beside it. */
		POSTS[];
	static {
		// The offsets (±11, 0) and (±8, ±7) sit about 10.3 to 11 from Orbel, measured the way
		// radial measures.
		POSTS = new Vec3[]{
			ORBEL.add(11, 0, 0),
			ORBEL.add(8, 0, 7),
			ORBEL.add(-8, 0, 7),
			ORBEL.add(-11, 0, 0),
			ORBEL.add(-8, 0, -7),
			ORBEL.add(8, 0, -7),
		};
	}

	/** The dimension the observatory is built in. */
	private static final String REGION = "welvenia:still_observatory";

	/** The sealing block. Placed last; while it is here the observatory is finished. */
	private static final BlockPos SEAL = new BlockPos(0, 62, 58);

	private static boolean ours(ServerLevel level) {
		return REGION.equals(level.dimension().identifier().toString());
	}

	// --- The seal ----------------------------------------------------------------------

	/** The star chart and the blueprint, computed once on first use. */
	private static final class Drawing {
		/**
		 * CHART must stay declared before TILES. Building TILES runs skyPlate, which reads CHART
		 * while this class is still initialising, so swapping them would hand skyPlate a null
		 * list.
		 */
		static final List<Stroke> CHART = WelveniaObservatoryLayout.makeChart();
		static final List<Tile> TILES = WelveniaObservatoryLayout.blueprint();
	}

	/** The finished blueprint, for anything that wants to SEE the building without placing it. */
	static List<Tile> tiles() {
		return Drawing.TILES;
	}

	/** Build the observatory once, then leave it alone. */
	static void ensure(ServerLevel level) {
		// The seal goes down only after every tile, so a build cut short is redone on the next
		// call. Cells already in the right state are skipped.
		if (!ours(level) || level.getBlockState(SEAL).is(Blocks.BEDROCK)) return;
		// Identity comparison works here because block states are shared canonical instances.
		// UPDATE_CLIENTS alone sends no neighbour updates while the building is half placed.
		for (Tile tile : tiles()) if (level.getBlockState(tile.pos()) != tile.state()) level.setBlock(tile.pos(), tile.state(), Block.UPDATE_CLIENTS);
		level.setBlock(SEAL, Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_CLIENTS);
	}

	/** Advances the star chart every twelve ticks, up to seven steps. */
	static void ending(ServerLevel level, int tick) {
		// The step is tick / 12 + 1, capped at 7. Tick 0 draws step 1, tick 60 step 6, and tick 72
		// and every later multiple of 12 step 7. Negative ticks and ticks between multiples do
		// nothing.
		if (tick >= 0 && (tick % 12 == 0 || tick == 72)) constellation(level, Math.min(7, tick / 12 + 1));
	}

	/** Draw the star chart as far as the given step. */
	static void constellation(ServerLevel level, int step) {
		// Only in a finished observatory.
		if (!ours(level) || !level.getBlockState(SEAL).is(Blocks.BEDROCK)) return;
		// Every stroke is rewritten from the step alone. A lower step darkens strokes that a
		// higher one lit, and step 0 leaves the whole chart dark.
		for (Stroke stroke : Drawing.CHART) {
			BlockState state = starBlock(stroke, step).defaultBlockState();
			if (level.getBlockState(stroke.pos()) != state)
				level.setBlock(stroke.pos(), state, Block.UPDATE_CLIENTS);
		}
	}

	// --- The blueprint -----------------------------------------------------------------

	private static List<Tile> blueprint() {
		// Order matters because a later write to a cell wins. The dial replaces the land floor,
		// portals replace wall cells and winch markers replace dial cells. skyPlate must follow
		// rotunda so its chains stop at the dome.
		Plan plan = new Plan();
		land(plan);
		terraces(plan);
		dialFloor(plan);
		rotunda(plan);
		portal(plan, -1);
		portal(plan, 1);
		for (int i = 0; i < POSTS.length; i++) winch(plan, i);
		skyPlate(plan);
		List<Tile> tiles = new ArrayList<>(plan.tiles.size());
		plan.tiles.forEach((pos, state) -> tiles.add(new Tile(pos, state)));
		// Plan's HashMap has no stable order, so the tiles are sorted to get the same placement
		// sequence on every run. They go by 16-block chunk column, then bottom-up. The >> floors,
		// so x = -1 and x = 0 fall in different chunks.
		tiles.sort(Comparator.comparingInt((Tile tile) -> tile.pos().getZ() >> 4)
			.thenComparingInt(tile -> tile.pos().getX() >> 4)
			.thenComparingInt(tile -> tile.pos().getY())
			.thenComparingInt(tile -> tile.pos().getZ())
			.thenComparingInt(tile -> tile.pos().getX()));
		return List.copyOf(tiles);
	}

	/** Small deterministic hash noise for varying materials. */
	private static int noise(int x, int y, int z) {
		// The unsigned shift by 16 leaves a value in 0..65535, so the n % k tests never see a
		// negative remainder.
		int h = x * 73856093 ^ y * 19349663 ^ z * 83492791;
		return (h ^ (h >>> 15)) * 0x27d4eb2d >>> 16;
	}

	/**
	 * Dividing dz by 1.075 stretches the dial along z. Radius 20.5 reaches z = 58 ± 22 on the axis
	 * but only x = ±20 across it.
	 */
	private static double radial(int x, int z) {
		// Distance from the dial centre, with the z axis slightly stretched.
		return Math.hypot(x, (z - 58) / 1.075D);
	}

	/**
	 * This is the half-width of the approach at a given z; the widest is 12, across the terraces
	 * at z 14..24.
	 */
	private static int verge(int z) {
		return z < 5 ? 8 : z < 10 ? 9 : z < 14 ? 10 : z <= 24 ? 12 : z <= 28 ? 11 : z <= 32 ? 9 : 8;
	}

	private static boolean footprint(int x, int z) {
		// This is the union of the approach strip, the dial disc and the exit pad. The loops in
		// land must cover all three: x -21..21 and z -6..84.
		return (z >= -6 && z <= 44 && Math.abs(x) <= verge(z))
			|| radial(x, z) <= 20.5D
			|| z >= 73 && z <= 84 && Math.abs(x) <= 7;
	}

	private static final int[][] CARDINAL = {{1,0},{-1,0},{0,1},{0,-1}};

	/** The island floor, with a rubble skirt and low parapet along every outer edge. */
	private static void land(Plan plan) {
		for (int z = -6; z <= 84; z++) for (int x = -21; x <= 21; x++) {
			if (!footprint(x, z)) continue;
			int n = noise(x, 64, z);
			boolean rim = false;
			// A floor cell counts as rim when any of its four neighbours lies outside the
			// footprint.
			for (int[] d : CARDINAL) if (!footprint(x + d[0], z + d[1])) { rim = true; break; }
			Block stone = n % 15 == 0 ? Blocks.CRACKED_DEEPSLATE_BRICKS : Blocks.DEEPSLATE_BRICKS;
			if (z < 40 && Math.abs(x) > 3) stone = n % 9 < 5 ? Blocks.MOSS_BLOCK : n % 9 < 7 ? Blocks.MOSSY_STONE_BRICKS : Blocks.TUFF;
			if (z < 40 && Math.abs(x) <= 3) stone = Math.abs(x) == 3 ? Blocks.POLISHED_TUFF : n % 13 < 4 ? Blocks.TUFF_BRICKS : Blocks.POLISHED_DEEPSLATE;
			plan.tile(x, 64, z, stone);
			if (rim) {
				// noise % 3 is 0..2, so the skirt is 4 to 6 deep and its bottom lies at y 58 to
				// 60.
				int depth = 4 + noise(x, 58, z) % 3;
				for (int y = 64 - depth; y <= 63; y++)
					plan.tile(x, y, z, y == 62 ? Blocks.TUFF_BRICKS : Blocks.COBBLED_DEEPSLATE);
				plan.tile(x, 64, z, Blocks.CHISELED_TUFF_BRICKS);
				plan.tile(x, 65, z, Blocks.POLISHED_DEEPSLATE);
				plan.tile(x, 66, z, Blocks.DEEPSLATE_BRICK_SLAB);
			} else if (n % 7 == 0) plan.tile(x, 63, z, Blocks.DEEPSLATE);
		}
	}

	/** Mossy terraces, lamp posts, the ledge pillar and the path inlays. */
	private static void terraces(Plan plan) {
		for (int side : new int[]{-1, 1}) {
			for (int z = 14; z <= 24; z++) for (int inset = 7; inset <= 10; inset++) {
				if (inset == 7)
					plan.stair(side * inset, 65, z, side > 0 ? Direction.EAST : Direction.WEST, Blocks.MOSSY_STONE_BRICK_STAIRS);
				else
					plan.tile(side * inset, 65, z, z % 4 == 0 ? Blocks.MOSSY_STONE_BRICKS : Blocks.MOSS_BLOCK);
			}

			for (int z : new int[]{3, 12, 27, 34}) {
				int x = side * (z == 12 ? 8 : 6);
				plan.tile(x, 65, z, Blocks.TUFF_BRICKS);
				plan.tile(x, 66, z, BRONZE);
				plan.lamp(x, 67, z, false, false);
			}
			for (int z : new int[]{16, 22}) {
				int x = side * 10;
				plan.tile(x, 66, z, Blocks.MOSSY_STONE_BRICKS);
				plan.tile(x, 67, z, Blocks.CHISELED_TUFF_BRICKS);
				plan.tile(x, 68, z, BRONZE);
				plan.lamp(x, 69, z, false, true);
			}
			for (int z : new int[]{6, 30}) {
				int x = side * 7;
				plan.tile(x, 65, z, Blocks.POLISHED_TUFF);
				plan.tile(x, 66, z, VERDIGRIS);
				plan.tile(x, 67, z, Blocks.CHISELED_DEEPSLATE);
				plan.tile(x, 68, z, COPPER);
				plan.tile(x, 69, z, Blocks.STONE_BRICK_SLAB);
			}
		}
		plan.box(8, 66, 17, 10, 66, 19, Blocks.POLISHED_TUFF);
		plan.tile(9, 67, 18, Blocks.CHISELED_DEEPSLATE);
		plan.tile(9, 68, 18, COPPER);
		plan.box(9, 69, 17, 9, 69, 20, VERDIGRIS);
		plan.tile(9, 70, 20, BRONZE);
		plan.tile(9, 70, 21, Blocks.AMETHYST_BLOCK);
		plan.tile(9, 69, 16, Blocks.TINTED_GLASS);

		for (int z : new int[]{-2, 9, 18, 28, 37, 78}) {
			plan.tile(0, 64, z, BRONZE);
			plan.tile(-1, 64, z, Blocks.CHISELED_TUFF_BRICKS);
			plan.tile(1, 64, z, Blocks.CHISELED_TUFF_BRICKS);
		}
		for (int side : new int[]{-1, 1}) {
			plan.tile(side * 4, 65, 81, Blocks.CHISELED_TUFF_BRICKS);
			plan.tile(side * 4, 66, 81, WEATHERED);
			plan.lamp(side * 4, 67, 81, false, false);
		}
	}

	/** The dial floor: copper rings, an eight-spoke rim and noise-tiled fill. */
	private static void dialFloor(Plan plan) {
		for (int z = 37; z <= 79; z++) for (int x = -19; x <= 19; x++) {
			double fromCentre = radial(x, z);
			if (fromCentre > 18.8D) continue;
			int dz = z - 58;
			int n = noise(x, 65, z);
			// Spokes are three cells wide on the axes and one wide on the diagonals where |x|
			// equals |dz|. dz is unstretched here, unlike fromCentre.
			boolean clockRim = fromCentre > 14.4D && fromCentre < 16.6D
				&& (Math.abs(x) <= 1 || Math.abs(dz) <= 1 || Math.abs(Math.abs(x) - Math.abs(dz)) == 0);
			Block block;
			// The branches are priorities: hub, three rings, spokes, outer band, axis lines, then
			// fill.
			if (fromCentre <= 1.1D) block = x == 0 && dz == 0 ? Blocks.CHISELED_TUFF_BRICKS : BRONZE;
			else if (Math.abs(fromCentre - 4.4D) < 0.36D) block = WEATHERED;
			else if (Math.abs(fromCentre - 10.5D) < 0.37D) block = BRONZE;
			else if (Math.abs(fromCentre - 15.1D) < 0.43D) block = VERDIGRIS;
			else if (clockRim) block = BRONZE;
			else if (fromCentre > 17.0D) block = n % 5 < 2 ? Blocks.POLISHED_TUFF : Blocks.TUFF_BRICKS;
			else if (x == 0 || dz == 0) { if (fromCentre < 9.7D) block = Blocks.POLISHED_TUFF; else block = n % 17 < 3 ? Blocks.POLISHED_DEEPSLATE : n % 17 == 3 ? Blocks.CRACKED_DEEPSLATE_TILES : Blocks.DEEPSLATE_TILES; }
			else block = n % 17 < 3 ? Blocks.POLISHED_DEEPSLATE : n % 17 == 3 ? Blocks.CRACKED_DEEPSLATE_TILES : Blocks.DEEPSLATE_TILES;
			plan.tile(x, 64, z, block);
		}
		// Eight sea lanterns set into the dial.
		for (int[] q : new int[][]{{0,-12},{0,12},{-12,0},{12,0},{-5,-6},{5,-6},{-5,6},{5,6}})
			plan.tile(q[0], 64, 58 + q[1], Blocks.SEA_LANTERN);
	}

	/** Angular distance to the nearest boundary between the given number of equal slices. */
	private static double piDistance(double angle, int slices) {
		// IEEEremainder maps the angle into plus or minus half a slice, so the result is 0 on a
		// boundary and at most π / slices. For 12 slices that is about 0.26. Callers multiply by
		// the radius to get roughly blocks of arc.
		return Math.abs(Math.IEEEremainder(angle, Math.PI * 2.0D / slices));
	}

	/** The rotunda wall, its dome, and twelve hanging lamp brackets. */
	private static void rotunda(Plan plan) {
		for (int z = 35; z <= 81; z++) for (int x = -21; x <= 21; x++) {
			double horizontal = radial(x, z);
			// This uses the same stretched dz as radial, so angles follow the oval rather than a
			// circle. atan2 returns -π..π.
			double ellipse = Math.atan2((z - 58) / 1.075D, x);

			// Wall ring with pilasters, copper bands and window glass; doorways are left open.
			if (horizontal >= 18.35D && horizontal <= 20.15D) for (int y = 65; y <= 75; y++) {
				// Only the two ends of the z axis are opened, where the portals stand at z 38 and
				// 78. Integer division steps the opening: its top is y 72 at x = 0, 71 at |x| 1 to
				// 2 and 70 at |x| 3 to 4.
				boolean doorway = Math.abs(x) <= 4 && Math.abs(z - 58) > 16;
				if (doorway && y <= 70 + (4 - Math.abs(x)) / 2) continue;
				int n = noise(x, y, z);
				// Pilasters are cells within 1.15 blocks of arc of one of the twelve boundaries.
				// Window glass needs more than 2.0, which leaves plain wall between them.
				boolean spike = piDistance(ellipse, 12) * horizontal < 1.15D;
				boolean mezzanine = y >= 68 && y <= 72 && !spike
					&& piDistance(ellipse, 12) * horizontal > 2.0D;
				Block block;
				if (y == 65 || y == 74) block = spike ? COPPER : BRONZE;
				else if (y == 67 || y == 73) block = spike ? VERDIGRIS : Blocks.POLISHED_TUFF;
				else if (mezzanine)
					block = y == 72 ? Blocks.STAINED_GLASS.cyan() : Blocks.STAINED_GLASS.lightBlue();
				else if (spike) block = y == 70 ? WEATHERED : Blocks.CHISELED_TUFF_BRICKS;
				else block = n % 11 == 0 ? Blocks.CRACKED_DEEPSLATE_BRICKS : Blocks.DEEPSLATE_BRICKS;
				plan.tile(x, y, z, block);
			}

			// Dome shell, with a jagged opening cut out of one side.
			for (int y = 76; y <= 89; y++) {
				double a = y - 76;
				// The dome is a quarter ellipse with a vertical semi-axis of 15. The inner limit
				// uses the radius of the layer above, minus 0.82, so stacked layers overlap
				// without gaps. At y 89 the shell spans about 6.2 to 10.2 and nothing is placed
				// higher, which leaves an opening at the top.
				double outer = 19.65D * Math.sqrt(Math.max(0.0D, 1.0D - (a * a) / 225.0D));
				double b = a + 1.0D;
				double inner = 19.65D * Math.sqrt(Math.max(0.0D, 1.0D - (b * b) / 225.0D)) - 0.82D;
				if (horizontal > outer + 0.4D || horizontal < inner) continue;
				// The cut lies on the +x, -z side, at angles -0.94 to -0.36 rad. It starts between
				// y 84 and 88, its edge made jagged by the sine, and spine ribs are kept through
				// it.
				boolean skyline = ellipse > -0.94D && ellipse < -0.36D
					&& y >= 86 + (int)Math.floor(2.0D * Math.sin(ellipse * 17.0D));
				// Clamping the radius at 7 keeps ribs from widening near the top, where a small
				// radius would let wider angles count as spine.
				boolean spine = piDistance(ellipse, 12) * Math.max(7.0D, horizontal) < 0.65D;
				boolean ribBand = y == 76 || y == 81 || y == 86 || y == 89;
				if (skyline && !spine) continue;
				int n = noise(x, y, z);
				Block block;
				if (spine) block = y % 5 == 1 ? WEATHERED : BRONZE;
				else if (ribBand) block = y == 81 || y == 89 ? BRONZE : VERDIGRIS;
				else if (y > 78 && piDistance(ellipse, 12) * horizontal > 1.8D && piDistance(ellipse, 12) * horizontal < 3.2D) block = Blocks.STAINED_GLASS.lightBlue();
				else block = n % 14 < 3 ? WEATHERED : n % 14 == 3 ? Blocks.POLISHED_DEEPSLATE : VERDIGRIS;
				plan.tile(x, y, z, block);
			}
		}

		// Lamp brackets at twelve angles, skipped where they would block the doorways.
		for (int k = 0; k < 12; k++) {
			double a = Math.PI * k / 6.0D;
			int px = (int)Math.round(17.7D * Math.cos(a)), pz = 58 + (int)Math.round(19.1D * Math.sin(a));
			// Only k = 3 and k = 9 round to |px| < 5, over the doorways, so ten brackets and ten
			// merlons are built.
			if (Math.abs(px) < 5) continue;
			plan.tile(px, 75, pz, BRONZE);
			plan.tile(px, 74, pz, Blocks.CHISELED_DEEPSLATE);
			plan.tile(px, 73, pz, COPPER);
			plan.tile(px, 72, pz, Blocks.IRON_CHAIN);
			plan.lamp(px, 71, pz, true, (k & 1) == 1);
			// Merlons on the outer rim.
			int mx = (int)Math.round(19.6D * Math.cos(a)), mz = 58 + (int)Math.round(21.0D * Math.sin(a));
			plan.tile(mx, 76, mz, COPPER);
			plan.tile(mx, 77, mz, Blocks.STONE_BRICK_SLAB);
		}
	}

	/** A portal arch in the rotunda wall, with a lamp on each side. */
	private static void portal(Plan plan, int side) {
		// Side -1 puts the portal at z 38 and side 1 at z 78, and the flanking lamps sit one block
		// further out. This runs after rotunda, so its cells replace wall cells.
		int z = 58 + side * 20;
		for (int s : new int[]{-1, 1}) {
			int x = s * 5;
			plan.box(x, 65, z - 1, x, 72, z + 1, Blocks.POLISHED_TUFF);
			plan.box(x, 65, z, x, 66, z, Blocks.CHISELED_TUFF_BRICKS);
			plan.tile(x, 70, z, WEATHERED);
			plan.tile(x, 72, z, COPPER);
			plan.tile(4 * s, 72, z, BRONZE);
			plan.tile(3 * s, 73, z, BRONZE);
			plan.tile(2 * s, 74, z, COPPER);
			plan.tile(6 * s, 68, z + side, BRONZE);
			plan.lamp(6 * s, 69, z + side, false, false);
			plan.box(x, 75, z, x, 76, z, VERDIGRIS);
		}
		plan.box(-1, 74, z, 1, 74, z, BRONZE);
		plan.tile(0, 74, z, Blocks.SEA_LANTERN);
	}

	/** A winch column beside a post: wool drum, chain counterweight, copper marker under the post. */
	private static void winch(Plan plan, int index) {
		Vec3 post = POSTS[index];
		int dx = Integer.signum((int)Math.round(post.x - ORBEL.x));
		int dz = Integer.signum((int)Math.round(post.z - ORBEL.z));
		// Two blocks beyond the post, away from Orbel.
		int px = (int)Math.floor(post.x) + 2 * dx, pz = (int)Math.floor(post.z) + 2 * dz;
		// For example, the post at ORBEL + (8, 0, 7) is (8.5, 65.5), so dx = dz = 1. Its drum
		// stands at (10, 67) and its counterweight at (11, 68).
		plan.tile(px, 65, pz, Blocks.CHISELED_TUFF_BRICKS);
		plan.tile(px, 66, pz, BRONZE);
		plan.tile(px, 67, pz, Blocks.WOOL.blue());
		plan.tile(px, 68, pz, Blocks.WOOL.cyan());
		plan.tile(px, 69, pz, BRONZE);
		plan.tile(px, 70, pz, Blocks.CHISELED_DEEPSLATE);
		plan.tile(px, 71, pz, Blocks.SEA_LANTERN);
		plan.tile(px, 72, pz, VERDIGRIS);
		plan.tile(px, 73, pz, Blocks.DEEPSLATE_BRICK_SLAB);
		int cx = px + dx, cz = pz + dz;
		plan.tile(cx, 65, cz, Blocks.POLISHED_TUFF);
		plan.tile(cx, 66, cz, Blocks.CHISELED_DEEPSLATE);
		plan.tile(cx, 71, cz, BRONZE);
		plan.tile(cx, 70, cz, Blocks.IRON_CHAIN);
		plan.tile(cx, 69, cz, Blocks.IRON_CHAIN);
		plan.tile(cx, 68, cz, Blocks.WOOL.purple());
		// Only the four diagonal posts have dz != 0, and they get two extra cells at (cx, pz).
		if (dz != 0) {
			plan.tile(cx, 71, pz, WEATHERED);
			plan.tile(cx, 65, pz, Blocks.TUFF_BRICKS);
		}
		// This runs after dialFloor, so the copper marker replaces the dial cell under the post.
		plan.tile((int)Math.floor(post.x), 64, (int)Math.floor(post.z), COPPER);
	}

	// --- The constellation (the ending) ------------------------------------------------

	/** Crown plate height at a given z: it rises one block for every two blocks toward -Z. */
	private static int plateY(int z) {
		// floorDiv rounds toward negative, so z 63 and 64 give 85, z 62 gives 86 and z 75 gives
		// 79.
		return 85 - Math.floorDiv(z - 63, 2);
	}

	/** Star positions on the crown plate as {x, z}, in drawing order. */
	private static final int[][] STARS = {{-8,71},{-6,67},{-3,68},{0,72},{4,70},{5,66},{9,65}};

	private record Stroke(BlockPos pos, int phase, boolean node) {}

	private static List<Stroke> makeChart() {
		Map<BlockPos, Stroke> lines = new LinkedHashMap<>();
		// The segment from star i - 1 to star i takes phase i + 1, the same as star i, so it
		// lights together with its end star. Step 1 lights only the first star.
		for (int i = 1; i < STARS.length; i++) {
			int[] a = STARS[i - 1], b = STARS[i];
			int dx = b[0] - a[0], dz = b[1] - a[1];
			int steps = Math.max(Math.abs(dx), Math.abs(dz));
			// Endpoints are skipped because they are nodes. The cells come from rounding along the
			// longer axis: (-8,71) to (-6,67) gives (-7,70), (-7,69) and (-6,68).
			for (int s = 1; s < steps; s++) {
				int x = a[0] + (int)Math.round(dx * s / (double)steps);
				int z = a[1] + (int)Math.round(dz * s / (double)steps);
				BlockPos pos = new BlockPos(x, plateY(z), z);
				// Where segments share a cell, the earlier segment keeps it, so that cell lights
				// at the earlier phase.
				lines.putIfAbsent(pos, new Stroke(pos, i + 1, false));
			}
		}
		// Nodes last, so they replace any stroke at the same spot.
		for (int i = 0; i < STARS.length; i++) {
			BlockPos pos = new BlockPos(STARS[i][0], plateY(STARS[i][1]), STARS[i][1]);
			lines.put(pos, new Stroke(pos, i + 1, true));
		}
		// LinkedHashMap keeps insertion order, so the chart order is the same on every run.
		return List.copyOf(lines.values());
	}

	/** Dark until the stroke's step arrives; then nodes become sea lanterns and strokes calcite. */
	private static Block starBlock(Stroke stroke, int step) {
		if (stroke.node()) return step >= stroke.phase() ? Blocks.SEA_LANTERN : Blocks.CHISELED_DEEPSLATE;
		return step >= stroke.phase() ? Blocks.CALCITE : Blocks.POLISHED_DEEPSLATE;
	}

	/** The crown plate: a tilted oval hung on chains, with the star chart laid into it. */
	private static void skyPlate(Plan plan) {
		for (int z = 62; z <= 75; z++) for (int x = -12; x <= 12; x++) {
			// The oval is centred on z 68.5 with half-axes of 11.8 in x and 6.7 in z, and the loop
			// bounds just contain it.
			double r = Math.pow(x / 11.8D, 2) + Math.pow((z - 68.5D) / 6.7D, 2);
			if (r > 1.0D) continue;
			int y = plateY(z);
			plan.tile(x, y, z, r > 0.8D ? WEATHERED : Blocks.DEEPSLATE_TILES);
			if (r > 0.8D && Math.floorMod(x + z, 8) == 0) plan.tile(x, y, z, BRONZE);
		}
		// Four chains from the plate up until they meet another block or y=87.
		for (int[] r : new int[][]{{-10,67},{10,67},{0,74},{0,63}}) {
			int x = r[0], z = r[1];
			// The stop test reads blocks already planned, so chains end under the dome only
			// because rotunda ran first.
			for (int y = plateY(z) + 1; y <= 87 && !plan.tiles.containsKey(new BlockPos(x, y, z)); y++)
				plan.tile(x, y, z, Blocks.IRON_CHAIN);
		}
		// The chart starts dark.
		for (Stroke line : Drawing.CHART) plan.tiles.put(line.pos(), starBlock(line, 0).defaultBlockState());
	}

	// --- The blueprint accumulator --------------------------------------------------------

	/** One fixed cell of the finished building, fully determined before anything is touched. */
	record Tile(BlockPos pos, BlockState state) {}

	/** The builders write into this; a later write to a cell replaces the earlier one. */
	private static final class Plan {
		final Map<BlockPos, BlockState> tiles = new HashMap<>();
		void tile(int x, int y, int z, Block block) { state(x, y, z, block.defaultBlockState()); }
		void state(int x, int y, int z, BlockState state) { tiles.put(new BlockPos(x, y, z), state); }
		void box(int x1, int y1, int z1, int x2, int y2, int z2, Block block) {
			for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) for (int x = x1; x <= x2; x++) tile(x, y, z, block);
		}
		void stair(int x, int y, int z, Direction facing, Block block) {
			state(x, y, z, block.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing));
		}
		void lamp(int x, int y, int z, boolean hanging, boolean soul) {
			state(x, y, z, (soul ? Blocks.SOUL_LANTERN : Blocks.LANTERN).defaultBlockState()
				.setValue(BlockStateProperties.HANGING, hanging));
		}
	}

	// Materials: waxed cut copper, so it never weathers further.
	private static final Block COPPER = Blocks.CUT_COPPER.waxed().unaffected();
	private static final Block WEATHERED = Blocks.CUT_COPPER.waxed().weathered();
	private static final Block VERDIGRIS = Blocks.CUT_COPPER.waxed().oxidized();
	private static final Block BRONZE = Blocks.CUT_COPPER.waxed().exposed();
	private WelveniaObservatoryLayout() {}
}
