// Stand-in for the host's com.mojang.math.Axis (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.math;

public interface Axis {
}
