// Stand-in for the host's net.neoforged.fml.common.EventBusSubscriber (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.fml.common;

public @interface EventBusSubscriber {
}
