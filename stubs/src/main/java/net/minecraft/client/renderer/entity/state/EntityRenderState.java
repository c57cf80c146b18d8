// Stand-in for the host's net.minecraft.client.renderer.entity.state.EntityRenderState (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.renderstate.BaseRenderState;

/** What an entity renderer copies out of an entity each frame; models see only this. */
public class EntityRenderState extends BaseRenderState {
    public static final int NO_OUTLINE = 0;
    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float partialTick;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public double distanceToCameraSq;
    public boolean isInvisible;
    public boolean isDiscrete;
    public boolean displayFireAnimation;
    public int lightCoords = 15728880;
    public int outlineColor = NO_OUTLINE;
    public Vec3 passengerOffset;
    public Component nameTag;
    public Component scoreText;
    public Vec3 nameTagAttachment;
    public float shadowRadius;
    public float shadowStrength;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();
    public List<LeashState> leashStates;

    public boolean appearsGlowing() {
        return outlineColor != NO_OUTLINE;
    }

    /** One block-top patch the shadow falls on. */
    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float alpha) {
    }

    /** A leash drawn from this entity to its holder. */
    public static class LeashState {
        public Vec3 offset = Vec3.ZERO;
        public Vec3 start = Vec3.ZERO;
        public Vec3 end = Vec3.ZERO;
        public int startBlockLight = 0;
        public int endBlockLight = 0;
        public int startSkyLight = 15;
        public int endSkyLight = 15;
        public boolean slack = true;
    }
}
