/*
 * Extends Minecraft's humanoid render state with public fields for a goblin: an integer role, an
 * integer alert level, a float health value, and boolean flags for role, morale and ability
 * states; it has no methods, so other code must set and read them.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public final class WelveniaGoblinRenderState extends HumanoidRenderState {
    public int combatRole;
    public boolean grukBoss;
    public boolean roleEnraged;
    public boolean grukMinion;
    public boolean moraleRallied;
    public boolean moraleShaken;
    public boolean scoutAlarmActive;
    public boolean scoutDodgeActive;
    public boolean bruteChargeActive;
    public boolean bruteInterceptActive;
    public boolean bruteStompActive;
    public boolean raiderAmbushActive;
    public boolean grukGuardActive;
    public boolean grukFinalRaid;
    public boolean grukDirtyTrickActive;
    public boolean grukFeigning;
    public boolean grukPocketSandActive;
    public boolean grukBackstabActive;
    public int grukAlertLevel;
    /**
     * Defaults to 1.0F, while every other field starts at zero or false.
     */
    public float healthRatio = 1.0F;
}
