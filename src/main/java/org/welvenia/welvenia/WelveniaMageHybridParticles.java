/*
 * Spawns vanilla particles on the client around mage effect entities and mage projectile items,
 * and keeps every particle it creates linked to its source entity. Each client tick resets the
 * list when the level changes and clears it while any story sequence blocks. It then prunes
 * particles whose source is gone or replaced, whose particle has died, or that sit too close to a
 * first-person camera. Next it sets a spawn budget from the particle setting and spends it over
 * nearby candidates. scene and projectile work out positions and motion, and spawn is where
 * particles are created, counted and recorded. Apart from this, a per-frame face counter is reset
 * at the start of each render frame and drawn on by reserveFaces for the projectile renderer.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

@EventBusSubscriber(value = Dist.CLIENT, modid = "welvenia")
final class WelveniaMageHybridParticles {
    /**
     * Storing both id and UUID catches an id that has been reused by a different entity.
     */
    private record Tracked(int entityId, UUID uuid, Particle particle) {}

    /**
     * Particles spawned here that are still alive; each one is removed from the engine when it is
     * pruned or when the list is cleared.
     */
    static final List<Tracked> PARTICLES = new ArrayList<>();
    private static ClientLevel world;
    private static Vec3 eye = Vec3.ZERO;
    private static boolean firstPerson;
    private static ParticleStatus setting = ParticleStatus.ALL;
    /**
     * Spawn budget for the current tick; spawn decrements it and every loop stops at zero.
     */
    private static int remaining;
    /**
     * Faces already reserved in the current render frame; reset to zero by frame.
     */
    static int frameFaces;

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) { frameFaces = 0; }

    static boolean reserveFaces(int count) {
        int limit = switch (Minecraft.getInstance().options.particles().get()) {
            case ALL -> 6_144;
            case DECREASED -> 3_072;
            case MINIMAL -> 1_024;
        };
        // All or nothing. With ALL, 6000 already reserved plus a request of 200 exceeds 6144, so
        // the call returns false and reserves nothing. A count of zero or less also returns false.
        if (count <= 0 || frameFaces + count > limit) return false;
        frameFaces += count;
        return true;
    }

    /**
     * Codes: 0 bolt, 1 fireball, 2 ice arrow, 3 mana orb, 4 meteor, and -1 for anything else. The
     * renderer and projectile both branch on these numbers.
     */
    static int projectileKind(ItemEntity entity) {
        if (entity instanceof WelveniaMeteorEntity) return 4;
        if (!(entity instanceof WelveniaSkillVisualEntity)) return -1;
        ItemStack stack = entity.getItem();
        if (stack.is(Welvenia.MAGIC_BOLT_VISUAL.get())) return 0;
        if (stack.is(Welvenia.FIREBALL_VISUAL.get())) return 1;
        if (stack.is(Welvenia.ICE_ARROW_VISUAL.get())) return 2;
        if (stack.is(Welvenia.MANA_ORB_VISUAL.get())) return 3;
        return -1;
    }

    static boolean blocked() {
        return WelveniaEoranStoryClient.blocking() || WelveniaIveliaStoryClient.blocking()
            || WelveniaVaelithStoryClient.blocking() || WelveniaLucerinaStoryClient.blocking()
            || WelveniaLetheiaStoryClient.blocking() || WelveniaDemonBossStoryClient.blocking()
            || WelveniaArteonStoryClient.blocking() || WelveniaPrideStoryClient.blocking()
            || WelveniaAstralStoryClient.blocking() || WelveniaWrathStoryClient.blocking()
            || WelveniaNerakhStoryClient.blocking() || WelveniaEremiaStoryClient.blocking();
    }

    /**
     * Particles are removed from the engine before the list is emptied; otherwise they would keep
     * rendering with nothing tracking them.
     */
    private static void clear() { for (var tracked : PARTICLES) tracked.particle().remove(); PARTICLES.clear(); }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var minecraft = Minecraft.getInstance();
        if (world != minecraft.level) { clear(); world = minecraft.level; }
        if (world == null || minecraft.player == null || blocked()) { clear(); return; }
        // While paused, existing particles are kept, but nothing is pruned or spawned.
        if (minecraft.isPaused()) return;
        eye = minecraft.gameRenderer.mainCamera().position();
        firstPerson = minecraft.options.getCameraType().isFirstPerson();
        setting = minecraft.options.particles().get();
        PARTICLES.removeIf((effect) -> {
            var entity = world.getEntity(effect.entityId());
            // Also prunes particles that have drifted within 0.85 blocks of a first-person eye.
            if (entity == null || entity.isRemoved() || !entity.getUUID().equals(effect.uuid()) || !effect.particle().isAlive()
                || firstPerson && effect.particle().getPos().distanceToSqr(eye) < 0.85 * 0.85) {
                effect.particle().remove();
                return true;
            }
            return false;
        });
        int cap = setting == ParticleStatus.ALL ? 320 : setting == ParticleStatus.DECREASED ? 192 : 64;
        // Total cap and per-tick rate per setting (ALL 320 and 40, DECREASED 192 and 24, MINIMAL
        // 64 and 8). With ALL and 300 tracked, min(20, 40) gives 20. Lowering the setting can make
        // this negative, which stops spawning.
        remaining = Math.min(cap - PARTICLES.size(), setting == ParticleStatus.ALL ? 40 : setting == ParticleStatus.DECREASED ? 24 : 8);
        if (remaining <= 0) return;
        var candidates = new ArrayList<Entity>();
        for (var entity : world.entitiesForRendering()) {
            // 1024 is 32 squared, so only entities within 32 blocks of the camera are considered.
            if (!entity.isRemoved() && entity.position().distanceToSqr(eye) < 1_024
                && (entity instanceof WelveniaMageEffectEntity || entity instanceof ItemEntity item && projectileKind(item) >= 0)) candidates.add(entity);
        }
        candidates.sort(Comparator.comparingDouble((entity) -> entity.position().distanceToSqr(eye)));
        if (candidates.isEmpty()) return;
        // Rotate the starting entity each tick so the budget is shared fairly
        int start = Math.floorMod(world.getGameTime(), candidates.size());
        for (int offset = 0; offset < candidates.size() && remaining > 0; offset++) {
            // With 5 candidates at game time 12, start is 2, so the order is 2, 3, 4, 0, 1 of the
            // nearest-first list.
            var entity = candidates.get((offset + start) % candidates.size());
            if (entity instanceof WelveniaMageEffectEntity effect) scene(effect);
            else projectile((ItemEntity) entity);
        }
    }

    private static void scene(WelveniaMageEffectEntity effect) {
        int age = (int) (world.getGameTime() - effect.started());
        // Skips effects not yet started by the client's clock and effects already past their
        // duration.
        if (age < 0 || age >= effect.duration()) return;
        var kind = effect.kind();
        // Kinds with ordinals 0 to 3 are treated as auras around the caster.
        boolean aura = kind.ordinal() <= 3;
        boolean field = kind == WelveniaMageVfx.Kind.FROST_FIELD || kind == WelveniaMageVfx.Kind.MANA_AURA || kind == WelveniaMageVfx.Kind.METEOR_MARK || kind == WelveniaMageVfx.Kind.ELEMENTAL_FIELD;
        // Throttles combine. MINIMAL drops auras and spawns only every 6th tick; DECREASED spawns
        // on even ticks. Fields spawn every 3rd tick, bursts only for ages 0 to 13, and auras on
        // even ticks. So a field under DECREASED spawns only when age is a multiple of 6.
        if (setting == ParticleStatus.MINIMAL && (aura || age % 6 != 0)) return;
        if (setting == ParticleStatus.DECREASED && age % 2 != 0) return;
        if (field && age % 3 != 0 || !field && !aura && age > 13 || aura && age % 2 != 0) return;
        int count = setting == ParticleStatus.MINIMAL ? 2 : aura ? 3 : field ? 4 : 6;
        double radius = effect.radius();
        var center = effect.position();
        var caster = world.getEntity(effect.ownerId());
        // Aura centers follow the caster's client-side position when the caster entity is known,
        // and otherwise fall back to the effect's own position.
        if ((aura || kind == WelveniaMageVfx.Kind.MANA_AURA) && caster != null) center = caster.position().add(0, 0.04, 0);
        for (int i = 0; i < count && remaining > 0; i++) {
            // Points are spaced evenly around a circle, turn 0.19 rad per tick, and are offset by
            // entity id so overlapping effects do not line up.
            double angle = i * Math.PI * 2 / count + age * 0.19 + effect.getId() * 0.37;
            var options = type(kind);
            Vec3 position;
            Vec3 motion;
            float scale;
            int lifetime;
            if (kind == WelveniaMageVfx.Kind.LIGHTNING || kind == WelveniaMageVfx.Kind.CHAIN) {
                // Particles are placed along the line to the endpoint at fractions (i + 0.5) /
                // count; with 6 particles these are 1/12, 3/12 and so on up to 11/12.
                position = center.add(effect.endpoint().scale((i + 0.5) / count));
                motion = new Vec3(Math.cos(angle) * 0.025, 0.015, Math.sin(angle) * 0.025);
                scale = 0.65F;
                lifetime = 5;
            } else if (aura) {
                position = center.add(Math.cos(angle) * (radius * 0.68), 0.22 + (i % 2) * 0.19, Math.sin(angle) * (radius * 0.68));
                motion = new Vec3(-Math.sin(angle) * 0.025, 0.035, Math.cos(angle) * 0.025);
                scale = 0.60F;
                lifetime = 7;
            } else if (field) {
                // METEOR_MARK keeps a fixed ring at 0.82 of the radius; the other fields pulse
                // between 0.36 and 0.80 of it.
                double ring = radius * (kind == WelveniaMageVfx.Kind.METEOR_MARK ? 0.82 : 0.58 + 0.22 * Math.sin(age * 0.07 + i));
                position = center.add(Math.cos(angle) * ring, 0.15 + (i % 2) * 0.12, Math.sin(angle) * ring);
                motion = new Vec3(-Math.sin(angle) * 0.025, 0.025, Math.cos(angle) * 0.025);
                scale = kind == WelveniaMageVfx.Kind.METEOR_MARK ? 0.55F : 0.70F;
                lifetime = 9;
            } else {
                // Bursts widen with age until tick 12: 0.18 of the radius at age 0 and 0.72 at age
                // 12.
                double spread = radius * (0.18 + Math.min(age, 12) * 0.045);
                position = center.add(Math.cos(angle) * spread, 0.13 + (i % 3) * 0.11, Math.sin(angle) * spread);
                motion = new Vec3(Math.cos(angle) * 0.06, 0.025 + (i % 2) * 0.028, Math.sin(angle) * 0.06);
                scale = 0.75F;
                lifetime = 9;
            }
            if (kind == WelveniaMageVfx.Kind.ELEMENTAL_FIELD || kind == WelveniaMageVfx.Kind.ELEMENTAL_HIT)
                options = i % 3 == 0 ? ParticleTypes.SMALL_FLAME : i % 3 == 1 ? ParticleTypes.SNOWFLAKE : ParticleTypes.ENCHANT;
            spawn(effect, options, position, motion, scale, lifetime);
        }
    }

    private static ParticleOptions type(WelveniaMageVfx.Kind kind) {
        return switch (kind) {
            // Kinds not listed fall to END_ROD.
            case CAST_FIRE, FIRE_HIT, METEOR_MARK, METEOR_HIT -> ParticleTypes.SMALL_FLAME;
            case CAST_FROST, FROST_HIT, FROST_FIELD -> ParticleTypes.SNOWFLAKE;
            case CAST_STORM, LIGHTNING, CHAIN -> ParticleTypes.ELECTRIC_SPARK;
            case MANA_AURA, CAST_ARCANE -> ParticleTypes.ENCHANT;
            default -> ParticleTypes.END_ROD;
        };
    }

    private static void projectile(ItemEntity item) {
        int kind = projectileKind(item);
        // Under MINIMAL, a trail spawns only every third tick of the item's age.
        if (kind < 0 || setting == ParticleStatus.MINIMAL && item.tickCount % 3 != 0) return;
        double yaw = Math.toRadians(item.getYRot());
        double pitch = Math.toRadians(item.getXRot());
        // Unit flight direction from yaw and pitch; yaw 0 and pitch 0 give +Z.
        var forward = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        SimpleParticleType options = kind == 1 || kind == 4 ? ParticleTypes.SMALL_FLAME : kind == 2 ? ParticleTypes.SNOWFLAKE : ParticleTypes.END_ROD;
        int count = setting == ParticleStatus.MINIMAL ? 1 : kind == 4 ? 4 : 2;
        var side = forward.cross(new Vec3(0, 1, 0));
        // When flight is nearly vertical, the cross product with world up collapses, so the X axis
        // is used as the side vector.
        if (side.lengthSqr() < 0.001) side = new Vec3(1, 0, 0);
        else side = side.normalize();
        var up = forward.cross(side).normalize();
        // Trail particles spiral around the flight axis behind the projectile
        for (int i = 0; i < count && remaining > 0; i++) {
            // Trail points sit behind the item at 0.12, 0.22 and so on, and rotate 0.70 rad per
            // tick around the axis.
            double phase = item.tickCount * 0.70 + i * Math.PI * 2 / count;
            double radius = kind == 4 ? 0.25 : 0.10;
            spawn(item, options, item.position().subtract(forward.scale(0.12 + i * 0.10))
                .add(side.scale(Math.cos(phase) * radius)).add(up.scale(Math.sin(phase) * radius)),
                forward.scale(-0.020), kind == 4 ? 0.85F : 0.50F, 7);
        }
    }

    private static void spawn(Entity owner, ParticleOptions options,
                              Vec3 position, Vec3 motion, float scale, int lifetime) {
        // Skips points more than 32 blocks from the eye, and within 1.05 blocks (1.1025 is 1.05
        // squared) in first person. This is a wider band than the 0.85 used when pruning.
        if (remaining <= 0 || position.distanceToSqr(eye) > 32 * 32 || firstPerson && position.distanceToSqr(eye) < 1.1025) return;
        var particle = Minecraft.getInstance().particleEngine.createParticle(options,
            position.x, position.y, position.z, motion.x, motion.y, motion.z);
        // When the engine returns no particle, nothing is tracked and the budget is not spent.
        if (particle == null) return;
        particle.scale(scale);
        // Sets the computed motion again after creation, replacing any velocity the particle
        // factory chose.
        particle.setParticleSpeed(motion.x, motion.y, motion.z);
        particle.setLifetime(lifetime);
        PARTICLES.add(new Tracked(owner.getId(), owner.getUUID(), particle));
        remaining--;
    }

    private WelveniaMageHybridParticles() {}
}
