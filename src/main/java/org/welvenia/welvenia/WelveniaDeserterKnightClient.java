/*
 * Registers the deserter knight's model layer and renderer on the client only, through NeoForge's
 * entity renderer events. The layer must be registered under MODEL_LAYER for the renderer's
 * constructor to bake it.
 */
package org.welvenia.welvenia;

import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaDeserterKnightClient {
    private WelveniaDeserterKnightClient() {
    }

    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(WelveniaDeserterKnightRenderer.MODEL_LAYER, WelveniaDeserterKnightRenderer::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer((EntityType) Welvenia.DESERTER_KNIGHT_ENTITY.get(), WelveniaDeserterKnightRenderer::new);
    }
}
