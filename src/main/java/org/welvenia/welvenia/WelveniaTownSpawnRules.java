/*
 * Applies the town spawn policy at four NeoForge spawn stages. Placement and position checks fail
 * denied spawns outright. A spawn that is still finalized is tagged in its persistent data, and
 * the join handler cancels tagged entities entering a server-side town level. Being part of a
 * battle is read from a non-empty chapter encounter tag.
 */
package org.welvenia.welvenia;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

@EventBusSubscriber(modid="welvenia")
public final class WelveniaTownSpawnRules{
    /**
     * Persistent-data flag set at finalize time and read when the entity joins a level.
     */
    private static final String NATURAL_HOSTILE="WelveniaTownNaturalHostile";

    public static boolean natural(String type){return WelveniaTownSpawnPolicy.natural(type);}

    /**
     * No entity exists at this stage, so hostility comes from the type alone and battle is always
     * false.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST)public static void placement(MobSpawnEvent.SpawnPlacementCheck event){if(WelveniaTownSpawnPolicy.deny(region(event.getLevel().getLevel()),hostile(event.getEntityType()),event.getSpawnType().name(),false))event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);}
    /**
     * Instances of Monster also count as hostile here, and an encounter tag exempts the spawn.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST)public static void position(MobSpawnEvent.PositionCheck event){var entity=event.getEntity();if(WelveniaTownSpawnPolicy.deny(region(event.getLevel().getLevel()),entity instanceof Monster||hostile(entity.getType()),event.getSpawnType().name(),encounter(entity)))event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);}
    /**
     * Does not cancel; it only tags the entity so joining() can drop it.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST)public static void finalized(FinalizeSpawnEvent event){var entity=event.getEntity();if(WelveniaTownSpawnPolicy.deny(region(event.getLevel().getLevel()),entity instanceof Monster||hostile(entity.getType()),event.getSpawnType().name(),encounter(entity)))entity.getPersistentData().putBoolean(NATURAL_HOSTILE,true);}
    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void joining(EntityJoinLevelEvent event){if(!event.getLevel().isClientSide()&&region(event.getLevel())>0&&event.getEntity().getPersistentData().getBooleanOr(NATURAL_HOSTILE,false)&&!encounter(event.getEntity()))event.setCanceled(true);}
    private static boolean encounter(Entity entity){return!entity.getPersistentData().getStringOr("WelveniaChapterEncounter","").isEmpty();}
    /**
     * Monster-category types plus the mod's bear, boar and wolf.
     */
    private static boolean hostile(EntityType<?>type){return type.getCategory()==MobCategory.MONSTER||type==Welvenia.BEAR_ENTITY.get()||type==Welvenia.BOAR_ENTITY.get()||type==Welvenia.WOLF_ENTITY.get();}
    /**
     * These numbers must match the region list in WelveniaTownSpawnPolicy.deny. 0 means none of
     * these levels.
     */
    private static int region(Level level){return WelveniaVillageWorld.isVillage(level)?1:WelveniaErdiaWorld.isErdia(level)?2:WelveniaDryVillageWorld.isDryVillage(level)?3:WelveniaSilvermereWorld.isSilvermere(level)?6:WelveniaHarborWorld.isHarbor(level)?7:WelveniaAurelWorld.isAurel(level)?8:WelveniaCalionWorld.isCalion(level)?9:WelveniaSerneWorld.isSerne(level)?10:WelveniaVarhenWorld.isVarhen(level)?11:WelveniaStillmereWorld.isStillmere(level)?12:0;}
    private WelveniaTownSpawnRules(){}
}
