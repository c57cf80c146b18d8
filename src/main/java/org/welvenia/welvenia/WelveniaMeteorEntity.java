/*
 * An item entity used only as a visual meteor that stays in place and cannot be picked up or
 * damaged. On the server it removes itself once its owner is unset, offline, dead, in another
 * level or no longer a mage, or once its lifetime runs out.
 */
package org.welvenia.welvenia;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class WelveniaMeteorEntity extends ItemEntity {
    private UUID mageOwner;
    /**
     * Counts down only on ticks when every owner check passes, and the meteor is discarded on the
     * 120th such tick. Neither field is saved by this class, so a reloaded meteor has no owner.
     */
    private int mageLifetime = 120;

    public void setMageOwner(ServerPlayer player) {
        mageOwner = player.getUUID();
    }

    public WelveniaMeteorEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        configureVisualEntity();
    }

    private void configureVisualEntity() {
        // 운석 아이템은 렌더링에만 쓰이므로 픽업과 중력을 끄고 무적으로 둔다.
        setNoGravity(true);
        setNeverPickUp();
        setUnlimitedLifetime();
        setInvulnerable(true);
        setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public void tick() {
        if (level() instanceof ServerLevel serverLevel) {
            ServerPlayer owner = mageOwner == null ? null
                    : serverLevel.getServer().getPlayerList().getPlayer(mageOwner);
            // A meteor spawned without setMageOwner is discarded on its first server tick.
            if (owner == null || !owner.isAlive() || owner.level() != serverLevel
                    || Welvenia.getJob(owner) != Welvenia.Job.MAGE || --mageLifetime <= 0) {
                discard();
                return;
            }
        }
        super.tick();
        // These are reapplied after each parent tick so the meteor stays still and cannot be
        // picked up.
        setNoGravity(true);
        setNeverPickUp();
        setUnlimitedLifetime();
        setDeltaMovement(Vec3.ZERO);
    }
}
