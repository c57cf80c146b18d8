// Stand-in for the host's net.minecraft.world.scores.Team (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.scores;

/** A scoreboard team; the stand-in has no scoreboard, so entities have no team. */
public abstract class Team {
    public abstract String getName();

    public boolean isAlliedTo(Team other) {
        return this == other;
    }
}
