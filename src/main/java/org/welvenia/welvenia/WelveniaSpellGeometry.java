/*
 * Builds textured quads that face the camera or lie flat on the floor for spell effects, and hands
 * them to the renderer. An instance takes a camera rotation and derives screen right, up and view
 * axes from it. The sprite, ground, ribbon and lightning helpers turn positions, sizes and angles
 * into four-corner quads, which are collected in a capped list. The static scene and projectile
 * methods pick textures, colours and motion from an effect kind and its age, then return a copy of
 * that list. submit groups those quads by texture and emits each group through write, which turns
 * each quad into four vertices.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WelveniaSpellGeometry {
    /**
     * Colours are 24-bit RGB with no alpha byte; quad adds alpha in the top eight bits.
     */
    public static final int WHITE = 0xffffff;
    public static final int ARCANE = 0xe1bcff;
    public static final int FROST = 0xb8efff;
    public static final int FIRE = 0xffd5ac;
    public static final int STORM = 0xdbe8ff;

    /**
     * The corner order matters: write pairs the corners with the UV corners (0,1), (1,1), (1,0)
     * and (0,0). color holds packed ARGB.
     */
    public record Quad(String texture, List<Vec3> points, int color) {}

    /**
     * Once an instance holds this many quads, further quad calls are silently dropped, so the
     * parts of a scene drawn last are the ones lost.
     */
    private static final int MAX_QUADS_PER_SCENE = 128;

    private final List<Quad> quads = new ArrayList<>();
    private final Vec3 right;
    private final Vec3 up;
    private final Vec3 view;

    /**
     * Rotating the unit X, Y and Z axes by the camera rotation gives the world-space directions of
     * screen right, up and view, so quads built from right and up face the camera.
     */
    public WelveniaSpellGeometry(Quaternionf rotation) {
        this.right = vec(new Vector3f(1f, 0f, 0f).rotate(rotation));
        this.up = vec(new Vector3f(0f, 1f, 0f).rotate(rotation));
        this.view = vec(new Vector3f(0f, 0f, 1f).rotate(rotation));
    }

    private static Vec3 vec(Vector3f value) {
        return new Vec3(value.x, value.y, value.z);
    }

    private void quad(String texture, int rgb, float alpha, Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
        // Alpha is clamped to 0..1, scaled and truncated, so 0.5 becomes 127. Anything under 2/255
        // is discarded, so fully faded parts add no quads.
        int a255 = (int) (Mth.clamp(alpha, 0f, 1f) * 255f);
        if (a255 < 2) return;
        if (quads.size() >= MAX_QUADS_PER_SCENE) return;
        // rgb must fit in 24 bits, or it overwrites alpha bits; alpha 127 with FIRE gives
        // 0x7fffd5ac.
        quads.add(new Quad(texture, List.of(a, b, c, d), (a255 << 24) | rgb));
    }

    /**
     * The half-extent vectors are rotated within the camera plane by angle. At angle 0 the corners
     * are center ± right·radiusX ± up·radiusY, so the radii are half-widths and the sprite is
     * 2·radiusX wide.
     */
    public void sprite(String texture, Vec3 center, double radiusX, double radiusY, double angle, int rgb, float alpha) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        Vec3 localX = right.scale(cos * radiusX).add(up.scale(sin * radiusX));
        Vec3 localY = up.scale(cos * radiusY).subtract(right.scale(sin * radiusY));

        quad(texture, rgb, alpha,
                center.subtract(localX).subtract(localY),
                center.add(localX).subtract(localY),
                center.add(localX).add(localY),
                center.subtract(localX).add(localY)
        );
    }

    /**
     * Lays a square on the horizontal XZ plane, spun by angle. localZ is localX turned 90°, and
     * both have length radius, so the square's side is 2·radius whatever the camera does.
     */
    public void ground(String texture, Vec3 center, double radius, double angle, int rgb, float alpha) {
        double x = Math.cos(angle) * radius;
        double z = Math.sin(angle) * radius;
        Vec3 localX = new Vec3(x, 0.0, z);
        Vec3 localZ = new Vec3(-z, 0.0, x);

        quad(texture, rgb, alpha,
                center.subtract(localX).subtract(localZ),
                center.add(localX).subtract(localZ),
                center.add(localX).add(localZ),
                center.subtract(localX).add(localZ)
        );
    }

    public void ribbon(String texture, Vec3 start, Vec3 end, double width, int rgb, float alpha) {
        Vec3 direction = end.subtract(start);
        // A zero-length segment has no direction to build a side vector from, so it adds nothing.
        if (direction.lengthSqr() < 1.0e-8) return;

        // The side vector is perpendicular to both the segment and the view, so the ribbon shows
        // broadside to the camera. A segment parallel to the view falls back to crossing with up,
        // then to right.
        Vec3 cross = direction.cross(view);
        if (cross.lengthSqr() < 1.0e-8) cross = direction.cross(up);
        if (cross.lengthSqr() < 1.0e-8) cross = right;

        // width is a half-width; the ribbon spans 2·width across.
        Vec3 side = cross.normalize().scale(width);
        quad(texture, rgb, alpha, start.subtract(side), start.add(side), end.add(side), end.subtract(side));
    }

    /**
     * Splits the path into 16 jittered segments. Because the amplitude follows sin(t·π), it is
     * zero at both ends, which pins the bolt to start and end. The amplitude is capped at 0.48, so
     * a path of length 5 gets 0.2.
     */
    public void lightning(Vec3 start, Vec3 end, float age, int rgb, float alpha) {
        Vec3 path = end.subtract(start);
        double length = path.length();
        if (length < 1.0e-3) return;

        Vec3 forward = path.normalize();
        Vec3 helper = new Vec3(0.0, 1.0, 0.0);
        Vec3 sideA = forward.cross(helper);
        // When the path is nearly vertical, its cross product with world up is too short (squared
        // length under 0.01), so world X is used instead. sideB completes a frame around the path.
        if (sideA.lengthSqr() < 1.0e-2) sideA = new Vec3(1.0, 0.0, 0.0);
        sideA = sideA.normalize();
        Vec3 sideB = forward.cross(sideA).normalize();

        Vec3 previous = start;
        // The cast happens before the division, so age 5.7 gives 5/2 = 2. The jitter pattern
        // therefore changes only every two age units.
        int seed = (int) age / 2;
        for (int i = 1; i <= 16; i++) {
            float t = i / 16f;
            double amplitude = Math.sin(t * Math.PI) * Math.min(0.48, length * 0.04);
            Vec3 next = start.add(path.scale(t))
                    .add(sideA.scale(Math.sin(i * 17.1 + seed * 2.7) * amplitude))
                    .add(sideB.scale(Math.cos(i * 11.7 + seed * 3.1) * amplitude * 0.65));

            // Each glow segment is stretched 0.055 past both joints so neighbouring segments
            // overlap at bends.
            Vec3 overlap = next.subtract(previous).normalize().scale(0.055);
            ribbon("bloom", previous.subtract(overlap), next.add(overlap), 0.20, rgb, alpha * 0.45f);
            // "__bolt_core" is a reserved name: write and submit check for it and draw those quads
            // untextured with the lightning render type.
            ribbon("__bolt_core", previous, next, 0.035, WHITE, alpha);
            // Branches grow only at i = 5 and i = 10. Odd i pushes the branch +0.6 along sideA,
            // and even i pushes it -0.6.
            if (i % 5 == 0 && i < 15) {
                Vec3 branch = next.add(sideA.scale((i % 2 == 0 ? -1 : 1) * 0.6)).add(forward.scale(0.55));
                ribbon("spark", next, branch, 0.045, rgb, alpha * 0.6f);
            }
            previous = next;
        }
        // A full bolt adds 16·2 segment quads, 2 branches and these 2 sprites, 36 quads in all.
        sprite("star", end, 0.55, 0.55, age * 0.10, WHITE, alpha);
        sprite("bloom", end, 0.85, 0.85, 0.0, rgb, alpha * 0.48f);
    }

    public List<Quad> quads() {
        // The caller gets a copy, so later calls on the builder don't change a list already
        // returned.
        return List.copyOf(quads);
    }

    /**
     * Everything is placed relative to the effect origin, with y up. target is used only as the
     * bolt end for the lightning kinds.
     */
    public static List<Quad> scene(WelveniaMageVfx.Kind kind, float age, float maxAge, float scale, Vec3 target, Quaternionf rotation) {
        WelveniaSpellGeometry geometry = new WelveniaSpellGeometry(rotation);
        // maxAge is floored at 1 to avoid dividing by zero. life fades over the last 6 age units:
        // with maxAge 40 and age 37 it is 0.5. entrance ramps up over the first 5 age units.
        float progress = Mth.clamp(age / Math.max(1f, maxAge), 0f, 1f);
        float life = Mth.clamp((maxAge - age) / 6f, 0f, 1f);
        float entrance = Mth.clamp(age / 5f, 0f, 1f);
        double radius = scale;
        Vec3 floor = new Vec3(0.0, 0.065, 0.0);

        // Kinds not listed here get ARCANE.
        int rgb = switch (kind) {
            case CAST_FIRE, FIRE_HIT, METEOR_MARK, METEOR_HIT -> FIRE;
            case CAST_FROST, FROST_HIT, FROST_FIELD -> FROST;
            case CAST_STORM, LIGHTNING, CHAIN -> STORM;
            default -> ARCANE;
        };

        // Lightning kinds fade by life alone and skip every other layer.
        if (kind == WelveniaMageVfx.Kind.LIGHTNING || kind == WelveniaMageVfx.Kind.CHAIN) {
            geometry.lightning(Vec3.ZERO, target, age, rgb, life);
            return geometry.quads();
        }

        // The first four kinds are the cast effects
        if (kind.ordinal() <= 3) {
            // CAST_STORM and any other cast kind get arcane_ring.
            String ringTexture = kind == WelveniaMageVfx.Kind.CAST_FROST ? "frost_sigil"
                    : kind == WelveniaMageVfx.Kind.CAST_FIRE ? "solar_sigil" : "arcane_ring";
            // The ring grows from 60% to 100% of radius while entrance ramps up.
            geometry.ground(ringTexture, floor, radius * (0.60 + 0.40 * entrance), age * 0.035, rgb, life * 0.78f);
            for (int i = 0; i < 5; i++) {
                double orbit = i * Math.PI * 2.0 / 5.0 + age * 0.060;
                // The dust rises 0.025 per age unit as it circles.
                geometry.sprite("dust", new Vec3(Math.cos(orbit) * radius * 0.70, 0.20 + age * 0.025, Math.sin(orbit) * radius * 0.70),
                        0.18, 0.23, 0.0, rgb, life * 0.60f);
            }
        } else if (kind == WelveniaMageVfx.Kind.FROST_FIELD) {
            geometry.ground("frost_sigil", floor, radius, age * 0.004, FROST, life * 0.80f);
            geometry.ground("frost_ring", floor.add(0.0, 0.012, 0.0), radius * 0.98, -age * 0.006, WHITE, life * 0.52f);
            for (int i = 0; i < 12; i++) {
                double orbit = i * Math.PI / 6.0;
                double edge = radius * 0.82;
                // Each ice spike starts 0.2 age units after the previous one, so i = 11 starts at
                // 2.2 and is full at 9.2.
                float emerge = Mth.clamp((age - i * 0.20f) / 7f, 0f, 1f);
                // Heights cycle 0.55, 0.71, 0.87 with i % 3. The centre sits at 0.7·height and the
                // half-height equals height, so each spike reaches 1.7·height.
                double height = (0.55 + (i % 3) * 0.16) * emerge;
                geometry.sprite("ice", new Vec3(Math.cos(orbit) * edge, height * 0.70, Math.sin(orbit) * edge),
                        0.25, height, 0.15 * Math.sin(i), WHITE, life * 0.90f);
                if (i % 2 == 0) {
                    geometry.sprite("frost_mist", new Vec3(Math.cos(orbit + age * 0.010) * radius * 0.60, 0.18,
                            Math.sin(orbit + age * 0.010) * radius * 0.60), radius * 0.35, 0.35, age * 0.015, FROST, life * 0.28f);
                }
            }
        } else if (kind == WelveniaMageVfx.Kind.MANA_AURA) {
            geometry.ground("arcane_ring", floor, radius * 0.95, age * 0.018, ARCANE, life * 0.55f);
            for (int i = 0; i < 4; i++) {
                double orbit = i * Math.PI / 2.0 + age * 0.090;
                Vec3 position = new Vec3(Math.cos(orbit) * radius * 0.82, 1.25 + Math.sin(age * 0.10 + i) * 0.20, Math.sin(orbit) * radius * 0.82);
                geometry.sprite("star", position, 0.28, 0.28, orbit, WHITE, life);
                geometry.sprite("arcane_swirl", position, 0.60, 0.60, -orbit, ARCANE, life * 0.60f);
            }
        } else if (kind == WelveniaMageVfx.Kind.METEOR_MARK) {
            geometry.ground("solar_sigil", floor, radius, age * 0.006, FIRE, life * 0.70f);
            geometry.ground("fire_ring", floor.add(0.0, 0.010, 0.0), radius * (0.78 + 0.025 * Math.sin(age * 0.50)), -age * 0.015, FIRE, life * 0.65f);
            geometry.ground("star", floor.add(0.0, 0.030, 0.0), radius * (1f - progress) * 0.65, age * 0.080, WHITE, life * 0.65f);
        } else if (kind == WelveniaMageVfx.Kind.ELEMENTAL_FIELD) {
            // The element advances every 16 age units and is capped at 3. Ages 0–15 use fire,
            // 16–31 frost, 32–47 the solar ring in STORM colour, and from 48 all four mix.
            int element = Math.min(3, (int) age / 16);
            String[] rings = {"fire_ring", "frost_sigil", "solar_sigil", "arcane_ring"};
            int[] rings_rgb = {FIRE, FROST, STORM, ARCANE};
            geometry.ground(rings[element], floor, radius, age * 0.012, rings_rgb[element], life * 0.80f);
            for (int i = 0; i < 8; i++) {
                double orbit = i * Math.PI / 4.0 + age * 0.023;
                // At element 3, textures and colours cycle by i % 4, so the eight sprites show
                // each element twice.
                String texture = element == 3 ? new String[]{"flame", "ice", "spark", "comet"}[i % 4]
                        : element == 0 ? "flame" : element == 1 ? "ice" : "spark";
                geometry.sprite(texture,
                        new Vec3(Math.cos(orbit) * radius * 0.70, 0.65 + Math.sin(age * 0.12 + i) * 0.30, Math.sin(orbit) * radius * 0.70),
                        0.42, 0.80, Math.sin(orbit) * 0.30,
                        element == 3 ? rings_rgb[i % 4] : rings_rgb[element], life * 0.80f);
            }
            if (element >= 2) {
                // This bolt adds up to 36 more quads toward the per-instance cap.
                geometry.lightning(new Vec3(-radius * 0.55, 2.0, 0.0), new Vec3(radius * 0.55, 0.30, 0.0), age, STORM, life * 0.70f);
            }
        } else {
            // This branch takes every kind not matched above; apart from fire and frost hits,
            // those draw arcane_swirl and comet textures.
            boolean hasFire = kind == WelveniaMageVfx.Kind.FIRE_HIT || kind == WelveniaMageVfx.Kind.METEOR_HIT;
            boolean hasFrost = kind == WelveniaMageVfx.Kind.FROST_HIT;
            boolean meteor = kind == WelveniaMageVfx.Kind.METEOR_HIT;
            // Cubic ease-out grows the burst from 25% to 100% of radius. At progress 0.5 that
            // gives 0.25 + 0.75·0.875 ≈ 0.906 of radius.
            double expansion = radius * (0.25 + 0.75 * (1.0 - Math.pow(1.0f - progress, 3.0)));

            geometry.ground(hasFire ? "fire_ring" : hasFrost ? "frost_ring" : "arcane_swirl", floor,
                    expansion, age * 0.022, rgb, life * 0.85f);
            geometry.sprite("bloom", new Vec3(0.0, 0.40, 0.0), radius * 0.60, radius * 0.60, 0.0,
                    rgb, life * (1f - progress) * 0.55f);

            int shards = meteor ? 14 : 8;
            for (int i = 0; i < shards; i++) {
                double orbit = i * Math.PI * 2.0 / shards;
                // i % 3 spreads the shards over three distances: 0.35, 0.60 and 0.85 of expansion.
                double distance = expansion * (0.35 + 0.25 * (i % 3));
                // The shard height peaks at half progress and returns to 0.30 at the end.
                double height = 0.30 + Math.sin(progress * Math.PI) * radius * (meteor ? 0.65 : 0.40);
                geometry.sprite(hasFire ? "flame" : hasFrost ? "ice" : "comet",
                        new Vec3(Math.cos(orbit) * distance, height * (0.60 + (i % 3) * 0.20), Math.sin(orbit) * distance),
                        radius * 0.12, radius * (0.20 + 0.15 * (1f - progress)), orbit + age * 0.030, rgb, life * 0.80f);
                if (meteor && i % 2 == 0) {
                    geometry.sprite("smoke", new Vec3(Math.cos(orbit) * distance, height + 1.0, Math.sin(orbit) * distance),
                            radius * 0.30, radius * 0.25, age * 0.015, WHITE, life * 0.26f);
                }
            }
            // A flash appears for the first 7 age units and fades linearly from 0.9 to 0.
            if (age < 7f) {
                geometry.sprite("star", new Vec3(0.0, 0.50, 0.0), radius * 0.45, radius * 0.45, age * 0.040, WHITE,
                        (1f - age / 7f) * 0.90f);
            }
        }
        return geometry.quads();
    }

    /**
     * kind is an integer code. 4 is the meteor, 1 uses flame, 2 ice, 3 arcane_swirl, and any other
     * value uses comet. At most 16 quads are produced.
     */
    public static List<Quad> projectile(int kind, Vec3 direction, float age, Quaternionf rotation, int rgb) {
        WelveniaSpellGeometry geometry = new WelveniaSpellGeometry(rotation);
        // A near-zero direction falls back to +Z so normalize stays defined.
        Vec3 travel = direction.lengthSqr() > 1.0e-3 ? direction.normalize() : new Vec3(0.0, 0.0, 1.0);
        boolean meteor = kind == 4;
        double radius = meteor ? 1.60 : kind == 1 ? 0.52 : kind == 3 ? 0.30 : 0.28;
        String texture = kind == 1 || meteor ? "flame" : kind == 2 ? "ice" : kind == 3 ? "arcane_swirl" : "comet";
        // rawRoll is the travel direction's angle on screen. The added offset, which depends on
        // the texture, turns the sprite to follow its motion. Kind 3 ignores travel and spins with
        // age.
        double rawRoll = Math.atan2(travel.dot(geometry.up), travel.dot(geometry.right));
        double roll = kind == 3 ? age * 0.035
                : rawRoll + ((kind == 1 || meteor) ? Math.PI / 2.0 : Math.PI * 3.0 / 4.0);

        geometry.sprite("bloom", Vec3.ZERO, radius * 1.70, radius * 1.70, 0.0, rgb, 0.55f);
        geometry.sprite(texture, Vec3.ZERO, radius, radius * 1.40, roll, WHITE, 0.96f);
        geometry.sprite("star", travel.scale(0.15), radius * 0.80, radius * 0.80, -age * 0.070, WHITE, 0.95f);

        for (int i = 1; i <= 8; i++) {
            // Fade drops from 8/9 to 1/9 along the eight trail sprites, shrinking and dimming
            // them.
            float fade = 1f - i / 9f;
            Vec3 trail = travel.scale(-i * (meteor ? 0.45 : 0.22))
                    .add(Math.sin(age * 0.50 + i) * 0.07, Math.cos(age * 0.40 + i) * 0.07, 0.0);
            geometry.sprite(texture, trail, radius * (0.40 + 0.60 * fade), radius * (0.60 + fade),
                    roll + Math.sin(age * 0.12 + i) * 0.15, rgb, fade * 0.50f);
            if (meteor && i % 2 == 0) {
                geometry.sprite("smoke", trail, radius * fade * 1.40, radius * fade, age * 0.015, WHITE, fade * 0.30f);
            }
        }
        // The streak runs from four radii behind the centre to half a radius ahead.
        geometry.ribbon("streak", travel.scale(-radius * 4.0), travel.scale(radius * 0.50), radius * 0.25, WHITE, 0.70f);
        return geometry.quads();
    }

    /**
     * The vertex order follows the uv table. Bolt-core quads get position and colour only, because
     * submit sends them to the lightning render type. Every other vertex gets a fixed up normal
     * and constant light.
     */
    public static void write(Quad quad, PoseStack.Pose pose, VertexConsumer consumer) {
        float[][] uv = {{0f, 1f}, {1f, 1f}, {1f, 0f}, {0f, 0f}};
        for (int i = 0; i < 4; i++) {
            Vec3 point = quad.points.get(i);
            if (quad.texture.equals("__bolt_core")) {
                consumer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z).setColor(quad.color);
                continue;
            }

            consumer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                    .setColor(quad.color)
                    .setUv(uv[i][0], uv[i][1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(15728880)
                    .setNormal(pose, 0f, 1f, 0f);
        }
    }

    public static void submit(List<Quad> quads, PoseStack stack, SubmitNodeCollector collector) {
        // LinkedHashMap keeps the order in which textures first appear, so groups draw in that
        // order and quads keep their order within a group. Each group is one submitCustomGeometry
        // call.
        Map<String, List<Quad>> grouped = new LinkedHashMap<>();
        for (Quad quad : quads) {
            grouped.computeIfAbsent(quad.texture, ignored -> new ArrayList<>()).add(quad);
        }
        grouped.forEach((texture, group) -> {
            if (texture.equals("__bolt_core")) {
                collector.submitCustomGeometry(stack, RenderTypes.lightning(), (pose, consumer) -> group.forEach(quad -> write(quad, pose, consumer)));
                return;
            }
            var type = RenderTypes.entityTranslucentEmissive(
                    Identifier.fromNamespaceAndPath("welvenia", "textures/entity/mage/" + texture + ".png"),
                    false
            );
            collector.submitCustomGeometry(stack, type, (pose, consumer) -> group.forEach(quad -> write(quad, pose, consumer)));
        });
    }

    /**
     * The identity rotation makes right, up and view equal world X, Y and Z.
     */
    private WelveniaSpellGeometry() {
        this(new Quaternionf());
    }
}
