/*
 * Makes sure necromancer soldiers only exist while their owner is online, alive and in the same
 * level. On login, logout and dimension change, every soldier of that player is discarded in all
 * levels and the deployment is cleared. Soldiers loaded from disk are refused. Each tick, a
 * soldier whose owner is invalid or inactive is removed, and server shutdown discards all of them,
 * so soldiers never carry over between sessions.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid="welvenia")
public final class WelveniaNecromancerCleanup {
    private WelveniaNecromancerCleanup(){}

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){if(event.getEntity() instanceof ServerPlayer player)recall(player);}
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event){if(event.getEntity() instanceof ServerPlayer player)recall(player);}
    @SubscribeEvent public static void changeLevel(PlayerEvent.PlayerChangedDimensionEvent event){if(event.getEntity() instanceof ServerPlayer player)recall(player);}

    static void recall(ServerPlayer player){
        MinecraftServer server=player.level().getServer();
        if(server!=null)for(ServerLevel level:server.getAllLevels())discardOwned(level,player.getStringUUID());
        WelveniaSkills.clearNecromancerDeployment(player);
    }

    private static void discardOwned(ServerLevel level,String ownerId){
        // Collects the soldiers first and discards them afterwards, so entities are not removed
        // while getAllEntities is being iterated.
        List<Entity> stale=new ArrayList<>();
        for(Entity entity:level.getAllEntities())if(WelveniaSkills.isNecromancerSoldier(entity)&&ownerId.equals(WelveniaSkills.necromancerSoldierOwner(entity)))stale.add(entity);
        for(Entity entity:stale)entity.discard();
    }

    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent event){
        // Cancelling the join stops the saved soldier from entering the level, and the discard
        // marks it removed as well.
        if(event.getLevel() instanceof ServerLevel&&event.loadedFromDisk()&&WelveniaSkills.isNecromancerSoldier(event.getEntity())){event.setCanceled(true);event.getEntity().discard();}
    }

    /**
     * Requires a live owner in the same level whom the skills code still counts as controlling
     * this soldier.
     */
    static boolean activeOwner(Entity soldier,ServerPlayer owner){return owner!=null&&owner.isAlive()&&owner.level()==soldier.level()&&WelveniaSkills.isActiveNecromancerSoldier(owner,soldier);}

    @SubscribeEvent
    public static void tick(EntityTickEvent.Pre event){
        Entity entity=event.getEntity();
        if(!(entity.level() instanceof ServerLevel level)||!WelveniaSkills.isNecromancerSoldier(entity))return;
        UUID ownerId;
        // An owner string that is empty or malformed cannot name a player, so the soldier is
        // removed at once.
        try{ownerId=UUID.fromString(WelveniaSkills.necromancerSoldierOwner(entity));}
        catch(IllegalArgumentException ignored){entity.discard();event.setCanceled(true);return;}
        // An owner who is offline gives null, which fails activeOwner.
        if(!activeOwner(entity,level.getServer().getPlayerList().getPlayer(ownerId))){entity.discard();event.setCanceled(true);}
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event){
        for(ServerLevel level:event.getServer().getAllLevels()){
            List<Entity> stale=new ArrayList<>();
            for(Entity entity:level.getAllEntities())if(WelveniaSkills.isNecromancerSoldier(entity))stale.add(entity);
            for(Entity entity:stale)entity.discard();
        }
    }
}
