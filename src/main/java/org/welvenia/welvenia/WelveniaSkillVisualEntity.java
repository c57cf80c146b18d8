/*
 * Item-based entity that serves purely as a skill visual: it floats without gravity, cannot be
 * picked up or damaged, and holds still. On the server it survives only while its owning player is
 * alive, in the same level, in the job recorded at setup, and within an owner tick budget. An
 * optional separate countdown can end it sooner.
 */
package org.welvenia.welvenia;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class WelveniaSkillVisualEntity extends ItemEntity {
    /**
     * Negative means no visual countdown; setVisualLifetime stores at least 1, so 0 or -5 become 1
     * and the entity is discarded on its first full tick.
     */
    private int welveniaVisualLifetime = -1;
    private UUID mageOwner;
    private Welvenia.Job combatOwnerJob;
    /**
     * Owner tick budget, decremented only on server ticks that pass the other owner checks;
     * counting 120 down this way discards the entity on the 120th such tick.
     */
    private int mageLifetime = 120;

    /**
     * Without this call mageOwner stays null, and the first server tick discards the entity.
     */
    public void setCombatOwner(ServerPlayer owner) {
        this.mageOwner = owner.getUUID();
        this.combatOwnerJob = Welvenia.getJob(owner);
    }

    public void setMageOwner(ServerPlayer owner) {
        this.setCombatOwner(owner);
    }

    public WelveniaSkillVisualEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        this.configureVisualEntity();
    }

    private void configureVisualEntity() {
        this.setNoGravity(true);
        this.setNeverPickUp();
        this.setUnlimitedLifetime();
        this.setInvulnerable(true);
        this.setDeltaMovement(Vec3.ZERO);

    }

    public void setVisualLifetime(int ticks) {
        this.welveniaVisualLifetime = Math.max(1, ticks);
    }

    @Override
    public void tick() {
        if (this.level() instanceof ServerLevel serverLevel) {
            // Remove the visual once its owner is gone, dead, elsewhere, has changed job, or the owner lifetime ran out
            ServerPlayer caster = this.mageOwner == null ? null : serverLevel.getServer().getPlayerList().getPlayer(this.mageOwner);
            if (caster == null || !caster.isAlive() || caster.level() != serverLevel || Welvenia.getJob(caster) != this.combatOwnerJob || --this.mageLifetime <= 0) {
                this.discard();
                return;
            }
        }
        super.tick();

        if (this.welveniaVisualLifetime > 0) {
            this.welveniaVisualLifetime--;
            if (this.welveniaVisualLifetime <= 0) {
                this.discard();
                return;
            }
        }

        this.setNoGravity(true);
        this.setNeverPickUp();
        this.setUnlimitedLifetime();
        this.setDeltaMovement(Vec3.ZERO);
    }
}
