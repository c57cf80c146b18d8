/*
 * Registers the ancient armor lord's client-side rendering through two client-only mod bus events.
 * One binds MODEL_LAYER to the model's createBodyLayer, and the other binds the entity type held
 * by Welvenia.ANCIENT_ARMOR_LORD_ENTITY to the renderer's constructor.
 */
package org.welvenia.welvenia;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

// 고대 갑옷 군주의 모델 레이어와 렌더러를 등록한다.
@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaArmorLordClient {
    /**
     * The class holds only static event handlers, so no instance is ever created.
     */
    private WelveniaArmorLordClient() {}

    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(WelveniaArmorLordRenderer.MODEL_LAYER, WelveniaArmorLordModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(Welvenia.ANCIENT_ARMOR_LORD_ENTITY.get(), WelveniaArmorLordRenderer::new);
    }

}
