// Stand-in for the host's net.minecraft.world.damagesource.DamageType (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.damagesource;

/** A kind of damage (data-driven in the host): its message id and hunger exhaustion. */
public record DamageType(String msgId, float exhaustion) {
    public DamageType(String msgId) {
        this(msgId, 0.1F);
    }
}
