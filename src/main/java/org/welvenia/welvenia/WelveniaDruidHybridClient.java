/*
 * Drives client-side particles and mesh visibility for druid marker entities. Each client tick it
 * resets its tracking when the level changes, and clears everything when there is no living player
 * or a story sequence is blocking. It then gathers valid markers within 40 blocks, sorted nearest
 * first, and culls tracked particles whose marker dropped out or that sit too close to a
 * first-person camera. Finally it spawns a budgeted batch of particles built by samples. Static
 * state is shared between tick and geometry: the nearest markers chosen in tick become the only
 * ones geometry will build faces for.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
final class WelveniaDruidHybridClient {
    /**
     * Cap on particles tracked at once; each tick's spawn count is limited to the room left under
     * it.
     */
    private static final int LIMIT = 256;
    /**
     * How many nearest markers may show their mesh with particles set to ALL; DECREASED allows 4
     * and MINIMAL 1.
     */
    private static final int NEAR_ENTITIES = 8;
    private static final double RANGE = 40.0D;
    // Squared distance around the first-person camera in which particles are suppressed
    private static final double CLEARANCE_SQUARED = 1.44D;
    private static final ParticleOptions LEAF = ColorParticleOption.create(ParticleTypes.TINTED_LEAVES, 0xFFA7CB75);
    /**
     * Spawned particles paired with the UUID of the marker that emitted them, so they can be
     * removed once that marker leaves the active set.
     */
    private static final List<Tracked> PARTICLES = new ArrayList<>();
    /**
     * UUIDs of the nearest markers picked in the last unpaused tick, read by geometry.
     */
    private static final Set<UUID> VISIBLE = new HashSet<>();
    /**
     * Level the tracked state belongs to, compared by identity every tick.
     */
    private static ClientLevel world;

    /**
     * Offset is relative to the anchor position chosen in tick; life is the particle lifetime in
     * ticks.
     */
    record Emission(ParticleOptions type, Vec3 at, Vec3 velocity, float scale, int life) { }

    private record Tracked(UUID entity, Particle particle) { }

    /**
     * When any story client blocks, tick clears all particles and geometry returns no faces.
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

    /**
     * Removes each particle from the engine as well, not just from the tracking list.
     */
    private static void clear() {
        PARTICLES.forEach(tracked -> tracked.particle.remove());
        PARTICLES.clear();
        VISIBLE.clear();
    }

    /**
     * A negative target id means the marker needs no target; otherwise the target must be a living
     * entity, just like the owner.
     */
    private static boolean valid(WelveniaStaticVisualEntity marker) {
        if (!marker.isAlive() || marker.isRemoved() || marker.getDruidKind() < 1 || marker.getDruidExpires() <= world.getGameTime()) return false;
        if (!(world.getEntity(marker.getDruidOwnerId()) instanceof LivingEntity owner) || !owner.isAlive()) return false;
        if (marker.getDruidTargetId() < 0) return true;
        return world.getEntity(marker.getDruidTargetId()) instanceof LivingEntity target && target.isAlive();
    }

    /**
     * Builds faces only for a marker in the tracked level that was among the nearest set last
     * tick, isn't hidden and isn't blocked; in every other case it returns an empty list.
     */
    static List<WelveniaVolumeMesh.Face> geometry(WelveniaStaticVisualEntity marker, WelveniaDruidRenderState state) {
        return world == marker.level() && VISIBLE.contains(marker.getUUID()) && !state.hideDruid && !blocked()
                ? WelveniaDruidHybridGeometry.build(state.druidKind, state.druidAge, state.remaining, state.duration, state.radius,
                        state.attack, state.attackStyle, WelveniaDruidHybridGeometry.direction(state.yRot))
                : List.of();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post ignored) {
        Minecraft minecraft = Minecraft.getInstance();
        // A level switch drops particles that belong to the old level before tracking the new one.
        if (world != minecraft.level) {
            clear();
            world = minecraft.level;
        }
        if (world == null || minecraft.player == null || !minecraft.player.isAlive() || blocked()) {
            clear();
            return;
        }
        // While paused, existing particles and the visible set are left as they were.
        if (minecraft.isPaused()) return;
        List<WelveniaStaticVisualEntity> active = new ArrayList<>();
        for (Entity entity : world.entitiesForRendering()) {
            if (entity instanceof WelveniaStaticVisualEntity marker && valid(marker)
                    && marker.position().distanceToSqr(minecraft.player.position()) < RANGE * RANGE) active.add(marker);
        }
        // Nearest first, so the visible set and the particle rotation favour close markers.
        active.sort(Comparator.comparingDouble(marker -> marker.position().distanceToSqr(minecraft.player.position())));
        Set<UUID> current = new HashSet<>();
        active.forEach(marker -> current.add(marker.getUUID()));
        Vec3 cameraPosition = minecraft.gameRenderer.mainCamera().position();
        boolean firstPerson = minecraft.options.getCameraType().isFirstPerson();
        // Dead particles are dropped from tracking; particles of inactive markers, or within 1.2
        // blocks of a first-person camera, are also removed from the engine.
        PARTICLES.removeIf(tracked -> {
            if (!tracked.particle.isAlive()) return true;
            if (!current.contains(tracked.entity) || (firstPerson && tracked.particle.getPos().distanceToSqr(cameraPosition) < CLEARANCE_SQUARED)) {
                tracked.particle.remove();
                return true;
            }
            return false;
        });
        ParticleStatus setting = minecraft.options.particles().get();
        int near = setting == ParticleStatus.ALL ? NEAR_ENTITIES : setting == ParticleStatus.DECREASED ? 4 : 1;
        VISIBLE.clear();
        for (int i = 0; i < Math.min(near, active.size()); i++) VISIBLE.add(active.get(i).getUUID());
        // For example, with ALL and 240 tracked particles the budget is min(16, 32) = 16.
        int length = Math.min(LIMIT - PARTICLES.size(), setting == ParticleStatus.ALL ? 32 : setting == ParticleStatus.DECREASED ? 16 : 4);
        long time = world.getGameTime();
        // Rotate the starting entity each tick so the particle budget is shared fairly
        int start = active.isEmpty() ? 0 : Math.floorMod(time, active.size());
        List<List<Emission>> samplesByEntity = new ArrayList<>();
        for (WelveniaStaticVisualEntity marker : active) {
            int age = (int) (time - marker.getDruidStarted());
            // Attack progress rises toward 1 as attackUntil nears; with 9 ticks left it is 1 -
            // 9/12 = 0.25, and it is 0 once attackUntil is reached.
            float attack = marker.getDruidAttackUntil() > time ? 1.0F - (marker.getDruidAttackUntil() - time) / 12.0F : 0.0F;
            samplesByEntity.add(samples(marker.getDruidKind(), age, marker.getDruidRadius(), attack, marker.getDruidAttackStyle(),
                    WelveniaDruidHybridGeometry.direction(marker.getYRot())));
        }
        // Sample index is the outer loop, so every marker gets its nth sample before any gets its
        // next one, up to 10 each. DECREASED skips samples where (sample + time) % 3 == 2, and
        // MINIMAL keeps only sample 0.
        for (int sample = 0; sample < 10 && length > 0; sample++) {
            for (int entity = 0; entity < active.size() && length > 0; entity++) {
                int index = (start + entity) % active.size();
                WelveniaStaticVisualEntity marker = active.get(index);
                List<Emission> samples = samplesByEntity.get(index);
                if (sample >= samples.size() || (setting == ParticleStatus.DECREASED && (sample + time) % 3 == 2)
                        || (setting == ParticleStatus.MINIMAL && sample > 0)) continue;
                Vec3 anchor = marker.position();
                // Anchors on the target if there is one, on the owner for kinds 1 to 4, and on the
                // marker itself when the lookup yields no entity.
                if (world.getEntity(marker.getDruidTargetId() >= 0 ? marker.getDruidTargetId() : marker.getDruidKind() <= 4 ? marker.getDruidOwnerId() : -1) instanceof Entity target) {
                    anchor = target.position().add(0.0D, 0.03D, 0.0D);
                }
                Emission emission = samples.get(sample);
                Vec3 at = anchor.add(emission.at);
                // Skipped emissions don't use up the budget; neither does a particle the engine
                // failed to create.
                if (firstPerson && at.distanceToSqr(cameraPosition) < CLEARANCE_SQUARED) continue;
                Particle created = minecraft.particleEngine.createParticle(emission.type, at.x, at.y, at.z,
                        emission.velocity.x, emission.velocity.y, emission.velocity.z);
                if (created == null) continue;
                created.scale(emission.scale);
                created.setLifetime(emission.life);
                created.setParticleSpeed(emission.velocity.x, emission.velocity.y, emission.velocity.z);
                PARTICLES.add(new Tracked(marker.getUUID(), created));
                length--;
            }
        }
    }

    /**
     * Only kinds 1 to 4 and 10 to 19 emit. Negative age, other kinds or a non-finite radius give
     * an empty list, and the result is immutable.
     */
    static List<Emission> samples(int kind, int age, float radius, float attack, int attackStyle, Vec3 rawDirection) {
        if (age < 0 || kind < 1 || kind > 19 || (kind > 4 && kind < 10) || !Float.isFinite(radius)) return List.of();
        List<Emission> samples = new ArrayList<>();
        // Flattened to horizontal; a vertical or zero direction normalizes to near zero and falls
        // back to +Z.
        Vec3 direction = rawDirection.multiply(1.0D, 0.0D, 1.0D).normalize();
        if (direction.lengthSqr() < 0.001D) direction = new Vec3(0.0D, 0.0D, 1.0D);
        // Horizontal perpendicular to the facing; for direction (0,0,1) this gives (-1,0,0).
        Vec3 right = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        double effectiveRadius = Math.clamp(radius, 0.2D, 8.0D);
        // The ring turns 0.18 radians per tick of age.
        double turn = age * 0.18D;
        if (kind <= 4) {
            // During the attack window it emits three particles side by side, 1.7 ahead and 0.22
            // apart, rising with progress. Outside that window it emits a three-leaf ring every
            // third tick during the first 12 ticks.
            if (attack > 0.05D && attack < 0.75F) {
                for (int t = 0; t < 3; t++) {
                    Vec3 at = direction.scale(1.7D).add(right.scale((t - 1) * 0.22D)).add(0.0D, 0.85D + attack * 0.35D, 0.0D);
                    Vec3 velocity = direction.scale(0.025D).add(0.0D, 0.025D, 0.0D);
                    samples.add(new Emission(kind == 2 ? ParticleTypes.DUST_PLUME : kind == 1 ? ParticleTypes.ELECTRIC_SPARK : LEAF,
                            at, velocity, kind == 2 ? 0.45F : 0.55F, 9));
                }
            } else if (age < 12 && age % 3 == 0) {
                for (int t = 0; t < 3; t++) {
                    samples.add(new Emission(LEAF, polar(turn + t * Math.PI * 2.0D / 3.0D, 0.75D, 0.15D),
                            new Vec3(0.0D, 0.035D, 0.0D), 0.55F, 12));
                }
            }
        } else if (kind >= 10 && kind <= 13) {
            if (age % 3 == 0) {
                // Kinds 10 to 13 emit every third tick. Kind 13 has four sprouts, and the first
                // sprout of kinds 12 and 13 is a happy-villager particle.
                int sprouts = kind == 13 ? 4 : 3;
                for (int t = 0; t < sprouts; t++) {
                    double angle = turn + t * Math.PI * 2.0D / sprouts;
                    double ring = kind == 10 ? 0.65D : kind == 12 ? 0.95D
                            : kind == 13 ? 1.05D : effectiveRadius * 0.75D;
                    // Kind 10 climbs 0.035 per tick over a 21-tick cycle: age 20 gives 0.3 + 0.7 =
                    // 1.0, then it wraps back to 0.3. Kind 13's height follows the sine of its
                    // angle.
                    double sineRise = kind == 10 ? 0.3D + (age % 21) * 0.035D : kind == 12 ? 0.25D + (age % 20) * 0.045D
                            : kind == 13 ? 1.8D + Math.sin(angle) * 0.45D : 0.15D;
                    samples.add(new Emission(t == 0 && (kind == 12 || kind == 13) ? ParticleTypes.HAPPY_VILLAGER : LEAF,
                            polar(angle, ring, sineRise), polar(angle, 0.008D, 0.025D), 0.55F, 13));
                }
            }
        } else {
            // Kinds 14 to 19 only emit on even ticks during their first ten ticks
            if (age > 9 || age % 2 != 0) return List.of();
            // Kind 15's ring grows with age: age 4 gives 0.5 × radius, so 2.0 for a radius of 4.
            // Kind 14 is fixed at 0.6 × radius, and the others widen by 0.08 per tick.
            int points = kind == 17 ? 6 : 4;
            double ring = kind == 15 ? effectiveRadius * Math.clamp((age + 1) / 10.0D, 0.2D, 1.0D)
                    : kind == 14 ? effectiveRadius * 0.6D : 0.55D + age * 0.08D;
            for (int p = 0; p < points; p++) {
                double angle = turn + p * Math.PI * 2.0D / points;
                samples.add(new Emission(kind == 17 ? ParticleTypes.DUST_PLUME : kind == 16 ? ParticleTypes.ELECTRIC_SPARK
                        : kind == 15 ? ParticleTypes.SMALL_GUST : LEAF, polar(angle, ring, kind == 16 || kind == 18 || kind == 19 ? 0.65D : 0.12D),
                        polar(angle, 0.045D, 0.035D), kind == 15 ? 0.55F : 0.65F, 10));
            }
        }
        return List.copyOf(samples);
    }

    /**
     * Point on a horizontal circle at height y; angle 0 points along +X.
     */
    private static Vec3 polar(double angle, double radius, double y) {
        return new Vec3(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
    }

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private WelveniaDruidHybridClient() { }
}
