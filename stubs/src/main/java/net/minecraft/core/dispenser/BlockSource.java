// Stand-in for the host's net.minecraft.core.dispenser.BlockSource (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core.dispenser;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** The dispenser doing the dispensing: its level and position. */
public record BlockSource(ServerLevel level, BlockPos pos) {
}
