/*
 * Renders frames in a launched game and watches the mod's render hooks from outside. A
 * lowest-priority listener on RenderLivingEvent.Pre, which also receives cancelled events, records
 * for each entity whether its event ended cancelled. The cinematic test clears that map, renders
 * one frame and reads the map back. Other tests check the names of the three registered pipelines,
 * and that the Arteon battle loop starts with the boss and fades out after it.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's RenderLivingEvent and RegisterRenderPipelinesEvent listeners in a frame. */
class ClientHooksTest {
    private static Launcher game;
    /** Per entity id, whether its RenderLivingEvent.Pre ended cancelled in the last frame. */
    private static final Map<Integer, Boolean> skipped = new LinkedHashMap<>();

    @BeforeAll
    static void start() {
        game = Launcher.start();
        // Registered at LOWEST with cancelled events included, so it runs after the mod's
        // listeners and sees their final cancel state; a later event for the same key overwrites
        // the earlier one.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderLivingEvent.Pre.class, event -> {
            if (event.getRenderState() instanceof LivingEntityRenderState state) skipped.put(idOf(state), event.isCanceled());
        });
        game.tick(20);
    }

    /**
     * Avatar states carry the entity id, so the viewer can be looked up by getId(); any other
     * state is keyed by its negated hash code, which serves only to keep entries apart.
     */
    private static int idOf(LivingEntityRenderState state) {
        return state instanceof net.minecraft.client.renderer.entity.state.AvatarRenderState avatar ? avatar.id : -state.hashCode();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /** The three pipelines the mod builds are registered for the host to precompile. */
    @Test
    void theModRegistersItsRenderPipelines() {
        // Sorted, so the comparison does not depend on registration order.
        List<String> locations = game.mods().renderPipelines().stream().map(p -> p.getLocation().toString()).sorted().toList();
        assertEquals(List.of("welvenia:pipeline/ascension_accents", "welvenia:pipeline/awakened_active_volume", "welvenia:pipeline/boss_brush"), locations);
    }

    /** Eremia's intro moves the camera to a marker: a frame meets the player's own body and the mod's hook hides it, the boss stays drawn. */
    @Test
    void cinematicCameraHidesOnlyTheViewersBody() {
        game.run("welvenia spawnboss eremia");
        // Ticks up to 200 times, stopping as soon as the intro hands the camera to a Marker
        // entity.
        for (int i = 0; i < 200 && !(game.minecraft().getCameraEntity() instanceof net.minecraft.world.entity.Marker); i++) game.tick(1);
        assertTrue(game.minecraft().getCameraEntity() instanceof net.minecraft.world.entity.Marker, "the cinematic took the camera");
        try {
            // Cleared right before the frame, so only this frame's render events are judged.
            skipped.clear();
            SubmitNodeStorage frame = game.minecraft().gameRenderer.renderFrame(DeltaTracker.ONE);
            assertEquals(Boolean.TRUE, skipped.get(game.localPlayer().getId()), "the viewer's body is hidden");
            // At least one entity must have been drawn uncancelled, which the test takes to be the
            // boss.
            assertTrue(skipped.containsValue(false), "the boss is still drawn: " + skipped);
            assertTrue(frame.count("model") > 0);
            // Any submission whose pipeline is in the welvenia namespace must use one that the mod
            // registered.
            for (SubmitNodeStorage.Submission s : frame.submissions()) {
                RenderPipeline pipeline = s.renderType() == null ? null : s.renderType().pipeline();
                if (pipeline != null && pipeline.getLocation().getNamespace().equals("welvenia"))
                    assertTrue(game.mods().renderPipelines().contains(pipeline), pipeline + " drawn unregistered");
            }
        } finally {
            // Only Eremia entities are discarded; the 30 ticks let the cinematic end and the
            // camera return before the check below.
            for (LivingEntity e : game.player().level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(game.player().blockPosition()).inflate(40), e -> e instanceof WelveniaEremiaEntity)) e.discard();
            game.tick(30);
        }
        assertFalse(game.minecraft().getCameraEntity() instanceof net.minecraft.world.entity.Marker, "the camera came back");
    }

    /** An engaged Arteon in range: his battle loop replaces the game music; gone, it fades out and stops. */
    @Test
    void arteonBattleMusicFollowsTheBoss() {
        game.run("welvenia spawnmob arteon");
        game.tick(40);
        assertEquals("[BattleLoop[welvenia:arteon_battle]]", game.minecraft().getSoundManager().playing().toString());
        assertTrue(game.minecraft().getMusicManager().stops() > 0);
        for (WelveniaArteonEntity arteon : game.player().level().getEntitiesOfClass(WelveniaArteonEntity.class,
                new AABB(game.player().blockPosition()).inflate(64), e -> true)) arteon.discard();
        // Five ticks after the boss is gone, one sound still counts as playing while it fades;
        // after 40 more ticks nothing plays.
        game.tick(5);
        assertEquals(1, game.minecraft().getSoundManager().playing().size(), "the loop fades out first");
        game.tick(40);
        assertEquals("[]", game.minecraft().getSoundManager().playing().toString());
    }
}
