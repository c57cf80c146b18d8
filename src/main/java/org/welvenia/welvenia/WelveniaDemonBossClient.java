/*
 * Registers client-side rendering for the demon boss entities in two event stages. During
 * layer-definition registration it adds one model layer per boss variant (0 and 1) and one for the
 * relic. During renderer registration it binds each entity type to its renderer. In each
 * registration the same variant index goes to `layer` and `createLayer`, and to the renderer of
 * the matching entity: 0 for `GRIMOS_ENTITY` and 1 for `BELGRAS_ENTITY`.
 */
package org.welvenia.welvenia;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaDemonBossClient {
    private WelveniaDemonBossClient() {
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(WelveniaDemonBossRenderer.layer(0), () ->
                WelveniaDemonBossGeometry.createLayer(0));
        event.registerLayerDefinition(WelveniaDemonBossRenderer.layer(1), () ->
                WelveniaDemonBossGeometry.createLayer(1));
        event.registerLayerDefinition(WelveniaDemonBossRelicRenderer.LAYER,
                WelveniaDemonBossRelicRenderer::createLayer);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(Welvenia.GRIMOS_ENTITY.get(), context ->
                new WelveniaDemonBossRenderer<>(context, 0));
        event.registerEntityRenderer(Welvenia.BELGRAS_ENTITY.get(), context ->
                new WelveniaDemonBossRenderer<>(context, 1));
        event.registerEntityRenderer(Welvenia.DEMON_BOSS_RELIC_ENTITY.get(),
                WelveniaDemonBossRelicRenderer::new);
    }
}
