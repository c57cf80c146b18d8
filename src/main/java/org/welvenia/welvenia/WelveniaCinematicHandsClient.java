/*
 * Stops the first-person hand from rendering on the client whenever any of twelve story clients
 * reports a visible cinematic. The handler runs at highest priority and cancels the
 * RenderHandEvent. Hands are still drawn when there is no level or player, or when the player is
 * dead or spectating.
 */
package org.welvenia.welvenia;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaCinematicHandsClient {
    private WelveniaCinematicHandsClient() {
    }

    // Hides the first-person hand while any story cinematic is on screen.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void renderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Returning early leaves the event uncancelled, so the hand renders normally and no story
        // client is queried.
        if (minecraft.level == null || minecraft.player == null || !minecraft.player.isAlive() || minecraft.player.isSpectator()) return;
        // The checks short-circuit, so a story client is asked only when every one before it
        // reports nothing visible.
        if (WelveniaLucerinaStoryClient.cinematicVisible(minecraft)
                || WelveniaLetheiaStoryClient.cinematicVisible(minecraft)
                || WelveniaArteonStoryClient.cinematicVisible(minecraft)
                || WelveniaDemonBossStoryClient.cinematicVisible(minecraft)
                || WelveniaVaelithStoryClient.cinematicVisible(minecraft)
                || WelveniaIveliaStoryClient.cinematicVisible(minecraft)
                || WelveniaEoranStoryClient.cinematicVisible(minecraft)
                || WelveniaPrideStoryClient.cinematicVisible(minecraft)
                || WelveniaAstralStoryClient.cinematicVisible(minecraft)
                || WelveniaWrathStoryClient.cinematicVisible(minecraft)
                || WelveniaNerakhStoryClient.cinematicVisible(minecraft)
                || WelveniaEremiaStoryClient.cinematicVisible(minecraft)) event.setCanceled(true);
    }
}
