/*
 * Receives aura cues on the client, keeps the newest cue for each actor and slot in the current
 * level, and turns them into render frames. The payload handler and the client tick keep CUES in
 * step with the level and clear all state when the level object changes. During render-state
 * extraction, the nearest visible cues are built into mesh faces and brush quads. Each cue's
 * geometry is draped over the terrain through its cached Ground and stored on the render state as
 * frames. submit then reads those frames and draws each one translated relative to the camera.
 */
package org.welvenia.welvenia;

import static org.welvenia.welvenia.WelveniaAwakeningAura.CANCEL;
import static org.welvenia.welvenia.WelveniaAwakeningAura.SEAL;
import static org.welvenia.welvenia.WelveniaAwakeningAura.valid;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import org.welvenia.welvenia.WelveniaAwakeningAura.Cue;
import org.welvenia.welvenia.WelveniaAwakeningAura.Key;
import org.welvenia.welvenia.WelveniaVolumeMesh.Face;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaAwakeningAuraClient {
	/**
	 * The handler removes a key before putting it back, so the first key is always the oldest one
	 * for the cap of 96.
	 */
	private static final Map<Key, Cue> CUES = new LinkedHashMap<>();
	private static final ContextKey<List<Frame>> FRAMES =
			new ContextKey<>(Identifier.fromNamespaceAndPath("welvenia",
					"awakening_aura_frames"));
	/**
	 * Holds one terrain sampler per cue under weak keys and is cleared together with CUES when the
	 * level changes.
	 */
	private static final Map<Cue, Ground> TERRAIN = new WeakHashMap<>();
	private static ClientLevel world;

	/**
	 * Detects a level change by identity and discards the cues and samplers that belonged to the
	 * old level.
	 */
	private static void world(ClientLevel level) {
		if (world == level) return;
		CUES.clear();
		TERRAIN.clear();
		world = level;
	}

	@SubscribeEvent
	public static void register(RegisterClientPayloadHandlersEvent event) {
		// A packet is kept only when a level is loaded, the cue is valid and its dimension
		// matches. A cue that started earlier than the held one is ignored, so a late packet
		// cannot revert newer state. CANCEL removes the key. A cue that has already expired on the
		// client's clock is dropped before it is stored.
		event.register(Cue.TYPE, (cue, $) -> {
			world(Minecraft.getInstance().level);
			if (world == null || !valid(cue)
					|| !world.dimension().identifier().equals(cue.dimension())) return;
			Cue old = CUES.get(cue.key());
			if (old != null && old.started() > cue.started()) return;
			if (cue.shape() == CANCEL) {
				CUES.remove(cue.key());
			} else {
				if (cue.expired(world.getGameTime())) return;
				CUES.remove(cue.key());
				CUES.put(cue.key(), cue);
				while (CUES.size() > 96)
					CUES.remove(CUES.keySet().iterator().next());
			}
		});
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		world(Minecraft.getInstance().level);
		if (world == null) return;
		long now = world.getGameTime();
		CUES.values().removeIf(cue -> cue.expired(now));
	}

	/**
	 * Distance from the camera to the cue's edge, and zero inside it; a camera 20 from the origin
	 * with radius 8 gives 12.
	 */
	private static double near(Cue cue, Vec3 camera) {
		return Math.max(0, Math.sqrt(camera.distanceToSqr(cue.origin())) - cue.radius());
	}

	@SubscribeEvent
	public static void extract(ExtractLevelRenderStateEvent event) {
		LevelRenderState state = event.getRenderState();
		List<Frame> frames = new ArrayList<>();
		Minecraft mc = Minecraft.getInstance();
		// If this guard fails, an empty list is still stored below, so submit draws nothing from
		// an earlier frame.
		if (event.getLevel() == world && world != null
				&& !CUES.isEmpty() && !WelveniaLucerinaStoryClient.blocking()) {
			Vec3 camera = state.cameraRenderState.pos;
			float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
			long now = world.getGameTime();
			List<Cue> near = new ArrayList<>(CUES.values());
			// Nearest cues come first, so the budgets go to them. The budgets are 12 frames, 6400
			// faces and 3000 ink quads, checked before each cue, so the last cue accepted can push
			// a total past its limit.
			near.sort(Comparator.comparingDouble(cue -> near(cue, camera)));
			int faces = 0, inks = 0;
			for (Cue cue : near) {
				if (frames.size() >= 12 || faces >= 6400 || inks >= 3000) break;
				if (cue.expired(now)) continue;
				double radius = cue.radius();
				Vec3 origin = cue.origin();
				// Skips cues more than 80 beyond their edge, or whose box of radius horizontally
				// and 8 vertically lies outside the view.
				if (near(cue, camera) > 80
						|| !event.getFrustum().isVisible(new AABB(origin, origin)
								.inflate(radius, 8, radius))) continue;
				// Adds the partial tick for smooth animation, clamped at 0 for cues whose start
				// lies slightly in the future.
				float age = Math.max(0, now - cue.started() + partial);
				if (age >= cue.duration()) continue;
				List<Face> mesh = WelveniaAwakeningAuraMesh.mesh(cue, age);
				List<WelveniaBossBrush.Quad> ink = WelveniaAwakeningBrush.draw(cue,
						age, camera.subtract(origin),
						mc.options.getCameraType().isFirstPerson());
				Ground ground = TERRAIN.computeIfAbsent(cue, c -> new Ground(world, c));
				ground.refresh(now);
				List<Face> shapedWater = ground.faces(mesh);
				List<WelveniaBossBrush.Quad> shapedInk = ground.brush(ink);
				// A cue whose geometry the terrain removed entirely adds no frame.
				if (shapedWater.isEmpty() && shapedInk.isEmpty()) continue;
				frames.add(new Frame(origin, shapedWater, shapedInk));
				faces += shapedWater.size();
				inks += shapedInk.size();
			}
		}
		state.setRenderData(FRAMES, List.copyOf(frames));
	}

	@SubscribeEvent
	public static void submit(SubmitCustomGeometryEvent event) {
		// Null means no frames were stored on this render state.
		List<Frame> frames = event.getLevelRenderState().getRenderData(FRAMES);
		if (frames == null) return;
		Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
		PoseStack poses = event.getPoseStack();
		for (Frame frame : frames) {
			// Geometry is local to the cue origin; push and pop keep each frame's translation
			// separate.
			Vec3 offset = frame.origin.subtract(camera);
			poses.pushPose();
			poses.translate(offset.x, offset.y, offset.z);
			WelveniaVolumeMesh.submit(frame.faces, poses, event.getSubmitNodeCollector());
			WelveniaBossBrushRender.submit(frame.ink, poses,
					event.getSubmitNodeCollector());
			poses.popPose();
		}
	}

	private WelveniaAwakeningAuraClient() {}

	private record Frame(Vec3 origin, List<Face> faces,
			List<WelveniaBossBrush.Quad> ink) {}

	/**
	 * Samples ground heights under an aura so its mesh and brush quads follow the terrain.
	 * Heights are cached per block column and the cache is cleared every 8 ticks.
	 */
	static final class Ground {
		private final Level level;
		private final Vec3 origin;
		/**
		 * Shapes below SEAL keep their height when no ground lies within 3 of the origin. Other
		 * shapes get NaN there, which drops their faces.
		 */
		private final boolean airFallback;
		/**
		 * left and back are the grid's minimum block x and z; origin x 10.5 with radius 8 gives
		 * pad 10, left 0 and side 21.
		 */
		private final int left;
		private final int back;
		private final int side;
		/**
		 * Row-major dz*side+dx cells: 0 means not yet sampled, Integer.MIN_VALUE means no ground,
		 * and any other value is the ground top plus 8192.
		 */
		private final int[] cells;
		private long epoch = Long.MIN_VALUE;
		/**
		 * Probes rows nearest to the origin first, then alternates outward to 3 above and 4 below.
		 */
		static final int[] OFF = {0, -1, 1, -2, 2, -3, 3, -4};

		Ground(Level level, Cue cue) {
			this.level = level;
			origin = cue.origin();
			airFallback = cue.shape() < SEAL;
			int pad = (int) Math.ceil(cue.radius()) + 2;
			left = (int) Math.floor(origin.x) - pad;
			back = (int) Math.floor(origin.z) - pad;
			side = pad * 2 + 1;
			cells = new int[side * side];
		}

		void refresh(long time) {
			// Clears the cache on first use, when time goes backwards, or after 8 or more ticks.
			if (epoch == Long.MIN_VALUE || time < epoch || time - epoch >= 8) {
				Arrays.fill(cells, 0);
				epoch = time;
			}
		}

		/**
		 * Returns the offset from origin.y to the top of the first solid block whose block above
		 * has no collision. Ground found at y 62 under origin y 64 gives top 63, stored as 8255,
		 * and returns -1. The -0.12 makes an origin resting at 64.0 probe block 63. Points outside
		 * the grid are sampled but never cached.
		 */
		double height(Vec3 local) {
			double x = origin.x + local.x, z = origin.z + local.z;
			int dx = (int) Math.floor(x) - left, dz = (int) Math.floor(z) - back;
			int index = dx >= 0 && dz >= 0 && dx < side && dz < side ? dz * side + dx : -1;
			int encoded = index < 0 ? 0 : cells[index];
			if (encoded == 0) {
				encoded = Integer.MIN_VALUE;
				for (int i : OFF) {
					BlockPos pos = BlockPos.containing(x, origin.y - 0.12 + i, z);
					BlockPos up = pos.above();
					if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
							|| !level.getBlockState(up).getCollisionShape(level, up).isEmpty())
						continue;
					int top = pos.getY() + 1;
					if (!airFallback || Math.abs(top - origin.y) <= 3.00001) {
						encoded = top + 8192;
						break;
					}
				}
				if (index >= 0) cells[index] = encoded;
			}
			return encoded == Integer.MIN_VALUE
					? airFallback ? 0 : Double.NaN : encoded - 8192 - origin.y;
		}

		Vec3 shift(Vec3 point, double height) {
			return Math.abs(height) < 0.00001 ? point : point.add(0, height, 0);
		}

		/**
		 * Copy-on-write: the input list is returned as it is until some face needs changing. Faces
		 * that lie flat at zero are kept. Faces of shapes below SEAL that span more than 1.05 are
		 * kept unshifted. All other faces spanning more than 1.05, or with NaN heights, are
		 * dropped. Every remaining vertex moves onto its own ground height.
		 */
		List<Face> faces(List<Face> list) {
			List<Face> out = null;
			for (int i = 0; i < list.size(); i++) {
				Face face = list.get(i);
				List<Vec3> points = face.points();
				double low = 100, high = -100;
				for (Vec3 p : points) {
					double y = height(p);
					low = Math.min(low, y);
					high = Math.max(high, y);
				}
				if (Math.abs(low) < 0.00001 && Math.abs(high) < 0.00001
						|| airFallback && high - low > 1.05) {
					if (out != null) out.add(face);
					continue;
				}
				if (out == null) {
					out = new ArrayList<>(list.size());
					out.addAll(list.subList(0, i));
				}
				if (high - low <= 1.05) {
					List<Vec3> shifted = new ArrayList<>(points.size());
					for (Vec3 p : points) shifted.add(shift(p, height(p)));
					out.add(new Face(shifted, face.color(), face.glow()));
				}
			}
			return out == null ? list : out;
		}

		/**
		 * Applies the same rules as faces to the four corners of each quad and reuses the sampled
		 * heights for the shift.
		 */
		List<WelveniaBossBrush.Quad> brush(List<WelveniaBossBrush.Quad> list) {
			List<WelveniaBossBrush.Quad> out = null;
			for (int i = 0; i < list.size(); i++) {
				WelveniaBossBrush.Quad quad = list.get(i);
				double a = height(quad.a()), b = height(quad.b());
				double c = height(quad.c()), d = height(quad.d());
				double low = Math.min(Math.min(a, b), Math.min(c, d));
				double high = Math.max(Math.max(a, b), Math.max(c, d));
				if (Math.abs(low) < 0.00001 && Math.abs(high) < 0.00001
						|| airFallback && high - low > 1.05) {
					if (out != null) out.add(quad);
					continue;
				}
				if (out == null) {
					out = new ArrayList<>(list.size());
					out.addAll(list.subList(0, i));
				}
				if (!(high - low <= 1.05)) continue;
				out.add(new WelveniaBossBrush.Quad(quad.tile(), shift(quad.a(), a),
						shift(quad.b(), b), shift(quad.c(), c), shift(quad.d(), d),
						quad.u0(), quad.u1(), quad.rgb(), quad.alpha()));
			}
			return out == null ? list : out;
		}
	}
}
