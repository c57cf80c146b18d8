// Stand-in for the host's net.minecraft.client.model.HumanoidModel (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.model;

public class HumanoidModel {
}
