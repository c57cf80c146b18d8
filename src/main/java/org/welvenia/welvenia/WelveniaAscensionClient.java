/*
 * Plays ascension cues on the client. The payload handler stores incoming cues as Playback entries
 * keyed by token, phase and start tick. Each client tick turns the ticks a cue has newly reached
 * into particle spawns under a shared per-tick budget. Render extraction builds mesh faces per cue
 * and publishes them under FRAMES, and the geometry submit pass draws them. CUES and PARTICLES are
 * static state shared by these handlers. updateWorld runs first in the handler and the tick, so a
 * level change empties both, and while blocked() is true cues are refused, particles are cleared
 * and no frames are published.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
final class WelveniaAscensionClient {
    /**
     * Cap on stored playbacks; because CUES is a LinkedHashMap, the oldest inserted cue is evicted
     * first when this is exceeded.
     */
    private static final int MAX_CUES = 28;
    /**
     * Cap on live tracked particles; the per-tick budget never lets PARTICLES grow past it.
     */
    private static final int MAX_PARTICLES = 512;
    /**
     * Per-tick limits on new particles for the ALL, DECREASED and MINIMAL particle settings.
     */
    private static final int MAX_NEW_ALL = 64;
    private static final int MAX_NEW_DECREASED = 36;
    private static final int MAX_NEW_MINIMAL = 6;
    /**
     * Squared 32-block radius around the camera beyond which Budget does not spawn a sample.
     */
    private static final double MAX_RANGE_SQUARED = 32.0 * 32.0;
    /**
     * Key under which extract hands the frame list to submit through the level render state.
     */
    private static final ContextKey<List<Frame>> FRAMES =
            new ContextKey<>(Identifier.fromNamespaceAndPath("welvenia", "ascension_accents"));
    private static final Map<Key, Playback> CUES = new LinkedHashMap<>();
    /**
     * Every particle spawned by Budget, kept so it can be removed by token, on clear, or when it
     * comes too close to a first-person camera.
     */
    private static final List<Tracked> PARTICLES = new ArrayList<>();
    /**
     * Level that CUES and PARTICLES belong to, compared by reference.
     */
    private static ClientLevel world;

    /**
     * Any change of level, including to or from null, drops all cues and removes all particles
     * before the new level is recorded.
     */
    private static void updateWorld(ClientLevel level) {
        if (world != level) {
            clear();
            world = level;
        }
    }

    private static void clear() {
        CUES.clear();
        // Particles are removed from the engine, not only untracked, so they stop showing
        // immediately.
        for (Tracked tracked : PARTICLES) tracked.particle.remove();
        PARTICLES.clear();
    }

    @SubscribeEvent
    public static void register(RegisterClientPayloadHandlersEvent event) {
        event.register(WelveniaAscensionNetwork.Cue.TYPE, (payload, context) -> {
            WelveniaAscensionNetwork.Cue cue = payload;
            Minecraft mc = Minecraft.getInstance();
            updateWorld(mc.level);
            // Cues for another dimension, cues failing validation, or cues arriving with no level
            // or player are ignored.
            if (world == null || mc.player == null || !WelveniaAscensionNetwork.valid(cue)
                    || !cue.dimension().equals(world.dimension().identifier())) return;
            // Phase -2 cancels a token: every stored cue and every tracked particle carrying that
            // token is dropped.
            if (cue.phase() == -2) {
                CUES.keySet().removeIf(key -> key.token.equals(cue.token()));
                PARTICLES.removeIf(tracked -> {
                    if (!tracked.token.equals(cue.token())) return false;
                    tracked.particle.remove();
                    return true;
                });
                return;
            }
            long game = world.getGameTime();
            // Rejects a cue that is already over, starts more than 30 ticks ahead, or lies over 64
            // blocks from the player at both ends; for example started 100 with duration 15 is
            // over once game time reaches 115.
            if (blocked() || game - cue.started() >= cue.duration() || cue.started() - game > 30
                    || Math.min(mc.player.distanceToSqr(cue.from()), mc.player.distanceToSqr(cue.to()))
                            > 64.0 * 64.0) {
                return;
            }
            Key key = new Key(cue.token(), cue.phase(), cue.started());
            // A repeated cue with the same token, phase and start is ignored.
            if (CUES.containsKey(key)) return;
            // Only one phase-6 cue per token is kept; a new one replaces the old.
            if (cue.phase() == 6) CUES.keySet().removeIf(existing -> existing.token.equals(cue.token()) && existing.phase == 6);
            // After inserting, the loop below evicts the oldest entries until at most MAX_CUES
            // remain.
            CUES.put(key, new Playback(cue, game));
            while (CUES.size() > MAX_CUES) CUES.remove(CUES.keySet().iterator().next());
        });
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        updateWorld(mc.level);
        if (world == null || mc.player == null || mc.isPaused()) return;
        if (blocked()) {
            clear();
            return;
        }
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        boolean first = mc.options.getCameraType().isFirstPerson();
        // Drops dead particles and, in first person, those that have drifted inside their camera
        // margin.
        PARTICLES.removeIf(tracked -> {
            if (!tracked.particle.isAlive()) return true;
            if (first && tracked.particle.getPos().distanceToSqr(camera) < tracked.cameraMarginSq) {
                tracked.particle.remove();
                return true;
            }
            return false;
        });
        ParticleStatus detail = mc.options.particles().get();
        // New spawns are limited by both free slots and the setting cap; with 500 tracked on ALL
        // the budget is min(12, 64) = 12.
        int budget = Math.min(MAX_PARTICLES - PARTICLES.size(), switch (detail) {
            case ALL -> MAX_NEW_ALL;
            case DECREASED -> MAX_NEW_DECREASED;
            case MINIMAL -> MAX_NEW_MINIMAL;
        });
        Budget sink = new Budget(mc, detail, camera, first, budget);
        List<Emission> emissions = new ArrayList<>();
        long game = world.getGameTime();
        Iterator<Playback> cues = CUES.values().iterator();
        while (cues.hasNext()) {
            Playback playback = cues.next();
            WelveniaAscensionNetwork.Cue cue = playback.cue;
            long elapsed = game - playback.start;
            // Expiry is measured from the playback start, which may be later than the server start
            // tick.
            if (elapsed >= cue.duration() || elapsed < -30) {
                cues.remove();
                continue;
            }
            if (elapsed < playback.nextAge) continue;
            // Catch-up covers at most one missed tick: with nextAge 3 and elapsed 7, ages 6 and 7
            // are emitted and nextAge becomes 8. Ages advance even when the budget is zero, so
            // skipped ages are never replayed.
            int firstAge = Math.max(playback.nextAge, (int) elapsed - 1);
            playback.nextAge = (int) elapsed + 1;
            if (budget <= 0) continue;
            Vec3 at = cue.from();
            // Following cues anchor on the owner's current position and are skipped while the
            // owner is absent or dead.
            if (cue.follows()) {
                AbstractClientPlayer actor = world.players().stream()
                        .filter(player -> player.getUUID().equals(cue.owner()))
                        .findFirst().orElse(null);
                if (actor == null || !actor.isAlive()) continue;
                at = actor.position();
            }
            if (Math.min(at.distanceToSqr(camera), cue.to().distanceToSqr(camera)) > 48.0 * 48.0) continue;
            // Each age gets its own Emission, which keeps at most 48 samples.
            for (int age = firstAge; age <= elapsed; age++) {
                Emission emission = new Emission(cue, age);
                WelveniaAscensionParticles.emit(cue, at, age, emission);
                if (!emission.samples.isEmpty()) emissions.add(emission);
            }
        }
        if (emissions.isEmpty()) return;
        // Samples are dealt round-robin, one per emission per pass, starting at an offset that
        // rotates with game time, so one cue cannot use the whole budget; with 3 emissions at game
        // 10 the order is 1, 2, 0.
        int rotation = Math.floorMod(game, emissions.size());
        boolean emitted = true;
        while (emitted && sink.remaining > 0) {
            emitted = false;
            for (int i = 0; i < emissions.size() && sink.remaining > 0; i++) {
                Emission emission = emissions.get((rotation + i) % emissions.size());
                if (emission.next >= emission.samples.size()) continue;
                emitted = true;
                // Budget filters by cue phase, age and sample index, so these are set before every
                // add.
                sink.cue = emission.cue;
                sink.age = emission.age;
                sink.index = emission.next;
                Spawn sample = emission.samples.get(emission.next++);
                sink.add(sample.type, sample.at, sample.velocity, sample.scale, sample.lifetime);
            }
        }
    }

    /**
     * Radius around a first-person camera inside which a particle is not spawned or is removed;
     * wider types get a wider floor, for example a sweep at scale 2 gives max(1.30, 2.36) = 2.36.
     */
    private static double cameraMargin(ParticleOptions options, float scale) {
        var type = options.getType();
        if (type == ParticleTypes.SWEEP_ATTACK) return Math.max(1.30, 1.18 * scale);
        if (type == ParticleTypes.SMALL_GUST) return Math.max(0.94, 0.80 * scale);
        if (type == ParticleTypes.CLOUD || type == ParticleTypes.POOF
                || type == ParticleTypes.DUST_PLUME) return Math.max(0.80, 0.65 * scale);
        return Math.max(0.64, 0.38 * scale);
    }

    @SubscribeEvent
    public static void extract(ExtractLevelRenderStateEvent event) {
        LevelRenderState render = event.getRenderState();
        Minecraft mc = Minecraft.getInstance();
        if (world == null || world != event.getLevel() || mc.player == null || blocked()) {
            // An empty list is published so submit draws nothing left over from an earlier frame.
            render.setRenderData(FRAMES, List.of());
            return;
        }
        Vec3 camera = render.cameraRenderState.pos;
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        ParticleStatus detail = mc.options.particles().get();
        // Total mesh faces allowed across all frames for this render, scaled by particle setting.
        int faceBudget = switch (detail) {
            case ALL -> 6 * 1024;
            case DECREASED -> 3 * 1024;
            case MINIMAL -> 1024;
        };
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        List<Playback> ordered = new ArrayList<>(CUES.values());
        // Ranks the player's own cues first (non-negative phases, then negative), then others'
        // cues in the same phase order, and breaks ties by the nearer endpoint to the camera.
        ordered.sort(Comparator
                .comparingInt((Playback playback) -> (playback.cue.owner().equals(mc.player.getUUID()) ? 0 : 2)
                        + (playback.cue.phase() < 0 ? 1 : 0))
                .thenComparingDouble(playback -> Math.min(playback.cue.from().distanceToSqr(camera),
                        playback.cue.to().distanceToSqr(camera))));
        List<Frame> frames = new ArrayList<>();
        for (Playback playback : ordered) {
            WelveniaAscensionNetwork.Cue cue = playback.cue;
            // Fractional age using the partial tick, so meshes animate smoothly between ticks.
            float age = world.getGameTime() - playback.start + partial;
            if (age < 0.0F || age >= cue.duration()) continue;
            if (detail == ParticleStatus.MINIMAL && cue.phase() < 0) continue;
            Vec3 at = cue.from();
            if (cue.follows()) {
                AbstractClientPlayer owner = world.players().stream()
                        .filter(player -> player.getUUID().equals(cue.owner()))
                        .findFirst().orElse(null);
                if (owner == null || !owner.isAlive()) continue;
                at = owner.getPosition(partial);
            }
            if (Math.min(at.distanceToSqr(camera), cue.to().distanceToSqr(camera)) > 40.0 * 40.0) continue;
            // Culling box spans both endpoints, or only the anchor for following cues, padded by 6
            // blocks.
            AABB culling = new AABB(at, cue.follows() ? at : cue.to()).inflate(6.0);
            if (!event.getFrustum().isVisible(culling)) continue;
            List<WelveniaVolumeMesh.Face> faces =
                    visibleFaces(WelveniaAscensionAccents.build(cue, age), at, camera, firstPerson);
            // A frame that would exceed the remaining face budget is skipped whole rather than
            // trimmed; the loop stops at 16 frames or an exhausted budget.
            if (faces.isEmpty() || faces.size() > faceBudget) continue;
            faceBudget -= faces.size();
            frames.add(new Frame(at, faces, cue.token(), cue.skill()));
            if (frames.size() >= 16 || faceBudget <= 0) break;
        }
        // Frames are ordered far to near, so nearer frames are submitted last.
        frames.sort(Comparator.comparingDouble(
                (Frame frame) -> frame.at.distanceToSqr(camera)).reversed());
        render.setRenderData(FRAMES, List.copyOf(frames));
    }

    /**
     * In first person, fades faces near the camera. It measures the camera's distance to each
     * face's axis-aligned bounding box, relative to origin. Faces within 1.15 blocks are dropped,
     * and alpha rises linearly to full at 2.2; at distance 1.675 an alpha of 200 becomes 100.
     */
    static List<WelveniaVolumeMesh.Face> visibleFaces(List<WelveniaVolumeMesh.Face> faces,
            Vec3 origin, Vec3 camera, boolean firstPerson) {
        if (!firstPerson || faces.isEmpty()) return faces;
        Vec3 eye = camera.subtract(origin);
        List<WelveniaVolumeMesh.Face> visible = new ArrayList<>(faces.size());
        for (WelveniaVolumeMesh.Face face : faces) {
            double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
            double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
            for (Vec3 p : face.points()) {
                minX = Math.min(minX, p.x); minY = Math.min(minY, p.y); minZ = Math.min(minZ, p.z);
                maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y); maxZ = Math.max(maxZ, p.z);
            }
            // Per-axis clamping gives zero on an axis where the eye lies inside the box's span, so
            // distance is zero when the eye is inside the box.
            double x = Math.max(Math.max(minX - eye.x, 0.0), eye.x - maxX);
            double y = Math.max(Math.max(minY - eye.y, 0.0), eye.y - maxY);
            double z = Math.max(Math.max(minZ - eye.z, 0.0), eye.z - maxZ);
            double distance = Math.sqrt(x * x + y * y + z * z);
            if (distance <= 1.15) continue;
            float progress = (float) Math.clamp((distance - 1.15) / 1.05, 0.0, 1.0);
            // Alpha is the top byte of the ARGB colour; faces left below 3 are dropped, and
            // unchanged faces are reused as is.
            int alpha = (int) ((face.color() >>> 24) * progress);
            if (alpha < 3) continue;
            visible.add(alpha == face.color() >>> 24
                    ? face
                    : new WelveniaVolumeMesh.Face(face.points(),
                            alpha << 24 | face.color() & 0xffffff, face.glow()));
        }
        return List.copyOf(visible);
    }

    @SubscribeEvent
    public static void submit(SubmitCustomGeometryEvent event) {
        List<Frame> frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null || frames.isEmpty()) return;
        for (Frame frame : frames) {
            PoseStack pose = event.getPoseStack();
            pose.pushPose();
            // Faces are in anchor-local coordinates, so the pose is moved to the anchor relative
            // to the camera for each frame.
            Vec3 camera = frame.at.subtract(event.getLevelRenderState().cameraRenderState.pos);
            pose.translate(camera.x, camera.y, camera.z);
            WelveniaAscensionAccentRender.submit(frame.faces, pose, event.getSubmitNodeCollector());
            pose.popPose();
        }
    }

    /**
     * True while any of the listed story clients reports blocking.
     */
    private static boolean blocked() {
        return WelveniaEoranStoryClient.blocking()
                || WelveniaIveliaStoryClient.blocking()
                || WelveniaVaelithStoryClient.blocking()
                || WelveniaLucerinaStoryClient.blocking()
                || WelveniaLetheiaStoryClient.blocking()
                || WelveniaDemonBossStoryClient.blocking()
                || WelveniaArteonStoryClient.blocking()
                || WelveniaPrideStoryClient.blocking()
                || WelveniaAstralStoryClient.blocking()
                || WelveniaWrathStoryClient.blocking()
                || WelveniaNerakhStoryClient.blocking()
                || WelveniaEremiaStoryClient.blocking();
    }

    private WelveniaAscensionClient() {
    }

    private record Frame(Vec3 at, List<WelveniaVolumeMesh.Face> faces,
                         java.util.UUID token, int skill) {
    }

    private record Key(java.util.UUID token, int phase, long start) {
    }

    /**
     * Client playback of one cue; nextAge is the first tick age not yet emitted as particles.
     */
    private static final class Playback {
        final WelveniaAscensionNetwork.Cue cue;
        final long start;
        int nextAge;

        Playback(WelveniaAscensionNetwork.Cue cue, long game) {
            this.cue = cue;
            // Playback starts at arrival but never before the server start; phase -1 is back-dated
            // 2 ticks. For started 100 received at 105, phase -1 gives 103 and other phases give
            // 105.
            start = Math.max(cue.started(), game - (cue.phase() == -1 ? 2 : 0));
        }
    }

    private record Tracked(java.util.UUID token, Particle particle, double cameraMarginSq) {
    }

    private record Spawn(ParticleOptions type, Vec3 at, Vec3 velocity, float scale, int lifetime) {
    }

    /**
     * Collects the samples for one cue at one age; next is the index of the next sample to hand to
     * Budget.
     */
    private static final class Emission implements WelveniaAscensionParticles.Sink {
        final WelveniaAscensionNetwork.Cue cue;
        final int age;
        final List<Spawn> samples = new ArrayList<>();
        int next;

        Emission(WelveniaAscensionNetwork.Cue cue, int age) {
            this.cue = cue;
            this.age = age;
        }

        @Override
        public void add(ParticleOptions type, Vec3 pos, Vec3 velocity, float scale, int lifetime) {
            if (samples.size() >= 48) return;
            samples.add(new Spawn(type, pos, velocity, scale, lifetime));
        }
    }

    /**
     * Sink that actually creates particles, applying setting filters, range and camera margin, and
     * counting down remaining.
     */
    private static final class Budget implements WelveniaAscensionParticles.Sink {
        private final Minecraft mc;
        private final ParticleStatus setting;
        private final Vec3 eye;
        private final boolean firstPerson;
        int remaining;
        int age;
        int index;
        WelveniaAscensionNetwork.Cue cue;

        Budget(Minecraft mc, ParticleStatus setting, Vec3 eye, boolean firstPerson, int remaining) {
            this.mc = mc;
            this.setting = setting;
            this.eye = eye;
            this.firstPerson = firstPerson;
            this.remaining = remaining;
        }

        @Override
        public void add(ParticleOptions type, Vec3 pos, Vec3 velocity, float scale, int lifetime) {
            // The index is taken before any rejection, and tick resets it before every call.
            int sampleIndex = index++;
            if (remaining <= 0) return;
            boolean sweep = type.getType() == ParticleTypes.SWEEP_ATTACK;
            boolean gust = type.getType() == ParticleTypes.SMALL_GUST;
            // On MINIMAL, only sweeps pass freely; other types need phase 0 to 5, age 0 or 1, and
            // sample index 0 or 1.
            if (setting == ParticleStatus.MINIMAL && !sweep && (cue.phase() < 0
                    || cue.phase() > 5 || age > 1 || sampleIndex > 1)) return;
            // On DECREASED, one sample in three is dropped by (index + age) % 3 == 2, for example
            // index 1 at age 1; sweeps and gusts are exempt.
            if (setting == ParticleStatus.DECREASED && !sweep && !gust && (sampleIndex + age) % 3 == 2) return;
            double distance = eye.distanceToSqr(pos);
            double margin = cameraMargin(type, scale);
            if (distance > MAX_RANGE_SQUARED || (firstPerson && distance < margin * margin)) return;
            Particle particle = mc.particleEngine.createParticle(
                    type, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
            if (particle == null) return;
            particle.scale(scale);
            var id = type.getType();
            // For these types the requested velocity is applied again after creation so the given
            // motion is used.
            if (id == ParticleTypes.CRIT || id == ParticleTypes.ENCHANTED_HIT
                    || id == ParticleTypes.ELECTRIC_SPARK || id == ParticleTypes.TINTED_LEAVES
                    || id == ParticleTypes.COMPOSTER || id == ParticleTypes.SNOWFLAKE
                    || id == ParticleTypes.SOUL || id == ParticleTypes.SCULK_SOUL
                    || id == ParticleTypes.FLAME || id == ParticleTypes.SMALL_FLAME
                    || id == ParticleTypes.SOUL_FIRE_FLAME || id == ParticleTypes.END_ROD
                    || id == ParticleTypes.WAX_ON || id == ParticleTypes.GLOW
                    || id == ParticleTypes.HAPPY_VILLAGER) {
                particle.setParticleSpeed(velocity.x, velocity.y, velocity.z);
            }
            // Lifetime is held between 4 and 20 ticks whatever the emitter asked for.
            particle.setLifetime(Math.clamp(lifetime, 4, 20));
            PARTICLES.add(new Tracked(cue.token(), particle, margin * margin));
            remaining--;
        }
    }
}
