/*
 * Client-only event hooks. At client extension registration, each armor piece item gets its own
 * WelveniaArmorModel, used for every humanoid armor layer except the baby layer, which keeps the
 * original model. After each client tick, the local player gets WelveniaArmorEffects.easeWeb only
 * when alive, not spectating, the HUD is ready and the HUD level is at least 5.
 */
package org.welvenia.welvenia;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaArmorClient {
    @SubscribeEvent
    public static void extensions(RegisterClientExtensionsEvent event) {
        for (WelveniaArmorContent.Piece piece : WelveniaArmorContent.PIECES) {
            // One model per piece, built once here and captured by the extension below.
            WelveniaArmorModel model = new WelveniaArmorModel(piece);
            event.registerItem(new IClientItemExtensions() {
                @Override
                public Model getHumanoidArmorModel(ItemStack stack, EquipmentClientInfo.LayerType layer, Model original) {
                    return layer == EquipmentClientInfo.LayerType.HUMANOID_BABY ? original : model;
                }
            }, WelveniaArmorContent.item(piece.id()));
        }
    }

    @SubscribeEvent
    public static void webPrediction(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;

        // With no world loaded, player is null and the effect is skipped.
        if (player != null
                && player.isAlive()
                && !player.isSpectator()
                && WelveniaClient.isHudReady()
                && WelveniaClient.getHudLevel() >= 5) {
            WelveniaArmorEffects.easeWeb(player);
        }
    }

    private WelveniaArmorClient() {
    }
}
