// Stand-in for the host's com.mojang.logging.LogUtils (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.logging;

public class LogUtils {
}
