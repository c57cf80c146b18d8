// Stand-in for the host's net.minecraft.world.entity.ai.control.JumpControl (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    private final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void jump() { this.jump = true; }
    public boolean wantsToJump() { return jump; }

    public void tick() {
        this.jump = false;
    }
}
