/*
 * Client rendering for the clock-city mobs. Every roster kind shares one baked layer and one
 * Model, and the animation shows only the subtree for the entity's kind. Each frame the Renderer
 * copies kind, action, interpolated elapsed time and cast geometry from the entity into State. The
 * Model poses from that state, and submit adds the attack's volume mesh while an action is
 * running.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaClockClient {
    /**
     * A single layer holds the geometry for every kind; visibility is switched per frame, not per
     * layer.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(id("clock_city"), "main");
    private static Identifier id(String p) { return Identifier.fromNamespaceAndPath("welvenia", p); }
    public static final class State extends LivingEntityRenderState {
        /**
         * kind is a roster ordinal and action a pattern index, with 0 meaning no action; elapsed
         * is in ticks, including the partial tick.
         */
        public int kind, action; public float elapsed; public boolean enraged;
        /**
         * Defaults keep the geometry usable before the first extract: zero offsets and a +Z
         * forward.
         */
        public Vec3 origin = Vec3.ZERO, aim = Vec3.ZERO, forward = new Vec3(0, 0, 1);
    }
    public static LayerDefinition layer() { return WelveniaClockModels.layer(); }
    public static final class Model extends EntityModel<State> {
        public Model(ModelPart root) { super(root); }
        /**
         * The base setup runs first, then the clock animation resets and rebuilds the pose.
         */
        @Override public void setupAnim(State s) { super.setupAnim(s); WelveniaClockAnimation.apply(root, s); }
    }
    public static final class Renderer extends MobRenderer<WelveniaClockEntity, State, Model> {
        public Renderer(EntityRendererProvider.Context c) { super(c, new Model(c.bakeLayer(LAYER)), .6f); }
        @Override public State createRenderState() { return new State(); }
        @Override public void extractRenderState(WelveniaClockEntity e, State s, float partial) {
            super.extractRenderState(e, s, partial); s.kind = e.kind().ordinal(); s.action = e.action();
            // Adding the partial tick lets the animation and effect timing advance smoothly
            // between server ticks.
            s.elapsed = e.elapsed() + partial; s.enraged = e.enraged(); Vec3 from = e.getPosition(partial);
            // Cast origin and aim are stored as offsets from the entity's interpolated position
            // rather than as world coordinates, while forward stays a direction.
            s.origin = e.castOrigin().subtract(from); s.aim = e.castAim().subtract(from); s.forward = e.castDirection();
        }
        @Override public void submit(State s, PoseStack poses, SubmitNodeCollector collector, CameraRenderState camera) {
            super.submit(s, poses, collector, camera);
            // The effect mesh is skipped while invisible, once the death animation has started, or
            // when there is no action.
            if (!s.isInvisible && s.deathTime == 0 && s.action != 0)
                WelveniaVolumeMesh.submit(WelveniaClockGeometry.scene(WelveniaClockRoster.values()[s.kind].boss(),
                        s.action, s.elapsed, s.origin, s.aim, s.forward), poses, collector);
        }
        @Override public Identifier getTextureLocation(State s) { return id("textures/entity/clock_city.png"); }
        /**
         * The base tint is passed through the soldier client's tint helper, so these mobs share
         * that tinting rule.
         */
        @Override protected int getModelTint(State s) { return WelveniaSoldierClient.tint(s, super.getModelTint(s)); }
        @Override protected AABB getBoundingBoxForCulling(WelveniaClockEntity e) {
            // While an action runs, the culling box grows by 15 blocks so far-reaching effect
            // geometry is not culled when the body is off screen.
            return super.getBoundingBoxForCulling(e).inflate(e.action() == 0 ? 2.1 : 15);
        }
    }
    @SubscribeEvent public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) { e.registerLayerDefinition(LAYER, WelveniaClockClient::layer); }
    @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // Every roster kind except EORAN and WARDEN gets this renderer.
        for (WelveniaClockRoster k : WelveniaClockRoster.values()) if (k != WelveniaClockRoster.EORAN && k != WelveniaClockRoster.WARDEN) e.registerEntityRenderer(WelveniaClockContent.type(k), Renderer::new);
    }
    private WelveniaClockClient() {}
}
