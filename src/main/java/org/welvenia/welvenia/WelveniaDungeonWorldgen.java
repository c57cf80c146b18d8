/*
 * Registers a structure type and a template piece type for four fixed natural dungeon layouts.
 * Dungeon decodes a layout id from structure data and checks it with layout. Its
 * findGenerationPoint always returns empty, so world generation never starts one by itself. Piece
 * places template welvenia:natural/<id> at a given position and rotation. It saves the id and
 * rotation so the piece can be rebuilt on load.
 */
package org.welvenia.welvenia;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WelveniaDungeonWorldgen {
	private static final boolean NATURAL_GENERATION = false;
	/**
	 * Entries use the welvenia namespace and exist only once register hands these registers the
	 * mod event bus.
	 */
	private static final DeferredRegister<StructureType<?>> TYPES=DeferredRegister.create(Registries.STRUCTURE_TYPE,"welvenia");private static final DeferredRegister<StructurePieceType> PIECES=DeferredRegister.create(Registries.STRUCTURE_PIECE,"welvenia");
	/**
	 * The type supplier returns a lambda acting as the StructureType whose codec is Dungeon.CODEC.
	 * The piece type uses Piece's saved-tag constructor, which rebuilds stored pieces when chunks
	 * load.
	 */
	public static final DeferredHolder<StructureType<?>,StructureType<Dungeon>> TYPE=TYPES.register("natural_dungeon",()->()->Dungeon.CODEC);public static final DeferredHolder<StructurePieceType,StructurePieceType> PIECE=PIECES.register("natural_dungeon",()->(StructurePieceType.StructureTemplateType)Piece::new);private WelveniaDungeonWorldgen(){}
	/**
	 * Must be called with the mod event bus before TYPE or PIECE is read, since both constructors
	 * below call .get() on them.
	 */
	public static void register(IEventBus b){TYPES.register(b);PIECES.register(b);}
	/**
	 * Each known id yields fixed width, height, length and ax, ay, az values; for example,
	 * belltower gives 37, 56, 55 and 18, 8, 36. Any other id throws IllegalArgumentException,
	 * which is how Dungeon's constructor and Piece's loading constructor reject unknown ids.
	 */
	public record Layout(String id,int width,int height,int length,int ax,int ay,int az){}public static Layout layout(String i){return switch(i){case"goblin_raid"->new Layout(i,99,26,139,40,8,76);case"belltower"->new Layout(i,37,56,55,18,8,36);case"collapsed_mine"->new Layout(i,105,77,236,52,66,51);case"bloodstained_keep"->new Layout(i,61,25,220,30,8,82);default->throw new IllegalArgumentException("Unknown natural dungeon: "+i);};}
	/**
	 * Turns an offset about the Y axis to match a template rotation, keeping Y: (0,0,1) becomes
	 * (-1,0,0) at CLOCKWISE_90, (0,0,-1) at CLOCKWISE_180 and (1,0,0) at COUNTERCLOCKWISE_90.
	 */
	static BlockPos rotate(BlockPos p,Rotation r){return switch(r){case NONE->p;case CLOCKWISE_90->new BlockPos(-p.getZ(),p.getY(),p.getX());case CLOCKWISE_180->new BlockPos(-p.getX(),p.getY(),-p.getZ());case COUNTERCLOCKWISE_90->new BlockPos(p.getZ(),p.getY(),-p.getX());};}
	/**
	 * The codec reads the standard structure settings plus a required "layout" string; since the
	 * constructor calls layout, an unknown id throws while decoding. surface asks the chunk
	 * generator for the first free height on the WORLD_SURFACE_WG heightmap. addNaturalPiece adds
	 * one Piece for this layout at the given position and rotation.
	 */
	public static final class Dungeon extends Structure {public static final MapCodec<Dungeon> CODEC=RecordCodecBuilder.mapCodec(i->i.group(settingsCodec(i),Codec.STRING.fieldOf("layout").forGetter(s->s.layoutId)).apply(i,Dungeon::new));private final String layoutId;public Dungeon(StructureSettings settings,String layoutId){super(settings);layout(layoutId);this.layoutId=layoutId;}@Override public StructureType<?> type(){return TYPE.get();}@Override protected Optional<GenerationStub> findGenerationPoint(GenerationContext context){return Optional.empty();}private static int surface(GenerationContext c,int x,int z){return c.chunkGenerator().getFirstFreeHeight(x,z,Heightmap.Types.WORLD_SURFACE_WG,c.heightAccessor(),c.randomState());}private void addNaturalPiece(GenerationContext context,BlockPos pos,Rotation rotation,StructurePiecesBuilder pieces){pieces.addPiece(new Piece(context.structureTemplateManager(),layoutId,pos,rotation));}}
	/**
	 * Places template welvenia:natural/<layoutId> without its stored entities. Loading falls back
	 * to goblin_raid and NONE when tags are missing, and a Rot naming no Rotation makes valueOf
	 * throw. Each welvenia:anchor data marker inside the box becomes crying obsidian, plus a
	 * Marker 3 blocks above tagged welvenia_natural_dungeon. That Marker stores the layout, its
	 * own position, and the template's +Z turned by the rotation, e.g. fx=-1 and fz=0 at
	 * CLOCKWISE_90.
	 */
	public static final class Piece extends TemplateStructurePiece {private final String layoutId;private final Rotation rotation;public Piece(StructureTemplateManager m,String layoutId,BlockPos pos,Rotation rotation){super(PIECE.get(),0,m,Identifier.fromNamespaceAndPath("welvenia","natural/"+layoutId),"welvenia:natural/"+layoutId,settings(rotation),pos);this.layoutId=layoutId;this.rotation=rotation;}public Piece(StructureTemplateManager manager,CompoundTag tag){super(PIECE.get(),tag,manager,id->settings(Rotation.valueOf(tag.getStringOr("Rot","NONE"))));this.layoutId=tag.getStringOr("Layout","goblin_raid");layout(layoutId);this.rotation=Rotation.valueOf(tag.getStringOr("Rot","NONE"));}private static StructurePlaceSettings settings(Rotation rotation){return new StructurePlaceSettings().setRotation(rotation).setIgnoreEntities(true);}@Override protected void addAdditionalSaveData(StructurePieceSerializationContext context,CompoundTag tag){super.addAdditionalSaveData(context,tag);tag.putString("Layout",layoutId);tag.putString("Rot",rotation.name());}@Override protected void handleDataMarker(String name,BlockPos pos,ServerLevelAccessor level,RandomSource random,BoundingBox box){if(!name.equals("welvenia:anchor")||!box.isInside(pos))return;level.setBlock(pos,Blocks.CRYING_OBSIDIAN.defaultBlockState(),2);Marker marker=new Marker(EntityTypes.MARKER,level.getLevel());marker.setPos(pos.getX()+.5,pos.getY()+3,pos.getZ()+.5);marker.entityTags().add("welvenia_natural_dungeon");CompoundTag data=marker.getPersistentData();data.putString("layout",layoutId);data.putInt("x",pos.getX());data.putInt("y",pos.getY()+3);data.putInt("z",pos.getZ());BlockPos forward=rotate(new BlockPos(0,0,1),rotation);data.putInt("fx",forward.getX());data.putInt("fz",forward.getZ());level.addFreshEntity(marker);}}
}
