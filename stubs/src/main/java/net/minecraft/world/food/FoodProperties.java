// Stand-in for the host's net.minecraft.world.food.FoodProperties (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.food;

public class FoodProperties {
}
