// Stand-in for the host's com.mojang.math.Transformation (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.math;

public class Transformation {
}
