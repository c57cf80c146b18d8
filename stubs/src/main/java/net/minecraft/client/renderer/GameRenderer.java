// Stand-in for the host's net.minecraft.client.renderer.GameRenderer (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * The client's renderer; headless here: it owns the main camera and the entity renderers, and
 * runs a frame (renderFrame) whose geometry is only counted.
 */
public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final Map<EntityType<?>, EntityRenderer<?, ?>> entityRenderers = new LinkedHashMap<>();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    /** The renderer of client players, made by the host beside the others (set by the loader). */
    public EntityRenderer<?, ?> playerRenderer;

    /** The entity renderers by type (filled by the loader from EntityRenderersEvent.RegisterRenderers). */
    public Map<EntityType<?>, EntityRenderer<?, ?>> entityRenderers() {
        return entityRenderers;
    }

    /**
     * One frame as the host draws it: RenderFrameEvent.Pre, the level's render state
     * (ExtractLevelRenderStateEvent), each entity of the client level through its renderer
     * (extract, then submit), custom geometry (SubmitCustomGeometryEvent), both hands
     * (RenderHandEvent), then RenderFrameEvent.Post. Returns what was submitted.
     */
    public SubmitNodeStorage renderFrame(DeltaTracker delta) {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(delta));
        SubmitNodeStorage collector = new SubmitNodeStorage();
        var level = minecraft.level;
        if (level != null) {
            float partialTick = delta.getGameTimeDeltaPartialTick(true);
            Vec3 camera = mainCamera.position();
            LevelRenderState state = new LevelRenderState();
            state.gameTime = level.getGameTime();
            state.cameraRenderState.pos = camera;
            state.cameraRenderState.initialized = true;
            state.cameraRenderState.orientation = mainCamera.rotation();
            state.cameraRenderState.xRot = mainCamera.xRot();
            state.cameraRenderState.yRot = mainCamera.yRot();
            // The view turns the world by the inverse of the camera's rotation, as the host's does.
            Matrix4f view = new Matrix4f().rotation(new Quaternionf(state.cameraRenderState.orientation).conjugate());
            Frustum frustum = new Frustum(view, new Matrix4f().perspective((float) Math.toRadians(70.0), 16F / 9F, 0.05F, 512.0F));
            frustum.prepare(camera.x, camera.y, camera.z);
            NeoForge.EVENT_BUS.post(new ExtractLevelRenderStateEvent(state, level, frustum, delta));
            PoseStack poseStack = new PoseStack();
            for (Entity entity : level.entitiesForRendering()) {
                if (entity == minecraft.getCameraEntity()) continue;
                EntityRenderer<?, ?> renderer = entity instanceof AbstractClientPlayer ? playerRenderer : entityRenderers.get(entity.getType());
                int before = collector.vertexCount();
                if (submitEntity(renderer, entity, camera, partialTick, poseStack, collector, state)) collector.drawn(entity, collector.vertexCount() - before);
            }
            NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(state, collector, poseStack));
            if (minecraft.player != null) {
                for (InteractionHand hand : InteractionHand.values()) {
                    NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, poseStack, collector, 0xF000F0, partialTick, minecraft.player.getItemInHand(hand)));
                }
            }
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(delta));
        return collector;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Entity, S extends EntityRenderState> boolean submitEntity(EntityRenderer<T, S> renderer, Entity entity, Vec3 camera,
            float partialTick, PoseStack poseStack, SubmitNodeCollector collector, LevelRenderState level) {
        if (renderer == null || !renderer.shouldRender((T) entity, camera.x, camera.y, camera.z)) return false;
        S state = renderer.createRenderState((T) entity, partialTick);
        state.distanceToCameraSq = entity.distanceToSqr(camera);
        poseStack.pushPose();
        poseStack.translate(state.x - camera.x, state.y - camera.y, state.z - camera.z);
        renderer.submit(state, poseStack, collector, level.cameraRenderState);
        poseStack.popPose();
        return true;
    }
}
