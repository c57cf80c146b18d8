// Stand-in for the host's net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.renderstate;

import com.google.common.reflect.TypeToken;

import java.util.function.BiConsumer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Lets mods add data to render states of renderers of a given type, after the renderer fills them. */
public class RegisterRenderStateModifiersEvent extends Event implements IModBusEvent {
    public RegisterRenderStateModifiersEvent() {
    }

    public <E extends Entity, S extends EntityRenderState> void registerEntityModifier(
            TypeToken<? extends EntityRenderer<? extends E, ? extends S>> baseRenderer, BiConsumer<E, S> modifier) {
        RenderStateExtensions.addEntityModifier(baseRenderer.getRawType(), modifier);
    }

    public <E extends Entity, S extends EntityRenderState> void registerEntityModifier(
            Class<? extends EntityRenderer<? extends E, ? extends S>> baseRenderer, BiConsumer<E, S> modifier) {
        RenderStateExtensions.addEntityModifier(baseRenderer, modifier);
    }
}
