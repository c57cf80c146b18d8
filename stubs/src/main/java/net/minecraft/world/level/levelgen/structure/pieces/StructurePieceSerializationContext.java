// Stand-in for the host's net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public record StructurePieceSerializationContext(ResourceManager resourceManager, RegistryAccess registryAccess,
        StructureTemplateManager structureTemplateManager) {
}
