// Stand-in for the host's net.minecraft.world.level.chunk.ChunkAccess (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** One chunk column. The level keeps the blocks; a chunk only names its position. */
public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }
}
