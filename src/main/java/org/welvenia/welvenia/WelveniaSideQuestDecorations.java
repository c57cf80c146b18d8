/*
 * Places block-display props on the server around a side-quest marker, one for each piece listed
 * by WelveniaSideQuestVisuals. Each prop stores "<key>:<piece index>" under TAG in its persistent
 * data. ensure uses this to skip pieces that already exist, so repeated calls don't duplicate
 * them, and clear uses it to find and discard them. The origin comes from the marker's
 * SideX/SideY/SideZ data, and each coordinate defaults to 0 when missing.
 */
package org.welvenia.welvenia;

import com.mojang.math.Transformation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/** Block-display props placed around side-quest markers. */
final class WelveniaSideQuestDecorations {
    static final String TAG="WelveniaSideVisual";
    static void ensure(ServerLevel level,Entity marker,String id,int index){
        // Mob markers get no props.
        if(marker instanceof Mob) return;
        String key=WelveniaSideQuests.key(WelveniaSideQuests.quest(id),index); CompoundTag data=marker.getPersistentData();
        BlockPos origin=new BlockPos(data.getIntOr("SideX",0),data.getIntOr("SideY",0),data.getIntOr("SideZ",0));
        List<WelveniaSideQuestVisuals.Piece> pieces=WelveniaSideQuestVisuals.pieces(id,index);
        for(int i=0;i<pieces.size();i++){
            // Pieces already found near the origin with this exact tag are skipped.
            String part=key+":"+i; if(!WelveniaAuthoredActors.matching(level,origin,TAG,part).isEmpty())continue;
            WelveniaSideQuestVisuals.Piece piece=pieces.get(i); Display.BlockDisplay visual=EntityTypes.BLOCK_DISPLAY.create(level,EntitySpawnReason.COMMAND); if(visual==null)continue;
            // Names resolve in the minecraft namespace. The block registry returns air for unknown
            // ids, so such a piece is skipped.
            Block block=BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("minecraft",piece.block())); if(block==Blocks.AIR)continue;
            // The entity is configured by writing tag data and loading it. Piece offsets become
            // the translation, piece sizes become the scale, and both rotations are left null.
            TagValueOutput out=TagValueOutput.createWithContext(ProblemReporter.DISCARDING,level.registryAccess()); out.putFloat("view_range",0.6f); out.store("block_state",BlockState.CODEC,block.defaultBlockState());
            out.store("transformation",Transformation.EXTENDED_CODEC,new Transformation(new Vector3f(piece.x(),piece.y(),piece.z()),null,new Vector3f(piece.width(),piece.height(),piece.depth()),null));
            // Every piece shares one anchor at the horizontal centre of the origin block; pieces
            // differ only by their transformation.
            visual.load(TagValueInput.create(ProblemReporter.DISCARDING,level.registryAccess(),out.buildResult())); visual.setPos(origin.getX()+.5,origin.getY(),origin.getZ()+.5);
            visual.setNoGravity(true); visual.setInvulnerable(true); visual.setSilent(true); visual.getPersistentData().putString(TAG,part); WelveniaAuthoredActors.add(level,visual);
        }
    }
    /**
     * Only entities within 5 blocks of the origin box are searched. The trailing colon keeps a key
     * from also matching longer keys that merely begin with it.
     */
    static void clear(ServerLevel level,BlockPos origin,String key){for(Entity e:level.getEntitiesOfClass(Entity.class,new AABB(origin).inflate(5),item->item.getPersistentData().getStringOr(TAG,"").startsWith(key+":")))e.discard();}
    private WelveniaSideQuestDecorations(){}
}
