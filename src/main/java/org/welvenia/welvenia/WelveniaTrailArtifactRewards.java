/*
 * Claims are kept as one int bitmask in persistent data, and reconcile() is the only place items
 * are granted. Login, respawn and a 20-tick retry call it. The retry keeps running while any item
 * is waiting for space or not yet claimed. Clone copies the mask onto the new player entity so
 * claims carry over.
 */
package org.welvenia.welvenia;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Hands out each of the two trail reward items once, waiting for a free
 * inventory slot when needed, and keeps the claims in the player's
 * persistent data.
 */
@EventBusSubscriber(modid="welvenia")
public final class WelveniaTrailArtifactRewards{
    /**
     * Bitmask key: low bits mark claimed items, bits 8 and up mark items waiting for a free slot.
     */
    static final String SAVE="FateboundTrailArtifactClaimsV1";
    private enum Trophy{VANGUARD(1,"artifact_dawn_clasp"),ORBEL(2,"artifact_orbel_spindle");
        /**
         * VANGUARD uses claimed bit 1 and waiting bit 256; ORBEL uses claimed bit 2 and waiting
         * bit 512.
         */
        final int claimed;final int waiting;final String id;Trophy(int index,String item){claimed=index;waiting=index<<8;id=item;}
        /**
         * VANGUARD needs the dawn story completed; ORBEL needs observatory story state 3.
         */
        boolean earned(ServerPlayer player){return this==VANGUARD?WelveniaDawnStory.completed(player):WelveniaObservatoryStory.state(player)==3;}
    }
    /**
     * 256 | 512 = 768, any item waiting for space.
     */
    private static final int WAITING=Trophy.VANGUARD.waiting|Trophy.ORBEL.waiting;

    /**
     * With no free slot, the waiting bit is set and the warning sent only the first time. Granting
     * sets the claimed bit and clears the waiting bit, e.g. 256 becomes (256|1) & ~256 = 1. The
     * menu sync runs only if an item was added.
     */
    static void reconcile(ServerPlayer player){if(player.isRemoved()||!player.isAlive()||player.isSpectator())return;var data=player.getPersistentData();int claims=data.getIntOr(SAVE,0);boolean added=false;for(var trophy:Trophy.values()){if((claims&trophy.claimed)!=0||!trophy.earned(player))continue;int slot=player.getInventory().getFreeSlot();if(slot<0){if((claims&trophy.waiting)==0){claims|=trophy.waiting;data.putInt(SAVE,claims);player.sendSystemMessage(message("waiting",trophy).copy().withStyle(ChatFormatting.YELLOW));}continue;}player.getInventory().setItem(slot,new ItemStack(WelveniaArtifactContent.item(trophy.id)));claims=(claims|trophy.claimed)&~trophy.waiting;data.putInt(SAVE,claims);added=true;player.sendSystemMessage(message("received",trophy).copy().withStyle(ChatFormatting.GOLD));}if(added){player.getInventory().setChanged();player.containerMenu.broadcastChanges();}}

    private static Component message(String status,Trophy trophy){return Component.translatable("artifact.welvenia.trail_reward."+status,Component.translatable("item.welvenia."+trophy.id));}

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event){if(event.getEntity()instanceof ServerPlayer player)reconcile(player);}
    @SubscribeEvent public static void afterRespawn(PlayerEvent.PlayerRespawnEvent event){if(event.getEntity()instanceof ServerPlayer player)reconcile(player);}
    /**
     * Runs every 20 player ticks, and only while a waiting bit is set or one of the claimed bits
     * is still clear.
     */
    @SubscribeEvent public static void retry(PlayerTickEvent.Post event){if(!(event.getEntity()instanceof ServerPlayer player)||player.tickCount%20!=0)return;int claims=player.getPersistentData().getIntOr(SAVE,0);if((claims&WAITING)!=0||(claims&(Trophy.VANGUARD.claimed|Trophy.ORBEL.claimed))!=(Trophy.VANGUARD.claimed|Trophy.ORBEL.claimed))reconcile(player);}
    /**
     * Copies the mask only when the old player has one, leaving the new entity unset otherwise.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event){var source=event.getOriginal().getPersistentData();if(source.contains(SAVE))event.getEntity().getPersistentData().putInt(SAVE,source.getIntOr(SAVE,0));}
    private WelveniaTrailArtifactRewards(){}
}
