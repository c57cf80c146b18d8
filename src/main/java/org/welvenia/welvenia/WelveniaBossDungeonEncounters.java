/*
 * Runs the guard-then-boss sequence of a boss dungeon. begin spawns four corridor guards for the
 * approach, or none for five dungeons, and returns an Encounter holding their ids. tick is then
 * called repeatedly with that Encounter: it prunes dead guards, releases the boss at the layout
 * center once guards are gone and the player is close, seals the gate, and afterwards keeps the
 * boss near its arena. Every spawned mob is persistent and tagged with the run string.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Places dungeon guards and releases the dungeon boss once they are cleared. */
final class WelveniaBossDungeonEncounters {
	/**
	 * State shared between begin and tick: guards holds ids still alive, boss stays null until
	 * released, waitingNotice limits the clear-guards message to once, and missingTicks counts
	 * consecutive ticks the boss was not found.
	 */
	static final class Encounter {
		final List<UUID> guards = new ArrayList<>(); UUID boss;
		boolean waitingNotice; int missingTicks;
	}

	/**
	 * Maps a dungeon's boss id to its entity type; three ids are tested before the switch, and an
	 * unknown id throws.
	 */
	static EntityType<? extends Mob> bossType(String boss) {
		if ("awakened_lucerina".equals(boss)) return Welvenia.AWAKENED_LUCERINA_ENTITY.get();
		if ("prime_belgras".equals(boss)) return Welvenia.PRIME_BELGRAS_ENTITY.get();
		if ("eclipse_letheia".equals(boss)) return Welvenia.ECLIPSE_LETHEIA_ENTITY.get();
		return switch (boss) {
		case "eremia" -> WelveniaEremiaContent.EREMIA.get();
		case "nerakh" -> WelveniaNerakhContent.NERAKH.get();
		case "wrath_warlord" -> WelveniaWrathContent.WARLORD.get();
		case "astral_sentinel" -> WelveniaAstralContent.SENTINEL.get();
		case "pride_idol" -> WelveniaPrideContent.IDOL.get();
		case "morvain" -> WelveniaAftermathContent.type(WelveniaAftermathRoster.MORVAIN);
		case "seravelle" -> WelveniaAftermathContent.type(WelveniaAftermathRoster.SERAVELLE);
		case "nerez" -> WelveniaAftermathContent.type(WelveniaAftermathRoster.NEREZ);
		case "forest_spider" -> Welvenia.FOREST_SPIDER_ENTITY.get();
		case "ancient_bear" -> Welvenia.ANCIENT_BEAR_ENTITY.get();
		case "lucerina" -> Welvenia.LUCERINA_ENTITY.get();
		case "bulga" -> Welvenia.BULGA_ENTITY.get();
		case "sleepless_one" -> Welvenia.SLEEPLESS_ONE_ENTITY.get();
		case "letheia" -> Welvenia.LETHEIA_ENTITY.get();
		case "ancient_armor_lord" -> Welvenia.ANCIENT_ARMOR_LORD_ENTITY.get();
		case "sewer_predator" -> Welvenia.SEWER_PREDATOR_ENTITY.get();
		case "belgras" -> Welvenia.BELGRAS_ENTITY.get();
		case "deserter_knight" -> Welvenia.DESERTER_KNIGHT_ENTITY.get();
		case "grimos" -> Welvenia.GRIMOS_ENTITY.get();
		case "arteon" -> Welvenia.ARTEON_ENTITY.get();
		case "vaelith" -> Welvenia.VAELITH_ENTITY.get();
		default -> throw new IllegalArgumentException("Unknown dungeon boss " + boss);
		};
	}
	/**
	 * Two guard types per approach id, which begin alternates; an unknown id throws before any
	 * guard spawns.
	 */
	private static List<EntityType<? extends Mob>> guards(String id) {
		return switch (id) {
		case "bone_spider" -> List.of(Welvenia.SKELETON_ENTITY.get(), Welvenia.ZOMBIE_ENTITY.get());
		case "scarred_forest" -> List.of(Welvenia.WOLF_ENTITY.get(), Welvenia.BEAR_ENTITY.get());
		case "whisper_sanctum" -> List.of(Welvenia.VILLAGE_WRAITH_ENTITY.get(), Welvenia.BANDIT_ENTITY.get());
		case "iron_pit" -> List.of(Welvenia.ORC_ENTITY.get(), Welvenia.BANDIT_ENTITY.get());
		case "sleepless_crypt" -> List.of(Welvenia.ZOMBIE_ENTITY.get(), Welvenia.VILLAGE_WRAITH_ENTITY.get());
		case "dream_vault" -> List.of(Welvenia.VILLAGE_WRAITH_ENTITY.get(), Welvenia.SKELETON_ENTITY.get());
		case "flooded_sewer" -> List.of(Welvenia.ZOMBIE_ENTITY.get(), Welvenia.MARSH_STALKER_ENTITY.get());
		case "golden_garden" -> List.of(Welvenia.DEMON_MINION_ENTITY.get(), Welvenia.GILDED_SCARAB_ENTITY.get());
		case "hunger_altar" -> List.of(Welvenia.DEMON_MINION_ENTITY.get(), Welvenia.CINDER_ACOLYTE_ENTITY.get());
		case "wrath_bastion" -> List.of(Welvenia.CINDER_ACOLYTE_ENTITY.get(), Welvenia.CHAINBOUND_REVENANT_ENTITY.get());
		case "forgotten_armory", "deserter_citadel" -> List.of(Welvenia.ANCIENT_ARMOR_ENTITY.get(), Welvenia.BANDIT_ENTITY.get());
		case "fallen_tribunal" -> List.of(Welvenia.ANCIENT_ARMOR_ENTITY.get(), Welvenia.CHAINBOUND_REVENANT_ENTITY.get());
		case "astral_observatory" -> List.of(WelveniaAstralMobsContent.CRAWLER.get(), WelveniaAstralMobsContent.SENTINEL.get());
		case "thorn_gallery" -> List.of(Welvenia.MIRROR_SHARDLING_ENTITY.get(), Welvenia.ANCIENT_ARMOR_ENTITY.get());
		case "pride_sanctum" -> List.of(WelveniaClockContent.type(WelveniaClockRoster.SENTINEL), WelveniaClockContent.type(WelveniaClockRoster.SCRIBE));
		case "crimson_court" -> List.of(WelveniaAftermathContent.type(WelveniaAftermathRoster.WEREWOLF), WelveniaAftermathContent.type(WelveniaAftermathRoster.VAMPIRE));
		case "hollow_archive" -> List.of(WelveniaAftermathContent.type(WelveniaAftermathRoster.ARCANIST), WelveniaAftermathContent.type(WelveniaAftermathRoster.GHOUL));
		case "oathbroken_barrows" -> List.of(WelveniaAftermathContent.type(WelveniaAftermathRoster.GHOUL), WelveniaAftermathContent.type(WelveniaAftermathRoster.TROLL));
		default -> throw new IllegalArgumentException("Unknown approach " + id);
		};
	}
	/**
	 * Placed at the block center facing yaw 180, made persistent so it does not despawn, and
	 * tagged with the run string; failure to create or add the entity throws instead of returning
	 * null.
	 */
	private static Mob spawn(ServerLevel level, EntityType<? extends Mob> type, BlockPos pos, String run) {
		Mob mob = type.create(level, EntitySpawnReason.COMMAND);
		if (mob == null) throw new IllegalStateException("Cannot create dungeon encounter entity");
		mob.setPos(pos.getX() + .5, pos.getY(), pos.getZ() + .5); mob.setYRot(180);
		mob.yBodyRot = mob.yHeadRot = 180; mob.setPersistenceRequired();
		mob.getPersistentData().putString("WelveniaDungeonRun", run);
		if (!level.addFreshEntity(mob)) throw new IllegalStateException("Cannot add dungeon encounter entity");
		return mob;
	}
	static Encounter begin(ServerLevel level, BlockPos origin, String id, String run) {
		Encounter encounter = new Encounter();
		// These dungeons place no corridor guards.
		if (id.equals("first_contract_ballroom") ||
				id.equals("eclipse_observatory") ||
				id.equals("lucerina_veil_trial") ||
				id.equals("abyssal_gate") ||
				id.equals("eremia_sanctuary")) return encounter;
		List<EntityType<? extends Mob>> roster = guards(id);
		int slot = 0;
		// Four guards at x 47 and 65, z 27 and 34, two blocks up; slot cycles the roster, so each
		// z row gets the first type at x 47 and the second at x 65.
		for (int z : new int[] { 27, 34 }) for (int x : new int[] { 47, 65 }) {
			Mob mob = spawn(level, roster.get(slot++ % roster.size()),
				origin.offset(x, 2, z), run);
			encounter.guards.add(mob.getUUID());
		}
		return encounter;
	}
	/**
	 * Returns false only once the released boss has been missing for ten consecutive calls; every
	 * other path returns true, including while waiting on guards or the player.
	 */
	static boolean tick(ServerLevel level, ServerPlayer player, BlockPos origin,
			WelveniaDungeonCatalog.Dungeon dungeon, String run, Encounter encounter) {
		BlockPos boss = WelveniaBossDungeonLayouts.center(origin);
		if (encounter.boss == null) {
			// A guard that getEntity cannot find, unloaded or removed, counts as cleared just like
			// a dead one.
			encounter.guards.removeIf(id -> {
				Entity entity = level.getEntity(id);
				return entity == null || !entity.isAlive();
			});
			// 841 is 29 squared, so near means within 29 blocks of the boss spot.
			boolean near = player.distanceToSqr(Vec3.atBottomCenterOf(boss)) < 841.0;
			if (!encounter.guards.isEmpty()) {
				if (near && !encounter.waitingNotice) {
					player.sendSystemMessage(Component.translatable("ui.welvenia.dungeon.clear_guards"));
					encounter.waitingNotice = true;
				}
				return true;
			}
			// With guards cleared, release still waits until the player is within range.
			if (!near) return true;
			Mob released = spawn(level, bossType(dungeon.boss()), boss, run);
			encounter.boss = released.getUUID();
			// Boss kinds that need an anchor are bound to the center; the veil trial binding
			// applies only when the dungeon is marked as a trial.
			if (dungeon.trial() && released instanceof WelveniaAwakenedLucerinaEntity trial)
				trial.bindVeilTrial(player, boss);
			if (released instanceof WelveniaForestSpiderEntity spider)
				spider.bindToHuntingGround(boss);
			if (released instanceof WelveniaAncientBearEntity bear) bear.bindDen(boss);
			if (released instanceof WelveniaArmorLordEntity lord)
				lord.bindToAncientBattlefield(boss);
			// Passing true fills the gate wall with iron bars, done before introductions start and
			// the wake message is sent.
			gate(level, origin, dungeon.id(), true);
			if (released instanceof WelveniaPrideEntity pride) pride.beginIntroduction(player);
			if (released instanceof WelveniaAstralEntity astral) astral.beginIntroduction(player);
			if (released instanceof WelveniaWrathEntity wrath) wrath.beginIntroduction(player);
			if (released instanceof WelveniaNerakhEntity nerakh) nerakh.beginIntroduction(player);
			if (released instanceof WelveniaEremiaEntity eremia) eremia.beginIntroduction(player);
			player.sendSystemMessage(Component.translatable("ui.welvenia.dungeon.boss_awake",
				Component.translatable("entity.welvenia." +
					(dungeon.trial() ? dungeon.boss() : dungeon.boss()))));
			return true;
		}
		Entity live = level.getEntity(encounter.boss);
		// Pre-increment makes calls one to nine return true and the tenth false; finding the
		// entity resets the count.
		if (live == null) return ++encounter.missingTicks < 10;
		encounter.missingTicks = 0;
		if (live instanceof Mob mob && mob.isAlive()) {
			double x = mob.getX() - boss.getX() - .5, z = mob.getZ() - boss.getZ() - .5;
			// Beyond 31 blocks horizontally from the center (961 is 31 squared) or more than 3
			// blocks below it, the boss is moved back and its motion and pathing stop.
			if (x * x + z * z > 961 || mob.getY() < boss.getY() - 3) {
				mob.setPos(boss.getX() + .5, boss.getY(), boss.getZ() + .5);
				mob.setDeltaMovement(Vec3.ZERO); mob.getNavigation().stop();
			}
		}
		return true;
	}
	/**
	 * Wall of 11 by 5 blocks (x 51..61, y 2..6) at z 41; true places iron bars and false places
	 * air, and flag 2 sends the change to clients without neighbour updates.
	 */
	static void gate(ServerLevel level, BlockPos origin, boolean open) {
		for (int x = 51; x <= 61; x++) for (int y = 2; y <= 6; y++)
			level.setBlock(origin.offset(x, y, 41), (open ? Blocks.IRON_BARS : Blocks.AIR)
				.defaultBlockState(), 2);
	}
	/**
	 * abyssal_gate uses a wider, taller wall of 13 by 9 blocks at x 50..62, y 2..10.
	 */
	static void gate(ServerLevel level, BlockPos origin, String id, boolean open) {
		if (!id.equals("abyssal_gate")) {
			gate(level, origin, open); return;
		}
		for (int x = 50; x <= 62; x++) for (int y = 2; y <= 10; y++)
			level.setBlock(origin.offset(x, y, 41), (open ? Blocks.IRON_BARS : Blocks.AIR)
				.defaultBlockState(), 2);
	}
	private WelveniaBossDungeonEncounters() {}
}
