// Stand-in for the host's com.mojang.blaze3d.vertex.VertexConsumer (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
