// Stand-in for the host's net.minecraft.client.renderer.texture.TextureAtlasSprite (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A named region of a texture atlas, in 0..1 atlas coordinates. */
public record TextureAtlasSprite(Identifier atlasLocation, Identifier name, float u0, float v0, float u1, float v1) {
}
