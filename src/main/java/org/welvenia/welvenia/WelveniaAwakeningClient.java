/*
 * Holds a short-lived client-side store of awakening pulse payloads, and on every frame turns them
 * into positioned face lists. Nearby players drawing one of two awakened bows get face lists too.
 * register accepts payloads, tick ages and prunes them, extract meshes the visible ones into
 * FRAMES on the level render state, and submit reads that list back and draws each entry relative
 * to the camera. PULSES and the tracked world are static state shared by all four handlers, and a
 * change of level empties the store.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client rendering of awakening pulses and awakened bow draw effects. */
@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaAwakeningClient {
    /**
     * Face budget shared by every pulse and bow frame built in one extract pass.
     */
    private static final int MAX_FACES = 4096;
    /**
     * Keyed by pulse token in insertion order, so iteration and eviction start from the oldest
     * entry.
     */
    private static final Map<UUID, WelveniaAwakeningPulse.Pulse> PULSES = new LinkedHashMap<>();
    private static ClientLevel world;

    /**
     * An anchor position plus faces given as offsets from it.
     */
    private record Frame(Vec3 at, List<WelveniaVolumeMesh.Face> faces) {}
    /**
     * Carries the frames from extract to submit through the level render state.
     */
    private static final ContextKey<List<Frame>> FRAMES =
            new ContextKey<>(Identifier.fromNamespaceAndPath("welvenia", "awakening_meshes"));

    /**
     * Any story scene that reports blocking hides every awakening effect.
     */
    private static boolean hidden() {
        return WelveniaLucerinaStoryClient.blocking()
                || WelveniaLetheiaStoryClient.blocking()
                || WelveniaDemonBossStoryClient.blocking()
                || WelveniaArteonStoryClient.blocking()
                || WelveniaEoranStoryClient.blocking()
                || WelveniaIveliaStoryClient.blocking()
                || WelveniaVaelithStoryClient.blocking()
                || WelveniaPrideStoryClient.blocking()
                || WelveniaAstralStoryClient.blocking()
                || WelveniaWrathStoryClient.blocking()
                || WelveniaNerakhStoryClient.blocking()
                || WelveniaEremiaStoryClient.blocking();
    }

    /**
     * Any change of level, including to null, drops all stored pulses.
     */
    private static void world(ClientLevel level) {
        if (world == level) return;
        PULSES.clear();
        world = level;
    }

    @SubscribeEvent
    public static void register(RegisterClientPayloadHandlersEvent event) {
        event.register(WelveniaAwakeningPulse.Pulse.TYPE, (WelveniaAwakeningPulse.Pulse pulse, IPayloadContext context) -> {
            Minecraft minecraft = Minecraft.getInstance();
            world(minecraft.level);
            // Pulses are dropped if they are invalid, belong to another dimension or are more than
            // 68 blocks (4,624 = 68²) from the player.
            if (world == null || minecraft.player == null || !WelveniaAwakeningPulse.valid(pulse)
                    || !pulse.dimension().equals(world.dimension().identifier())
                    || minecraft.player.distanceToSqr(pulse.at()) > 4_624) return;
            // Re-sending a token replaces the stored pulse but keeps its original place in the
            // eviction order.
            PULSES.put(pulse.token(), pulse);
            // Keep only the most recent pulses.
            while (PULSES.size() > 32)
                PULSES.remove(PULSES.keySet().iterator().next());
        });
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        world(Minecraft.getInstance().level);
        if (world == null) return;
        // A pulse lives while its age in game ticks is in [−2, 28). If its owner is loaded, it is
        // also removed once the owner dies or its UUID no longer matches. An unloaded owner does
        // not remove it.
        PULSES.values().removeIf(pulse -> {
            Entity owner = world.getEntity(pulse.owner());
            long age = world.getGameTime() - pulse.started();
            return age < -2 || age >= 28 || owner != null
                    && (!owner.isAlive() || !owner.getUUID().equals(pulse.ownerUuid()));
        });
    }

    @SubscribeEvent
    public static void extract(ExtractLevelRenderStateEvent event) {
        LevelRenderState state = event.getRenderState();
        // An empty list is published so submit never draws frames from a stale level or during a
        // story scene.
        if (world != event.getLevel() || hidden()) {
            state.setRenderData(FRAMES, List.of());
            return;
        }
        List<Frame> frames = new ArrayList<>();
        Vec3 camera = state.cameraRenderState.pos;
        int faces = 0;
        // Partial tick makes mesh ages advance smoothly between game ticks.
        float partialTick = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        for (WelveniaAwakeningPulse.Pulse pulse : PULSES.values()) {
            // Pulses farther than 64 blocks (4,096 = 64²) from the camera are skipped, as are
            // pulses whose start-to-end box, grown by 2, is outside the frustum.
            if (pulse.at().distanceToSqr(camera) > 4_096
                    || !event.getFrustum().isVisible(new AABB(pulse.at(), pulse.to()).inflate(2)))
                continue;
            List<WelveniaVolumeMesh.Face> pulseFaces =
                WelveniaAwakeningMesh.pulse(pulse, world.getGameTime() - pulse.started() + partialTick);
            // Exceeding the budget ends the pulse loop, even for smaller pulses later on. The
            // player loop still runs with whatever budget is left.
            if (faces + pulseFaces.size() > MAX_FACES) break;
            faces += pulseFaces.size();
            Vec3 at = pulse.at();
            // Inside the block below, 2.25 means the camera is within 1.5 blocks, and the anchor
            // then moves 1.8 blocks along the pulse's horizontal direction.
            LocalPlayer local = Minecraft.getInstance().player;
            // Shift the local player's own kind-4 pulse forward when the camera sits inside it.
            if (pulse.kind() == 4 && local != null
                    && pulse.ownerUuid().equals(local.getUUID()) && at.distanceToSqr(camera) < 2.25)
                at = at.add(WelveniaWrathCombat.horizontal(pulse.direction()).scale(1.8));
            frames.add(new Frame(at, pulseFaces));
        }
        for (AbstractClientPlayer player : world.players()) {
            // Only living players within 32 blocks (1,024 = 32²) of the camera who are using an
            // item are considered.
            if (!player.isAlive() || player.distanceToSqr(camera) >= 1_024 || !player.isUsingItem()) continue;
            WelveniaAwakenedWeapons.Awakening weapon =
                WelveniaAwakenedWeapons.entry(player.getUseItem());
            if (weapon == null || !weapon.id().equals("awakened_belgras_bow")
                    && !weapon.id().equals("awakened_pride_bow")) continue;
            // Draw age is the use time plus partial tick. The flag selects the pride bow's
            // variant.
            List<WelveniaVolumeMesh.Face> drawFaces = WelveniaAwakeningMesh.draw(player.getLookAngle(),
                player.getTicksUsingItem() + partialTick, weapon.id().equals("awakened_pride_bow"));
            if (faces + drawFaces.size() > MAX_FACES) break;
            faces += drawFaces.size();
            frames.add(new Frame(player.getPosition(partialTick), drawFaces));
        }
        // Stores an immutable copy so the render phase cannot see later changes.
        state.setRenderData(FRAMES, List.copyOf(frames));
    }

    @SubscribeEvent
    public static void submit(SubmitCustomGeometryEvent event) {
        List<Frame> frames = event.getLevelRenderState().getRenderData(FRAMES);
        // Null when no frames were stored on this render state.
        if (frames == null) return;
        for (Frame frame : frames) {
            PoseStack pose = event.getPoseStack();
            // Each frame gets its own push/pop, so one anchor's translation does not carry into
            // the next frame.
            pose.pushPose();
            // Faces are offsets from the anchor, so translating by anchor minus camera places them
            // in camera-relative space.
            Vec3 camera = frame.at().subtract(event.getLevelRenderState().cameraRenderState.pos);
            pose.translate(camera.x, camera.y, camera.z);
            WelveniaAwakenedActiveRender.submit(frame.faces(), pose, event.getSubmitNodeCollector());
            pose.popPose();
        }
    }

    private WelveniaAwakeningClient() {}
}
