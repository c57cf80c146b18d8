/*
 * Spawns and tracks server-side visual entities for druid abilities: one spirit per player for the
 * active shapeshift form, and a bounded per-player queue of nature effects such as vines, roots,
 * totems, trees and hit flashes. Callers drive it through syncForm, attack, bind, impact and
 * nature. The three static maps remember each player's entities by dimension and UUID so later
 * calls can find, replace or discard them. Entities are looked up again on every use rather than
 * held directly, so a despawned entity simply reads as absent. Logout and dimension change discard
 * everything for that player, while server stop only empties the maps.
 */
package org.welvenia.welvenia;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaDruidVfx {
	/**
	 * Kind codes passed to configureDruidVisual and read back in clientTick: form spirits use the
	 * form numbers 1 to 4, nature effects use 10 to 15, and hit flashes use 16 to 19, so
	 * clientTick can tell them apart by range.
	 */
	public static final int VINE = 10;
	public static final int ROOT = 11;
	public static final int HEAL = 12;
	public static final int TREE = 13;
	public static final int BLOOM = 14;
	public static final int ROAR = 15;
	public static final int WOLF_HIT = 16;
	public static final int BEAR_HIT = 17;
	public static final int TIGER_HIT = 18;
	public static final int WILD_HIT = 19;
	/**
	 * Cap on a player's NATURE queue; reserve evicts entries before each spawn, so the add that
	 * follows keeps the queue at or below this size.
	 */
	private static final int MAX_NATURE = 10;

	/**
	 * Points at one spawned visual by dimension and entity UUID; target is set only for vines
	 * bound to a living entity, and reserve and unbind match on it.
	 */
	private record Tracked(ResourceKey<Level> dimension, UUID entity, int kind, UUID target) {
		Tracked(ResourceKey<Level> dimension, UUID entity, int kind) {
			this(dimension, entity, kind, null);
		}
	}

	/**
	 * At most one form spirit per player, keyed by player UUID.
	 */
	private static final Map<UUID, Tracked> FORMS = new HashMap<>();
	/**
	 * Per-player effects in spawn order, oldest first, which reserve relies on when evicting.
	 */
	private static final Map<UUID, ArrayDeque<Tracked>> NATURE = new HashMap<>();
	/**
	 * Per-player game time before which sound() stays silent.
	 */
	private static final Map<UUID, Long> SOUNDS = new HashMap<>();

	/**
	 * True when the stack is one of the eight druid visual items.
	 */
	static boolean isDruidStack(ItemStack stack) {
		return stack.is(Welvenia.DRUID_WOLF_SPIRIT_VISUAL.get())
				|| stack.is(Welvenia.DRUID_BEAR_SPIRIT_VISUAL.get())
				|| stack.is(Welvenia.DRUID_TIGER_SPIRIT_VISUAL.get())
				|| stack.is(Welvenia.DRUID_THORN_VINE_VISUAL.get())
				|| stack.is(Welvenia.DRUID_ROOT_VISUAL.get())
				|| stack.is(Welvenia.DRUID_HEALING_TOTEM_VISUAL.get())
				|| stack.is(Welvenia.DRUID_HEALING_WISP_VISUAL.get())
				|| stack.is(Welvenia.DRUID_ANCIENT_TREE_VISUAL.get());
	}

	/**
	 * A form outside 1 to 4, a non-positive duration or a dead player removes the spirit instead.
	 * An existing spirit is reused only when it is alive, of the same form and in the player's
	 * current dimension; otherwise a new one is spawned with a sound. Either way the spirit is
	 * moved onto the player and its timer is refreshed, so this is meant to be called repeatedly
	 * while the form lasts.
	 */
	public static void syncForm(ServerPlayer player, int form, int seconds) {
		if (form < 1 || form > 4 || seconds <= 0 || !player.isAlive()) {
			clearForm(player);
			return;
		}

		ServerLevel level = player.level();
		Tracked previous = FORMS.get(player.getUUID());
		WelveniaStaticVisualEntity spirit = resolve(player, previous);
		if (previous != null && (previous.kind() != form || !previous.dimension().equals(level.dimension()))) {
			discard(player, previous);
			spirit = null;
		}
		if (spirit == null) {
			// Form 2 is the bear and form 3 the tiger; forms 1 and 4 both use the wolf item.
			Item item = form == 2 ? Welvenia.DRUID_BEAR_SPIRIT_VISUAL.get()
					: form == 3 ? Welvenia.DRUID_TIGER_SPIRIT_VISUAL.get() : Welvenia.DRUID_WOLF_SPIRIT_VISUAL.get();
			spirit = spawn(player, item, form, player.position(), seconds, 1.0F);
			FORMS.put(player.getUUID(), new Tracked(level.dimension(), spirit.getUUID(), form));
			sound(player, player.position(), form == 2 ? SoundEvents.IRON_GOLEM_ATTACK
					: form == 4 ? SoundEvents.AMETHYST_BLOCK_CHIME : SoundEvents.PLAYER_ATTACK_SWEEP,
					0.55F, form == 2 ? 0.58F : form == 3 ? 1.2F : 0.8F);
		}
		spirit.setPos(player.getX(), player.getY(), player.getZ());
		spirit.setYRot(player.getYRot());
		spirit.refreshDruidVisual(seconds);
		// Also drops effects left in another dimension or already gone, since this runs on every
		// form sync.
		pruneNature(player);
	}

	public static void attack(ServerPlayer player, int kind) {
		attack(player, kind, 0);
	}

	/**
	 * Plays the strike only when the tracked spirit is alive and of the requested form, so an
	 * attack for a stale or different form does nothing.
	 */
	public static void attack(ServerPlayer player, int kind, int comboStep) {
		Tracked tracked = FORMS.get(player.getUUID());
		WelveniaStaticVisualEntity spirit = resolve(player, tracked);
		if (spirit != null && spirit.getDruidKind() == kind) {
			spirit.strikeDruidVisual(comboStep);
		}
	}

	/**
	 * Ignores dead targets and targets in another level. reserve gets the target's UUID, so
	 * binding the same target again replaces its earlier vine instead of stacking a second one.
	 */
	public static void bind(ServerPlayer player, LivingEntity target, int durationTicks) {
		if (!target.isAlive() || target.level() != player.level()) {
			return;
		}
		ArrayDeque<Tracked> nature = reserve(player, VINE, target.getUUID());
		WelveniaStaticVisualEntity vine = spawn(player, Welvenia.DRUID_THORN_VINE_VISUAL.get(), VINE,
				target.position().add(0.0, 0.03, 0.0), durationTicks, 0.85F);
		vine.bindDruidTarget(target.getId());
		nature.addLast(new Tracked(player.level().dimension(), vine.getUUID(), VINE, target.getUUID()));
	}

	/**
	 * Removes every vine bound to the given target, and drops the map entry once the queue is
	 * empty so no empty deques are kept.
	 */
	public static void unbind(ServerPlayer player, UUID target) {
		ArrayDeque<Tracked> tracked = NATURE.get(player.getUUID());
		if (tracked == null) {
			return;
		}
		var iterator = tracked.iterator();
		while (iterator.hasNext()) {
			Tracked entry = iterator.next();
			if (target.equals(entry.target())) {
				discard(player, entry);
				iterator.remove();
			}
		}
		if (tracked.isEmpty()) {
			NATURE.remove(player.getUUID());
		}
	}

	/**
	 * Spawns a short hit flash for forms 1 to 4 and, independently, a bloom field at the target's
	 * feet when bloom is set; any other form gets only the bloom.
	 */
	public static void impact(ServerPlayer player, LivingEntity target, int form, boolean bloom) {
		ServerLevel level = player.level();
		// The bear's flash sits at ground level, and the others sit at half the target's height,
		// capped at 1.2 blocks; for example, a 1.8-tall target gives 0.9.
		Vec3 position = target.position().add(0.0, form == 2 ? 0.04
				: Math.min(1.2, target.getBbHeight() * 0.5), 0.0);
		if (form >= 1 && form <= 4) {
			// Maps forms 1 to 4 onto WOLF_HIT to WILD_HIT; for example, form 3 gives 18, which is
			// TIGER_HIT.
			int kind = WOLF_HIT + form - 1;
			ArrayDeque<Tracked> tracked = reserve(player, kind, null);
			WelveniaStaticVisualEntity spirit = spawn(player,
					form == 2 ? Welvenia.DRUID_BEAR_SPIRIT_VISUAL.get()
							: form == 3 ? Welvenia.DRUID_TIGER_SPIRIT_VISUAL.get() : Welvenia.DRUID_WOLF_SPIRIT_VISUAL.get(),
					kind, position, 12, form == 2 ? 1.2F : form == 4 ? 1.05F : 0.8F);
			spirit.setYRot(player.getYRot());
			tracked.addLast(new Tracked(level.dimension(), spirit.getUUID(), kind));
			sound(player, position, form == 2 ? SoundEvents.STONE_BREAK
					: form == 4 ? SoundEvents.AMETHYST_BLOCK_CHIME
							: form == 3 ? SoundEvents.PLAYER_ATTACK_SWEEP : SoundEvents.PLAYER_ATTACK_CRIT,
					0.32F, form == 2 ? 0.65F : form == 3 ? 1.35F : form == 4 ? 1.15F : 0.85F);
			level.sendParticles(form == 1 ? ParticleTypes.ELECTRIC_SPARK : form == 2 ? ParticleTypes.POOF
					: form == 3 ? ParticleTypes.CRIT : ParticleTypes.ENCHANT,
					position.x, position.y, position.z, 4, 0.16, 0.16, 0.16, 0.025);
		}
		if (bloom) {
			nature(player, "bloom", target.position().add(0.0, 0.05, 0.0), 1.15, 16);
		}
	}

	/**
	 * A null position, a non-finite scale or an unknown type name spawns nothing. The lifetime is
	 * clamped to 10..400 and the scale to 0.5..8, so scale 12 becomes 8 and seconds 3 becomes 10.
	 */
	public static void nature(ServerPlayer player, String type, Vec3 position, double scale, int seconds) {
		if (position == null || !Double.isFinite(scale)) {
			return;
		}
		int kind = switch (type) {
			case "tree" -> TREE;
			case "root" -> ROOT;
			case "heal" -> HEAL;
			case "vine" -> VINE;
			case "bloom" -> BLOOM;
			case "roar" -> ROAR;
			default -> 0;
		};
		if (kind == 0) {
			return;
		}
		// No target is passed, so vines made here are not tied to any entity and are evictable
		// like other untargeted effects.
		ArrayDeque<Tracked> tracked = reserve(player, kind, null);
		Item icon = switch (kind) {
			case VINE -> Welvenia.DRUID_THORN_VINE_VISUAL.get();
			case ROOT, ROAR -> Welvenia.DRUID_ROOT_VISUAL.get();
			case HEAL -> Welvenia.DRUID_HEALING_TOTEM_VISUAL.get();
			case TREE -> Welvenia.DRUID_ANCIENT_TREE_VISUAL.get();
			default -> Welvenia.DRUID_HEALING_WISP_VISUAL.get();
		};
		WelveniaStaticVisualEntity field = spawn(player, icon, kind, position,
				Math.max(10, Math.min(400, seconds)), (float) Math.max(0.5, Math.min(8.0, scale)));
		// The healing totem is bound to the caster.
		if (kind == HEAL) {
			field.bindDruidTarget(player.getId());
		}
		tracked.addLast(new Tracked(player.level().dimension(), field.getUUID(), kind));
		player.level().sendParticles(kind == ROAR ? ParticleTypes.CLOUD : ParticleTypes.HAPPY_VILLAGER,
				position.x, position.y + 0.25, position.z, kind == TREE ? 8 : 4, 0.35, 0.2, 0.35, 0.025);
		// Only trees and healing totems play a sound here, and it still goes through the shared
		// throttle in sound().
		if (kind == TREE || kind == HEAL) {
			sound(player, position, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4F, kind == TREE ? 0.8F : 1.1F);
		}
	}

	public static void clearField(ServerPlayer player, int kind) {
		if (kind != ROOT && kind != TREE) {
			return;
		}
		ArrayDeque<Tracked> tracked = NATURE.get(player.getUUID());
		if (tracked == null) {
			return;
		}
		var iterator = tracked.iterator();
		while (iterator.hasNext()) {
			Tracked entry = iterator.next();
			if (entry.kind() == kind) {
				discard(player, entry);
				iterator.remove();
			}
		}
		if (tracked.isEmpty()) {
			NATURE.remove(player.getUUID());
		}
	}

	/**
	 * Prepares the player's queue for one new entry of the given kind. Trees and roots are unique
	 * per player, so an older one of the same kind is discarded, and a non-null target likewise
	 * replaces any entry bound to it. Then, while the queue is at the cap, the oldest untargeted
	 * entry that is not a tree or root is evicted, falling back to the oldest targeted vine; trees
	 * and roots are never evicted here.
	 */
	private static ArrayDeque<Tracked> reserve(ServerPlayer player, int kind, UUID target) {
		pruneNature(player);
		ArrayDeque<Tracked> tracked = NATURE.computeIfAbsent(player.getUUID(), ignored -> new ArrayDeque<>());
		if (kind == TREE || kind == ROOT || target != null) {
			var iterator = tracked.iterator();
			while (iterator.hasNext()) {
				Tracked entry = iterator.next();
				if (((kind == TREE || kind == ROOT) && entry.kind() == kind)
						|| (target != null && target.equals(entry.target()))) {
					discard(player, entry);
					iterator.remove();
				}
			}
		}
		while (tracked.size() >= MAX_NATURE) {
			Tracked oldest = null;
			var iterator = tracked.iterator();
			while (iterator.hasNext()) {
				Tracked entry = iterator.next();
				if (entry.kind() != TREE && entry.kind() != ROOT && entry.target() == null) {
					oldest = entry;
					iterator.remove();
					break;
				}
			}
			if (oldest == null) {
				iterator = tracked.iterator();
				while (iterator.hasNext()) {
					Tracked entry = iterator.next();
					if (entry.kind() != TREE && entry.kind() != ROOT) {
						oldest = entry;
						iterator.remove();
						break;
					}
				}
			}
			// With nothing left to evict, the queue cannot shrink, so the method returns it as is
			// rather than looping forever.
			if (oldest == null) {
				return tracked;
			}
			// The entry already left the deque inside the search; this step only despawns its
			// entity.
			discard(player, oldest);
		}
		return tracked;
	}

	/**
	 * Each sound that plays blocks further sounds for that player until four game ticks later. For
	 * example, a sound at tick 100 silences calls at ticks 100 to 103, and the next sound can play
	 * at 104. The first call always plays because the default is Long.MIN_VALUE.
	 */
	private static void sound(ServerPlayer player, Vec3 position, SoundEvent sound,
			float volume, float pitch) {
		long now = player.level().getGameTime();
		long last = SOUNDS.getOrDefault(player.getUUID(), Long.MIN_VALUE);
		if (now < last) {
			return;
		}
		SOUNDS.put(player.getUUID(), now + 4L);
		player.level().playSound(null, position.x, position.y, position.z, sound, SoundSource.PLAYERS,
				volume, pitch);
	}

	/**
	 * Discards the form spirit and every nature effect, then forgets the sound throttle.
	 */
	public static void clear(ServerPlayer player) {
		clearForm(player);
		ArrayDeque<Tracked> tracked = NATURE.remove(player.getUUID());
		if (tracked != null) {
			for (Tracked entry : tracked) {
				discard(player, entry);
			}
		}
		SOUNDS.remove(player.getUUID());
	}

	private static void clearForm(ServerPlayer player) {
		discard(player, FORMS.remove(player.getUUID()));
	}

	/**
	 * Item, position, yaw and druid settings are all applied before addFreshEntity puts the entity
	 * in the level. The seconds value becomes both the druid timer and the visual lifetime.
	 */
	private static WelveniaStaticVisualEntity spawn(ServerPlayer player, Item item, int kind,
			Vec3 position, int seconds, float radius) {
		WelveniaStaticVisualEntity entity = new WelveniaStaticVisualEntity(
				Welvenia.DRUID_VISUAL_ENTITY.get(), player.level());
		entity.setItem(new ItemStack(item));
		entity.setPos(position.x, position.y, position.z);
		entity.setYRot(player.getYRot());
		entity.configureDruidVisual(kind, player.getId(), seconds, radius);
		entity.setVisualLifetime(seconds);
		player.level().addFreshEntity(entity);
		return entity;
	}

	/**
	 * Looks in the dimension the visual was spawned in, not the player's current one, so effects
	 * left behind can still be found. Returns null when there is no server, the dimension or
	 * entity is gone, or the entity is not a live visual.
	 */
	private static WelveniaStaticVisualEntity resolve(ServerPlayer player, Tracked tracked) {
		if (tracked == null || player.level().getServer() == null) {
			return null;
		}
		ServerLevel level = player.level().getServer().getLevel(tracked.dimension());
		return level != null && level.getEntity(tracked.entity()) instanceof WelveniaStaticVisualEntity visual
				&& visual.isAlive() ? visual : null;
	}

	/**
	 * A null entry resolves to nothing and is a no-op, which lets clearForm pass whatever
	 * FORMS.remove returns.
	 */
	private static void discard(ServerPlayer player, Tracked tracked) {
		WelveniaStaticVisualEntity entity = resolve(player, tracked);
		if (entity != null) {
			entity.discard();
		}
	}

	/**
	 * Entries from another dimension are despawned and dropped; entries whose entity no longer
	 * resolves are only dropped, since there is nothing left to despawn.
	 */
	private static void pruneNature(ServerPlayer player) {
		ArrayDeque<Tracked> tracked = NATURE.get(player.getUUID());
		if (tracked == null) {
			return;
		}
		var iterator = tracked.iterator();
		while (iterator.hasNext()) {
			Tracked entry = iterator.next();
			if (!entry.dimension().equals(player.level().dimension())) {
				discard(player, entry);
				iterator.remove();
				continue;
			}
			if (resolve(player, entry) == null) {
				iterator.remove();
			}
		}
		if (tracked.isEmpty()) {
			NATURE.remove(player.getUUID());
		}
	}

	/**
	 * Adds ambient particles on the client for forms and nature effects; hit flashes (WOLF_HIT and
	 * above) get none.
	 */
	static void clientTick(WelveniaStaticVisualEntity visual) {
		int kind = visual.getDruidKind();
		if (kind >= WOLF_HIT) {
			return;
		}
		// Emits on one tick in 8 for forms and one in 5 for nature kinds; adding the entity id
		// staggers visuals so they do not all emit on the same tick.
		if ((visual.tickCount + visual.getId()) % (kind <= 4 ? 8 : 5) != 0) {
			return;
		}
		// The phase advances 0.09 radians per tick since the visual started, offset by id, so
		// particles circle the entity while bobbing more slowly up and down.
		double phase = (visual.level().getGameTime() - visual.getDruidStarted()) * 0.09D + visual.getId();
		// Forms orbit at 0.65; nature effects orbit at 0.65 times their radius capped at 2, so
		// radius 8 gives 1.3 and radius 1 gives 0.65.
		double radius = kind <= 4 ? 0.65D : Math.min(visual.getDruidRadius(), 2.0F) * 0.65D;
		// Nature kinds other than the tree use green sparkles, while forms and the tree use
		// end-rod particles; the tree's particles sit 1.8 blocks up instead of 0.6.
		visual.level().addParticle(kind > 4 && kind != TREE ? ParticleTypes.HAPPY_VILLAGER
				: ParticleTypes.END_ROD, visual.getX() + Math.cos(phase) * radius,
				visual.getY() + (kind == TREE ? 1.8D : 0.6D) + Math.sin(phase * 0.7D) * 0.25D,
				visual.getZ() + Math.sin(phase) * radius, 0.0D, 0.012D, 0.0D);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			clear(player);
		}
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			clear(player);
		}
	}

	/**
	 * Only empties the tracking maps and touches no entities.
	 */
	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		FORMS.clear();
		NATURE.clear();
		SOUNDS.clear();
	}

	private WelveniaDruidVfx() {
	}
}
