/*
 * Client-only NeoForge event subscriber that hooks the sleepless-one entity into rendering: it
 * registers the entity's model layer definition and binds the entity type to its renderer.
 */
package org.welvenia.welvenia;

import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaSleeplessOneClient {
    private WelveniaSleeplessOneClient() {
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Pairs the renderer's layer location with the model's body-layer factory so that this
        // layer can be built for the renderer.
        event.registerLayerDefinition(WelveniaSleeplessOneRenderer.MODEL_LAYER, WelveniaSleeplessOneModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer((EntityType) Welvenia.SLEEPLESS_ONE_ENTITY.get(), WelveniaSleeplessOneRenderer::new);
    }
}
