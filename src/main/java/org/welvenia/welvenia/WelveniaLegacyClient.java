/*
 * Plays server-sent legacy skill cues on the client as particles and custom geometry. The payload
 * handler stores each accepted cue as a Playback keyed by its token in CUES. On each client tick,
 * cues are aged, expired ones are dropped, and particle samples are spawned under a shared budget;
 * the spawned particles are kept in PARTICLES so they can be pruned later. Each render frame,
 * extract picks visible cues, builds their faces and stores them under FRAMES in the render state,
 * and submit draws them. All state is cleared whenever the client level changes or any story
 * client blocks.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
final class WelveniaLegacyClient {
    /**
     * Also used as the per-tick particle quota when the particle setting is ALL.
     */
    private static final int MAX_CUES = 64;
    private static final int MAX_PARTICLES = 512;
    /**
     * Insertion order lets the eviction loop drop the oldest cue first.
     */
    private static final Map<UUID, Playback> CUES = new LinkedHashMap<>();
    /**
     * Spawned particles are tracked so they can be removed when their owner dies, when the camera
     * enters them in first person, or when state is cleared.
     */
    private static final List<Tracked> PARTICLES = new ArrayList<>();
    private static final ContextKey<List<Frame>> FRAMES = new ContextKey<>(Identifier.fromNamespaceAndPath("welvenia", "legacy_skill_accents"));
    private static ClientLevel world;

    private record Frame(Vec3 at, List<WelveniaVolumeMesh.Face> faces, UUID token, int skill, int phase) {}
    private record Tracked(UUID owner, Particle particle, double marginSquared) {}

    /**
     * Particles are removed from the engine before the list is emptied, so none outlive the cues
     * that produced them.
     */
    private static void clear() {
        CUES.clear();
        for (Tracked tracked : PARTICLES) tracked.particle.remove();
        PARTICLES.clear();
    }

    /**
     * Compares by reference, so switching to a different level or to null discards all cues and
     * particles before the new level is recorded.
     */
    private static void updateWorld(ClientLevel level) {
        if (world != level) {
            clear();
            world = level;
        }
    }

    /**
     * An owner counts as alive only while a level is loaded and it resolves to a living player
     * that has not been removed.
     */
    private static boolean alive(UUID owner) {
        if (world == null) return false;
        Player player = world.getPlayerByUUID(owner);
        return player != null && player.isAlive() && !player.isRemoved();
    }

    @SubscribeEvent
    public static void register(final RegisterClientPayloadHandlersEvent event) {
        event.register(WelveniaLegacyVfx.Cue.TYPE, (payload, context) -> {
            Minecraft client = Minecraft.getInstance();
            updateWorld(client.level);
            if (world == null || client.player == null || !WelveniaLegacyVfx.valid(payload)) return;
            if (!world.dimension().identifier().equals(payload.dimension()) || blocked()) return;
            long time = world.getGameTime();
            // Drops cues already finished by local game time or starting more than 30 ticks ahead;
            // with started 100, duration 20 and time 125, the elapsed 25 is at least 20, so the
            // cue is rejected.
            if (time - payload.started() >= payload.duration() || payload.started() - time > 30L) return;
            double distance = Math.min(client.player.distanceToSqr(payload.from()), client.player.distanceToSqr(payload.to()));
            // 4096 is 64 squared, so only cues with an endpoint within 64 blocks of the player are
            // kept.
            if (distance > 4096.0D) return;
            // putIfAbsent keeps the first copy of a repeated token instead of restarting it;
            // beyond 64 cues the oldest entries are evicted.
            CUES.putIfAbsent(payload.token(), new Playback(payload, time));
            while (CUES.size() > MAX_CUES) CUES.remove(CUES.keySet().iterator().next());
        });
    }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        updateWorld(client.level);
        if (world == null || client.player == null || client.isPaused()) return;
        // Blocking or a dead local player wipes everything rather than only pausing.
        if (blocked() || !client.player.isAlive()) {
            clear();
            return;
        }

        Vec3 camera = client.gameRenderer.mainCamera().position();
        boolean firstPerson = client.options.getCameraType().isFirstPerson();
        // A particle stays only while it is alive, its owner is alive, and, in first person, it is
        // not closer to the camera than its squared margin.
        PARTICLES.removeIf(item -> {
            if (!item.particle.isAlive()) return true;
            if (alive(item.owner) && (!firstPerson || !(item.particle.getPos().distanceToSqr(camera) < item.marginSquared))) return false;
            item.particle.remove();
            return true;
        });

        ParticleStatus status = client.options.particles().get();
        int quota = switch (status) {
            case ALL -> MAX_CUES;
            case DECREASED -> 36;
            case MINIMAL -> 6;
        };
        // With 500 tracked particles and setting ALL, the budget is min(512 - 500, 64) = 12.
        int budget = Math.min(MAX_PARTICLES - PARTICLES.size(), quota);
        ArrayList<Emission> active = new ArrayList<>();
        long time = world.getGameTime();

        Iterator<Playback> cueIterator = CUES.values().iterator();
        while (cueIterator.hasNext()) {
            Playback playback = cueIterator.next();
            int age = (int) (time - playback.start);
            // Expired cues, cues far in the future and cues whose owner is gone are removed from
            // CUES here.
            if (age >= playback.cue.duration() || age < -30 || !alive(playback.cue.owner())) {
                cueIterator.remove();
                continue;
            }
            // nextAge stops an age that has already been handled from emitting again.
            if (age < playback.nextAge) continue;

            // Emit the current age plus at most one skipped age.
            int startAge = Math.max(playback.nextAge, age - 1);
            // nextAge advances before the budget and distance checks, so ages skipped while out of
            // budget or out of range are never replayed; with nextAge 5 and age 8, startAge is 7
            // and ages 7 and 8 are emitted.
            playback.nextAge = age + 1;
            if (budget <= 0) continue;
            double distance = Math.min(camera.distanceToSqr(playback.cue.from()), camera.distanceToSqr(playback.cue.to()));
            // Cues with both endpoints more than 48 blocks from the camera produce no particles
            // this tick.
            if (distance > 48.0D * 48.0D) continue;

            // Each age gets its own Emission, which WelveniaLegacyParticles.emit fills through the
            // Sink callback.
            for (int current = startAge; current <= age; current++) {
                Emission emission = new Emission(playback.cue, current);
                WelveniaLegacyParticles.emit(playback.cue, playback.cue.from(), current, emission);
                if (!emission.samples.isEmpty()) active.add(emission);
            }
        }
        if (active.isEmpty()) return;

        // Keep per-emission order but rotate between emissions, starting at a
        // time-based offset, so the budget is shared between them.
        int firstWave = Math.floorMod(time, active.size());
        // The loop stops when a full pass finds every emission exhausted or the budget reaches
        // zero; with three emissions at time 10, the passes visit indices 1, 2, 0.
        boolean emitted = true;
        while (emitted && budget > 0) {
            emitted = false;
            for (int index = 0; index < active.size() && budget > 0; index++) {
                Emission emission = active.get((firstWave + index) % active.size());
                if (emission.next >= emission.samples.size()) continue;
                emitted = true;
                // The cursor advances even when the sample is then filtered out, so filtered
                // samples cost no budget.
                int sampleIndex = emission.next++;
                Spawn spawn = emission.samples.get(sampleIndex);
                boolean sweep = spawn.type.getType() == ParticleTypes.SWEEP_ATTACK;

                // Reduced particle settings keep sweeps and only a sample of the rest.
                if (status == ParticleStatus.MINIMAL && !sweep
                        && (emission.cue.phase() == 0 || emission.age > 1 || sampleIndex > 1)) continue;
                // Keeps about two thirds of non-sweep samples; at age 1, sample indices 1, 4, 7
                // and so on are dropped. Under MINIMAL, a non-sweep sample survives only for a
                // nonzero phase, age 0 or 1, and sample index 0 or 1.
                if (status == ParticleStatus.DECREASED && !sweep && (sampleIndex + emission.age) % 3 == 2) {
                    continue;
                }

                double particleMargin = margin(spawn.type, spawn.scale);
                // Individual samples more than 32 blocks from the camera are skipped.
                if (spawn.at.distanceToSqr(camera) > 32.0D * 32.0D) continue;
                // Matches the pruning rule, so a particle is not spawned where it would be removed
                // next tick.
                if (firstPerson && spawn.at.distanceToSqr(camera) < particleMargin * particleMargin) continue;
                Particle particle = client.particleEngine.createParticle(spawn.type, spawn.at.x, spawn.at.y, spawn.at.z,
                        spawn.velocity.x, spawn.velocity.y, spawn.velocity.z);
                // A particle that fails to create costs no budget.
                if (particle == null) continue;
                particle.scale(spawn.scale);
                ParticleType type = spawn.type.getType();
                // For these types, the sample's velocity is set again after creation, overriding
                // whatever motion the created particle holds.
                if (type == ParticleTypes.CRIT || type == ParticleTypes.ENCHANTED_HIT
                        || type == ParticleTypes.ELECTRIC_SPARK || type == ParticleTypes.TINTED_LEAVES
                        || type == ParticleTypes.COMPOSTER || type == ParticleTypes.SNOWFLAKE
                        || type == ParticleTypes.SOUL || type == ParticleTypes.SCULK_SOUL
                        || type == ParticleTypes.FLAME || type == ParticleTypes.SMALL_FLAME
                        || type == ParticleTypes.SOUL_FIRE_FLAME || type == ParticleTypes.END_ROD
                        || type == ParticleTypes.WAX_ON || type == ParticleTypes.GLOW
                        || type == ParticleTypes.HAPPY_VILLAGER) {
                    particle.setParticleSpeed(spawn.velocity.x, spawn.velocity.y, spawn.velocity.z);
                }
                // Lifetimes are forced into 4 to 18 ticks.
                particle.setLifetime(Math.clamp(spawn.lifetime, 4, 18));
                // The squared margin is stored so pruning need not recompute it.
                PARTICLES.add(new Tracked(emission.cue.owner(), particle, particleMargin * particleMargin));
                budget--;
            }
        }
    }

    private record Spawn(ParticleOptions type, Vec3 at, Vec3 velocity, float scale, int lifetime) {}

    private static final class Playback {
        final WelveniaLegacyVfx.Cue cue;
        final long start;
        /**
         * Starts at 0, so the first tick at or past the start emits.
         */
        int nextAge;

        Playback(WelveniaLegacyVfx.Cue cue, long time) {
            this.cue = cue;
            // A late cue starts one tick before arrival, so it plays from near its beginning; with
            // started 90 and arrival 100, start is 99, while a future start of 110 is kept and
            // ages stay negative until then.
            start = Math.max(cue.started(), time - 1L);
        }
    }

    private static final class Emission implements WelveniaAscensionParticles.Sink {
        final List<Spawn> samples = new ArrayList<>();
        final WelveniaLegacyVfx.Cue cue;
        final int age;
        int next;

        Emission(WelveniaLegacyVfx.Cue cue, int age) {
            this.cue = cue;
            this.age = age;
        }

        @Override
        public void add(ParticleOptions type, Vec3 at, Vec3 velocity, float scale, int lifetime) {
            // Each emission keeps at most its first 40 samples; extra adds are ignored.
            if (samples.size() < 40) samples.add(new Spawn(type, at, velocity, scale, lifetime));
        }
    }

    /**
     * Sets the first-person keep-out radius by particle size; at scale 1, a default particle gets
     * 0.65 + 0.32 = 0.97 blocks.
     */
    private static double margin(ParticleOptions type, float scale) {
        ParticleType<?> particle = type.getType();
        if (particle == ParticleTypes.SWEEP_ATTACK || particle == ParticleTypes.SMALL_GUST
                || particle == ParticleTypes.GUST) {
            return 1.15D + 0.22D * scale;
        }
        if (particle == ParticleTypes.EXPLOSION || particle == ParticleTypes.DUST_PLUME) {
            return 1.25D + 0.25D * scale;
        }
        return 0.65D + 0.32D * scale;
    }

    @SubscribeEvent
    public static void extract(final ExtractLevelRenderStateEvent event) {
        LevelRenderState state = event.getRenderState();
        Minecraft client = Minecraft.getInstance();
        // An empty list is written so that submit draws nothing for this frame.
        if (world == null || world != event.getLevel() || client.player == null || blocked()) {
            state.setRenderData(FRAMES, List.of());
            return;
        }

        Vec3 camera = state.cameraRenderState.pos;
        ParticleStatus status = client.options.particles().get();
        // The budget is charged per face returned by visibleFaces.
        int vertexBudget = switch (status) {
            case ALL -> 6144;
            case DECREASED -> 3072;
            case MINIMAL -> 1024;
        };
        int maxFrames = 24;
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        ArrayList<Playback> ordered = new ArrayList<>(CUES.values());
        // Ranks the local player's nonzero-phase cues first (key 0), then its phase-0 cues (1),
        // then others' nonzero (2) and others' phase-0 cues (3), with ties broken by the nearest
        // endpoint.
        ordered.sort(Comparator
                .comparingInt((Playback playback) -> {
                    int owner = playback.cue.owner().equals(client.player.getUUID()) ? 0 : 2;
                    int phase = playback.cue.phase() == 0 ? 1 : 0;
                    return owner + phase;
                })
                .thenComparingDouble(playback -> Math.min(
                        playback.cue.from().distanceToSqr(camera),
                        playback.cue.to().distanceToSqr(camera))));

        ArrayList<Frame> frames = new ArrayList<>();
        for (Playback playback : ordered) {
            WelveniaLegacyVfx.Cue cue = playback.cue;
            // Adding the partial tick makes the geometry animate between game ticks.
            float age = world.getGameTime() - playback.start + partial;
            if (age < 0.0F || age >= cue.duration() || !alive(cue.owner()) || status == ParticleStatus.MINIMAL && cue.phase() == 0) {
                continue;
            }
            double distance = Math.min(cue.from().distanceToSqr(camera), cue.to().distanceToSqr(camera));
            // The frustum box spans both endpoints, inflated by the cue radius plus 2 blocks.
            if (distance > 40.0D * 40.0D || !event.getFrustum().isVisible(new AABB(cue.from(), cue.to()).inflate(cue.radius() + 2.0F))) continue;

            List<WelveniaVolumeMesh.Face> visible = WelveniaAscensionClient.visibleFaces(
                    WelveniaLegacyGeometry.build(cue, age), cue.from(), camera,
                    client.options.getCameraType().isFirstPerson());
            // A frame that exceeds the remaining budget is skipped rather than cut, so a smaller
            // lower-ranked frame may still fit.
            if (visible.isEmpty() || visible.size() > vertexBudget) continue;
            vertexBudget -= visible.size();
            frames.add(new Frame(cue.from(), visible, cue.token(), cue.skill(), cue.phase()));
            // At most 24 frames are chosen, in priority order.
            if (frames.size() >= maxFrames || vertexBudget <= 0) break;
        }
        // After selection by priority, frames are reordered far to near for drawing.
        frames.sort(Comparator.comparingDouble((Frame frame) -> frame.at.distanceToSqr(camera)).reversed());
        // An immutable snapshot is stored so that later changes to the list do not reach the
        // render state.
        state.setRenderData(FRAMES, List.copyOf(frames));
    }

    @SubscribeEvent
    public static void submit(final SubmitCustomGeometryEvent event) {
        List<Frame> frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null || frames.isEmpty()) return;

        for (Frame frame : frames) {
            PoseStack pose = event.getPoseStack();
            // Each frame's translation is pushed and popped so offsets do not accumulate across
            // frames.
            pose.pushPose();
            // Move the origin to the frame's anchor, relative to the camera.
            Vec3 offset = frame.at.subtract(event.getLevelRenderState().cameraRenderState.pos);
            pose.translate(offset.x, offset.y, offset.z);
            WelveniaAscensionAccentRender.submit(frame.faces, pose, event.getSubmitNodeCollector());
            pose.popPose();
        }
    }

    /**
     * True when any of the story clients reports blocking; while true, cues are rejected,
     * particles are cleared and no frames are extracted.
     */
    static boolean blocked() {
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

    private WelveniaLegacyClient() {}
}
