/*
 * Draws the two observatory creatures on the client. On the mod event bus it first registers one
 * model layer per creature, then a renderer for each entity type. Both renderers are the same
 * class, whose keeper flag picks the layer, shadow, textures and death tilt. Each frame the
 * renderer copies the mob's current action and an interpolated action time into its render state
 * for the model.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client model layers and renderers for the observatory creatures. */
@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaObservatoryCreatureClient {
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("welvenia", path);
    }
    private static Identifier texture(String name) {
        // For example, texture("orbel_glow") gives
        // welvenia:textures/entity/observatory/orbel_glow.png.
        return id("textures/entity/observatory/" + name + ".png");
    }

    private static final ModelLayerLocation DEER =
        new ModelLayerLocation(id("star_deer"), "main");
    private static final ModelLayerLocation ORBEL =
        new ModelLayerLocation(id("orbel"), "main");

    public static final class State extends LivingEntityRenderState {
        /**
         * Filled by extractRenderState each frame; elapsed holds fractional ticks.
         */
        int action; float elapsed;
    }

    private static final class Renderer<T extends WelveniaObservatoryMob>
            extends MobRenderer<T, State, WelveniaObservatoryCreatureModel> {
        private final boolean keeper; private final Identifier skin;
        Renderer(EntityRendererProvider.Context context, boolean keeper) {
            // bakeLayer needs the layer definitions registered in models; the third argument is
            // the shadow radius, 0.83 for the orbel and 0.44 for the star deer.
            super(context, new WelveniaObservatoryCreatureModel(context.bakeLayer(
                keeper ? ORBEL : DEER), keeper), keeper ? 0.83F : 0.44F);
            this.keeper = keeper;
            String name = keeper ? "orbel" : "star_deer";
            // The _glow texture is drawn by an eyes layer with the eyes render type, so its pixels
            // show at full brightness over the base skin.
            skin = texture(name); RenderType ink = RenderTypes.eyes(texture(name + "_glow"));
            addLayer(new EyesLayer<>(this) {
                @Override public RenderType renderType() { return ink; }
            });
        }
        @Override public State createRenderState() { return new State(); }
        @Override public Identifier getTextureLocation(State state) { return skin; }
        @Override public void extractRenderState(T mob, State state, float partial) {
            super.extractRenderState(mob, state, partial);
            // Adding the partial tick keeps animation smooth between ticks: actionTick 10 at
            // partial 0.25 gives elapsed 10.25. super runs first so the base living-entity fields
            // are set before these.
            state.action = mob.action(); state.elapsed = mob.actionTick() + partial;
        }
        /**
         * Angle the body tips to while dying: the orbel stays upright and the star deer rolls 73
         * degrees.
         */
        @Override protected float getFlipDegrees() { return keeper ? 0F : 73F; }
        @Override protected int getModelTint(State state) {
            // The base tint is passed through WelveniaSoldierClient.tint together with the render
            // state.
            return WelveniaSoldierClient.tint(state, super.getModelTint(state));
        }
    }

    @SubscribeEvent
    public static void models(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(DEER, WelveniaObservatoryCreatureGeometry::deer);
        event.registerLayerDefinition(ORBEL, WelveniaOrbelNautilusGeometry::orbel);
    }
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The deferred holders are resolved by the time renderers are registered, so get() returns
        // the registered types.
        event.registerEntityRenderer(WelveniaObservatoryContent.STAR_DEER.get(), context -> new Renderer<>(context, false));
        event.registerEntityRenderer(WelveniaObservatoryContent.ORBEL.get(), context -> new Renderer<>(context, true));
    }
    private WelveniaObservatoryCreatureClient() {}
}
