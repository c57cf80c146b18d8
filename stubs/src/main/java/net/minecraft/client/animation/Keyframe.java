// Stand-in for the host's net.minecraft.client.animation.Keyframe (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.animation;

import org.joml.Vector3fc;

/** A value at a time (seconds); values between keyframes are interpolated linearly. */
public record Keyframe(float timestamp, Vector3fc target) {
}
