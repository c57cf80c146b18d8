/*
 * Collects every entity type registered under the mod's namespace. It checks that each type has a
 * renderer, that each registered layer definition bakes into a model with at least one cube, and
 * that each entity spawned beside the player is seen by the client and can be submitted through
 * its renderer. Each entity is drawn on its own into a fresh collector, so one renderer's
 * exception is recorded and the rest still run; afterwards a full frame must produce vertices.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Renderers and models of every entity type the mod registers. */
class ClientRenderTest {
    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /**
     * Scans the whole entity registry on each call and keeps, in registry order, the types whose
     * key namespace equals the mod id.
     */
    private static List<EntityType<?>> modTypes() {
        List<EntityType<?>> types = new ArrayList<>();
        for (var entry : BuiltInRegistries.ENTITY_TYPE.entrySet()) {
            if (entry.getKey().identifier().getNamespace().equals(Welvenia.MODID)) types.add(entry.getValue());
        }
        return types;
    }

    @Test
    void everyModEntityTypeHasARenderer() {
        List<String> missing = new ArrayList<>();
        for (EntityType<?> type : modTypes()) if (!game.mods().entityRenderers().containsKey(type)) missing.add(type.toString());
        // An empty type list would let the missing check pass without checking anything.
        assertFalse(modTypes().isEmpty());
        assertEquals(List.of(), missing);
    }

    @Test
    void everyLayerDefinitionBakesIntoAModel() {
        List<String> empty = new ArrayList<>();
        for (Map.Entry<ModelLayerLocation, LayerDefinition> entry : game.mods().layerDefinitions().entrySet()) {
            ModelPart root = game.mods().entityModels().bakeLayer(entry.getKey());
            // A layer counts as empty when no part in its tree, the root included, holds a cube.
            if (root.getAllParts().stream().allMatch(part -> part.cubes().isEmpty())) empty.add(entry.getKey().toString());
        }
        assertEquals(List.of(), empty);
    }

    /** Each mod entity, spawned in the player's level, is seen by the client and drawn through its renderer in a frame. */
    @Test
    void aFrameDrawsEveryModEntityThroughItsRenderer() {
        ServerLevel level = game.player().level();
        List<Entity> spawned = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (EntityType<?> type : modTypes()) {
            Entity entity = type.create(level, EntitySpawnReason.COMMAND);
            // create can return null; such a type is reported and not spawned.
            if (entity == null) {
                failed.add(type + ": not created");
                continue;
            }
            // Every entity goes to the same point, 3 blocks east and 3 blocks south of the player.
            entity.snapTo(game.player().getX() + 3, game.player().getY(), game.player().getZ() + 3);
            level.addFreshEntity(entity);
            spawned.add(entity);
        }
        try {
            for (Entity entity : spawned) {
                // Compared by identity, so the client level must return the very object that the
                // server added.
                assertTrue(game.minecraft().level.getEntity(entity.getId()) == entity, entity + " not seen by the client");
                try {
                    SubmitNodeStorage frame = new SubmitNodeStorage();
                    drawOne(entity, frame);
                } catch (RuntimeException e) {
                    // Only runtime exceptions are caught; each is recorded under its entity type.
                    failed.add(entity.getType() + ": " + e);
                }
            }
            assertEquals(List.of(), failed);
            SubmitNodeStorage frame = game.minecraft().gameRenderer.renderFrame(DeltaTracker.ONE);
            assertTrue(frame.vertexCount() > 0);
        } finally {
            // Entities are discarded even when an assertion fails, so they do not stay in the
            // shared level.
            spawned.forEach(Entity::discard);
        }
    }

    /**
     * Raw casts let one renderer variable take any entity; the state is built at partial tick 0.5
     * and submitted with a new pose stack and a new camera state.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void drawOne(Entity entity, SubmitNodeStorage collector) {
        var renderer = (net.minecraft.client.renderer.entity.EntityRenderer) game.mods().entityRenderers().get(entity.getType());
        var state = renderer.createRenderState(entity, 0.5F);
        renderer.submit(state, new com.mojang.blaze3d.vertex.PoseStack(), collector, new net.minecraft.client.renderer.state.level.CameraRenderState());
    }
}
