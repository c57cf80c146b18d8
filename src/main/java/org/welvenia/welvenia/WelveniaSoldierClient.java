/*
 * Client-side rendering of extra overlays on living entities recognized as soldiers. A
 * render-state modifier runs for every LivingEntityRenderer and decides per state whether the
 * entity qualifies: it must be a Mob whose no-AI flag and plain custom name pass
 * WelveniaSoldierAppearance.recognized. For a soldier it stores an Appearance record under
 * APPEARANCE; otherwise it stores null. SoldierLayer is attached to each distinct living renderer
 * and reads that record when submitting, drawing nothing without it. The static tint and strike
 * helpers read the same record, so they only report soldier values after the modifier has filled
 * the state.
 */
package org.welvenia.welvenia;

import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaSoldierClient {
    /**
     * Per-state snapshot. mantle says whether the three mantle copies are drawn, and scale is the
     * uniform factor applied to them. strike is the raw attack animation progress. A false
     * textureTint makes the layer draw a flat-coloured copy of the parent model over the entity.
     */
    private record Appearance(boolean mantle, float scale, float strike, boolean textureTint) {}
    /**
     * Key for the Appearance on a render state; a null value under it is how every reader here
     * tells a non-soldier apart.
     */
    private static final ContextKey<Appearance> APPEARANCE = new ContextKey<>(
            Identifier.fromNamespaceAndPath("welvenia", "soldier_appearance"));
    /**
     * Texture passed to every overlay draw; the colour argument of each draw is applied on top of
     * it.
     */
    private static final Identifier GRAIN = Identifier.fromNamespaceAndPath("minecraft", "textures/block/white_wool.png");

    /**
     * Non-soldiers keep their own colour. Soldiers get WelveniaSoldierAppearance.tint applied to
     * the fallback.
     */
    static int tint(LivingEntityRenderState state, int fallback) {
        return state.getRenderData(APPEARANCE) == null ? fallback : WelveniaSoldierAppearance.tint(fallback);
    }

    /**
     * Returns 0 for states without an Appearance, so callers can apply the result unconditionally.
     */
    static float strike(LivingEntityRenderState state) {
        Appearance appearance = state.getRenderData(APPEARANCE);
        return appearance == null ? 0F : appearance.strike();
    }

    @SubscribeEvent
    public static void registerModels(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Registers the mantle mesh under LAYER so the bakeLayer calls in SoldierLayer's
        // constructor can resolve it when AddLayers fires.
        event.registerLayerDefinition(WelveniaSoldierMantleModel.LAYER,
                WelveniaSoldierMantleModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerModifiers(RegisterRenderStateModifiersEvent event) {
        // The token matches every LivingEntityRenderer, so this lambda runs whenever any living
        // entity's state is filled, and the Appearance is rebuilt from the entity each time.
        event.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {},
                (entity, state) -> {
                    // The custom name is flattened to plain text, and null is passed on unchanged
                    // when the entity has none.
                    String name = entity.getCustomName() == null ? null : entity.getCustomName().getString();
                    // Only Mob instances can qualify, because the no-AI flag is read through Mob.
                    boolean recognized = entity instanceof Mob mob && WelveniaSoldierAppearance.recognized(mob.isNoAi(), name);
                    if (recognized && state instanceof WelveniaSkeletonRenderState skeleton) {
                        // Draw progress runs opposite to the attack animation: progress 0.25 gives
                        // 0.75, and no attack gives 0. Past progress 0.72, shotTicks becomes 3;
                        // otherwise it is 0.
                        float progress = entity.getAttackAnim(0F);
                        skeleton.drawProgress = progress > 0F ? 1F - progress : 0F;
                        skeleton.shotTicks = progress > .72F ? 3 : 0;
                    }
                    // The key is written in both branches, so null clears any earlier value on the
                    // same state. textureTint is true only for types in the welvenia namespace
                    // that are not village NPCs; other recognized mobs get the flat overlay
                    // instead.
                    state.setRenderData(APPEARANCE, recognized
                            ? new Appearance(WelveniaSoldierAppearance.mantle(entity.getBbWidth(), entity.getBbHeight()),
                            WelveniaSoldierAppearance.scale(entity.getBbHeight()), entity.getAttackAnim(0F),
                            BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace().equals("welvenia")
                                    && !(entity instanceof WelveniaVillageNpcEntity))
                            : null);
                });
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // This is an identity set because several entity types can share one renderer instance.
        // add returns false for a renderer already handled, so each renderer gets a single
        // SoldierLayer from this loop.
        Set<EntityRenderer<?, ?>> attached = Collections.newSetFromMap(new IdentityHashMap<>());
        for (EntityType<?> type : event.getEntityTypes()) {
            EntityRenderer<?, ?> raw = event.getRenderer(type);
            if (raw instanceof LivingEntityRenderer<?, ?, ?> renderer && attached.add(raw)) {
                attach(renderer, event);
            }
        }
    }

    /**
     * Captures the renderer's type parameters so a SoldierLayer with matching S and M can be built
     * from a wildcard renderer.
     */
    private static <T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
    void attach(LivingEntityRenderer<T, S, M> renderer, EntityRenderersEvent.AddLayers event) {
        renderer.addLayer(new SoldierLayer<>(renderer, event));
    }

    private static final class SoldierLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
            extends RenderLayer<S, M> {
        /**
         * Three copies of the mantle mesh, indexed by material. Copy 0 shows only the armor group,
         * copy 1 the cloak and copy 2 the seal, and each is drawn in its own colour.
         */
        private final WelveniaSoldierMantleModel[] detail = new WelveniaSoldierMantleModel[3];

        SoldierLayer(LivingEntityRenderer<?, S, M> renderer, EntityRenderersEvent.AddLayers event) {
            super((RenderLayerParent<S, M>) renderer);
            // Each copy bakes the layer separately and receives its index as the material that
            // selects its visible group.
            for (int material = 0; material < detail.length; material++) {
                detail[material] = new WelveniaSoldierMantleModel(
                        event.getEntityModels().bakeLayer(WelveniaSoldierMantleModel.LAYER), material);
            }
        }

        @Override
        public void submit(PoseStack pose, SubmitNodeCollector nodes, int light, S state, float yaw, float pitch) {
            Appearance appearance = state.getRenderData(APPEARANCE);
            // Non-soldiers and invisible entities get no overlay at all.
            if (appearance == null || state.isInvisible) return;
            if (!appearance.textureTint()) {
                // The parent model copy is scaled up by 0.3% so it sits just outside the base
                // model's surface, then drawn with a fixed colour.
                pose.pushPose();
                pose.scale(1.003F, 1.003F, 1.003F);
                coloredCutoutModelCopyLayerRender(getParentModel(), GRAIN, pose, nodes, light,
                        state, 0xFF34424C, 0);
                pose.popPose();
            }
            // The mantle pieces are skipped when the Appearance says no mantle, although the flat
            // copy above may already have been drawn.
            if (!appearance.mantle()) return;
            // Scales about a pivot at y = 1.5: translate up, scale, translate back. With scale
            // 0.5, y = 1.5 stays put and y = 0 moves to 0.75.
            pose.pushPose();
            pose.translate(0, 1.5, 0);
            pose.scale(appearance.scale(), appearance.scale(), appearance.scale());
            pose.translate(0, -1.5, 0);
            // Armor and cloak use the incoming light with fixed colours.
            coloredCutoutModelCopyLayerRender(detail[0], GRAIN, pose, nodes, light, state, 0xFF202832, 0);
            coloredCutoutModelCopyLayerRender(detail[1], GRAIN, pose, nodes, light, state, 0xFF282137, 0);
            // The seal passes a constant packed light instead of light, so its brightness does not
            // follow the scene. Its colour comes from soulColor and changes with ageInTicks.
            coloredCutoutModelCopyLayerRender(detail[2], GRAIN, pose, nodes, 0x00F000F0, state,
                    WelveniaSoldierAppearance.soulColor(state.ageInTicks), 0);
            pose.popPose();
        }
    }

    private WelveniaSoldierClient() {}
}
