// Stand-in for the host's net.minecraft.client.renderer.rendertype.RenderType (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Objects;

/** A named draw setup; geometry is submitted against it and counted, never rasterised. */
public class RenderType {
    private final String name;
    private final RenderSetup state;

    protected RenderType(String name, RenderSetup state) {
        this.name = name;
        this.state = state;
    }

    public static RenderType create(String name, RenderSetup state) {
        return new RenderType(name, state);
    }

    public String name() {
        return name;
    }

    public RenderSetup state() {
        return state;
    }

    public RenderPipeline pipeline() {
        return state.pipeline();
    }

    public boolean sortOnUpload() {
        return state.sortOnUpload();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RenderType that && name.equals(that.name) && state.textures().equals(that.state.textures())
                && state.pipeline() == that.state.pipeline();
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, state.textures(), state.pipeline());
    }

    @Override
    public String toString() {
        return "RenderType[" + name + ":" + state.textures().values() + "]";
    }
}
