// Stand-in for the host's net.neoforged.neoforge.client.event.EntityRenderersEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** The mod-bus events through which entity renderers and model layers are registered. */
public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    protected EntityRenderersEvent() {
    }

    /** Collects the model layer definitions the host bakes into ModelParts. */
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers;

        /** @param layers receives each registered layer */
        public RegisterLayerDefinitions(Map<ModelLayerLocation, Supplier<LayerDefinition>> layers) {
            this.layers = layers;
        }

        public RegisterLayerDefinitions() {
            this(new LinkedHashMap<>());
        }

        public void registerLayerDefinition(ModelLayerLocation layerLocation, Supplier<LayerDefinition> supplier) {
            if (layers.putIfAbsent(layerLocation, supplier) != null) {
                throw new IllegalArgumentException("Duplicate layer definition " + layerLocation);
            }
        }

        public Map<ModelLayerLocation, Supplier<LayerDefinition>> getLayers() {
            return Collections.unmodifiableMap(layers);
        }
    }

    /** Collects the renderer factory of each entity type. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> renderers;

        /** @param renderers receives each registered factory */
        public RegisterRenderers(Map<EntityType<?>, EntityRendererProvider<?>> renderers) {
            this.renderers = renderers;
        }

        public RegisterRenderers() {
            this(new LinkedHashMap<>());
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType,
                EntityRendererProvider<T> entityRendererProvider) {
            renderers.put(entityType, entityRendererProvider);
        }

        public Map<EntityType<?>, EntityRendererProvider<?>> getRenderers() {
            return Collections.unmodifiableMap(renderers);
        }
    }

    /** Posted once the renderers exist, so mods can add render layers to them. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers;
        private final EntityModelSet entityModels;

        public AddLayers(Map<EntityType<?>, EntityRenderer<?, ?>> renderers, EntityModelSet entityModels) {
            this.renderers = renderers;
            this.entityModels = entityModels;
        }

        /** Every entity type that has a renderer. */
        public Set<EntityType<?>> getEntityTypes() {
            return Collections.unmodifiableSet(renderers.keySet());
        }

        /** The renderer of a type, or null. */
        @SuppressWarnings("unchecked")
        public <E extends Entity, R extends EntityRenderer<E, ?>> R getRenderer(EntityType<? extends E> entityType) {
            return (R) renderers.get(entityType);
        }

        /** The baked model layers, for building the layers' models. */
        public EntityModelSet getEntityModels() {
            return entityModels;
        }
    }
}
