/*
 * A mob that, in each encounter step with a player, either waits and pursues or runs a timed
 * charge. In IDLE it faces the player and paths toward them until close, in sight and near the
 * same height; when cooldown is zero and it is on the ground, it enters CHARGE. The value returned
 * by advance() is then compared with the phase constants. Before LOCK it tracks the player; at
 * LOCK, lock plots a straight path and stores its ends through anchors. From RUSH to END, dash
 * moves along that path each tick, and afterwards a 35-tick cooldown follows. direction, hit and
 * stopped are shared by lock and dash and reset when a charge starts.
 */
package org.welvenia.welvenia;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class WelveniaStarDeerEntity extends WelveniaObservatoryMob {
    /**
     * IDLE and CHARGE are passed to enter; LOCK, RUSH and END are compared with advance()'s
     * result, so the rush covers 13 dash calls (34 to 46).
     */
    public static final int IDLE = 0;
    public static final int CHARGE = 1;
    public static final int LOCK = 13;
    public static final int RUSH = 34;
    public static final int END = 46;

    /**
     * Horizontal unit heading fixed at lock time.
     */
    private Vec3 direction = Vec3.ZERO;
    /**
     * Set once the player is struck, so each charge hits at most once.
     */
    private boolean hit;
    /**
     * Once set, dash does nothing more for the rest of the charge.
     */
    private boolean stopped;

    public WelveniaStarDeerEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 280)
                .add(Attributes.ATTACK_DAMAGE, 11).add(Attributes.ARMOR, 4)
                .add(Attributes.MOVEMENT_SPEED, .270).add(Attributes.FOLLOW_RANGE, 38)
                .add(Attributes.STEP_HEIGHT, .90).add(Attributes.KNOCKBACK_RESISTANCE, 1);
    }

    /** Finds upward-facing footing just below a point, or null if there is none. */
    private Vec3 ground(ServerLevel level, Vec3 point) {
        // The ray runs from .65 above to 1 below the point, so it allows a step up of .65 or a
        // drop of 1, and only a top face counts as footing.
        BlockHitResult hit = level.clip(new ClipContext(point.add(0, .65, 0),
                point.add(0, -1, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP) return null;
        return new Vec3(point.x, hit.getLocation().y, point.z);
    }

    private void lock(ServerLevel level, ServerPlayer player) {
        Vec3 start = anchorA();
        Vec3 target = player.position();
        Vec3 delta = new Vec3(target.x - start.x, 0, target.z - start.z);
        // When the player is almost straight above or below, the heading comes from the current
        // yaw instead.
        direction = delta.horizontalDistanceSqr() > .001
                ? delta.normalize()
                : new Vec3(0, 0, 1).yRot(-(float) Math.toRadians(getYRot()));
        // Overshoots the player by 2.6, clamped to 3 to 15: a player 5 away gives 7.6, and one 14
        // away gives 15.
        double distance = Math.clamp(delta.horizontalDistance() + 2.6, 3.0, 15.0);
        Vec3 destination = start;
        // Probes in .33 steps, clamping the last one to distance. Each probe uses the previous
        // destination's height, needs footing within .65 of it, a clear line at .72 height and
        // room for a slightly shrunken bounding box. The first failure keeps the last good spot.
        for (double scan = .33; scan < distance + .33; scan += .33) {
            Vec3 candidate = start.add(direction.scale(Math.min(scan, distance)));
            Vec3 footing = ground(level, new Vec3(candidate.x, destination.y, candidate.z));
            if (footing == null || Math.abs(footing.y - destination.y) > .65) break;
            if (!clear(level, destination.add(0, .72, 0), footing.add(0, .72, 0))
                    || !level.noCollision(this, getBoundingBox().move(footing.subtract(position()))
                    .deflate(.03, .06, .03))) break;
            destination = footing;
            if (scan >= distance) break;
        }
        anchors(start, destination);
        // A path shorter than .40 means no dash at all.
        stopped = flatDistance(start, destination) < .40;
        face(direction);
        sound(level, SoundEvents.AMETHYST_BLOCK_CHIME, .85f, 1.43f);
    }

    private void dash(ServerLevel level, ServerPlayer player) {
        if (stopped) return;
        Vec3 before = position();
        Vec3 lockedEnd = anchorB();
        // Remaining distance to the locked end, projected onto direction, so it turns negative
        // once the end is passed.
        double available = (lockedEnd.x - before.x) * direction.x
                + (lockedEnd.z - before.z) * direction.z;
        if (available <= .03) { stopped = true; return; }
        // Per-tick step of one twelfth of the path plus .035: a 9-block path moves .785 per tick,
        // so the 13 rush ticks can cover it.
        double shoves = flatDistance(anchorA(), lockedEnd) / 12.0 + .035;
        double shoved = Math.min(available, shoves);
        Vec3 destination = ground(level, before.add(direction.scale(shoved)));
        if (destination == null || Math.abs(destination.y - before.y) > .65 || !clear(level,
                before.add(0, .75, 0), destination.add(0, .75, 0))) { stopped = true; return; }
        // Only upward height change goes into the move; drops are not added.
        move(MoverType.SELF, new Vec3(direction.x * shoved, Math.max(0, destination.y - before.y),
                direction.z * shoved));
        Vec3 after = position();
        double moved = flatDistance(before, after);
        if (moved > .015 && !hit) {
            Vec3 contact = closestXZ(before, after, player.position());
            AABB playerBox = player.getBoundingBox();
            // Needs horizontal overlap within the summed half widths, vertical overlap with small
            // margins, and a clear line to the player's mid-height, capped at .80.
            double halfWidth = getBbWidth() * .5 + player.getBbWidth() * .5;
            if (flatDistance(contact, player.position()) <= halfWidth
                    && playerBox.minY < contact.y + getBbHeight() - .08 && playerBox.maxY > contact.y + .12
                    && clear(level, contact.add(0, .80, 0), player.position().add(0,
                    Math.min(.80, player.getBbHeight() * .5), 0))) {
                // hit is set even when the damage is refused; knockback applies only when
                // hurtServer reports success.
                hit = true;
                if (player.hurtServer(level, damageSources().mobAttack(this), 11))
                    player.push(direction.x * .36, .075, direction.z * .36);
            }
        }
        // Stops once blocked, meaning it moved .09 less than intended, or once within .03 of the
        // end.
        if (moved + .09 < shoved || available - shoved <= .03) stopped = true;
    }

    @Override
    protected void encounterStep(ServerLevel level, ServerPlayer player) {
        if (action() == IDLE) {
            face(player.position().subtract(position()));
            double distance = flatDistance(position(), player.position());
            // The cooldown counts down on every IDLE tick, including ticks spent pursuing.
            if (cooldown > 0) cooldown--;
            if (distance > 12.0 || !hasLineOfSight(player) || Math.abs(player.getY() - getY()) > 2.30) {
                // Path requests are refreshed only every 8 ticks.
                if (tickCount % 8 == 0) getNavigation().moveTo(player, 1.08);
                return;
            }
            getNavigation().stop();
            if (cooldown == 0 && onGround()) {
                anchors(position(), position());
                hit = false;
                stopped = false;
                enter(CHARGE);
                sound(level, SoundEvents.AMETHYST_BLOCK_HIT, .8f, .82f);
            }
            return;
        }
        int phase = advance();
        // The heading follows the player until LOCK, then stays on the locked direction.
        if (phase < LOCK) face(player.position().subtract(position()));
        if (phase == LOCK) lock(level, player);
        if (phase >= LOCK) face(direction);
        if (phase == RUSH) sound(level, SoundEvents.PLAYER_ATTACK_SWEEP, .95f, .78f);
        if (phase >= RUSH && phase <= END) dash(level, player);
        if (phase > END) {
            enter(IDLE);
            cooldown = 35;
        }
    }
}
