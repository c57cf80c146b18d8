// Stand-in for the host's net.minecraft.world.InteractionHand (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
