/*
 * Client-only Nerakh effects: each client tick spawns vanilla particles from
 * WelveniaNerakhParticles samples, and each frame extracts WelveniaNerakhGeometry faces for
 * drawing. Particles are kept in PARTICLES with their source's id, UUID and token, and are removed
 * once any of those stops matching. extract stores up to four frames under FRAMES in the level
 * render state, and submit reads them back and draws them. A world change, a missing or dead
 * player, or another story client that is blocking clears everything.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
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

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaNerakhEffects {
    /**
     * Key under which extract leaves the frame list for submit in the same LevelRenderState.
     */
    private static final ContextKey<List<Frame>> FRAMES = new ContextKey<>(
            Identifier.fromNamespaceAndPath("welvenia", "nerakh_water"));

    /**
     * Holds one source's faces, relative to at; submit reads only at and faces.
     */
    private record Frame(Vec3 at, List<WelveniaVolumeMesh.Face> faces, int entityId, UUID uuid,
                         int action, int scene) {
    }

    /**
     * A spawned particle stays tracked while its entity keeps this id, UUID and token.
     */
    private record Tracked(int entityId, UUID uuid, long token, Particle particle) {
    }

    /**
     * Stores the last token and age handled for each entity, so a tick where neither has moved
     * spawns nothing.
     */
    private record Stamp(long token, int age) {
    }

    /**
     * Particles are appended in spawn order, so the front holds the oldest, which the cap trims
     * first.
     */
    static final List<Tracked> PARTICLES = new ArrayList<>();
    private static final Map<UUID, Stamp> STAMPS = new HashMap<>();
    private static ClientLevel world;
    /**
     * Counts the faces submitted for the latest frame: zeroed in extract and summed in submit.
     */
    static int frameFaces;

    private WelveniaNerakhEffects() {
    }

    private static void clear() {
        for (Tracked tracked : PARTICLES) {
            tracked.particle.remove();
        }
        PARTICLES.clear();
        STAMPS.clear();
    }

    private static void updateWorld(ClientLevel level) {
        if (world != level) {
            clear();
            world = level;
        }
    }

    /**
     * A dead entity counts only while its story scene is 4.
     */
    private static boolean valid(WelveniaNerakhEntity entity) {
        return !entity.isRemoved() && (entity.isAlive() || entity.getStoryScene() == 4);
    }

    /**
     * Puts the serial in the bits above the low 8, the scene or action in the low 8, and sets the
     * top bit for story tokens. Serial 3 in scene 2 gives the top bit plus 0x302. A new token
     * makes tick drop the particles spawned under the old one.
     */
    private static long token(WelveniaNerakhEntity entity) {
        return entity.getStoryScene() != 0
                ? 0x8000_0000_0000_0000L | ((long) entity.getStorySerial() << 8) | entity.getStoryScene()
                : ((long) entity.getMotionSerial() << 8) | entity.action();
    }

    /**
     * Returns the horizontal unit vector of the yaw: 0 degrees gives (0, 0, 1) and 90 gives (-1,
     * 0, 0).
     */
    private static Vec3 forward(WelveniaNerakhEntity entity) {
        double yaw = Math.toRadians(entity.getYRot());
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    private static List<WelveniaNerakhEntity> sources(Vec3 camera) {
        List<WelveniaNerakhEntity> result = new ArrayList<>();
        if (world != null) {
            for (Entity entity : world.entitiesForRendering()) {
                if (entity instanceof WelveniaNerakhEntity n
                        && valid(n) && n.position().distanceToSqr(camera) < 64.0 * 64.0) {
                    result.add(n);
                }
            }
        }
        result.sort(Comparator.comparingDouble(n -> n.position().distanceToSqr(camera)));
        return result;
    }

    private static boolean otherScene() {
        return WelveniaEoranStoryClient.blocking() || WelveniaIveliaStoryClient.blocking()
                || WelveniaVaelithStoryClient.blocking() || WelveniaLucerinaStoryClient.blocking()
                || WelveniaLetheiaStoryClient.blocking()
                || WelveniaDemonBossStoryClient.blocking()
                || WelveniaArteonStoryClient.blocking()
                || WelveniaPrideStoryClient.blocking()
                || WelveniaAstralStoryClient.blocking()
                || WelveniaWrathStoryClient.blocking();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        updateWorld(minecraft.level);
        // Clears everything and stops in these cases; a paused game only returns, keeping the
        // tracked particles.
        if (world == null || minecraft.player == null || !minecraft.player.isAlive()
                || otherScene()) {
            clear();
            return;
        }
        if (minecraft.isPaused()) {
            return;
        }
        Vec3 camera = minecraft.gameRenderer.mainCamera().position();
        boolean first = minecraft.options.getCameraType().isFirstPerson();
        // Drops a particle whose entity is gone or invalid, was replaced under the same id, or is
        // on a new token, or whose particle has died. In first person it also drops any particle
        // within 1.1 blocks of the camera.
        PARTICLES.removeIf(tracked -> {
            Entity entity = world.getEntity(tracked.entityId);
            boolean remove = !(entity instanceof WelveniaNerakhEntity n) || !valid(n)
                    || !entity.getUUID().equals(tracked.uuid) || token(n) != tracked.token
                    || !tracked.particle.isAlive()
                    || first && tracked.particle.getPos().distanceToSqr(camera) < 1.1 * 1.1;
            if (remove) {
                tracked.particle.remove();
            }
            return remove;
        });
        List<WelveniaNerakhEntity> sources = sources(camera);
        // Stamps are kept only for current sources, so an entity that leaves range and comes back
        // starts fresh.
        STAMPS.keySet().removeIf(id -> sources.stream().noneMatch(n -> n.getUUID().equals(id)));
        ParticleStatus status = minecraft.options.particles().get();
        // The cap depends on the particle setting and is trimmed oldest first when the setting is
        // lowered.
        final int particleCap = status == ParticleStatus.ALL ? 384
                : status == ParticleStatus.DECREASED ? 192 : 72;
        while (PARTICLES.size() > particleCap) {
            PARTICLES.removeFirst().particle.remove();
        }
        // Spawns this tick are bounded by the room left under the cap and by 42, 24 or 6. With ALL
        // and 370 tracked, min(14, 42) gives 14.
        int tickBudget = Math.min(particleCap - PARTICLES.size(),
                status == ParticleStatus.ALL ? 42
                        : status == ParticleStatus.DECREASED ? 24 : 6);
        if (sources.isEmpty()) {
            return;
        }
        // Serves up to four sources per tick, starting at an index that moves with game time: 6
        // sources at time 13 start at 1 and serve indexes 1 to 4.
        int rotate = Math.floorMod(world.getGameTime(), sources.size());
        for (int sourceIndex = 0; sourceIndex < Math.min(sources.size(), 4); sourceIndex++) {
            WelveniaNerakhEntity entity = sources.get((rotate + sourceIndex) % sources.size());
            long token = token(entity);
            int scene = entity.getStoryScene();
            // The sample clock is the story tick during a scene, the action tick during an action,
            // and otherwise the entity's own tick count.
            int age = scene != 0 ? entity.getStoryTick()
                    : entity.action() != 0 ? entity.actionTick() : entity.tickCount;
            // The stamp is stored before the budget check, so a source skipped for lack of budget
            // is not retried at the same token and age.
            Stamp previous = STAMPS.put(entity.getUUID(), new Stamp(token, age));
            if (previous != null && previous.token == token && previous.age == age) {
                continue;
            }
            // Combat samples are relative to where the action started; idle and story samples are
            // relative to the entity.
            Vec3 origin = scene == 0 && entity.action() != 0
                    ? entity.actionOrigin()
                    : entity.position();
            List<WelveniaNerakhParticles.Sample> samples = scene != 0
                    ? WelveniaNerakhParticles.story(scene, age, forward(entity))
                    : WelveniaNerakhParticles.samples(entity.action(), age, entity.phase(),
                    entity.action() == 0
                            ? net.minecraft.world.phys.Vec3.ZERO
                            : entity.actionTarget().subtract(origin),
                    entity.action() == 0 ? forward(entity) : entity.actionDirection());
            int index = 0;
            for (WelveniaNerakhParticles.Sample sample : samples) {
                int i = index++;
                if (tickBudget <= 0) {
                    break;
                }
                // MINIMAL keeps only the first three samples, and only on ages divisible by 3.
                // DECREASED drops samples where (i + age) % 3 is 2, e.g. i 1 at age 4.
                if (status == ParticleStatus.MINIMAL && (i > 2 || age % 3 != 0)
                        || status == ParticleStatus.DECREASED && (i + age) % 3 == 2) {
                    continue;
                }
                Vec3 at = origin.add(sample.at());
                // Skips points past 48 blocks and, in first person, within 1.2 blocks, a little
                // outside the 1.1 removal radius above.
                if (at.distanceToSqr(camera) > 48.0 * 48.0
                        || first && at.distanceToSqr(camera) < 1.2 * 1.2) {
                    continue;
                }
                Particle particle = minecraft.particleEngine.createParticle(sample.type(),
                        at.x, at.y, at.z, sample.velocity().x,
                        sample.velocity().y,
                        sample.velocity().z);
                // Nothing is tracked or charged to the budget when no particle is created.
                if (particle == null) {
                    continue;
                }
                particle.scale(sample.scale());
                particle.setParticleSpeed(sample.velocity().x,
                        sample.velocity().y,
                        sample.velocity().z);
                particle.setLifetime(sample.lifetime());
                if (sample.type().getType() == ParticleTypes.CLOUD
                        && particle instanceof SingleQuadParticle singleQuadParticle) {
                    singleQuadParticle.setColor(0.75F, 0.95F, 0.95F);
                }
                PARTICLES.add(new Tracked(entity.getId(), entity.getUUID(), token,
                        particle));
                tickBudget--;
            }
        }
    }

    @SubscribeEvent
    public static void extract(ExtractLevelRenderStateEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        updateWorld(minecraft.level);
        LevelRenderState state = event.getRenderState();
        frameFaces = 0;
        // Also bails out when the event's level is not the tracked world, storing an empty list
        // rather than stale frames.
        if (world == null || world != event.getLevel() || minecraft.player == null
                || !minecraft.player.isAlive() || otherScene()) {
            state.setRenderData(FRAMES, List.of());
            return;
        }
        Vec3 camera = state.cameraRenderState.pos;
        float delta = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        int faceBudget = switch (minecraft.options.particles().get()) {
            case ALL -> 3072;
            case DECREASED -> 1536;
            case MINIMAL -> 768;
        };
        List<Frame> frames = new ArrayList<>();
        for (WelveniaNerakhEntity entity : sources(camera)) {
            int scene = entity.getStoryScene();
            int action = entity.action();
            if (scene == 0 && action == 0) {
                continue;
            }
            Vec3 origin = scene == 0 ? entity.actionOrigin() : entity.position();
            Vec3 target = entity.actionTarget();
            // Culls on the box from the origin to the action target, widened 26 blocks sideways
            // and 8 blocks up and down.
            if (!event.getFrustum().isVisible(new AABB(origin, target).inflate(26.0, 8.0, 26.0))) {
                continue;
            }
            // Geometry is evaluated at the tick plus the partial tick, so it moves smoothly
            // between ticks.
            List<WelveniaVolumeMesh.Face> faces = WelveniaAscensionClient.visibleFaces(
                    scene != 0
                            ? WelveniaNerakhGeometry.story(scene,
                            entity.getStoryTick() + delta, forward(entity))
                            : WelveniaNerakhGeometry.combat(action, entity.actionTick() + delta,
                            entity.phase(), target.subtract(origin), entity.actionDirection()),
                    origin, camera, minecraft.options.getCameraType().isFirstPerson());
            // A mesh larger than the remaining budget is skipped, yet a smaller one further away
            // may still fit; at most four frames are kept.
            if (faces.isEmpty() || faces.size() > faceBudget) {
                continue;
            }
            frames.add(new Frame(origin, faces, entity.getId(), entity.getUUID(), action, scene));
            faceBudget -= faces.size();
            if (frames.size() >= 4) {
                break;
            }
        }
        // Sorts farthest first, so nearer water is submitted after farther water.
        frames.sort(Comparator.comparingDouble((Frame frame) -> frame.at.distanceToSqr(camera))
                .reversed());
        state.setRenderData(FRAMES, List.copyOf(frames));
    }

    @SubscribeEvent
    public static void submit(SubmitCustomGeometryEvent event) {
        // This is null when no list was stored under FRAMES for this state.
        List<Frame> frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null) {
            return;
        }
        for (Frame frame : frames) {
            PoseStack pose = event.getPoseStack();
            pose.pushPose();
            // Faces are relative to the frame origin and the pose is relative to the camera, so
            // the pose moves by the origin minus the camera position.
            Vec3 relative = frame.at
                    .subtract(event.getLevelRenderState().cameraRenderState.pos);
            pose.translate(relative.x, relative.y, relative.z);
            WelveniaAscensionAccentRender.submit(frame.faces, pose, event.getSubmitNodeCollector());
            pose.popPose();
            frameFaces += frame.faces.size();
        }
    }
}
