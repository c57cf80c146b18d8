// Stand-in for the host's net.neoforged.neoforge.client.entity.animation.json.AnimationHolder (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.entity.animation.json;

public class AnimationHolder {
}
