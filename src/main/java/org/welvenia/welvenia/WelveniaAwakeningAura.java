/*
 * Keeps, for each server level, the aura cues that are active, keyed by actor and slot, and sends
 * each cue as a payload to the players near its origin. send checks and stores a cue and replaces
 * any earlier cue with the same key. The new cue also goes to every player who saw the cue it
 * replaced. cancel and drop tell earlier viewers to forget a cue by sending a CANCEL-shaped cue
 * with the same key. On each server tick, tick removes expired cues and drops cues whose actor is
 * missing or dead. On every fourth game tick it also sends live cues to players who have come
 * within range.
 */
package org.welvenia.welvenia;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaAwakeningAura {
	public static final int CANCEL = 0;
	public static final int ROSE_A = 1;
	public static final int ROSE_B = 2;
	public static final int MOON_OUTER = 3;
	public static final int MOON_INNER = 4;
	public static final int SEAL = 5;
	public static final int SCALE = 6;
	public static final int LEDGER = 7;

	/**
	 * Identity of an aura: an actor holds at most one cue per slot, so a new cue in an occupied
	 * slot replaces the old one.
	 */
	record Key(UUID actor, int slot) {}

	/**
	 * duration counts game ticks from started, (dx, dz) must be a horizontal unit direction, and
	 * how a and b are read depends on shape, as radius shows.
	 */
	public record Cue(UUID actor, int slot, Identifier dimension, int shape, boolean impact, int duration,
			long started, Vec3 origin, double dx, double dz, double a, double b) implements CustomPacketPayload {
		static final Type<Cue> TYPE = new Type<>(
				Identifier.fromNamespaceAndPath("welvenia", "awakening_aura"));
		/**
		 * The writer's field order must match the reader's; a decoded cue that fails valid throws
		 * instead of being returned.
		 */
		static final StreamCodec<RegistryFriendlyByteBuf, Cue> CODEC = StreamCodec.of((buf, cue) -> {
			buf.writeUUID(cue.actor);
			buf.writeVarInt(cue.slot);
			buf.writeIdentifier(cue.dimension);
			buf.writeVarInt(cue.shape);
			buf.writeBoolean(cue.impact);
			buf.writeVarInt(cue.duration);
			buf.writeLong(cue.started);
			buf.writeDouble(cue.origin.x);
			buf.writeDouble(cue.origin.y);
			buf.writeDouble(cue.origin.z);
			buf.writeDouble(cue.dx);
			buf.writeDouble(cue.dz);
			buf.writeDouble(cue.a);
			buf.writeDouble(cue.b);
		}, buf -> {
			Cue cue = new Cue(buf.readUUID(), buf.readVarInt(), buf.readIdentifier(),
					buf.readVarInt(), buf.readBoolean(), buf.readVarInt(), buf.readLong(),
					new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
					buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble());
			if (!valid(cue)) throw new IllegalArgumentException("Invalid boss aura");
			return cue;
		});

		@Override
		public Type<Cue> type() { return TYPE; }

		Key key() {
			return new Key(actor, slot);
		}

		/**
		 * Started 100 with duration 20 expires at tick 120; a start more than 40 ticks after now
		 * also counts as expired.
		 */
		boolean expired(long now) {
			return now - started >= duration || started > now + 40;
		}

		/**
		 * Moon and rose shapes extend to the larger of a and b; other shapes use the diagonal, so
		 * a=3, b=4 gives 5, plus the margin of 3 makes 8.
		 */
		double radius() {
			double width = shape == MOON_OUTER || shape == MOON_INNER
					|| shape == ROSE_A || shape == ROSE_B ? Math.max(a, b) : Math.hypot(a, b);
			return width + 3;
		}
	}

	/**
	 * Accepts only slot and shape within 0..LEDGER, duration 1..128, a finite origin inside the
	 * coordinate bounds, a and b within 0..48, and dx²+dz² within 0.002 of 1. Beyond these limits,
	 * moons need b > a (a=2, b=5 passes), other drawn shapes need both sizes positive, and CANCEL
	 * skips the size rule.
	 */
	static boolean valid(Cue cue) {
		if (cue.actor == null || cue.dimension == null || cue.slot < 0
				|| cue.slot > LEDGER || cue.shape < 0 || cue.shape > LEDGER
				|| cue.duration < 1 || cue.duration > 128 || cue.origin == null
				|| !Double.isFinite(cue.origin.x) || !Double.isFinite(cue.origin.y)
				|| !Double.isFinite(cue.origin.z) || Math.abs(cue.origin.x) > 30_000_000
				|| Math.abs(cue.origin.z) > 30_000_000 || Math.abs(cue.origin.y) > 4096
				|| !Double.isFinite(cue.a) || !Double.isFinite(cue.b) || cue.a < 0 || cue.b < 0
				|| cue.a > 48 || cue.b > 48 || !Double.isFinite(cue.dx)
				|| !Double.isFinite(cue.dz)
				|| Math.abs(cue.dx * cue.dx + cue.dz * cue.dz - 1) > 0.002) return false;
		return cue.shape == CANCEL || (cue.shape != MOON_INNER && cue.shape != MOON_OUTER
				? cue.a > 0 && cue.b > 0 : cue.b > cue.a);
	}

	/**
	 * The server-side record of one cue and the players it was sent to; the weak set lets player
	 * objects that are no longer referenced be collected.
	 */
	private static final class Active {
		final Cue cue;
		final Set<ServerPlayer> viewers =
				Collections.newSetFromMap(new WeakHashMap<>());

		Active(Cue cue) {
			this.cue = cue;
		}
	}

	/**
	 * Weakly keyed by level; each table keeps insertion order, so its first entry is the oldest
	 * cue.
	 */
	private static final Map<ServerLevel, LinkedHashMap<Key, Active>> BY_WORLD =
			new WeakHashMap<>();

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		event.registrar("1").playToClient(Cue.TYPE, Cue.CODEC);
	}

	public static void send(ServerLevel level, UUID actor, int slot, int shape,
			boolean impact, int duration, Vec3 origin,
			double dx, double dz, double a, double b) {
		Cue cue = new Cue(actor, slot, level.dimension().identifier(), shape, impact,
				duration, level.getGameTime(), origin, dx, dz, a, b);
		// CANCEL is not accepted here, because cancellation goes through cancel; invalid input is
		// ignored without error.
		if (shape == CANCEL || !valid(cue)) return;
		LinkedHashMap<Key, Active> active = BY_WORLD.computeIfAbsent(level,
				$ -> new LinkedHashMap<>());
		Active record = new Active(cue);
		// Removing before put moves a replaced key to the end, so insertion order stays age order
		// for the eviction below.
		Active old = active.remove(cue.key());
		active.put(cue.key(), record);
		// Range is 64 past the cue radius; radius 8 gives 72, compared squared against 5184.
		// Players who viewed the replaced cue get its successor even when out of range.
		double near = 64 + cue.radius();
		List<ServerPlayer> players = level.players();
		for (ServerPlayer player : players) {
			if (player.distanceToSqr(origin) <= near * near
					|| old != null && old.viewers.contains(player)) deliver(record, player);
		}
		// Each call adds at most one entry, so evicting the single oldest keeps a level at 192
		// cues; its viewers are sent a cancel.
		if (active.size() > 192) {
			Iterator<Active> oldest = active.values().iterator();
			drop(level, oldest.next());
			oldest.remove();
		}
	}

	private static void deliver(Active active, ServerPlayer player) {
		// add is false for a player already served, so each cue reaches a player at most once.
		if (active.viewers.add(player))
			PacketDistributor.sendToPlayer(player, active.cue);
	}

	private static void drop(ServerLevel level, Active active) {
		Cue old = active.cue;
		// Same actor and slot so the client maps it onto the held key, and a fresh start so it is
		// not ignored as older; dx=1, dz=0 passes the unit check.
		Cue cancel = new Cue(old.actor, old.slot, old.dimension, CANCEL, false, 1,
				level.getGameTime(), old.origin, 1, 0, 0, 0);
		for (ServerPlayer viewer : active.viewers)
			if (viewer.level() == level) PacketDistributor.sendToPlayer(viewer, cancel);
	}

	/**
	 * Removes every cue of the actor in this level through the iterator, which allows removal
	 * during the loop.
	 */
	public static void cancel(ServerLevel level, UUID actor) {
		LinkedHashMap<Key, Active> active = BY_WORLD.get(level);
		if (active == null || active.isEmpty()) return;
		Iterator<Active> values = active.values().iterator();
		while (values.hasNext()) {
			Active record = values.next();
			if (actor.equals(record.cue.actor)) {
				drop(level, record);
				values.remove();
			}
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		var worlds = BY_WORLD.entrySet().iterator();
		while (worlds.hasNext()) {
			var world = worlds.next();
			ServerLevel level = world.getKey();
			// The table is static, so levels of another server instance are skipped.
			if (level == null || level.getServer() != event.getServer()) continue;
			long now = level.getGameTime();
			var portals = world.getValue().values().iterator();
			while (portals.hasNext()) {
				Active active = portals.next();
				Cue cue = active.cue;
				// Expired cues are removed without sending a cancel; clients apply the same
				// expired test in their own tick.
				if (cue.expired(now)) {
					portals.remove();
					continue;
				}
				Entity actor = level.getEntity(cue.actor);
				if (actor == null || !actor.isAlive()) {
					drop(level, active);
					portals.remove();
					continue;
				}
				// Only runs on game ticks divisible by 4.
				if ((now & 3) == 0) {
					double near = 64 + cue.radius();
					for (ServerPlayer player : level.players()) {
						if (!active.viewers.contains(player)
								&& player.distanceToSqr(cue.origin) <= near * near)
							deliver(active, player);
					}
				}
			}
			// Empty level tables are removed, so idle levels hold no entries.
			if (world.getValue().isEmpty()) worlds.remove();
		}
	}

	private WelveniaAwakeningAura() {}
}
