/*
 * Routes requests for mage effect geometry to one of two builders. Fire cast and impact scenes,
 * plus projectile kind 1, go to WelveniaSpiralFireGeometry, and every other kind goes to
 * WelveniaMageFlowGeometry. lightning appends a generated jagged bolt to a mesh the caller owns.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class WelveniaMageVolumeGeometry {
    public static final int ARCANE = 0xA47CFF;
    public static final int FROST = 0x8CDEFF;
    public static final int FIRE = 0xFF7829;
    public static final int STORM = 0x9EBEFF;
    public static final int WHITE = 0xFFF5E9;

    private WelveniaMageVolumeGeometry() {
    }

    public static void lightning(WelveniaVolumeMesh mesh, Vec3 from, Vec3 to, float jaggedness,
            float radius, int sides) {
        mesh.append(WelveniaMageFlowGeometry.lightning(from, to, jaggedness, radius, sides));
    }

    public static List<WelveniaVolumeMesh.Face> scene(WelveniaMageVfx.Kind kind, float age, float alpha,
            float scale, Vec3 aim) {
        // Returns no faces unless kind is set, alpha is positive and age lies in [0, alpha).
        if (kind == null || age < 0 || alpha <= 0 || age >= alpha) {
            return List.of();
        }
        if (kind == WelveniaMageVfx.Kind.CAST_FIRE) {
            return WelveniaSpiralFireGeometry.cast(age, alpha, scale);
        }
        if (kind == WelveniaMageVfx.Kind.FIRE_HIT) {
            return WelveniaSpiralFireGeometry.impact(age, alpha, scale);
        }
        return WelveniaMageFlowGeometry.scene(kind, age, alpha, scale, aim);
    }

    public static List<WelveniaVolumeMesh.Face> projectile(int kind, Vec3 velocity, float durationTicks,
            int phase) {
        // Kind 1 drops phase, which only the flow builder takes.
        return kind == 1
                ? WelveniaSpiralFireGeometry.projectile(velocity, durationTicks)
                : WelveniaMageFlowGeometry.projectile(kind, velocity, durationTicks, phase);
    }
}
