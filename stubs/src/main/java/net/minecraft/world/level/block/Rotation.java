// Stand-in for the host's net.minecraft.world.level.block.Rotation (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    public Rotation getRotated(Rotation other) {
        return values()[(ordinal() + other.ordinal()) % 4];
    }

    /** Turns a horizontal direction; up and down stay. */
    public Direction rotate(Direction direction) {
        if (direction == Direction.UP || direction == Direction.DOWN) return direction;
        Direction out = direction;
        for (int i = 0; i < ordinal(); i++) out = out.getClockWise();
        return out;
    }

    /** Turns a 0..15 sign/skull rotation by this rotation. */
    public int rotate(int rotation, int count) {
        return Math.floorMod(rotation + ordinal() * count / 4, count);
    }
}
