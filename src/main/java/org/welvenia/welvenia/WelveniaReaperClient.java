/*
 * Keeps client-side reaper cast effects alive: network payloads are checked and stored by cast id,
 * each client tick spawns vanilla particles for them, and each frame builds mesh faces that are
 * then drawn. ACTIVE holds the live effects in arrival order, PARTICLES ties every spawned
 * particle to its cast id so cancelling a cast also removes its particles, and world records which
 * level that state belongs to; a level change clears both. Render extraction stores frames on the
 * level render state under FRAMES, and submit reads them back the same frame. While blocked() is
 * true, nothing is received, spawned or drawn.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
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
public final class WelveniaReaperClient {
    /**
     * MAX_ACTIVE caps stored effects, with the oldest evicted in receive; MAX_PARTICLES caps
     * tracked particles, since the per-tick allowance is never larger than the room left under it.
     */
    private static final int MAX_ACTIVE = 24, MAX_PARTICLES = 192;
    /**
     * Insertion order makes the first key the oldest cast, which eviction relies on; putting an
     * existing cast id again keeps its original position.
     */
    private static final Map<UUID, WelveniaReaperNetwork.Effect> ACTIVE = new LinkedHashMap<>();
    private static final List<Tracked> PARTICLES = new ArrayList<>();
    /**
     * Carries the frames built in extract to submit through the level render state.
     */
    private static final ContextKey<List<Frame>> FRAMES = new ContextKey<>(
            Identifier.fromNamespaceAndPath("welvenia", "reaper_cast_meshes"));
    /**
     * Compared by identity with the current level so that state from a previous level is dropped
     * before new effects are stored.
     */
    private static ClientLevel world;

    private WelveniaReaperClient() {}

    @SubscribeEvent
    public static void register(RegisterClientPayloadHandlersEvent event) {
        // The payload context is unused; each handler just forwards to receive or cancel.
        event.register(WelveniaReaperNetwork.Effect.TYPE, (payload, context) -> receive(payload));
        event.register(WelveniaReaperNetwork.Cancel.TYPE, (payload, context) -> cancel(payload.castId()));
    }

    /**
     * Particles are removed from the engine as well as forgotten, so none keep rendering after
     * their level is gone.
     */
    private static void clear() {
        ACTIVE.clear();
        for (Tracked tracked : PARTICLES) {
            tracked.particle.remove();
        }
        PARTICLES.clear();
    }

    /**
     * An unknown id is harmless: the map removal does nothing and no tracked particle matches.
     */
    private static void cancel(UUID uuid) {
        ACTIVE.remove(uuid);
        PARTICLES.removeIf(tracked -> {
            if (!tracked.token.equals(uuid)) {
                return false;
            }
            tracked.particle.remove();
            return true;
        });
    }

    private static void receive(WelveniaReaperNetwork.Effect effect) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Effects arriving while blocked are dropped, not queued.
        if (level == null || minecraft.player == null || blocked()) {
            return;
        }
        if (world != level) {
            clear();
            world = level;
        }
        int duration = WelveniaReaperCombat.duration(effect.kind());
        // Duration must equal the locally computed one for that kind, and power must lie in 0..15;
        // any mismatch or non-finite vector rejects the payload.
        if (duration <= 0 || duration != effect.duration() || !finite(effect.origin())
                || !finite(effect.direction()) || effect.power() < 0 || effect.power() > 15) {
            return;
        }
        long age = world.getGameTime() - effect.startTick();
        // Up to 40 ticks of future start are tolerated: with startTick 1000, now 965 gives age -35
        // and is kept, now 955 gives -45 and is dropped. Effects more than 96 blocks from the
        // player are ignored.
        if (age >= duration || age < -40L
                || effect.origin().distanceToSqr(minecraft.player.position()) > 96.0D * 96.0D) {
            return;
        }
        // A kind 3 cast replaces the same owner's earlier kind 3 casts, including ones with an
        // equal start tick; the snapshot is needed because cancel removes from ACTIVE while it is
        // being iterated.
        if (effect.kind() == 3) {
            ArrayList<WelveniaReaperNetwork.Effect> snapshot = new ArrayList<>(ACTIVE.values());
            for (WelveniaReaperNetwork.Effect old : snapshot) {
                if (old.kind() == effect.kind() && old.ownerUuid().equals(effect.ownerUuid())
                        && old.startTick() <= effect.startTick()) {
                    cancel(old.castId());
                }
            }
        }
        ACTIVE.put(effect.castId(), effect);
        // When a 25th effect is stored, the oldest one and all its particles are cancelled.
        while (ACTIVE.size() > MAX_ACTIVE) {
            cancel(ACTIVE.keySet().iterator().next());
        }
    }

    private static boolean finite(Vec3 vec) {
        return vec != null && Double.isFinite(vec.x) && Double.isFinite(vec.y) && Double.isFinite(vec.z);
    }

    /**
     * Entity ids are checked against the stored UUIDs so that a reused id resolving to another
     * entity ends the effect. Kind 3 also needs its target alive; other kinds need only the owner.
     */
    private static boolean valid(WelveniaReaperNetwork.Effect effect, long now) {
        if (world == null || now - effect.startTick() >= effect.duration()) {
            return false;
        }
        Entity owner = world.getEntity(effect.ownerId());
        if (!(owner instanceof LivingEntity living) || !owner.getUUID().equals(effect.ownerUuid())
                || !living.isAlive() || owner.isRemoved()) {
            return false;
        }
        if (effect.kind() != 3) {
            return true;
        }
        Entity target = world.getEntity(effect.targetId());
        return target instanceof LivingEntity targetLiving && target.getUUID().equals(effect.targetUuid())
                && targetLiving.isAlive() && !target.isRemoved();
    }

    /**
     * Kind 3 follows its target at 55% of its bounding-box height, interpolated by partialTick; a
     * 1.8-tall target gives an offset of 0.99. Returns null when the target is not loaded, and
     * callers skip that effect.
     */
    private static Vec3 origin(WelveniaReaperNetwork.Effect effect, float partialTick) {
        if (effect.kind() != 3) {
            return effect.origin();
        }
        Entity target = world.getEntity(effect.targetId());
        return target == null ? null : target.getPosition(partialTick).add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
    }

    /**
     * Wind-up length in ticks per kind; unknown kinds get 0 and are never preparing. Example: kind
     * 2 at age 17.5 is preparing, at 18 it is not. Only MINIMAL particle settings use this, to
     * hide wind-ups.
     */
    static boolean preparing(int kind, float age) {
        return age < switch (kind) {
            case 1 -> 6F;
            case 5 -> 32F;
            case 2 -> 18F;
            case 3, 4 -> 8F;
            default -> 0F;
        };
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Adopts the new level, which may be null, after clearing, and skips this tick.
        if (world != level || level == null || minecraft.player == null) {
            clear();
            world = level;
            return;
        }
        if (blocked()) {
            clear();
            return;
        }
        // Pausing keeps all state but neither expires effects nor spawns particles.
        if (minecraft.isPaused()) {
            return;
        }
        long now = level.getGameTime();
        ArrayList<WelveniaReaperNetwork.Effect> snapshot = new ArrayList<>(ACTIVE.values());
        for (WelveniaReaperNetwork.Effect effect : snapshot) {
            if (!valid(effect, now)) {
                cancel(effect.castId());
            }
        }

        Vec3 camera = minecraft.gameRenderer.mainCamera().position();
        boolean firstPerson = minecraft.options.getCameraType().isFirstPerson();
        // Drops dead particles and removes any within 1.25 blocks of a first-person camera.
        PARTICLES.removeIf(tracked -> {
            if (!tracked.particle.isAlive()) return true;
            if (firstPerson && tracked.particle.getPos().distanceToSqr(camera) < 1.25D * 1.25D) {
                tracked.particle.remove();
                return true;
            }
            return false;
        });
        ParticleStatus status = minecraft.options.particles().get();
        // Example: ALL with 170 tracked particles gives min(22, 36) = 22 new particles this tick.
        int allowance = Math.min(MAX_PARTICLES - PARTICLES.size(),
                status == ParticleStatus.ALL ? 36 : status == ParticleStatus.DECREASED ? 18 : 4);
        ArrayList<WelveniaReaperNetwork.Effect> effects = new ArrayList<>(ACTIVE.values());
        if (effects.isEmpty() || allowance <= 0) {
            return;
        }

        // Effects are taken in a rotating order and interleaved by sample index, so multiple
        // simultaneous casts stay visible within the per-tick allowance.
        int first = Math.floorMod(now, effects.size());
        // These three lists stay parallel: index i holds the samples, anchor and cast id of the
        // same effect.
        ArrayList<List<WelveniaReaperHybridParticles.Sample>> samplesByEffect = new ArrayList<>();
        ArrayList<Vec3> anchorsByEffect = new ArrayList<>();
        ArrayList<UUID> tokens = new ArrayList<>();
        for (int offset = 0; offset < effects.size(); offset++) {
            // With 3 effects and now = 101, first is 2, so effects are visited in order 2, 0, 1.
            WelveniaReaperNetwork.Effect effect = effects.get((first + offset) % effects.size());
            int age = (int) (now - effect.startTick());
            if (age < 0 || (status == ParticleStatus.MINIMAL && preparing(effect.kind(), age))) continue;
            Vec3 origin = origin(effect, 1F);
            // Effects whose anchor is more than 40 blocks from the camera spawn nothing.
            if (origin == null || origin.distanceToSqr(camera) > 40D * 40D) continue;
            samplesByEffect.add(WelveniaReaperHybridParticles.samples(effect.kind(), age, effect.direction(), effect.power()));
            anchorsByEffect.add(origin);
            tokens.add(effect.castId());
        }
        // At most 16 samples per effect are used per tick, and lane 0 of every effect is spawned
        // before lane 1 of any. DECREASED skips one lane in three, shifting with the tick; MINIMAL
        // spawns only lane 0.
        for (int lane = 0; lane < 16 && allowance > 0; lane++) {
            for (int caster = 0; caster < samplesByEffect.size() && allowance > 0; caster++) {
                List<WelveniaReaperHybridParticles.Sample> samples = samplesByEffect.get(caster);
                if (lane >= samples.size()) continue;
                if (status == ParticleStatus.DECREASED && ((lane + now) % 3) == 2) continue;
                if (status == ParticleStatus.MINIMAL && lane > 0) continue;
                WelveniaReaperHybridParticles.Sample sample = samples.get(lane);
                Vec3 position = anchorsByEffect.get(caster).add(sample.at());
                // The first-person proximity test is grouped with its flag by operator precedence.
                if (position.distanceToSqr(camera) > 40D * 40D || firstPerson && position.distanceToSqr(camera) < 1.25D * 1.25D) continue;
                Particle particle = minecraft.particleEngine.createParticle(sample.type(), position.x, position.y, position.z,
                        sample.velocity().x, sample.velocity().y, sample.velocity().z);
                // Null particles are skipped without using allowance.
                if (particle == null) continue;
                particle.scale(sample.scale());
                particle.setLifetime(sample.life());
                // REVERSE_PORTAL keeps the velocity given at creation; every other particle gets it set explicitly.
                if (sample.type() != net.minecraft.core.particles.ParticleTypes.REVERSE_PORTAL) {
                    particle.setParticleSpeed(sample.velocity().x, sample.velocity().y, sample.velocity().z);
                }
                // Tagging with the cast id lets cancel remove this particle later.
                PARTICLES.add(new Tracked(tokens.get(caster), particle));
                allowance--;
            }
        }
    }

    @SubscribeEvent
    public static void extract(ExtractLevelRenderStateEvent event) {
        LevelRenderState state = event.getRenderState();
        Minecraft minecraft = Minecraft.getInstance();
        // An empty list is stored so submit finds nothing to draw this frame.
        if (world != event.getLevel() || ACTIVE.isEmpty() || blocked() || minecraft.player == null) {
            state.setRenderData(FRAMES, List.of());
            return;
        }
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        long now = world.getGameTime();
        Vec3 camera = state.cameraRenderState.pos;
        ParticleStatus status = minecraft.options.particles().get();
        // The budget is compared against face counts, not vertex counts.
        int budget = status == ParticleStatus.ALL ? 4096 : status == ParticleStatus.DECREASED ? 2048 : 768;
        ArrayList<WelveniaReaperNetwork.Effect> ordered = new ArrayList<>(ACTIVE.values());
        // The local player's own casts come first, then nearer ones, so they claim the budget
        // first.
        ordered.sort(Comparator.comparingInt((WelveniaReaperNetwork.Effect effect) -> effect.ownerUuid().equals(minecraft.player.getUUID()) ? 0 : 1)
                .thenComparingDouble(effect -> effect.origin().distanceToSqr(camera)));
        ArrayList<Frame> frames = new ArrayList<>();
        int vertices = 0;
        for (WelveniaReaperNetwork.Effect effect : ordered) {
            if (!valid(effect, now)) continue;
            // Partial tick is added so geometry moves smoothly between ticks.
            float age = now - effect.startTick() + partial;
            if (age < 0F || (status == ParticleStatus.MINIMAL && preparing(effect.kind(), age))) continue;
            Vec3 origin = origin(effect, partial);
            if (origin == null || origin.distanceToSqr(camera) > 48D * 48D) continue;
            // A 24 by 12 by 24 box around the origin is used for frustum culling.
            AABB box = new AABB(origin, origin).inflate(12D, 6D, 12D);
            if (!event.getFrustum().isVisible(box)) continue;
            List<WelveniaVolumeMesh.Face> faces = WelveniaAscensionClient.visibleFaces(
                    WelveniaReaperHybridGeometry.faces(effect.kind(), age, effect.direction(), effect.power()), origin, camera,
                    minecraft.options.getCameraType().isFirstPerson());
            // An effect that would exceed the budget is skipped, but later smaller ones may still
            // fit: with budget 768 and 700 used, a 100-face effect is skipped while a following
            // 50-face one is added.
            if (faces.isEmpty() || vertices + faces.size() > budget) continue;
            vertices += faces.size();
            frames.add(new Frame(origin, faces, effect.castId(), effect.kind()));
        }
        // Reversed so farther frames come first and are submitted before nearer ones.
        frames.sort(Comparator.comparingDouble((Frame frame) -> frame.origin.distanceToSqr(camera)).reversed());
        state.setRenderData(FRAMES, List.copyOf(frames));
    }

    @SubscribeEvent
    public static void submit(SubmitCustomGeometryEvent event) {
        List<Frame> frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null || frames.isEmpty()) return;
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        for (Frame frame : frames) {
            pose.pushPose();
            Vec3 offset = frame.origin.subtract(camera);
            pose.translate(offset.x, offset.y, offset.z);
            WelveniaAscensionAccentRender.submit(frame.faces, pose, event.getSubmitNodeCollector());
            pose.popPose();
        }
    }

    /**
     * True while any of these story clients reports blocking.
     */
    private static boolean blocked() {
        return WelveniaEoranStoryClient.blocking() || WelveniaIveliaStoryClient.blocking()
                || WelveniaVaelithStoryClient.blocking() || WelveniaLucerinaStoryClient.blocking()
                || WelveniaLetheiaStoryClient.blocking() || WelveniaDemonBossStoryClient.blocking()
                || WelveniaArteonStoryClient.blocking() || WelveniaPrideStoryClient.blocking()
                || WelveniaAstralStoryClient.blocking() || WelveniaWrathStoryClient.blocking()
                || WelveniaNerakhStoryClient.blocking()
                || WelveniaEremiaStoryClient.blocking();
    }

    /**
     * Links a spawned particle to the cast id that created it.
     */
    private record Tracked(UUID token, Particle particle) {}
    private record Frame(Vec3 origin, List<WelveniaVolumeMesh.Face> faces, UUID token, int kind) {}
}
