// Stand-in for the host's net.minecraft.world.level.levelgen.structure.Structure (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A data-driven structure. World generation asks it for a generation point in a chunk; the
 * stand-in does not generate terrain on its own, but a run can call findValidGenerationPoint.
 */
public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    protected static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(structure -> structure.settings);
    }

    public StructureSettings settings() {
        return settings;
    }

    public abstract StructureType<?> type();

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
        return findGenerationPoint(context);
    }

    /** Where and how a structure is placed (biomes and spawn overrides are not modelled). */
    public record StructureSettings(String step) {
        public static final StructureSettings DEFAULT = new StructureSettings("surface_structures");
        public static final MapCodec<StructureSettings> CODEC = MapCodec.unit(DEFAULT);
    }

    /** A chosen position and what adds the pieces there. */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
        public StructurePiecesBuilder getPiecesBuilder() {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            generator.accept(builder);
            return builder;
        }
    }

    /** What a structure may consult while choosing its generation point. */
    public record GenerationContext(ChunkGenerator chunkGenerator, RandomState randomState,
            StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos,
            LevelHeightAccessor heightAccessor, RandomSource random) {
    }
}
