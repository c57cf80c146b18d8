/*
 * Registers the client-side model layers and entity renderers for the mod's entities when the
 * client fires the matching NeoForge renderer events. The two handlers are independent, but each
 * renderer bakes a layer at construction, so a layer a renderer relies on must be registered in
 * the first handler. Several entity types share one renderer class: a boolean argument or a shared
 * visual renderer tells them apart.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Listens only on the client distribution, so none of these renderer classes are touched on a
 * dedicated server.
 */
@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaClientEntities {
    private WelveniaClientEntities() {
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Goblin and Gruk use separate layer definitions from the same model class, as do the Bell
        // Wraith boss and its echo.
        event.registerLayerDefinition(WelveniaGoblinModel.GOBLIN_LAYER, WelveniaGoblinModel::createGoblinLayer);
        event.registerLayerDefinition(WelveniaGoblinModel.GRUK_LAYER, WelveniaGoblinModel::createGrukLayer);
        event.registerLayerDefinition(WelveniaWraithModel.BOSS_LAYER, WelveniaWraithModel::createBossLayer);
        event.registerLayerDefinition(WelveniaWraithModel.ECHO_LAYER, WelveniaWraithModel::createEchoLayer);
        // The NPC layer location is owned by the renderer class, while the mesh comes from the
        // model class.
        event.registerLayerDefinition(WelveniaVillageNpcRenderer.LAYER, WelveniaVillageNpcModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(Welvenia.METEOR_ENTITY.get(), WelveniaMageProjectileRenderer::new);
        event.registerEntityRenderer(Welvenia.SKILL_VISUAL_ENTITY.get(), WelveniaMageProjectileRenderer::new);
        event.registerEntityRenderer(Welvenia.ARCHER_ARROW_ENTITY.get(), WelveniaArcherArrowRenderer::new);
        event.registerEntityRenderer(Welvenia.DRUID_VISUAL_ENTITY.get(), WelveniaStaticVisualRenderer::new);
        event.registerEntityRenderer(Welvenia.SOUL_REMNANT_ENTITY.get(), WelveniaSoulRemnantRenderer::new);
        event.registerEntityRenderer(Welvenia.VILLAGE_NPC_ENTITY.get(), WelveniaVillageNpcRenderer::new);
        // The boolean picks the variant: false for the plain goblin and true for Gruk, matching
        // the two goblin layers registered above.
        event.registerEntityRenderer(Welvenia.GOBLIN_ENTITY.get(), context -> new WelveniaGoblinRenderer(context, false));
        event.registerEntityRenderer(Welvenia.GRUK_ENTITY.get(), context -> new WelveniaGoblinRenderer(context, true));
        event.registerEntityRenderer(Welvenia.GRUK_VISUAL_ENTITY.get(), WelveniaBossVisualRenderer::new);
        // The Gruk bomb draws with the vanilla item-entity renderer, so it appears as its item
        // stack rather than through a custom model.
        event.registerEntityRenderer(Welvenia.GRUK_BOMB_ENTITY.get(), ItemEntityRenderer::new);
        // Here true selects the boss wraith and false the echo, again matching the two wraith
        // layers.
        event.registerEntityRenderer(Welvenia.BELL_WRAITH_ENTITY.get(), context -> new WelveniaWraithRenderer(context, true));
        event.registerEntityRenderer(Welvenia.BELL_WRAITH_ECHO_ENTITY.get(), context -> new WelveniaWraithRenderer(context, false));
        event.registerEntityRenderer(Welvenia.BELL_WRAITH_VISUAL_ENTITY.get(), WelveniaStaticVisualRenderer::new);
        event.registerEntityRenderer(Welvenia.BELL_WRAITH_ORB_ENTITY.get(), ItemEntityRenderer::new);
    }
}
