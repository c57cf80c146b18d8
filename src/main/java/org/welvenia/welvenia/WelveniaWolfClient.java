package org.welvenia.welvenia;

import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-side only. Registers the wolf's model layer before its renderer, so the renderer can bake
 * WelveniaWolfRenderer.MODEL_LAYER when it is built.
 */
@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaWolfClient {
    private WelveniaWolfClient() {
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(WelveniaWolfRenderer.MODEL_LAYER, WelveniaWolfRenderer::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer((EntityType) Welvenia.WOLF_ENTITY.get(), WelveniaWolfRenderer::new);
    }
}
