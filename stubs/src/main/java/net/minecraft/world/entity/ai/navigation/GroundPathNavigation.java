// Stand-in for the host's net.minecraft.world.entity.ai.navigation.GroundPathNavigation (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob) {
        super(mob);
    }
}
