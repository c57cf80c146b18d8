/*
 * Geometry for a bite that strikes a horizontal rectangle ahead of an origin: along the flattened
 * look direction it runs from FROM to REACH, sideways ±HALF_WIDTH, and vertically from BOTTOM to
 * TOP relative to the origin's height. bounds returns the world-aligned box that encloses the
 * rotated rectangle, useful for a coarse entity query. intersects then does the exact overlap test
 * against a candidate box, biting gives the inclusive tick window in which hits count, and nearest
 * clamps a point into a box.
 */
package org.welvenia.welvenia;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class WelveniaGrimosDevourCombat {
    static final double DISTANCE = 3.45D;
    static final double FROM = 0.15D;
    static final double REACH = 5.2D;
    static final double HALF_WIDTH = 1.65D;
    static final double BOTTOM = -0.60D;
    static final double TOP = 3.20D;
    static final int WINDUP = 12;
    static final int BITE_START = 3;
    static final int BITE_END = 5;
    static final int LIFETIME = 18;

    /**
     * Inclusive on both ends, so ticks 3, 4 and 5 bite.
     */
    static boolean biting(int tick) {
        return tick >= BITE_START && tick <= BITE_END;
    }

    static AABB bounds(Vec3 origin, Vec3 look) {
        Vec3 forward = WelveniaWrathCombat.horizontal(look);
        Vec3 side = WelveniaWrathCombat.side(forward);
        // The rectangle spans (5.2 − 0.15) / 2 = 2.525 either side of its center, and that center
        // sits 0.15 + 2.525 = 2.675 ahead of the origin.
        double halfLength = (REACH - FROM) * 0.5D;
        Vec3 center = origin.add(forward.scale(FROM + halfLength));
        // Each world-axis half-extent adds the forward and side half-lengths projected onto that
        // axis; for a unit forward along +X and side along Z this gives halfX 2.525 and halfZ
        // 1.65.
        double halfX = Math.abs(forward.x) * halfLength + Math.abs(side.x) * HALF_WIDTH;
        double halfZ = Math.abs(forward.z) * halfLength + Math.abs(side.z) * HALF_WIDTH;

        return new AABB(
                center.x - halfX,
                origin.y + BOTTOM,
                center.z - halfZ,
                center.x + halfX,
                origin.y + TOP,
                center.z + halfZ
        );
    }

    // Separating-axis test of the box against the rotated bite rectangle (world X/Z, then forward and side axes).
    static boolean intersects(Vec3 origin, Vec3 look, AABB box) {
        // The vertical slab is rejected first and needs no rotation.
        if (box.maxY < origin.y + BOTTOM || box.minY > origin.y + TOP) {
            return false;
        }

        Vec3 forward = WelveniaWrathCombat.horizontal(look);
        Vec3 side = WelveniaWrathCombat.side(forward);
        double halfLength = (REACH - FROM) * 0.5D;
        Vec3 center = origin.add(forward.scale(FROM + halfLength));
        Vec3 delta = box.getCenter().subtract(center);
        double halfX = (box.maxX - box.minX) * 0.5D;
        double halfZ = (box.maxZ - box.minZ) * 0.5D;
        // The first two separating axes are world X and Z: the box's half-size plus the
        // rectangle's projected extent gives the largest center gap along each axis at which they
        // can still touch.
        double radiusX = halfX + Math.abs(forward.x) * halfLength + Math.abs(side.x) * HALF_WIDTH;
        double radiusZ = halfZ + Math.abs(forward.z) * halfLength + Math.abs(side.z) * HALF_WIDTH;
        if (Math.abs(delta.x) > radiusX || Math.abs(delta.z) > radiusZ) return false;

        // The last two axes are the rectangle's own forward and side directions, with the box's
        // half-sizes projected onto each; the shapes overlap only if no axis separates them.
        double radiusForward = halfLength + halfX * Math.abs(forward.x)
                + halfZ * Math.abs(forward.z);
        double radiusSide = HALF_WIDTH + halfX * Math.abs(side.x)
                + halfZ * Math.abs(side.z);
        return Math.abs(delta.dot(forward)) <= radiusForward
                && Math.abs(delta.dot(side)) <= radiusSide;
    }

    /**
     * Each coordinate is clamped to the box independently, so a point already inside comes back
     * unchanged and one outside lands on the closest face, edge or corner.
     */
    static Vec3 nearest(Vec3 point, AABB box) {
        return new Vec3(
                Math.clamp(point.x, box.minX, box.maxX),
                Math.clamp(point.y, box.minY, box.maxY),
                Math.clamp(point.z, box.minZ, box.maxZ)
        );
    }

    private WelveniaGrimosDevourCombat() {}
}
