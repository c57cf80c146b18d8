/*
 * Drives the client-side visuals for nearby Eremia entities. Each client tick, it spawns engine
 * particles from samples of every source's current action or story scene. It tracks each particle
 * against its source's id, UUID and motion token so that particles are removed once their source
 * changes. At render-state extraction, it builds anchor-local quad faces for up to four visible
 * sources and stores them under a context key. The submit handler then checks each stored frame
 * against the live entity again and draws it relative to the camera. The shared static state is
 * cleared whenever the client level instance changes.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import org.welvenia.welvenia.WelveniaVolumeMesh.Face;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaEremiaEffects {
	/**
	 * Key under which extract stores the frame list; submit reads it back and draws nothing when
	 * the value is null.
	 */
	private static final ContextKey<List<Frame>> FRAMES = new ContextKey<>(Identifier.fromNamespaceAndPath("welvenia", "eremia_mercy"));
	/**
	 * Anchor position plus faces in anchor-local coordinates, with the entity id, UUID and token
	 * that submit compares against the live entity before drawing.
	 */
	private record Frame(Vec3 at, List<Face> faces, int entityId, UUID uuid, long token) {}
	/**
	 * A spawned particle tagged with its source's id, UUID and token; the tick pass removes it
	 * when any of these stops matching.
	 */
	private record Tracked(int entityId, UUID uuid, long token, Particle particle) {}
	/**
	 * Last token and motion age seen for a source, so a tick in which neither has advanced emits
	 * nothing new.
	 */
	private record Stamp(long token, int age) {}
	/**
	 * Kept in spawn order, oldest first, which is why trimming removes from the front.
	 */
	static final List<Tracked> PARTICLES = new ArrayList<>();
	private static final Map<UUID, Stamp> STAMPS = new HashMap<>();
	/**
	 * The level the static state belongs to; compared by reference in updateWorld.
	 */
	private static ClientLevel world;
	/**
	 * Reset to zero in extract and increased per frame in submit, so it holds the number of faces
	 * drawn in the current frame.
	 */
	static int frameFaces;
	/**
	 * Per-Shape face cap; quad, append and cradle each stop adding faces once it is reached.
	 */
	public static final int MAX_FACES = 720;
	private static final int GOLD = 0xDDB76B, IVORY = 0xFFF0CE, TEAL = 0x8DE1CA, DARK_GOLD = 0x806039;
	/**
	 * Removes every tracked particle from the particle engine as well as from the list, and
	 * forgets all stamps.
	 */
	private static void clear() {
		for (Tracked tracked : PARTICLES) tracked.particle.remove();
		PARTICLES.clear();
		STAMPS.clear();
	}
	/**
	 * Called first in both tick and extract, so that particles and stamps from a previous level
	 * are dropped before anything reads them.
	 */
	private static void updateWorld(ClientLevel level) {
		if (world != level) {
			clear();
			world = level;
		}
	}
	private static boolean valid(WelveniaEremiaEntity eremia) {
		// A dead entity still counts while it is in story scene 4, as long as it has not been
		// removed.
		return !eremia.isRemoved() && (eremia.isAlive() || eremia.getStoryScene() == 4);
	}
	/**
	 * Packs the current motion into a single long. In a story scene, the top bit is set, the story
	 * serial is shifted left by 8 and the scene fills the low byte; otherwise the motion serial is
	 * shifted and the action fills the low byte. For example, story serial 3 with scene 2 gives
	 * 0x8000_0000_0000_0302. Any change of serial, scene or action yields a new token.
	 */
	private static long token(WelveniaEremiaEntity eremia) {
		return eremia.getStoryScene() != 0
				? 0x8000_0000_0000_0000L | (long) eremia.getStorySerial() << 8 | eremia.getStoryScene()
				: (long) eremia.getMotionSerial() << 8 | eremia.action();
	}
	/**
	 * Horizontal unit vector for the entity's yaw: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0,
	 * 0).
	 */
	private static Vec3 forward(WelveniaEremiaEntity eremia) {
		double yaw = Math.toRadians(eremia.getYRot());
		return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
	}
	/**
	 * Valid Eremia entities strictly within 64 blocks of the camera, sorted nearest first; the
	 * list is empty when there is no world.
	 */
	private static java.util.List<WelveniaEremiaEntity> sources(Vec3 camera) {
		java.util.ArrayList<WelveniaEremiaEntity> items = new java.util.ArrayList<>();
		if (world != null) {
			for (net.minecraft.world.entity.Entity entity : world.entitiesForRendering()) {
				if (entity instanceof WelveniaEremiaEntity eremia && valid(eremia)
					&& eremia.position().distanceToSqr(camera) < 64D * 64D) items.add(eremia);
			}
		}
		items.sort(java.util.Comparator.comparingDouble(eremia -> eremia.position().distanceToSqr(camera)));
		return items;
	}
	/**
	 * True while any of the listed story clients reports blocking; both tick and extract suppress
	 * all effects during that time.
	 */
	private static boolean otherScene() {
		return WelveniaEoranStoryClient.blocking() || WelveniaIveliaStoryClient.blocking()
				|| WelveniaVaelithStoryClient.blocking() || WelveniaLucerinaStoryClient.blocking()
				|| WelveniaLetheiaStoryClient.blocking() || WelveniaDemonBossStoryClient.blocking()
				|| WelveniaArteonStoryClient.blocking() || WelveniaPrideStoryClient.blocking()
				|| WelveniaAstralStoryClient.blocking() || WelveniaWrathStoryClient.blocking()
				|| WelveniaNerakhStoryClient.blocking();
	}
	/**
	 * Prunes stale particles, trims to the quality limit, then spawns a budgeted number of new
	 * particles from up to four sources in rotation.
	 */
	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Minecraft client = Minecraft.getInstance();
		updateWorld(client.level);
		// Clears the state instead of merely returning, so existing particles do not linger while
		// the player is dead or another scene is blocking.
		if (world == null || client.player == null || !client.player.isAlive() || otherScene()) { clear(); return; }
		// While paused, existing particles are kept but neither pruned nor added to.
		if (client.isPaused()) return;
		Vec3 camera = client.gameRenderer.mainCamera().position();
		boolean firstPerson = client.options.getCameraType().isFirstPerson();
		// A particle is stale when its source is gone, invalid or replaced, its token has changed,
		// or it has died. In first person, particles within 1.1 blocks of the camera are also
		// removed.
		PARTICLES.removeIf(tracked -> {
			Entity entity = world.getEntity(tracked.entityId);
			boolean stale = !(entity instanceof WelveniaEremiaEntity eremia) || !valid(eremia)
				|| !entity.getUUID().equals(tracked.uuid) || token(eremia) != tracked.token || !tracked.particle.isAlive()
				|| (firstPerson && tracked.particle.getPos().distanceToSqr(camera) < 1.1 * 1.1);
			if (stale) tracked.particle.remove();
			return stale;
		});
		var sourceList = sources(camera);
		// Forgets stamps of sources no longer in range, so a returning source is never skipped on
		// its first visit.
		STAMPS.keySet().removeIf(id -> sourceList.stream().noneMatch(source -> source.getUUID().equals(id)));
		net.minecraft.server.level.ParticleStatus quality = client.options.particles().get();
		// Total tracked-particle cap by particle setting: 384 for all, 192 for decreased and 72
		// for minimal.
		int limit = quality == net.minecraft.server.level.ParticleStatus.ALL ? 384
			: quality == net.minecraft.server.level.ParticleStatus.DECREASED ? 192 : 72;
		while (PARTICLES.size() > limit) PARTICLES.removeFirst().particle.remove();
		// New particles allowed this tick: the remaining headroom capped at 42, 24 or 6. With the
		// setting at all and 370 tracked, the budget is min(14, 42) = 14.
		int budget = Math.min(limit - PARTICLES.size(), quality == net.minecraft.server.level.ParticleStatus.ALL ? 42
			: quality == net.minecraft.server.level.ParticleStatus.DECREASED ? 24 : 6);
		if (sourceList.isEmpty()) return;
		// The start index rotates with game time. With six sources at game time 10, the start
		// index is 4 and the loop visits 4, 5, 0 and 1.
		int index = Math.floorMod(world.getGameTime(), sourceList.size());
		for (int attempt = 0; attempt < Math.min(sourceList.size(), 4); attempt++) {
			WelveniaEremiaEntity eremia = sourceList.get((index + attempt) % sourceList.size());
			long token = token(eremia);
				int story = eremia.getStoryScene(), action = eremia.action();
				// The age used for sampling is the story tick in a scene, the action tick during
				// an action, and otherwise the entity's tick count.
				int motionAge = story != 0 ? eremia.getStoryTick()
					: action != 0 ? eremia.actionTick() : eremia.tickCount;
				// Stores the new stamp before comparing, then skips the source if the token and
				// age equal those of the last visit, meaning it has not advanced.
				var previous = STAMPS.put(eremia.getUUID(), new Stamp(token, motionAge));
				if (previous != null && previous.token == token && previous.age == motionAge) continue;
				// During a combat action, samples are placed relative to the action origin rather
				// than the moving entity; target and cradle offsets are passed relative to the
				// same anchor.
				Vec3 anchor = story == 0 && action != 0
						? eremia.actionOrigin() : eremia.position();
			var samples = story != 0 ? WelveniaEremiaParticles.story(story, motionAge, forward(eremia),
					eremia.cradlePosition().subtract(anchor))
					: WelveniaEremiaParticles.samples(action, motionAge,
					eremia.phase(), action == 0 ? Vec3.ZERO
					: eremia.actionTarget().subtract(anchor), action == 0 ? forward(eremia)
					: eremia.actionDirection(), eremia.cradlePosition().subtract(anchor));
			int emitted = 0;
			for (var sample : samples) {
				// Counts every sample, including skipped ones, so the quality thinning below
				// depends only on sample order and age.
				int emission = emitted++;
				if (budget <= 0) break;
				// Minimal quality keeps only the first three samples, and only on every third age.
				if (quality == net.minecraft.server.level.ParticleStatus.MINIMAL && (emission > 2 || motionAge % 3 != 0)) continue;
				// Decreased quality drops one sample in three, with the dropped slot shifting as
				// the age advances.
				if (quality == net.minecraft.server.level.ParticleStatus.DECREASED && (emission + motionAge) % 3 == 2) continue;
				Vec3 position = anchor.add(sample.at());
				double distance = position.distanceToSqr(camera);
				// Skips points beyond 48 blocks, and in first person any point within 1.2 blocks
				// of the camera.
				if (distance > 48D * 48D || firstPerson && distance < 1.2 * 1.2) continue;
				Particle particle = client.particleEngine.createParticle(sample.type(), position.x, position.y,
						position.z, sample.velocity().x, sample.velocity().y, sample.velocity().z);
				// No particle is recorded or charged to the budget when the engine returns none.
				if (particle == null) continue;
				// Scale, speed and lifetime are applied from the sample after creation, overriding
				// what the particle type set.
				particle.scale(sample.scale());
				particle.setParticleSpeed(sample.velocity().x, sample.velocity().y, sample.velocity().z);
				particle.setLifetime(sample.lifetime());
				// Tagged with the token current at spawn, so the next prune removes it once this
				// motion ends.
				PARTICLES.add(new Tracked(eremia.getId(), eremia.getUUID(), token, particle));
				budget--;
			}
		}
	}
	/**
	 * Builds up to four frames of faces per render, nearest sources first, within a face budget
	 * set by particle quality.
	 */
	@SubscribeEvent
	public static void extract(ExtractLevelRenderStateEvent event) {
		Minecraft client = Minecraft.getInstance();
		updateWorld(client.level);
		LevelRenderState state = event.getRenderState();
		frameFaces = 0;
		// Stores an empty list so submit has nothing left over from an earlier frame to draw.
		if (world == null || world != event.getLevel() || client.player == null || !client.player.isAlive() || otherScene()) {
			state.setRenderData(FRAMES, List.of()); return;
		}
		Vec3 camera = state.cameraRenderState.pos;
		// The partial tick is added to the story or action tick, so the geometry animates smoothly
		// between game ticks.
		float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		// Face budget shared by all frames: 3072, 1536 or 768.
		int budget = switch (client.options.particles().get()) {
			case ALL -> 768 * 4;
			case DECREASED -> 384 * 4;
			case MINIMAL -> 192 * 4;
		};
		ArrayList<Frame> frames = new ArrayList<>();
		for (WelveniaEremiaEntity eremia : sources(camera)) {
			int story = eremia.getStoryScene(), action = eremia.action();
			// An idle source in phase 1 contributes nothing; idle sources in other phases still
			// reach combat, where phase 2 adds the cradle.
			if (story == 0 && action == 0 && eremia.phase() == 1) continue;
			Vec3 anchor = story == 0 && action != 0
				? eremia.actionOrigin() : eremia.position();
			// With no action the target is the anchor, so the culling box below surrounds only the
			// anchor.
			Vec3 target = action == 0 ? anchor : eremia.actionTarget();
			// The box spans anchor and target, widened by 26 blocks horizontally and 8 vertically
			// to cover geometry that extends past both points; sources outside the frustum are
			// skipped.
			if (!event.getFrustum().isVisible(new AABB(anchor, target).inflate(26, 8, 26))) continue;
		// Geometry is built in anchor-local coordinates and passed, with the anchor, camera and
		// first-person flag, to visibleFaces.
		List<Face> faces = WelveniaAscensionClient.visibleFaces(story != 0
			? story(story, eremia.getStoryTick() + partial, forward(eremia),
				eremia.cradlePosition().subtract(anchor))
			: combat(action, eremia.actionTick() + partial, eremia.phase(),
				target.subtract(anchor), action == 0 ? forward(eremia)
					: eremia.actionDirection(), eremia.cradlePosition().subtract(anchor)), anchor, camera,
			client.options.getCameraType().isFirstPerson());
			// A frame that would exceed the remaining budget is skipped whole rather than cut;
			// later, smaller frames can still fit.
			if (faces.isEmpty() || faces.size() > budget) continue;
			frames.add(new Frame(anchor, faces, eremia.getId(), eremia.getUUID(), token(eremia)));
			budget -= faces.size();
			// Because sources come nearest first, the four frames kept are the nearest visible
			// ones that fit the budget.
			if (frames.size() >= 4) break;
		}
		// Farther volumes are drawn first.
		frames.sort(java.util.Comparator.comparingDouble((Frame frame) -> frame.at.distanceToSqr(camera)).reversed());
		// The frame list is copied into an immutable list before it is stored in the render state.
		state.setRenderData(FRAMES, List.copyOf(frames));
	}
	/**
	 * Draws the stored frames, skipping any frame whose entity is no longer present, valid, or
	 * carrying the same UUID and token as at extraction.
	 */
	@SubscribeEvent
	public static void submit(SubmitCustomGeometryEvent event) {
		var frames = event.getLevelRenderState().getRenderData(FRAMES);
		if (frames == null) return;
		for (Frame frame : frames) {
			if (world == null || world != Minecraft.getInstance().level
				|| !(world.getEntity(frame.entityId) instanceof WelveniaEremiaEntity eremia)
				|| !valid(eremia) || !eremia.getUUID().equals(frame.uuid) || token(eremia) != frame.token) continue;
			var pose = event.getPoseStack(); pose.pushPose();
			// Faces are anchor-local, so the pose is shifted by the anchor's offset from the
			// camera before they are submitted.
			Vec3 offset = frame.at.subtract(event.getLevelRenderState().cameraRenderState.pos);
			pose.translate(offset.x, offset.y, offset.z);
			WelveniaAscensionAccentRender.submit(frame.faces, pose, event.getSubmitNodeCollector());
			// Every push is matched by a pop before the next frame, and only drawn faces are
			// counted.
			pose.popPose(); frameFaces += frame.faces.size();
		}
	}
	/**
	 * Up axis used for the cross products that build horizontal side vectors.
	 */
	private static final Vec3 UP = new Vec3(0, 1, 0);

	/**
	 * Smoothstep over the input clamped to [0, 1]: 0.5 maps to 0.5, and 0.25 maps to 0.0625 × 2.5
	 * = 0.15625.
	 */
	static float ease(double value) { double eased = Math.clamp(value, 0, 1); return (float) (eased * eased * (3.0 - 2.0 * eased)); }
	/**
	 * Oscillates between 0.58 and 0.82; used as the alpha of armed warnings.
	 */
	private static float pulse(float tick) { return 0.70F + 0.12F * (float) Math.sin(tick * 0.22); }
	/**
	 * Fades from 1 to 0 over [start, start + duration) and is 0 elsewhere. With start 77 and
	 * duration 16, tick 85 gives 1 − ease(0.5) = 0.5.
	 */
	private static float tail(float tick, float start, float duration) {
		return tick < start || tick >= start + duration ? 0 : 1 - ease((tick - start) / duration);
	}
	/**
	 * Rejects null, non-finite vectors and vectors of length 100 or more.
	 */
	private static boolean finite(Vec3 value) { return value != null && Double.isFinite(value.lengthSqr()) && value.lengthSqr() < 10_000; }
	/**
	 * Point on a horizontal circle at the given height, where angle 0 points along +X.
	 */
	static Vec3 polar(double angle, double radius, double height) {
		return new Vec3(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
	}
	/**
	 * Same as the full overload, with the cradle at the anchor.
	 */
	public static List<Face> combat(int actionId, float actionTick, int phase, Vec3 targetOffset, Vec3 direction) {
		return combat(actionId, actionTick, phase, targetOffset, direction, Vec3.ZERO);
	}
	/**
	 * Returns the warning and aftermath faces for a combat action at a fractional tick. Action ids
	 * outside 0 to 6, negative or non-finite ticks, ticks at or past a non-zero action's duration,
	 * and out-of-range vectors all yield an empty list. Before a release, telegraphs pulse with
	 * pulse(); after it, aftermath shapes fade through tail().
	 */
	public static List<Face> combat(int actionId, float actionTick, int phase, Vec3 targetOffset, Vec3 direction, Vec3 cradleOffset) {
		if (actionId < 0 || actionId > 6
			|| !Float.isFinite(actionTick) || actionTick < 0 || actionId != 0
				&& actionTick >= WelveniaEremiaCombat.duration(actionId)
			|| !finite(targetOffset) || !finite(direction) || !finite(cradleOffset)) return List.of();
		Shape shape = new Shape();
		Vec3 flat = WelveniaEremiaCombat.horizontal(direction), origin = Vec3.ZERO;
		float armed = pulse(actionTick);
		// Phase 2 adds the cradle regardless of which action is running.
		if (phase == 2) shape.cradle(cradleOffset, flat, 1);
		switch (actionId) {
			case 1 -> {
				for (int index = 0; index < 3; index++) {
					Vec3 center = WelveniaEremiaCombat.patchCenter(targetOffset, flat, index);
					boolean strike = WelveniaEremiaCombat.patchesActive(actionTick);
					// Before the patches start, visibility follows the pulse between about 0.68
					// and 0.80; during the strike it holds at 0.93; afterwards it fades over 16
					// ticks from 60%.
					float visible = actionTick < WelveniaEremiaCombat.PATCH_START
						? .40F + armed * .49F : strike ? .93F : tail(actionTick, WelveniaEremiaCombat.PATCH_END, 16) * .60F;
					if (visible <= 0) continue;
					shape.edge(center, WelveniaEremiaCombat.PATCH_RADIUS, .09, .12, visible, GOLD);
					shape.edge(center, 2.0100000000000002, .096, .051, visible * (strike ? .87F : .46F), TEAL);
					shape.emblem(center, .82, actionTick * .012 + index, visible * .85F);
					for (int rune = 0; rune < 6; rune++) {
						Vec3 spoke = polar(rune * Math.PI * 2 / 6, 1, 0);
						Vec3 point = center.add(spoke.scale(WelveniaEremiaCombat.PATCH_RADIUS)).add(0, .115, 0);
						Vec3 inner = point.subtract(spoke.scale(.08));
						shape.line(point.subtract(spoke.scale(.46)), point, .065, IVORY, visible * .9F);
						shape.guideMark(inner, .43 + .055 * Math.sin(actionTick * .10 + rune), visible * .88F, GOLD);
					}
					if (strike) for (int petal = 0; petal < 3; petal++) {
						double angle = petal * Math.PI * 2 / 3 + actionTick * .025;
						shape
							.feather(center.add(polar(angle, 1.85, .18)), new Vec3(-Math.sin(angle) * .2, 1, Math
								.cos(angle) * .2), .6, .10, visible * .56F);
					}
				}
			}
			case 2 -> {
				int release = WelveniaEremiaCombat.release(2);
				double yaw = Math.atan2(flat.z, flat.x), arc = Math.toRadians(WelveniaEremiaCombat.HALO_HALF_ANGLE);
				// The bounded halo fan is shown only until release; afterwards it is replaced by
				// the fading fill and the expanding wave.
				if (actionTick < release) shape.fan(origin, yaw - arc, yaw + arc, WelveniaEremiaCombat.HALO_INNER, WelveniaEremiaCombat.HALO_RADIUS, armed, true);
				float alpha = tail(actionTick, release, 18);
				if (alpha > 0) {
					shape.fan(origin, yaw - arc, yaw + arc, WelveniaEremiaCombat.HALO_INNER, WelveniaEremiaCombat.HALO_RADIUS, alpha * .75F, false);
					// The wave radius eases from 1.8 to 8.0 over 7 ticks after release; at 3.5
					// ticks it is 1.8 + 6.2 × 0.5 = 4.9.
					double radius = 1.8 + 6.2 * ease((actionTick - release) / 7F);
					shape.arc(origin, yaw - arc, yaw + arc, radius, .12 + .55 * alpha, .20, alpha * .86F, IVORY, 28);
					for (int index = 0; index < 7; index++) {
						// Seven feathers are spread evenly across the arc, each at the center of
						// its slice.
						double angle = yaw - arc + 2 * arc * (index + .5) / 7;
						shape
							.feather(polar(angle, Math.max(2.4, radius), .26), polar(angle + Math.PI / 2, 1, .14),
								1.05, .13, alpha * .65F);
					}
				}
			}
			case 3 -> {
				for (int lane = 0; lane < 3; lane++) {
					int laneRelease = WelveniaEremiaCombat.featherReleaseTick(lane);
					Vec3 laneVector = WelveniaEremiaCombat.featherDirection(flat, lane);
					if (actionTick < laneRelease) {
						// Among the lanes not yet released, the currently indicated feather lane
						// is lit at full pulse and the others at 20%.
						float lit = armed * (lane == WelveniaEremiaCombat.featherIndex(actionTick) ? 1 : .20F);
						shape.lane(laneVector, WelveniaEremiaCombat.FEATHER_START, WelveniaEremiaCombat.FEATHER_LENGTH, -WelveniaEremiaCombat.FEATHER_HALF_WIDTH, WelveniaEremiaCombat.FEATHER_HALF_WIDTH, lit, true);
						if (lane == WelveniaEremiaCombat.featherIndex(actionTick)) for (int feather = 0; feather < 4; feather++) {
							shape
								.feather(laneVector.scale(4 + feather * 5.5)
									.add(0, 2.2 + .12 * Math.sin(actionTick * .12 + feather), 0), new Vec3(0, -1, 0),
									1.25, .17, lit * .52F);
						}
					}
					float alpha = tail(actionTick, laneRelease, 16);
					if (alpha <= 0) continue;
					shape.lane(laneVector, WelveniaEremiaCombat.FEATHER_START, WelveniaEremiaCombat.FEATHER_LENGTH, -WelveniaEremiaCombat.FEATHER_HALF_WIDTH, WelveniaEremiaCombat.FEATHER_HALF_WIDTH, alpha * .65F, false);
					// Released feathers drop from 2.2 blocks above the ground to ground level over
					// 4 ticks.
					double drop = 2.2 * (1 - ease((actionTick - laneRelease) / 4F));
					for (int feather = 0; feather < 8; feather++) {
						Vec3 point = laneVector.scale(3 + feather * 2.8).add(0, .25 + drop, 0);
						shape.feather(point, new Vec3(0, -1, 0), 1.5, .20, alpha * .9F);
						shape.line(point.add(0, .15, 0), point.add(laneVector.scale(-1.8)).add(0, .10, 0), .055, TEAL,
							alpha * .65F);
					}
				}
			}
			case 4 -> {
				int current = WelveniaEremiaCombat.partitionIndex(actionTick);
				// The next partition's warning waits 9 ticks after the previous release, which is
				// exactly how long that release's aftermath takes to fade.
				if (actionTick < WelveniaEremiaCombat.partitionReleaseTick(current) && (current == 0 || actionTick >= WelveniaEremiaCombat
					.partitionReleaseTick(current - 1) + 9)) partition(shape, flat, current, armed, true);
				for (int index = 0; index < 3; index++) {
					float alpha = tail(actionTick, WelveniaEremiaCombat.partitionReleaseTick(index), 9);
					if (alpha <= 0) continue;
					partition(shape, flat, index, alpha * .75F, false);
					// The safe corridor spans 3 blocks on either side of its center; the ribs fold
					// inward from ±11.5 toward the corridor edges over 7 ticks.
					double center = WelveniaEremiaCombat.partitionSafeCenter(index), safeMin = center - 3, safeMax = center + 3;
					for (int side : new int[] {
						-1, 1
					}) {
						double start = side < 0 ? -11.5 : 11.5, fold = side < 0 ? safeMin : safeMax;
						for (int rib = 0; rib < 6; rib++) {
							double depth = 2 + rib * 3.2;
							double width = start + (fold - start) * ease(
								(actionTick - WelveniaEremiaCombat.partitionReleaseTick(index)) / 7F);
							Vec3 rim = flat.scale(depth).add(WelveniaEremiaCombat.side(flat).scale(width))
								.add(0, .25 + .30 * alpha, 0);
							shape
								.feather(rim, WelveniaEremiaCombat.side(flat).scale(-side).add(flat
									.scale(.25)), 1.8, .22, alpha * .82F);
							shape
								.line(rim, rim.add(WelveniaEremiaCombat.side(flat).scale(side * Math
									.min(2, Math.abs(start - fold) * .45))), .07, GOLD, alpha * .45F);
						}
					}
				}
			}
			case 5 -> {
				int release = WelveniaEremiaCombat.release(5);
				double radius = WelveniaEremiaCombat.cradleRadius(actionTick);
				if (actionTick < release) {
					// Before release, two rings 0.7 inside and outside the current radius, plus
					// ten outward arrows at radius 5, show the area.
					shape.edge(targetOffset, radius - .7, .075, .055, armed, GOLD);
					shape.edge(targetOffset, radius + .7, .075, .055, armed, GOLD);
					for (int rune = 0; rune < 10; rune++) {
						Vec3 spoke = polar(rune * Math.PI * 2 / 10, 1, 0);
						shape.arrow(targetOffset.add(spoke.scale(5)).add(0, .08, 0), spoke, .7, .30, armed * .65F, GOLD);
					}
				} else if (WelveniaEremiaCombat.cradleActive(actionTick)) {
					shape.edge(targetOffset, radius - .7, .075, .045, .84F, IVORY);
					shape.edge(targetOffset, radius + .7, .075, .055, .88F, GOLD);
					shape.edge(targetOffset, radius, .12, .11, .76F, TEAL);
					shape.ringWall(targetOffset, radius, .80, .26F, GOLD);
					for (int petal = 0; petal < 12; petal++) {
						shape
							.feather(targetOffset.add(polar(petal * Math.PI * 2 / 12, radius, .22)),
								polar(petal * Math.PI * 2 / 12, 1, .10), .7, .095, .66F);
					}
				} else {
					float alpha = tail(actionTick, 77, 16);
					shape.edge(targetOffset, WelveniaEremiaCombat.cradleRadius(76F),
						.09, .07, alpha * .50F, TEAL);
				}
			}
			case 6 -> {
				int current = WelveniaEremiaCombat.absolutionIndex(actionTick);
				// Same timing as partitions, except the gap after the previous release and the
				// aftermath fade are both 10 ticks.
				if (actionTick < WelveniaEremiaCombat.absolutionReleaseTick(current) && (current == 0
					|| actionTick >= WelveniaEremiaCombat.absolutionReleaseTick(current - 1)
						+ 10)) absolution(shape, flat, current, armed, true);
				for (int index = 0; index < 2; index++) {
					float alpha = tail(actionTick, WelveniaEremiaCombat.absolutionReleaseTick(index), 10);
					if (alpha <= 0) continue;
					absolution(shape, flat, index, alpha * .60F, false);
					Vec3 removed = WelveniaEremiaCombat.absolutionSafeDirection(flat, index);
					// The safe wedge spans 32 degrees on each side of the safe direction; twelve
					// feathers cover the remaining 296 degrees and burst outward from 3 to 22
					// blocks over 8 ticks.
					double yaw = Math.atan2(removed.z, removed.x), half = Math.toRadians(32);
					for (int particle = 0; particle < 12; particle++) {
						double theta = yaw + half + (Math
							.PI * 2 - 2 * half) * (particle + .5) / 12;
						shape
							.feather(polar(theta, 3 + 19 * ease((actionTick - WelveniaEremiaCombat.absolutionReleaseTick(index)) / 8F),
								.35), polar(theta + Math.PI / 2, 1, .05), 1.6, .18, alpha * .82F);
					}
				}
			}
		}
		return shape.done();
	}
	/**
	 * Marks two danger lanes extending 20 blocks forward, from −11.5 to the safe corridor's near
	 * edge and from its far edge to +11.5. When active, it adds teal corridor edges, guide marks
	 * at four depths and arrows down the corridor center.
	 */
	private static void partition(Shape shape, Vec3 flat, int index, float alpha, boolean active) {
		double center = WelveniaEremiaCombat.partitionSafeCenter(index), safeMin = center - 3, safeMax = center + 3;
		shape.lane(flat, 0, 20, -11.5, safeMin, alpha, active);
		shape.lane(flat, 0, 20, safeMax, 11.5, alpha, active);
		if (!active) return;
		Vec3 side = WelveniaEremiaCombat.side(flat);
		shape.line(side.scale(safeMin).add(0, .10, 0), flat.scale(20).add(side.scale(safeMin)).add(0, .10, 0),
			.107, TEAL, alpha);
		shape.line(side.scale(safeMax).add(0, .10, 0), flat.scale(20).add(side.scale(safeMax)).add(0, .10, 0),
			.107, TEAL, alpha);
		for (double distance : new double[] {
			2.5, 8, 14, 18.5
		})
			for (double lane : new double[] {
				safeMin, safeMax
			})
				shape.guideMark(flat.scale(distance).add(side.scale(lane)).add(0, .10, 0), .41,
					alpha * .83F, TEAL);
		for (int pulse = 0; pulse < 4; pulse++)
			shape.arrow(flat.scale(3 + pulse * 4.5).add(side.scale(center)).add(0, .09, 0), flat, .9,
				.40, alpha * .75F, TEAL);
	}
	/**
	 * A fan from radius 3 to 22 covering every direction except a 64-degree wedge around the safe
	 * direction. When active, it adds teal wedge edges, guide marks and five arrows pointing along
	 * the safe direction.
	 */
	private static void absolution(Shape shape, Vec3 flat, int index, float alpha, boolean active) {
		Vec3 removed = WelveniaEremiaCombat.absolutionSafeDirection(flat, index);
		double yaw = Math.atan2(removed.z, removed.x), half = Math.toRadians(32), inner = 3, outer = 22;
		shape.fan(Vec3.ZERO, yaw + half, yaw + Math.PI * 2 - half, inner, outer, alpha, active);
		if (!active) return;
		for (int side : new int[] {
			-1, 1
		}) {
			Vec3 edge = polar(yaw + side * half, 1, 0);
			shape.line(edge.scale(inner).add(0, .10, 0), edge.scale(outer).add(0, .10, 0), .112, TEAL, alpha);
			for (double distance : new double[] {
				4, 9, 15, 20
			})
				shape.guideMark(edge.scale(distance).add(0, .10, 0), .44, alpha * .85F, TEAL);
		}
		for (int pulse = 0; pulse < 5; pulse++)
			shape.arrow(removed.scale(5 + pulse * 3.2).add(0, .09, 0), removed, 1, .48, alpha * .85F, TEAL);
	}
	/**
	 * Same as the full overload, with the cradle at the anchor.
	 */
	public static List<Face> story(int scene, float tick, Vec3 forward) {
		return story(scene, tick, forward, Vec3.ZERO);
	}
	/**
	 * Faces for story scenes 1, 2 and 4; any other scene within its duration produces an empty
	 * list, as do out-of-range ticks and vectors.
	 */
	public static List<Face> story(int scene, float tick, Vec3 forward, Vec3 cradleOffset) {
		if (!Float.isFinite(tick) || tick < 0 || tick >= WelveniaEremiaStory.duration(scene) || !finite(forward)
			|| !finite(cradleOffset)) return List.of();
		Shape shape = new Shape();
		Vec3 flat = WelveniaEremiaCombat.horizontal(forward), origin = Vec3.ZERO;
		if (scene == 1) {
			// Fades in over ticks 8 to 30 and out over ticks 132 to 154.
			float alpha = ease((tick - 8) / 22F) * (1 - ease((tick - 132) / 22F));
			shape.arc(origin, 0, Math.PI * 2, 3.3, .075, .035, alpha * .55F, GOLD, 48);
			for (int wing = 0; wing < 6; wing++) {
				Vec3 direction = polar(wing * Math.PI * 2 / 6 + .06 * Math.sin(tick * .02), 1, 0);
				shape
					.feather(direction.scale(6.2 - 3.1 * ((tick * .011 + wing / 6.0) % 1))
						.add(0, .18, 0), direction.scale(-1).add(0, .08, 0), 1.05, .14, alpha * .45F);
			}
			if (tick >= 98) {
				float fold = tail(tick, 98, 42);
				shape.edge(origin, 3.3 + (tick - 98) * .09, .085, .07, fold * .54F, TEAL);
			}
		} else if (scene == 2) {
			// The cradle fades in over 8 ticks from tick 36.
			if (tick >= 36) shape.cradle(cradleOffset, flat, ease((tick - 36) / 8F));
			if (tick < 24) shape.edge(origin, 3.3, .07, .035, (1 - ease(tick / 24F)) * .40F, TEAL);
			if (tick >= 36 && tick < 88) {
				float singing = tail(tick, 36, 52);
				shape.edge(cradleOffset, 1.2 + (tick - 36) * .12, .07, .075, singing * .62F, GOLD);
				shape.emblem(cradleOffset, 1, 0, singing * .75F);
			}
			if (tick >= 58) {
				float feather = tail(tick, 58, 44);
				for (int index = 0; index < 12; index++) {
					Vec3 direction = polar(index * Math.PI * 2 / 12, 1, 0);
					shape
						.feather(direction.scale(2.5 + (tick - 58) * .12).add(0, .25 + .60 * feather, 0),
							direction.add(0, .25, 0), 1.4, .18, feather * .68F);
				}
			}
		} else if (scene == 4) {
			// The cradle is fully visible until tick 58 and fades out over the following 44 ticks.
			shape.cradle(cradleOffset, flat, 1 - ease((tick - 58) / 44F));
			float alpha = ease((tick - 12) / 14F) * (1 - ease((tick - 88) / 24F));
			if (tick >= 18) shape.edge(cradleOffset, 1.4 + (tick - 18) * .06, .08, .035, alpha * .40F, TEAL);
			for (int index = 0; index < 8; index++) {
				Vec3 direction = polar(index * Math.PI * 2 / 8, 1, 0);
				double lift = .30 + Math.max(0, tick - 28) * .028;
				shape
					.feather(direction.scale(1.6 + tick * .012).add(0, lift, 0), direction
						.scale(.5).add(0, 1, 0), .8, .10, alpha * .55F);
			}
		}
		return shape.done();
	}
	/**
	 * Collects faces for one effect. Most primitives end in quad, which drops a face once
	 * MAX_FACES is reached, when alpha is below 0.008 or not finite, or when any point fails
	 * finite().
	 */
	private static final class Shape {
		final java.util.List<Face> faces = new java.util.ArrayList<>();
		void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, float alpha) {
			if (faces.size() >= MAX_FACES || !Float.isFinite(alpha) || alpha < .008F || !finite(a) || !finite(b) || !finite(c) || !finite(d))
				return;
			// Alpha is scaled to a byte in the top 8 bits above the RGB value; alpha 0.5 gives
			// 127, or 0x7F.
			int color = Math.clamp((int) (alpha * 255), 0, 255) << 24 | rgb & 0xFF_FF_FF;
			faces.add(new Face(List.of(a, b, c, d), color, false));
		}
		/**
		 * Returns an immutable copy, so later additions do not affect the list already handed out.
		 */
		java.util.List<Face> done() { return List.copyOf(faces); }
		/**
		 * Adds faces directly, bypassing quad's checks, until the cap is reached.
		 */
		void append(java.util.List<Face> source) {
			for (Face face : source) {
				if (faces.size() >= MAX_FACES) break;
				faces.add(face);
			}
		}
		/**
		 * Flat ribbon whose width is spread across the horizontal perpendicular of the segment.
		 * Zero-length segments are skipped, and vertical segments fall back to the X axis as their
		 * side.
		 */
		void line(Vec3 from, Vec3 to, double thickness, int color, float alpha) {
			Vec3 delta = to.subtract(from);
			if (delta.lengthSqr() < 1.0E-8) return;
			Vec3 normal = delta.cross(UP);
			Vec3 side = (normal.lengthSqr() < 1.0E-8 ? new Vec3(1, 0, 0) : normal.normalize())
				.scale(thickness * .5);
			quad(from.add(side), to.add(side), to.subtract(side), from.subtract(side), color, alpha);
		}
		void edge(Vec3 center, double radius, double y, double thickness, float alpha, int color) {
			arc(center, 0, Math.PI * 2, radius, y, thickness, alpha, color, 48);
		}
		/**
		 * Splits the arc into equal angle steps, each a quad spanning radius ± thickness/2 at
		 * height y; radii below 0.05 draw nothing.
		 */
		void arc(Vec3 center, double start, double end, double radius, double y, double thickness, float alpha, int color, int segments) {
			if (radius < .05 || alpha < .008F) return;
			for (int index = 0; index < segments; index++) {
				double a = start + (end - start) * index / segments, b = start + (end - start) * (index + 1) / segments;
				quad(center.add(polar(a, radius - thickness * .5, y)), center.add(polar(b, radius - thickness * .5, y)),
					center.add(polar(b, radius + thickness * .5, y)), center.add(polar(a, radius + thickness * .5, y)),
					color, alpha);
			}
		}
		void fan(Vec3 center, double start, double end, double inner, double outer, float alpha, boolean boundary) {
			// At least 12 segments, otherwise about 8 per radian; a full circle gives ceil(50.27)
			// = 51.
			int segments = Math.max(12, (int) Math.ceil((end - start) * 8));
			arc(center, start, end, inner, .075, .05, alpha, GOLD, segments);
			arc(center, start, end, outer, .075, .07, alpha, GOLD, segments);
			for (double angle : new double[] {
				start, end
			})
				line(center.add(polar(angle, inner, .08)), center.add(polar(angle, outer, .08)), .065, GOLD,
					alpha);
			for (int index = 0; index < segments; index++) {
				double a = start + (end - start) * index / segments, b = start + (end - start) * (index + 1) / segments;
				quad(center.add(polar(a, inner, .055)), center.add(polar(b, inner, .055)),
					center.add(polar(b, outer, .055)), center.add(polar(a, outer, .055)), GOLD,
					alpha * (boundary ? .075F : .13F));
			}
			// A bounded fan uses a fainter fill (0.075 rather than 0.13) and adds eight short
			// ticks on its outer rim.
			if (boundary)
				for (int index = 0; index < 8; index++) {
					Vec3 out = polar(start + (end - start) * (index + .5) / 8, 1, 0);
					line(center.add(out.scale(outer - .55)).add(0, .085, 0),
						center.add(out.scale(outer)).add(0, .085, 0), .06, GOLD, alpha);
				}
		}
		/**
		 * Rectangle reaching from inner to outer along forward and from left to right along the
		 * side axis. Its fill sits 0.025 below the outlines, and when bounded it has five chevrons
		 * down the middle whose half-width is capped at 0.35 or 20% of the lane width.
		 */
		void lane(Vec3 forward, double inner, double outer, double left, double right, float alpha, boolean boundary) {
			Vec3 side = WelveniaEremiaCombat.side(forward);
			Vec3 near = forward.scale(inner).add(0, .075, 0), far = forward.scale(outer).add(0, .075, 0);
			line(near.add(side.scale(left)), far.add(side.scale(left)), .06, GOLD, alpha);
			line(near.add(side.scale(right)), far.add(side.scale(right)), .06, GOLD, alpha);
			line(near.add(side.scale(left)), near.add(side.scale(right)), .055, GOLD, alpha);
			line(far.add(side.scale(left)), far.add(side.scale(right)), .055, GOLD, alpha);
			quad(near.add(side.scale(left)).add(0, -.025, 0), far.add(side.scale(left)).add(0, -.025, 0),
				far.add(side.scale(right)).add(0, -.025, 0), near.add(side.scale(right)).add(0, -.025, 0), GOLD,
				alpha * (boundary ? .075F : .16F));
			if (boundary) for (int chevron = 0; chevron < 5; chevron++) {
				Vec3 point = near.lerp(far, (chevron + .6) / 5.4)
					.add(side.scale((left + right) * .5));
				arrow(point, forward, .75, Math.min(.35, (right - left) * .20), alpha * .7F, GOLD);
			}
		}
		/**
		 * Chevron centered on center: two lines run from the corners of the base to the tip, which
		 * is half the length ahead along the horizontal direction.
		 */
		void arrow(Vec3 center, Vec3 direction, double length, double half, float alpha, int color) {
			Vec3 forward = WelveniaEremiaCombat.horizontal(direction), side = WelveniaEremiaCombat
				.side(forward);
			Vec3 tip = center.add(forward.scale(length * .5)), base = center.subtract(forward.scale(length * .5));
			line(base.add(side.scale(half)), tip, .045, color, alpha);
			line(base.subtract(side.scale(half)), tip, .045, color, alpha);
		}
		/**
		 * Two crossed vertical diamonds along X and Z, each with a thinner ivory sliver nudged
		 * slightly off its plane.
		 */
		void guideMark(Vec3 base, double height, float alpha, int color) {
			Vec3 top = base.add(0, height, 0), foot = base.add(0, -.02, 0);
			for (Vec3 axis : java.util.List.of(new Vec3(1, 0, 0), new Vec3(0, 0, 1))) {
				Vec3 mid = base.add(0, height * .46, 0), wide = axis.scale(.103);
				quad(foot, mid.add(wide), top, mid.subtract(wide), color, alpha * .72F);
				Vec3 thin = axis.scale(.037), lift = axis.cross(UP).scale(.018);
				quad(foot, mid.add(thin).add(lift), top, mid.subtract(thin).add(lift), IVORY, alpha);
			}
		}
		/**
		 * Square through four points on the circle, rotated by phase, with an ivory cross whose Z
		 * arm is longer than its X arm.
		 */
		void emblem(Vec3 center, double radius, double phase, float alpha) {
			for (int point = 0; point < 4; point++)
				line(center.add(polar(phase + point * Math.PI * 2 / 4, radius, .085)),
					center.add(polar(phase + (point + 1) * Math.PI * 2 / 4, radius, .085)), .035, TEAL, alpha);
			line(center.add(-radius * .45, .09, 0), center.add(radius * .45, .09, 0), .045, IVORY, alpha);
			line(center.add(0, .09, -radius * .68), center.add(0, .09, radius * .68), .045, IVORY, alpha);
		}
		/**
		 * Thin diamond solid: an ivory front, a gold back and four rim quads 0.035 apart, plus a
		 * teal spine. The tip sits 0.54 of the length ahead of center and the base 0.46 behind.
		 */
		void feather(Vec3 center, Vec3 direction, double length, double width, float alpha) {
			if (alpha < .008F) return;
			Vec3 forward = direction.normalize(), side = forward.cross(UP);
			side = side.lengthSqr() < .001 ? new Vec3(1, 0, 0) : side.normalize();
			Vec3 depth = forward.cross(side).normalize().scale(.035);
			Vec3 bottom = center.subtract(forward.scale(length * .46)), right = center
				.add(side.scale(width)), top = center.add(forward.scale(length * .54)), left = center
					.subtract(side.scale(width));
			quad(bottom.add(depth), right.add(depth), top.add(depth), left.add(depth), IVORY, alpha);
			quad(bottom.subtract(depth), left.subtract(depth), top.subtract(depth), right.subtract(depth),
				GOLD, alpha * .80F);
			quad(bottom.add(depth), bottom.subtract(depth), right.subtract(depth), right.add(depth), GOLD,
				alpha);
			quad(right.add(depth), right.subtract(depth), top.subtract(depth), top.add(depth), IVORY, alpha);
			quad(top.add(depth), top.subtract(depth), left.subtract(depth), left.add(depth), GOLD, alpha);
			quad(left.add(depth), left.subtract(depth), bottom.subtract(depth), bottom.add(depth), GOLD,
				alpha * .80F);
			line(bottom.add(depth.scale(1.1)), top.add(depth.scale(1.1)), .028, TEAL, alpha * .8F);
		}
		/**
		 * Vertical band of 48 quads from height 0.08 up to the given height.
		 */
		void ringWall(Vec3 center, double radius, double height, float alpha, int color) {
			int segments = 48;
			for (int index = 0; index < segments; index++) {
				double a = index * Math.PI * 2 / segments, b = (index + 1) * Math.PI * 2 / segments;
				quad(center.add(polar(a, radius, .08)), center.add(polar(b, radius, .08)),
					center.add(polar(b, radius, height)), center.add(polar(a, radius, height)), color, alpha);
			}
		}
		/**
		 * Builds the cradle from voxels in a volume mesh using a fixed +Z forward. Each point is
		 * then rescaled about the offset, with Y shifted by −0.02 before scaling. These faces
		 * bypass quad's checks but still respect MAX_FACES.
		 */
		void cradle(Vec3 offset, Vec3 seed, float alpha) {
			if (alpha < .008F) return;
			WelveniaVolumeMesh volume = new WelveniaVolumeMesh();
			Vec3 forward = new Vec3(0, 0, 1), side = WelveniaEremiaCombat.side(forward);
			volume.voxel(offset.add(0, .22, 0), forward, 1.05, .24, 1.65, DARK_GOLD, alpha, false);
			volume.voxel(offset.add(0, .36, 0), forward, .78, .12, 1.36, IVORY, alpha, false);
			volume.voxel(offset.add(0, .44, 0), forward, .52, .06, 1.03, TEAL, alpha * .75F, false);
			for (int lobe : new int[] {
				-1, 1
			}) {
				volume.voxel(offset.add(side.scale(lobe * .52)).add(0, .54, 0), forward, .13, .32, 1.78,
					GOLD, alpha, false);
				volume.voxel(offset.add(forward.scale(lobe * .83)).add(0, .64, 0), forward, 1.18, .42, .14,
					GOLD, alpha, false);
				volume.voxel(offset.add(forward.scale(lobe * .58)).add(0, .10, 0), forward, 1.27, .16, .18,
					DARK_GOLD, alpha, false);
				for (int finger : new int[] {
					-1, 1
				})
					volume.voxel(offset.add(side.scale(lobe * .48)).add(forward.scale(finger * .76))
						.add(0, .90, 0), forward, .10, .20, .10, IVORY, alpha, false);
			}
			for (Face face : volume.faces()) {
				if (faces.size() >= MAX_FACES) break;
				faces
					.add(new Face(face.points().stream().map(point -> {
						Vec3 local = point.subtract(offset);
						return offset.add(local.x * 1.0334645669291338, (local.y - .02) * 0.6377551020408163,
							local.z * 0.40277777777777773);
					}).toList(), face.color(), face.glow()));
			}
		}
	}
	/**
	 * Static-only class; it is never instantiated.
	 */
	private WelveniaEremiaEffects() {
	}
}
