/*
 * Registers, on the client only, the model layer definition and the renderer for the ancient armor
 * entity through NeoForge's renderer events. The layer registration supplies the body model that
 * the renderer bakes from MODEL_LAYER.
 */
package org.welvenia.welvenia;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaAncientArmorClient {
    private WelveniaAncientArmorClient() {
    }

    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(WelveniaAncientArmorRenderer.MODEL_LAYER, WelveniaAncientArmorModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(Welvenia.ANCIENT_ARMOR_ENTITY.get(), WelveniaAncientArmorRenderer::new);
    }
}
