// Stand-in for the host's com.mojang.blaze3d.vertex.VertexFormat (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** The layout of one vertex, named by its elements in order. */
public record VertexFormat(String name, List<String> elements) {
    public enum Mode {
        LINES, DEBUG_LINES, TRIANGLES, TRIANGLE_STRIP, QUADS
    }
}
