// Stand-in for the host's com.mojang.blaze3d.textures.FilterMode (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
