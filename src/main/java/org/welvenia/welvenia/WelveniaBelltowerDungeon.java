/*
 * Builds a five-level stone belltower with a graveyard path in front of a player, then runs its
 * encounter from player ticks. generateForPlayer checks the terrain, builds the structure in a
 * fixed order and registers a Site in SITES; restoreNatural registers a Site for an existing
 * marker-bound tower without building anything. tickFromPlayer runs at most once per level game
 * tick and, for each tracked site, syncs marker state, runs tickSite and saves flags back to the
 * marker. Seals count as intact while their core is crying obsidian, and each intact seal adds one
 * wraith to the boss fight. The boss death turns the crying-obsidian anchor under the center into
 * obsidian, and tickSite reads that as one part of its completion check.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A block-by-block graveyard belltower dungeon. Four optional curse seals on the
 * lower floors reduce the extra wraiths that join the belfry boss fight.
 */
public final class WelveniaBelltowerDungeon {
	/**
	 * Blocks ahead of the player, along the snapped cardinal direction, where the tower center is
	 * placed.
	 */
	private static final int TEST_DISTANCE = 82;
	/**
	 * The shell's walls sit at offsets -14 and 14 on both axes, so the tower footprint is 29 by 29
	 * blocks.
	 */
	private static final int TOWER_HALF = 14;
	private static final int INTERIOR_HALF = TOWER_HALF - 1;
	/**
	 * Shell walls run from y 0 to 42 relative to the center; floorForPlayer treats anything above
	 * this as outside the tower.
	 */
	private static final int TOWER_HEIGHT = 42;
	/**
	 * Floor slab heights relative to the center, spaced 8 apart so that floorForPlayer can divide
	 * the relative height by 8; index 4 is the belfry.
	 */
	private static final int[] FLOOR_Y = {0, 8, 16, 24, 32};

	/**
	 * Persistent-data keys; the boss flag and the three center coordinates are written by
	 * spawnDungeonBoss and read back in onWraithDeath.
	 */
	private static final String KEY_DUNGEON_MOB = "welvenia_belltower_dungeon_mob";
	private static final String KEY_DUNGEON_BOSS = "welvenia_belltower_dungeon_boss";
	private static final String KEY_DUNGEON_X = "welvenia_belltower_dungeon_x";
	private static final String KEY_DUNGEON_Y = "welvenia_belltower_dungeon_y";
	private static final String KEY_DUNGEON_Z = "welvenia_belltower_dungeon_z";

	/**
	 * Tracked sites per level, both player-built and marker-restored.
	 */
	private static final Map<ServerLevel, List<Site>> SITES = new HashMap<>();
	/**
	 * The last game tick processed per level, so several players calling tickFromPlayer in the
	 * same tick run the site logic only once.
	 */
	private static final Map<ServerLevel, Long> LAST_LEVEL_TICK = new HashMap<>();

	private WelveniaBelltowerDungeon() {
	}

	public static void generateForPlayer(ServerPlayer player) {
		ServerLevel level = player.level();
		// Refuses to build within 130 blocks of an unfinished site and reports that site's center
		// instead.
		Site active = nearestActiveSite(level, player.position(), 130.0D);
		if (active != null) {
			player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("이미 근처에 '버려진 종탑' 던전이 있습니다. 좌표: "
					+ active.center.getX() + ", " + active.center.getY() + ", " + active.center.getZ())
					.withStyle(ChatFormatting.YELLOW)));
			return;
		}

		// The direction is snapped to an axis so that at() maps local offsets onto whole blocks
		// with no skew.
		Vec3 forward = cardinalForward(player.getLookAngle());
		Vec3 raw = player.position().add(forward.scale(TEST_DISTANCE));
		int x = Mth.floor(raw.x);
		int z = Mth.floor(raw.z);
		// Integer.MIN_VALUE is the no-ground sentinel from naturalGroundY, for fluid or no
		// recognised ground within 50 blocks.
		int y = naturalGroundY(level, x, z);
		if (y == Integer.MIN_VALUE) {
			player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("종탑을 세울 수 있는 마른 지형을 찾지 못했습니다.").withStyle(ChatFormatting.RED)));
			return;
		}
		BlockPos base = new BlockPos(x, y, z);
		// The center ground height alone is not enough; 25 probes around the footprint must also
		// sit within 8 blocks of it.
		if (!isSafeTerrain(level, base, forward)) {
			player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("지형 경사가 너무 크거나 물이 있습니다. 조금 더 평평한 곳에서 다시 시도하세요.").withStyle(ChatFormatting.RED)));
			return;
		}

		Site site = new Site(base, forward);
		// The random source is seeded from the world seed and the base position, so the same spot
		// in the same world always gets the same cracks, rubble and headstones.
		RandomSource random = RandomSource.create(level.getSeed() ^ base.asLong() ^ 0x42454c4c544f5745L);

		terraform(level, site, random);
		// Set after terraform, because the foundation layers at y -3 to -1 cover this position and
		// would overwrite an anchor placed earlier.
		level.setBlock(anchor(base), Blocks.CRYING_OBSIDIAN.defaultBlockState(), 3);
		// Build order matters: buildEntry runs after buildTowerShell and cuts its doorway through
		// the ground-floor window bars, and buildVerticalStairs clears stairwell holes in slabs
		// that buildInteriorFloors has already laid.
		buildGraveyardApproach(level, site, random);
		buildTowerShell(level, site, random);
		buildInteriorFloors(level, site, random);
		buildVerticalStairs(level, site);
		buildEntry(level, site);
		buildFloorDetails(level, site, random);
		buildCurseSeals(level, site);
		buildBelfry(level, site, random);

		// The site is registered only after every block is placed, so tickFromPlayer never sees a
		// half-built tower.
		SITES.computeIfAbsent(level, ignored -> new ArrayList<>()).add(site);

		player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("DUNGEON | 버려진 종탑")
				.withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD)));
		player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("종탑 내부의 저주 봉인 4개를 끊으면 꼭대기 보스전의 추가 망령을 줄일 수 있습니다.")
				.withStyle(ChatFormatting.AQUA)));
		player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("봉인은 필수가 아닙니다. 서둘러 꼭대기로 올라갈수록 종탑의 저주가 더 많이 남습니다.")
				.withStyle(ChatFormatting.GRAY)));
		player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("입구 좌표: " + posText(site.entrancePos()) + "  |  종실: " + posText(site.bossPos()))
				.withStyle(ChatFormatting.DARK_GRAY)));
	}

	public static void tickFromPlayer(ServerPlayer player) {
		ServerLevel level = player.level();
		long tick = level.getGameTime();
		Long last = LAST_LEVEL_TICK.get(level);
		// A repeated call in the same tick, such as from a second player, returns here.
		if (last != null && last == tick) {
			return;
		}
		LAST_LEVEL_TICK.put(level, tick);

		List<Site> sites = SITES.get(level);
		if (sites == null || sites.isEmpty()) {
			return;
		}
		Iterator<Site> iterator = sites.iterator();
		while (iterator.hasNext()) {
			Site site = iterator.next();
			// Dormant marker-bound sites are dropped from tracking; the marker keeps their saved
			// state.
			if (WelveniaNaturalDungeons.dormant(level, site.naturalMarker)) {
				iterator.remove();
				continue;
			}
			if (WelveniaNaturalDungeons.completed(site.naturalMarker)) {
				site.completed = true;
			}
			// When the marker reports the bound boss as missing, the spawn flags are reset so
			// tickSite can spawn it again once a player reaches the belfry.
			if (site.bossSpawned && WelveniaNaturalDungeons.retryMissingBoss(level, site.naturalMarker, site.bossPos())) {
				site.bossSpawned = false;
				site.bossUuid = null;
			}
			tickSite(level, site);
			// Saving after tickSite writes any boss spawn or wave flags set during this tick to
			// the marker.
			WelveniaNaturalDungeons.save(site.naturalMarker, site.bossSpawned, site.completed, site.floorWaveSpawned);
			// A finished site is dropped only after 6000 ticks have passed since completedGameTime
			// and no player is within 110 blocks.
			if (site.completed && level.getGameTime() - site.completedGameTime > 6000L
					&& nearestPlayer(level, centerVec(site.center), 110.0D) == null) {
				iterator.remove();
			}
		}
		if (sites.isEmpty()) {
			SITES.remove(level);
		}
	}

	/**
	 * Called for every wraith death; only bosses tagged by spawnDungeonBoss get past the first
	 * check, so the coordinate defaults of 0 are not used for tagged bosses.
	 */
	public static void onWraithDeath(LivingEntity dead, ServerPlayer killer) {
		if (!dead.getPersistentData().getBooleanOr(KEY_DUNGEON_BOSS, false)) {
			return;
		}
		if (!(dead.level() instanceof ServerLevel level)) {
			return;
		}
		BlockPos center = new BlockPos(
				dead.getPersistentData().getIntOr(KEY_DUNGEON_X, 0),
				dead.getPersistentData().getIntOr(KEY_DUNGEON_Y, 0),
				dead.getPersistentData().getIntOr(KEY_DUNGEON_Z, 0));
		BlockPos anchor = anchor(center);
		// Turning the anchor into obsidian records the kill in the world itself, which tickSite
		// checks even when the site list has no matching entry.
		if (level.getBlockState(anchor).is(Blocks.CRYING_OBSIDIAN)) {
			level.setBlock(anchor, Blocks.OBSIDIAN.defaultBlockState(), 3);
		}
		List<Site> sites = SITES.get(level);
		if (sites != null) {
			for (Site site : sites) {
				if (site.center.equals(center)) {
					site.completed = true;
					site.completedGameTime = level.getGameTime();
					break;
				}
			}
		}
		killer.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("던전 완료 | 버려진 종탑")
				.withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)));
		killer.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("마지막 종소리가 끊기고 종탑 전체가 고요해졌다.")
				.withStyle(ChatFormatting.GRAY)));
	}

	private static void tickSite(ServerLevel level, Site site) {
		if (site.completed) {
			return;
		}

		// Each broken seal removes one extra wraith from the boss fight.
		int remaining = countRemainingSeals(level, site);
		// lastRemainingSeals starts at 4 and only ever decreases, so a core that is placed back
		// never raises the count or repeats a message.
		if (remaining < site.lastRemainingSeals) {
			site.lastRemainingSeals = remaining;
			for (ServerPlayer p : playersNear(level, centerVec(site.center), 70.0D)) {
				p.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("저주 봉인 파괴!  남은 봉인 " + remaining + "/4")
						.withStyle(remaining == 0 ? ChatFormatting.GREEN : ChatFormatting.AQUA)));
			}
			// Pitch rises with each broken seal: 3 left gives 0.62 + 0.07 = 0.69, and 0 left gives
			// 0.90.
			level.playSound(null, site.center, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE,
					1.05F, 0.62F + (4 - remaining) * 0.07F);
			level.sendParticles(ParticleTypes.SOUL, site.center.getX() + 0.5D, site.center.getY() + 20.0D, site.center.getZ() + 0.5D,
					24, 4.0D, 9.0D, 4.0D, 0.035D);
			if (remaining == 0) {
				for (ServerPlayer p : playersNear(level, centerVec(site.center), 70.0D)) {
					p.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("종탑의 저주가 약해졌다 — 꼭대기의 추가 망령이 사라집니다.").withStyle(ChatFormatting.GREEN)));
				}
			}
		}

		// Each floor is announced and gets a wave only the first time any player reaches it; floor
		// 4 is announced but has no wave, since floorWaveSpawned covers floors 0 to 3.
		for (ServerPlayer player : level.players()) {
			int floor = floorForPlayer(site, player);
			if (floor < 0) {
				continue;
			}
			if (!site.floorAnnounced[floor]) {
				site.floorAnnounced[floor] = true;
				announceFloor(player, floor);
			}
			if (floor < 4 && !site.floorWaveSpawned[floor]) {
				site.floorWaveSpawned[floor] = true;
				spawnFloorWave(level, site, floor, player);
			}
		}

		if (!site.bossSpawned) {
			// The 12.5-block sphere around the boss spot at y+33 reaches down to about y+20.5, so
			// the height check stops players on the floors below from starting the fight.
			ServerPlayer boss = nearestPlayer(level, bottomCenterVec(site.bossPos()), 12.5D);
			if (boss != null && boss.getY() >= site.center.getY() + 31.0D) {
				spawnDungeonBoss(level, site, boss, remaining);
			}
		} else if (site.bossUuid != null) {
			// Looks for the bound boss by UUID within 40 blocks of its spawn point.
			boolean alive = !level.getEntitiesOfClass(WelveniaBellWraithEntity.class,
					new AABB(site.bossPos()).inflate(40.0D),
					wraith -> wraith.isAlive() && wraith.getUUID().equals(site.bossUuid)).isEmpty();
			// The boss is gone and its recall anchor has already been consumed.
			if (!alive && level.getBlockState(anchor(site.center)).is(Blocks.OBSIDIAN)) {
				site.completed = true;
				site.completedGameTime = level.getGameTime();
			}
		}
	}

	private static void spawnDungeonBoss(ServerLevel level, Site site, ServerPlayer trigger, int remainingSeals) {
		// The flag is set before spawning, so this tick cannot spawn the boss a second time.
		site.bossSpawned = true;
		WelveniaBellWraithEntity wraith = WelveniaBellWraithBoss.spawnAt(trigger, bottomCenterVec(site.bossPos()));
		site.bossUuid = wraith.getUUID();
		WelveniaNaturalDungeons.bindBoss(site.naturalMarker, wraith);
		// Tag the boss so its death can be traced back to this site.
		wraith.getPersistentData().putBoolean(KEY_DUNGEON_BOSS, true);
		wraith.getPersistentData().putInt(KEY_DUNGEON_X, site.center.getX());
		wraith.getPersistentData().putInt(KEY_DUNGEON_Y, site.center.getY());
		wraith.getPersistentData().putInt(KEY_DUNGEON_Z, site.center.getZ());
		// One extra wraith joins for each intact seal.
		if (remainingSeals > 0) {
			trigger.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("남은 저주 봉인 " + remainingSeals + "개 — 망령들이 종지기의 부름에 응답합니다.")
					.withStyle(remainingSeals >= 3 ? ChatFormatting.RED : ChatFormatting.YELLOW)));
			for (int i = 0; i < remainingSeals; i++) {
				// Adds are spaced evenly on a 6.5-block circle, with a 0.55 radian offset; with 4
				// seals the angles are 0.55, 2.12, 3.69 and 5.26.
				double angle = Math.PI * 2.0D * i / Math.max(1, remainingSeals) + 0.55D;
				double radius = 6.5D;
				Vec3 pos = bottomCenterVec(site.bossPos()).add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
				// The last add gets variant 4 when 3 or more seals remain and the rest get variant
				// 2; with 3 seals the variants are 2, 2, 4.
				WelveniaVillageWraithEntity add = spawnOrdinaryWraith(level, pos, i == remainingSeals - 1 && remainingSeals >= 3 ? 4 : 2);
				add.setTarget(trigger);
			}
		} else {
			trigger.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("모든 저주 봉인 해제 — 종탑의 망령은 홀로 싸웁니다.").withStyle(ChatFormatting.GREEN)));
		}
	}

	private static void announceFloor(ServerPlayer player, int floor) {
		String title = switch (floor) {
			case 0 -> "1층 | 폐허 예배당";
			case 1 -> "2층 | 부서진 종 장치실";
			case 2 -> "3층 | 생전의 기억 회랑";
			case 3 -> "4층 | 봉인의 층";
			// Any floor index above 3 gets the belfry title.
			default -> "5층 | 종실 — 종탑의 망령";
		};
		player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(title).withStyle(floor == 4 ? ChatFormatting.AQUA : ChatFormatting.DARK_AQUA)));
	}

	private static void spawnFloorWave(ServerLevel level, Site site, int floor, ServerPlayer trigger) {
		// Wave sizes are 3, 3, 4 and 4 for floors 0 to 3.
		int count = switch (floor) {
			case 0 -> 3;
			case 1 -> 3;
			case 2 -> 4;
			default -> 4;
		};
		// One above the slab so that wraiths stand on the floor.
		int y = FLOOR_Y[floor] + 1;
		// Every point has a largest offset of 7 or more, so it lies on the floor ring and not over
		// the open central shaft.
		int[][] points = {{-8, 6}, {8, 6}, {-7, -7}, {7, -7}, {0, 9}, {0, -9}};
		for (int i = 0; i < count; i++) {
			// The start index shifts with the floor; floor 2 with 4 wraiths uses points 2, 3, 4
			// and 5.
			int[] point = points[(i + floor) % points.length];
			// The last wraith on floor 2 is variant 3 and the last on floor 3 is variant 4; the
			// others cycle 0, 1, 2.
			int variant = floor == 2 && i == count - 1 ? 3 : floor == 3 && i == count - 1 ? 4 : i % 3;
			WelveniaVillageWraithEntity wraith = spawnOrdinaryWraith(level, bottomCenterVec(site.at(point[0], point[1], y)), variant);
			wraith.setTarget(trigger);
		}
		level.playSound(null, site.at(0, 0, y), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 0.82F, 0.72F + floor * 0.08F);
	}

	private static WelveniaVillageWraithEntity spawnOrdinaryWraith(ServerLevel level, Vec3 pos, int variant) {
		WelveniaVillageWraithEntity wraith = new WelveniaVillageWraithEntity(Welvenia.VILLAGE_WRAITH_ENTITY.get(), level);
		wraith.setPos(pos.x, pos.y, pos.z);
		wraith.setWraithVariant(variant);
		// Persistence keeps the wraith from despawning when players move away.
		wraith.setPersistenceRequired();
		wraith.getPersistentData().putBoolean(KEY_DUNGEON_MOB, true);
		level.addFreshEntity(wraith);
		return wraith;
	}

	/**
	 * Flattens the site: every column in a 37-wide strip from 36 blocks in front of the center to
	 * 18 behind it is filled with cobblestone from natural ground up to the center height, then
	 * cleared above.
	 */
	private static void terraform(ServerLevel level, Site site, RandomSource random) {
		for (int local = -18; local <= 18; local++) {
			for (int forward = -36; forward <= 18; forward++) {
				int x = site.at(local, forward, 0).getX();
				int z = site.at(local, forward, 0).getZ();
				int naturalY = naturalGroundY(level, x, z);
				// Columns over fluid or with no recognised ground are left as they are.
				if (naturalY == Integer.MIN_VALUE) {
					continue;
				}
				for (int y = naturalY; y <= site.center.getY(); y++) {
					level.setBlock(new BlockPos(x, y, z), Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
				}
				// The tower area (forward -18 and up) is cleared 47 blocks high for the shell and
				// corner pillars, while the graveyard strip needs only 8.
				int top = forward >= -18 ? TOWER_HEIGHT + 5 : 8;
				for (int y = site.center.getY() + 1; y <= site.center.getY() + top; y++) {
					BlockPos pos = new BlockPos(x, y, z);
					if (!level.getBlockState(pos).isAir()) {
						level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
					}
				}
			}
		}
		// A three-layer stone-brick foundation, one block in five cobblestone, which also contains
		// the anchor position at y -3.
		for (int local = -TOWER_HALF; local <= TOWER_HALF; local++) {
			for (int forward = -TOWER_HALF; forward <= TOWER_HALF; forward++) {
				for (int y = -3; y <= -1; y++) {
					Block base = random.nextInt(5) == 0 ? Blocks.COBBLESTONE : Blocks.STONE_BRICKS;
					set(level, site.at(local, forward, y), base);
				}
			}
		}
	}

	private static void buildGraveyardApproach(ServerLevel level, Site site, RandomSource random) {
		for (int forward = -34; forward <= -15; forward++) {
			// The path is 5 wide for its first 8 rows (forward -34 to -23) and 7 wide nearer the
			// door.
			int width = forward < -22 ? 2 : 3;
			for (int local = -width; local <= width; local++) {
				BlockPos pos = site.at(local, forward, -1);
				set(level, pos, Blocks.COBBLESTONE);
				if (random.nextInt(5) == 0) {
					set(level, site.at(local, forward, 0), Blocks.GRAVEL);
				} else {
					set(level, site.at(local, forward, 0), Blocks.COBBLESTONE);
				}
			}
		}
		// Rows at forward -32, -28, -24 and -20 make 8 headstones, each 6 to 9 blocks to the side
		// of the path.
		for (int forward = -32; forward <= -18; forward += 4) {
			for (int side : new int[]{-1, 1}) {
				BlockPos headstone = site.at(side * (6 + random.nextInt(4)), forward, 1);
				set(level, headstone, Blocks.STONE_BRICKS);
				if (random.nextBoolean()) {
					set(level, headstone.above(), Blocks.IRON_BARS);
				}
				if (random.nextInt(3) == 0) {
					set(level, headstone.offset(side, 0, 1), Blocks.COBWEB);
				}
			}
		}
		for (int forward : new int[]{-31, -25, -19}) {
			set(level, site.at(-4, forward, 1), Blocks.TORCH);
			set(level, site.at(4, forward, 1), Blocks.TORCH);
		}
	}

	private static void buildTowerShell(ServerLevel level, Site site, RandomSource random) {
		for (int y = 0; y <= TOWER_HEIGHT; y++) {
			for (int local = -TOWER_HALF; local <= TOWER_HALF; local++) {
				for (int forward = -TOWER_HALF; forward <= TOWER_HALF; forward++) {
					// Only the outer ring is placed, with about one block in seven cracked; the
					// inside is filled by the floor builders.
					boolean edge = Math.abs(local) == TOWER_HALF || Math.abs(forward) == TOWER_HALF;
					if (!edge) {
						continue;
					}
					Block block = random.nextInt(7) == 0 ? Blocks.CRACKED_STONE_BRICKS : Blocks.STONE_BRICKS;
					set(level, site.at(local, forward, y), block);
				}
			}
		}
		// Each of the 5 levels gets a window 3 wide and 4 tall in the middle of every wall, from
		// floor+2 to floor+5.
		for (int floor = 0; floor < 5; floor++) {
			int bottom = FLOOR_Y[floor] + 2;
			for (int y = bottom; y <= bottom + 3; y++) {
				for (int stone = -1; stone <= 1; stone++) {
					set(level, site.at(stone, -TOWER_HALF, y), Blocks.IRON_BARS);
					set(level, site.at(stone, TOWER_HALF, y), Blocks.IRON_BARS);
					set(level, site.at(-TOWER_HALF, stone, y), Blocks.IRON_BARS);
					set(level, site.at(TOWER_HALF, stone, y), Blocks.IRON_BARS);
				}
			}
		}
		// Four-high pillars rise above the wall top at the inner corners, offsets 13 in both axes.
		for (int[] c : new int[][]{{-TOWER_HALF + 1, -TOWER_HALF + 1}, {TOWER_HALF - 1, -TOWER_HALF + 1}, {-TOWER_HALF + 1, TOWER_HALF - 1}, {TOWER_HALF - 1, TOWER_HALF - 1}}) {
			for (int y = TOWER_HEIGHT + 1; y <= TOWER_HEIGHT + 4; y++) {
				set(level, site.at(c[0], c[1], y), Blocks.STONE_BRICKS);
			}
		}
	}

	private static void buildInteriorFloors(ServerLevel level, Site site, RandomSource random) {
		for (int floor = 0; floor < 4; floor++) {
			int y = FLOOR_Y[floor];
			for (int local = -INTERIOR_HALF; local <= INTERIOR_HALF; local++) {
				for (int forward = -INTERIOR_HALF; forward <= INTERIOR_HALF; forward++) {
					// Floors 0 to 3 leave a 13 by 13 hole (offsets -6 to 6) open as a central
					// shaft; only the belfry floor below is solid.
					if (Math.max(Math.abs(local), Math.abs(forward)) < 7) {
						continue;
					}
					Block block = random.nextInt(9) == 0 ? Blocks.CRACKED_STONE_BRICKS : Blocks.STONE_BRICKS;
					set(level, site.at(local, forward, y), block);
				}
			}
		}
		int y = FLOOR_Y[4];
		for (int local = -INTERIOR_HALF; local <= INTERIOR_HALF; local++) {
			for (int forward = -INTERIOR_HALF; forward <= INTERIOR_HALF; forward++) {
				Block block = random.nextInt(10) == 0 ? Blocks.CRACKED_STONE_BRICKS : Blocks.STONE_BRICKS;
				set(level, site.at(local, forward, y), block);
			}
		}
	}

	/**
	 * The runs zigzag around the shaft: along +forward, then +local, then +forward, then -local,
	 * each starting on the previous floor.
	 */
	private static void buildVerticalStairs(ServerLevel level, Site site) {
		buildStairRun(level, site, 0, -9, -9, 0, 1);
		buildStairRun(level, site, FLOOR_Y[1], -9, -9, 1, 0);
		buildStairRun(level, site, FLOOR_Y[2], 9, -9, 0, 1);
		buildStairRun(level, site, FLOOR_Y[3], 9, 9, -1, 0);
	}

	/**
	 * Lays 8 steps, each one block higher, so a run starting on floor y ends at y+8, the next slab
	 * level.
	 */
	private static void buildStairRun(ServerLevel level, Site site, int y, int startLocal, int startForward, int dl, int df) {
		for (int i = 0; i < 8; i++) {
			int local = startLocal + dl * i;
			int forward = startForward + df * i;
			int stairY = y + 1 + i;
			for (int width = 0; width < 2; width++) {
				// The second column is offset across the run's direction; for run 0 the steps fill
				// local -9 and -8 at forward -9 to -2 and y 1 to 8.
				int l = local + (df != 0 ? width : 0);
				int f = forward + (dl != 0 ? width : 0);
				BlockPos stairPos = site.at(l, f, stairY);
				// Clearing three blocks above every step is what cuts the stairwell opening
				// through the slab above the run.
				for (int clear = 1; clear <= 3; clear++) {
					set(level, stairPos.above(clear), Blocks.AIR);
				}
				set(level, stairPos, Blocks.STONE_BRICKS);
			}
		}
	}

	private static void buildEntry(ServerLevel level, Site site) {
		// The doorway is 5 wide and 5 high in the front wall at forward -14; it replaces the
		// ground-floor window bars there.
		for (int local = -2; local <= 2; local++) {
			for (int y = 1; y <= 5; y++) {
				set(level, site.at(local, -TOWER_HALF, y), Blocks.AIR);
			}
		}
		for (int local = -3; local <= 3; local++) {
			set(level, site.at(local, -TOWER_HALF, 6), Blocks.STONE_BRICKS);
		}
		set(level, site.at(-3, -TOWER_HALF - 1, 1), Blocks.TORCH);
		set(level, site.at(3, -TOWER_HALF - 1, 1), Blocks.TORCH);
	}

	private static void buildFloorDetails(ServerLevel level, Site site, RandomSource random) {
		// Rubble and cobwebs on the ground floor near the side walls, chosen randomly at forward
		// -8, -4, 0, 4 and 8.
		for (int forward = -8; forward <= 8; forward += 4) {
			for (int side : new int[]{-10, 10}) {
				if (random.nextBoolean()) {
					set(level, site.at(side, forward, 1), Blocks.COBBLESTONE);
				}
				if (random.nextInt(3) == 0) {
					set(level, site.at(side - Integer.signum(side), forward, 1), Blocks.COBWEB);
				}
			}
		}
		for (int side : new int[]{-4, 4}) {
			// The chains hang through the open shaft from y 10 to 20.
			for (int y = 10; y <= 20; y++) {
				set(level, site.at(side, 0, y), Blocks.IRON_CHAIN);
			}
		}
		// The bars on floor 2 sit at offset 11 against the side walls, one above the slab at y 16.
		for (int forward = -10; forward <= 10; forward += 5) {
			set(level, site.at(-11, forward, 17), Blocks.IRON_BARS);
			set(level, site.at(11, forward, 17), Blocks.IRON_BARS);
			if (random.nextBoolean()) {
				set(level, site.at(-10, forward, 18), Blocks.COBWEB);
			}
		}
		for (int floor = 0; floor < 4; floor++) {
			int y = FLOOR_Y[floor] + 1;
			set(level, site.at(-11, 0, y), Blocks.TORCH);
			set(level, site.at(11, 0, y), Blocks.TORCH);
		}
	}

	private static void buildCurseSeals(ServerLevel level, Site site) {
		// One seal per lower floor; the crying-obsidian block is the breakable core.
		int[][] seals = {{9, 8, 0}, {-9, 8, 8}, {9, -8, 16}, {-9, -8, 24}};
		for (int i = 0; i < seals.length; i++) {
			BlockPos anchor = site.at(seals[i][0], seals[i][1], seals[i][2] + 1);
			set(level, anchor, Blocks.OBSIDIAN);
			set(level, anchor.above(), Blocks.CRYING_OBSIDIAN);
			set(level, anchor.above(2), Blocks.IRON_CHAIN);
			// Only the crying-obsidian block is recorded, because countRemainingSeals checks just
			// that block.
			site.sealCores[i] = anchor.above();
		}
	}

	private static void buildBelfry(ServerLevel level, Site site, RandomSource random) {
		int y = FLOOR_Y[4];
		// Two posts at local -3 and 3, y 33 to 39, carry a beam at y 39; the bell rests on a brick
		// at y 33 and hangs from chains up to the beam.
		for (int side : new int[]{-3, 3}) {
			for (int up = y + 1; up <= y + 7; up++) {
				set(level, site.at(side, 0, up), Blocks.STONE_BRICKS);
			}
		}
		for (int local = -3; local <= 3; local++) {
			set(level, site.at(local, 0, y + 7), Blocks.STONE_BRICKS);
		}
		set(level, site.at(0, 0, y + 1), Blocks.STONE_BRICKS);
		set(level, site.at(0, 0, y + 2), Blocks.BELL);
		for (int up = y + 3; up <= y + 6; up++) {
			set(level, site.at(0, 0, up), Blocks.IRON_CHAIN);
		}
		// 28 random attempts across offsets -10 to 10, skipping the area around the bell frame,
		// with a one-in-three chance each, so at most 28 rubble blocks.
		for (int i = 0; i < 28; i++) {
			int local = -10 + random.nextInt(21);
			int forward = -10 + random.nextInt(21);
			if (Math.abs(local) < 5 && Math.abs(forward) < 5) {
				continue;
			}
			if (random.nextInt(3) == 0) {
				set(level, site.at(local, forward, y + 1), Blocks.COBBLESTONE);
			}
		}
	}

	private static int countRemainingSeals(ServerLevel level, Site site) {
		// For marker-bound sites, an unloaded core returns the last known count, so an unloaded
		// block is not taken as a broken seal.
		if (site.naturalMarker != null) {
			for (BlockPos pos : site.sealCores) {
				if (pos != null && !level.hasChunkAt(pos)) {
					return site.lastRemainingSeals;
				}
			}
		}
		int count = 0;
		for (BlockPos pos : site.sealCores) {
			if (pos != null && level.getBlockState(pos).is(Blocks.CRYING_OBSIDIAN)) {
				count++;
			}
		}
		return count;
	}

	private static int floorForPlayer(Site site, ServerPlayer player) {
		if (!player.isAlive() || player.isSpectator()) {
			return -1;
		}
		Vec3 center = centerVec(site.center);
		double dx = player.getX() - center.x;
		double dz = player.getZ() - center.z;
		// Horizontal bounds are 16.5 blocks from the center, slightly beyond the walls.
		if (Math.abs(dx) > TOWER_HALF + 2.5D || Math.abs(dz) > TOWER_HALF + 2.5D) {
			return -1;
		}
		int rel = Mth.floor(player.getY() - site.center.getY());
		if (rel < 0 || rel > TOWER_HEIGHT) {
			return -1;
		}
		// Relative heights 0 to 7 give floor 0, 31 gives 3, and 42 would give 5 but is clamped to
		// 4.
		return Math.min(4, Math.max(0, rel / 8));
	}

	private static boolean isSafeTerrain(ServerLevel level, BlockPos center, Vec3 forward) {
		int height = center.getY();
		// Probes offsets -18, -9, 0, 9 and 18 on both axes, for 25 points covering the footprint
		// and a 4-block margin.
		for (int local = -TOWER_HALF - 4; local <= TOWER_HALF + 4; local += 9) {
			for (int forwardOffset = -TOWER_HALF - 4; forwardOffset <= TOWER_HALF + 4; forwardOffset += 9) {
				BlockPos probe = at(center, forward, local, forwardOffset, 0);
				int y = naturalGroundY(level, probe.getX(), probe.getZ());
				if (y == Integer.MIN_VALUE || Math.abs(y - height) > 8) {
					return false;
				}
			}
		}
		return true;
	}

	private static int naturalGroundY(ServerLevel level, int x, int z) {
		// The scan starts at the top block of the MOTION_BLOCKING_NO_LEAVES heightmap and goes
		// down at most 50 blocks, never below the world minimum.
		int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
		for (int y = surface; y >= Math.max(level.getMinY(), surface - 50); y--) {
			BlockState state = level.getBlockState(new BlockPos(x, y, z));
			// Fluid found at any point before ground rejects the column, so water over land still
			// fails.
			if (!state.getFluidState().isEmpty()) {
				return Integer.MIN_VALUE;
			}
			// Only the listed natural blocks count as ground; logs, plants and built blocks are
			// passed through, and the result is the Y just above the first ground block.
			if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT)
					|| state.is(Blocks.PODZOL) || state.is(Blocks.ROOTED_DIRT) || state.is(Blocks.MOSS_BLOCK)
					|| state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE) || state.is(Blocks.SAND)
					|| state.is(Blocks.GRAVEL) || state.is(Blocks.MUD) || state.is(Blocks.SNOW_BLOCK)) {
				return y + 1;
			}
		}
		return Integer.MIN_VALUE;
	}

	private static Site nearestActiveSite(ServerLevel level, Vec3 pos, double radius) {
		List<Site> sites = SITES.get(level);
		if (sites == null) {
			return null;
		}
		// Starting best at radius squared makes the radius the cutoff; a site exactly on it still
		// matches.
		double best = radius * radius;
		Site hit = null;
		for (Site site : sites) {
			if (site.completed) {
				continue;
			}
			double distance = pos.distanceToSqr(centerVec(site.center));
			if (distance <= best) {
				best = distance;
				hit = site;
			}
		}
		return hit;
	}

	private static ServerPlayer nearestPlayer(ServerLevel level, Vec3 pos, double radius) {
		ServerPlayer best = null;
		double bestDistance = radius * radius;
		for (ServerPlayer player : level.players()) {
			if (!player.isAlive() || player.isSpectator()) {
				continue;
			}
			double distance = player.position().distanceToSqr(pos);
			if (distance <= bestDistance) {
				bestDistance = distance;
				best = player;
			}
		}
		return best;
	}

	private static List<ServerPlayer> playersNear(ServerLevel level, Vec3 pos, double radius) {
		List<ServerPlayer> players = new ArrayList<>();
		double radiusSq = radius * radius;
		for (ServerPlayer player : level.players()) {
			if (player.isAlive() && !player.isSpectator() && player.position().distanceToSqr(pos) <= radiusSq) {
				players.add(player);
			}
		}
		return players;
	}

	private static Vec3 cardinalForward(Vec3 look) {
		// Ties between x and z go to the z axis.
		if (Math.abs(look.x) > Math.abs(look.z)) {
			return new Vec3(look.x >= 0.0D ? 1.0D : -1.0D, 0.0D, 0.0D);
		}
		return new Vec3(0.0D, 0.0D, look.z >= 0.0D ? 1.0D : -1.0D);
	}

	private static BlockPos at(BlockPos center, Vec3 forward, int local, int forwardOffset, int y) {
		// The side vector is forward turned a quarter: facing +z gives side +x; facing +x gives
		// side -z.
		Vec3 side = new Vec3(forward.z, 0.0D, -forward.x);
		// With center (100, 64, 200) facing +z, local 3 and forwardOffset -14 give (103, 64 + y,
		// 186).
		int x = center.getX() + (int) Math.round(side.x * local + forward.x * forwardOffset);
		int z = center.getZ() + (int) Math.round(side.z * local + forward.z * forwardOffset);
		return new BlockPos(x, center.getY() + y, z);
	}

	private static BlockPos anchor(BlockPos center) {
		// Three blocks below the center, inside the foundation's bottom layer.
		return center.below(3);
	}

	private static Vec3 centerVec(BlockPos pos) {
		return new Vec3(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
	}

	private static Vec3 bottomCenterVec(BlockPos pos) {
		return new Vec3(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
	}

	private static String posText(BlockPos pos) {
		return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
	}

	private static void set(ServerLevel level, BlockPos pos, Block block) {
		// UPDATE_ALL also sends neighbour updates, unlike the UPDATE_CLIENTS flag used in
		// terraform.
		level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
	}

	public static void restoreNatural(ServerLevel level, Marker marker) {
		// The announcement is sent before the duplicate and completed checks, so it happens on
		// every call.
		WelveniaNaturalDungeons.announce(level, marker, "버려진 종탑", 10);
		// A marker already tracked in this level is not added a second time.
		for (Site site : SITES.getOrDefault(level, List.of())) {
			if (site.naturalMarker != null && site.naturalMarker.getUUID().equals(marker.getUUID())) {
				return;
			}
		}
		CompoundTag state = WelveniaNaturalDungeons.state(marker);
		if (state.getBooleanOr("completed", false)) {
			return;
		}
		Site site = new Site(WelveniaNaturalDungeons.center(marker), WelveniaNaturalDungeons.forward(marker));
		site.naturalMarker = marker;
		site.bossSpawned = state.getBooleanOr("boss_spawned", false);
		// The core positions equal those buildCurseSeals records: floor Y, plus one for the
		// obsidian base, plus one for the core.
		int[][] anchors = {{9, 8, 2}, {-9, 8, 10}, {9, -8, 18}, {-9, -8, 26}};
		for (int index = 0; index < anchors.length; index++) {
			// floorAnnounced and lastRemainingSeals are not restored, so floors are announced
			// again and, with lastRemainingSeals at 4, the first tick with any core missing sends
			// one seal-broken message.
			site.sealCores[index] = site.at(anchors[index][0], anchors[index][1], anchors[index][2]);
		}
		WelveniaNaturalDungeons.restoreWaves(marker, site.floorWaveSpawned);
		site.bossUuid = WelveniaNaturalDungeons.bossUuid(marker);
		SITES.computeIfAbsent(level, ignored -> new ArrayList<>()).add(site);
	}

	public static BlockPos managedEntrance(BlockPos center) {
		// Assumes the tower faces +z, so center (0, 70, 0) gives an entrance of (0, 71, -16).
		Site site = new Site(center, new Vec3(0.0D, 0.0D, 1.0D));
		return site.entrancePos();
	}

	/** Stops tracking the site bound to the given natural marker. */
	public static void forgetNatural(ServerLevel level, UUID markerUuid) {
		List<Site> sites = SITES.get(level);
		if (sites != null) {
			sites.removeIf(site -> site.naturalMarker != null && site.naturalMarker.getUUID().equals(markerUuid));
		}
	}

	/** Drops all tracked sites and tick state for an unloaded level. */
	public static void unloadNatural(ServerLevel level) {
		SITES.remove(level);
		LAST_LEVEL_TICK.remove(level);
	}

	/**
	 * Mutable state for one tower; player-built sites have a null naturalMarker and keep all state
	 * in memory only.
	 */
	private static final class Site {
		private final BlockPos center;
		private final Vec3 forward;
		private final BlockPos[] sealCores = new BlockPos[4];
		/**
		 * One flag per floor with a wave (0 to 3); floorAnnounced also covers the belfry.
		 */
		private final boolean[] floorWaveSpawned = new boolean[4];
		private final boolean[] floorAnnounced = new boolean[5];
		private int lastRemainingSeals = 4;
		private boolean bossSpawned;
		private UUID bossUuid;
		private boolean completed;
		/**
		 * Set by onWraithDeath or tickSite when the boss is confirmed dead; used for the 6000-tick
		 * removal delay.
		 */
		private long completedGameTime;
		private Marker naturalMarker;

		private Site(BlockPos center, Vec3 forward) {
			this.center = center;
			this.forward = forward;
		}

		private BlockPos at(int local, int forwardOffset, int y) {
			return WelveniaBelltowerDungeon.at(center, forward, local, forwardOffset, y);
		}

		private BlockPos entrancePos() {
			// Two blocks outside the front wall, at ground-floor walking height.
			return at(0, -TOWER_HALF - 2, 1);
		}

		private BlockPos bossPos() {
			// On the belfry floor at y 33, six blocks behind the bell frame.
			return at(0, 6, FLOOR_Y[4] + 1);
		}
	}
}
