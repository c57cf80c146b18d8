// Stand-in for the host's net.minecraft.client.resources.model.EquipmentClientInfo (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.resources.model;

public class EquipmentClientInfo {
}
