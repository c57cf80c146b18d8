/*
 * Shows trial cues on the client. Received cues for the current level are kept by token, up to 24,
 * and tick expires them. Each frame, extract turns visible cues into meshes stored in the level
 * render state, and submit draws those meshes relative to the camera. A change of client level
 * clears all cues.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaLucerinaTrialClient {
    /**
     * Insertion order is kept, so the oldest cue is evicted first once more than 24 are held.
     * Re-sending an existing token keeps its original position.
     */
    private static final Map<UUID, WelveniaLucerinaTrialNetwork.Cue> CUES =
            new LinkedHashMap<>();
    private static final ContextKey<List<Frame>> FRAMES = new ContextKey<>(
            Identifier.fromNamespaceAndPath("welvenia", "veil_trial_mesh"));
    private static ClientLevel world;

    /**
     * Comparing by identity clears every cue when the client level changes, including on leaving a
     * world.
     */
    private static void world(ClientLevel level) {
        if (world != level) { CUES.clear(); world = level; }
    }

    @SubscribeEvent
    public static void register(RegisterClientPayloadHandlersEvent event) {
        event.register(WelveniaLucerinaTrialNetwork.Cue.TYPE, (cue, context) -> {
            Minecraft minecraft = Minecraft.getInstance();
            world(minecraft.level);
            // Cues that fail validation or belong to another dimension are ignored. Kind 5 removes
            // its token, and other cues more than 76 blocks from the player are dropped.
            if (world == null || minecraft.player == null
                    || !WelveniaLucerinaTrialNetwork.valid(cue)
                    || !cue.dimension().equals(world.dimension().identifier())) return;
            if (cue.kind() == 5) {
                CUES.remove(cue.token()); return;
            }
            if (minecraft.player.distanceToSqr(cue.at()) > 76 * 76) return;
            CUES.put(cue.token(), cue);
            while (CUES.size() > 24) CUES.remove(CUES.keySet().iterator().next());
        });
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        world(Minecraft.getInstance().level);
        if (world == null) return;
        // A cue expires once its age reaches its duration, or is dropped if its start lies more
        // than 30 ticks ahead of the client clock.
        CUES.values().removeIf(cue -> world.getGameTime() - cue.started() >= cue.duration()
                || cue.started() > world.getGameTime() + 30L);
    }

    @SubscribeEvent
    public static void extract(ExtractLevelRenderStateEvent event) {
        LevelRenderState state = event.getRenderState();
        List<Frame> frames = new ArrayList<>();
        // An empty list is still stored, so submit draws nothing while the level differs or the
        // story view blocks.
        if (world != event.getLevel() || WelveniaLucerinaStoryClient.blocking()) {
            state.setRenderData(FRAMES, List.copyOf(frames));
            return;
        }
        Vec3 camera = state.cameraRenderState.pos;
        Minecraft minecraft = Minecraft.getInstance();
        float delta = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        int faces = 0;
        for (var cue : CUES.values()) {
            // Half-size of the box tested against the frustum: 34 for kinds 0 and 1, 3 for kind 4,
            // and 6 for any other kind.
            int culling = switch (cue.kind()) {
                case 0, 1 -> 34;
                case 4 -> 3;
                default -> 6;
            };
            // Skips cues beyond 78 blocks, cues outside the view, and kind 4 cues within 1.1
            // blocks horizontally (1.21 squared) in first person.
            if (cue.at().distanceToSqr(camera) > 78 * 78
                    || !event.getFrustum().isVisible(new AABB(cue.at(), cue.at())
                    .inflate(culling, 4D, culling))
                    || (cue.kind() == 4
                    && minecraft.options.getCameraType().isFirstPerson()
                    && camera.subtract(cue.at()).horizontalDistanceSqr() < 1.21D)) continue;
            List<WelveniaVolumeMesh.Face> mesh = WelveniaLucerinaTrialMesh.mesh(cue,
                    world.getGameTime() - cue.started() + delta);
            // Caps the total at 6200 faces; at the first cue that would exceed it, that cue and
            // all later ones are skipped.
            if (faces + mesh.size() > 6200) break;
            faces += mesh.size();
            frames.add(new Frame(cue.at(), mesh));
        }
        state.setRenderData(FRAMES, List.copyOf(frames));
    }

    @SubscribeEvent
    public static void submit(SubmitCustomGeometryEvent event) {
        List<Frame> frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null) return;
        for (Frame frame : frames) {
            var pose = event.getPoseStack();
            // Meshes are built around their cue's origin, so each one is moved by its offset from
            // the camera. The push and pop stop these moves from stacking across frames.
            Vec3 offset = frame.origin().subtract(event.getLevelRenderState().cameraRenderState.pos);
            pose.pushPose();
            pose.translate(offset.x, offset.y, offset.z);
            WelveniaVolumeMesh.submit(frame.faces(), pose, event.getSubmitNodeCollector());
            pose.popPose();
        }
    }

    private WelveniaLucerinaTrialClient() {}
    private record Frame(Vec3 origin, List<WelveniaVolumeMesh.Face> faces) {}
}
