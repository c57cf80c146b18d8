// Stand-in for the host's net.neoforged.neoforge.client.renderstate.RenderStateExtensions (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.renderstate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

/** Keeps the render state modifiers mods registered and runs them after a renderer extracts its state. */
public final class RenderStateExtensions {
    private record EntityModifier(Class<?> rendererType, BiConsumer<Entity, EntityRenderState> modifier) {
    }

    private static final List<EntityModifier> ENTITY_MODIFIERS = new ArrayList<>();

    @SuppressWarnings("unchecked")
    static void addEntityModifier(Class<?> rendererType, BiConsumer<?, ?> modifier) {
        ENTITY_MODIFIERS.add(new EntityModifier(rendererType, (BiConsumer<Entity, EntityRenderState>) modifier));
    }

    /** Runs every modifier registered for this renderer's class or one of its supertypes. */
    public static void onUpdateEntityRenderState(EntityRenderer<?, ?> renderer, Entity entity, EntityRenderState state) {
        for (EntityModifier modifier : ENTITY_MODIFIERS) {
            if (modifier.rendererType().isInstance(renderer)) modifier.modifier().accept(entity, state);
        }
    }

    private RenderStateExtensions() {
    }
}
