package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The volume faces of the five reaper casts, relative to the cast origin, for the client's live
 * frames. The casts are built by WelveniaReaperEffects placed at the origin; the mark's origin is
 * already its target (WelveniaReaperClient follows the marked entity), so its focus is the origin
 * too.
 */
final class WelveniaReaperHybridGeometry {
    private WelveniaReaperHybridGeometry() {}

    static List<WelveniaVolumeMesh.Face> faces(int kind, float age, Vec3 direction, int power) {
        return WelveniaReaperEffects.faces(kind, age, Vec3.ZERO, direction, power, Vec3.ZERO);
    }
}
