/*
 * Runs a boss that strings a wire between two ground points across the player's path and then
 * snaps it. The boss moves through dormant, unfold, thread, exposed and rewind actions, one step
 * per call of encounterStep, and shows a boss bar that counts health on a 1920-point scale. cast
 * picks the wire's ends from a pair of stored posts first, then from a post and a floor point
 * beyond the player, then from two floor points on opposite sides of the player, and every choice
 * must pass wireClear. wire deals the snap damage at most once per thread phase, and a hit or miss
 * sets how long the exposed phase lasts, during which shellFactor is raised. The posts, filtered
 * and capped at eight by setPosts, are saved along with the cast counter, and the last pair,
 * contact and stirred are reset on load.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class WelveniaOrbelEntity extends WelveniaObservatoryMob {
    /**
     * Action codes passed to enter and compared with action(); the client pose code reads the same
     * values.
     */
    public static final int DORMANT = 0;
    public static final int UNFOLD = 1;
    public static final int THREAD = 2;
    public static final int EXPOSED = 3;
    public static final int REWIND = 4;
    /**
     * Tick marks within an action: casting starts at UNFOLD_END, the snap damage window runs from
     * SNAP to SNAP_END, and REWIND_END is the first recast tick after rewinding. MISS_OPEN and
     * HIT_OPEN set how long EXPOSED lasts after a miss or a hit.
     */
    public static final int UNFOLD_END = 36;
    public static final int SNAP = 40;
    public static final int SNAP_END = 46;
    public static final int MISS_OPEN = 50;
    public static final int HIT_OPEN = 18;
    public static final int REWIND_END = 14;
    /**
     * Scale of the number shown on the boss bar; with 960 max health, each real point shows as
     * two.
     */
    public static final int ENCOUNTER_HEALTH = 1920;
    private static final float SNAP_DAMAGE = 18F;
    public static final double WIRE_HEIGHT = 0.85D;
    public static final double WIRE_RADIUS = 0.34D;
    /**
     * Boss bar keyed by the entity's UUID; players are added while the encounter runs and are all
     * removed in lostTarget.
     */
    private final ServerBossEvent bar = new ServerBossEvent(this.getUUID(),
            Component.translatable("entity.welvenia.orbel"), BossEvent.BossBarColor.BLUE,
            BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * Up to eight ground anchor points, each at least one block from the others, set only through
     * setPosts.
     */
    private Vec3[] posts = new Vec3[0];
    /**
     * Counts successful casts and shifts the tie-break terms in chooseFixed and chooseRim and the
     * starting angle in chooseFree.
     */
    private int cycle;
    /**
     * Key of the last wire used: i * 8 + j for a post pair, 64 + i for a post-to-floor wire, -1
     * for none. With at most eight posts, pair keys stay at or below 55, so they never collide
     * with rim keys.
     */
    private int lastPair = -1;
    /**
     * Length of the current EXPOSED phase, set when THREAD ends.
     */
    private int openTicks = MISS_OPEN;
    private int barHealth = -1;
    /**
     * True once the current wire has hit the player; cast clears it for each new wire.
     */
    private boolean contact;
    /**
     * Set by landed damage so the boss wakes from DORMANT at any distance, though it still needs
     * line of sight.
     */
    private boolean stirred;

    public WelveniaOrbelEntity(final EntityType<? extends Monster> type, final Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 960D)
                .add(Attributes.ATTACK_DAMAGE, SNAP_DAMAGE)
                .add(Attributes.ARMOR, 5D)
                .add(Attributes.MOVEMENT_SPEED, 0.19D)
                .add(Attributes.FOLLOW_RANGE, 36D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1D);
    }

    /**
     * Filters candidates in order: null and non-finite points are dropped, as is any point within
     * one block of an already kept post, and scanning stops once eight are kept. For example,
     * (0,64,0), (0.5,64,0), (3,64,0) keeps the first and the third.
     */
    public void setPosts(final Vec3... scanned) {
        final var kept = new ArrayList<Vec3>();
        for (final var pin : scanned) {
            if (pin == null || !Double.isFinite(pin.lengthSqr())
                    || kept.stream().anyMatch(old -> old.distanceToSqr(pin) < 1D))
                continue;
            kept.add(pin);
            if (kept.size() == 8)
                break;
        }
        this.posts = kept.toArray(Vec3[]::new);
    }

    @Override
    protected float shellFactor() {
        // Returns 1.65 while EXPOSED and 0.48 otherwise, so the open phase is the only one where
        // this factor exceeds 1.
        return this.action() == EXPOSED ? 1.65F : 0.48F;
    }

    @Override
    protected void lostTarget() {
        if (this.bar != null)
            this.bar.removeAllPlayers();
        this.stirred = false;
    }

    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source,
                              final float amount) {
        final var hit = super.hurtServer(level, source, amount);
        // Only a hit that lands and leaves the boss alive sets stirred.
        if (hit && !this.isDeadOrDying())
            this.stirred = true;
        return hit;
    }

    private boolean wireClear(final ServerLevel level, final Vec3 a, final Vec3 b) {
        // A wire needs more than 1.9 blocks of horizontal span, less than 2.4 blocks of height
        // difference, and an unblocked line between its two ends once both are raised by
        // WIRE_HEIGHT.
        return flatDistance(a, b) > 1.9D
                && Math.abs(a.y - b.y) < 2.4D
                && clear(level, a.add(0D, WIRE_HEIGHT, 0D),
                b.add(0D, WIRE_HEIGHT, 0D));
    }

    /**
     * Scores every post pair whose wire is clear and passes within about 0.6 blocks of the target
     * horizontally and within 0.66 blocks of its height at that point. The lowest cost wins and
     * becomes the anchors. Cost is that offset, plus 13 if the pair repeats the last one, plus a
     * rhythm term from 0 to 28 × 0.047 that shifts with each cast.
     */
    private boolean chooseFixed(final ServerLevel level, final Vec3 target) {
        var score = Double.POSITIVE_INFINITY;
        var first = -1;
        var second = -1;
        for (var i = 0; i < this.posts.length; i++) {
            for (var j = i + 1; j < this.posts.length; j++) {
                final var a = this.posts[i];
                final var b = this.posts[j];
                if (!this.wireClear(level, a, b))
                    continue;
                final var straight = flatDistance(closestXZ(a, b, target), target);
                final var id = i * 8 + j;
                final var nearest = closestXZ(a, b, target);
                if (straight > 0.6000000000000001D || Math.abs(nearest.y - target.y) > 0.66D)
                    continue;
                // Example: i = 0, j = 1, cycle = 0 gives floorMod(11, 29) = 11, so rhythm is
                // 0.517; after one cast, cycle is 1 and the same pair gets floorMod(-2, 29) = 27,
                // which is 1.269.
                final var rhythm = Math.floorMod(i * 7 + j * 11 - this.cycle * 13, 29) * 0.047D;
                // The 13 exceeds any offset plus rhythm (at most about 1.92), so a repeated pair
                // wins only when no other pair qualifies.
                final var cost = straight + (id == this.lastPair ? 13 : 0) + rhythm;
                if (cost < score) {
                    score = cost;
                    first = i;
                    second = j;
                }
            }
        }
        if (first < 0)
            return false;
        this.lastPair = first * 8 + second;
        this.anchors(this.posts[first], this.posts[second]);
        return true;
    }

    /**
     * Casts a ray straight down at raw's X and Z, from 1.2 above feet to 2 below, and returns the
     * hit point only when the ray lands on a block's upward face; a miss or a side hit gives null.
     */
    private Vec3 pinFloor(final ServerLevel level, final Vec3 raw, final double feet) {
        final var hit = level.clip(new ClipContext(
                new Vec3(raw.x, feet + 1.2D, raw.z),
                new Vec3(raw.x, feet - 2D, raw.z),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.BLOCK
                && hit.getDirection() == Direction.UP ? hit.getLocation() : null;
    }

    /**
     * Pairs each post with a floor point on the far side of the target from that post, trying 3.5,
     * then 1.75, then 0.65 blocks beyond it; the first reach that passes every check ends the
     * search for that post. Wires longer than 55 blocks, or whose nearest point is more than 0.66
     * off the target's height, are rejected. The score favours nearer posts (0.13 per block), adds
     * 6 for repeating the last key, and adds (i - cycle) mod post count × 0.47.
     */
    private boolean chooseRim(final ServerLevel level, final Vec3 target) {
        Vec3 anchor = null;
        Vec3 floor = null;
        var score = Double.POSITIVE_INFINITY;
        var key = -1;
        for (var i = 0; i < this.posts.length; i++) {
            final var pin = this.posts[i];
            final var side = new Vec3(target.x - pin.x, 0D, target.z - pin.z);
            // Posts within one block of the target horizontally are skipped, since normalizing
            // that tiny offset would give no usable direction.
            if (side.horizontalDistanceSqr() < 1D)
                continue;
            final var out = side.normalize();
            for (final var reach : new double[]{3.5D, 1.75D, 0.65D}) {
                final var grip = this.pinFloor(level, target.add(out.scale(reach)), target.y);
                if (grip == null || !this.wireClear(level, pin, grip))
                    continue;
                final var threat = closestXZ(pin, grip, target);
                final var distance = pin.distanceToSqr(grip);
                if (distance > 55D * 55D || Math.abs(threat.y - target.y) > 0.66D)
                    continue;
                final var id = 64 + i;
                final var value = pin.distanceTo(target) * 0.13D
                        + (id == this.lastPair ? 6D : 0D)
                        + Math.floorMod(i - this.cycle, this.posts.length) * 0.47D;
                if (value < score) {
                    score = value;
                    anchor = pin;
                    floor = grip;
                    key = id;
                }
                break;
            }
        }
        if (anchor == null)
            return false;
        this.lastPair = key;
        this.anchors(anchor, floor);
        return true;
    }

    /**
     * Tries six lines through the player at 30-degree steps, starting from an angle that advances
     * 1.17 radians per cast; because each line has two ends, together they cover every direction.
     * On each line it tries ends 6, 4 and 2.15 blocks out on both sides, and takes the first pair
     * that has floor on both sides, passes wireClear and runs within 0.66 of the player's height.
     */
    private boolean chooseFree(final ServerLevel level, final ServerPlayer player) {
        final var center = player.position();
        for (var line = 0; line < 6; line++) {
            final var angle = this.cycle * 1.17D + line * Math.PI / 6D;
            final var direction = new Vec3(Math.cos(angle), 0D, Math.sin(angle));
            for (final var reach : new double[]{6D, 4D, 2.15D}) {
                final var left = this.pinFloor(level,
                        center.subtract(direction.scale(reach)), center.y);
                final var right = this.pinFloor(level,
                        center.add(direction.scale(reach)), center.y);
                if (left == null || right == null || !this.wireClear(level, left, right)
                        || !(Math.abs(closestXZ(left, right, center).y - center.y) < 0.66D))
                    continue;
                this.anchors(left, right);
                return true;
            }
        }
        return false;
    }

    /**
     * Requires line of sight. Fixed pairs and rim wires are tried only when there are two or more
     * posts, and the free wire is tried if they fail or there are too few posts. On success the
     * counter advances, the boss faces along the wire from A to B, contact is cleared and THREAD
     * begins.
     */
    private boolean cast(final ServerLevel level, final ServerPlayer player) {
        if (!this.hasLineOfSight(player))
            return false;
        final var now = player.position();
        final var placed = this.posts.length >= 2
                && (this.chooseFixed(level, now) || this.chooseRim(level, now))
                || this.chooseFree(level, player);
        if (!placed)
            return false;
        this.cycle++;
        this.face(this.anchorB().subtract(this.anchorA()));
        this.contact = false;
        this.enter(THREAD);
        sound(level, WelveniaObservatoryContent.RATCHET.get(), 0.9F, 1F);
        return true;
    }

    /**
     * Hits the player at most once per wire, and only while the wire's ends still pass wireClear.
     */
    private void wire(final ServerLevel level, final ServerPlayer player) {
        if (this.contact)
            return;
        final var a = this.anchorA();
        final var b = this.anchorB();
        if (!this.wireClear(level, a, b))
            return;
        final var line = closestXZ(a, b, player.position())
                .add(0D, WIRE_HEIGHT, 0D);
        final var box = player.getBoundingBox();
        // Horizontal gap between the wire point and the player's box on each axis, zero when the
        // point is inside. Example: a box spanning X 10 to 10.6 with the wire at 10.8 gives a gap
        // of 0.2; a combined gap within WIRE_RADIUS counts as touching.
        final var x = Math.max(box.minX - line.x, Math.max(0D, line.x - box.maxX));
        final var z = Math.max(box.minZ - line.z, Math.max(0D, line.z - box.maxZ));
        // The box must also reach within 0.115 of the wire's height.
        if (x * x + z * z > WIRE_RADIUS * WIRE_RADIUS
                || box.minY > line.y + 0.115D || box.maxY < line.y - 0.115D)
            return;
        // Runs the final line-of-sight check toward the player's centre column, at the wire's
        // height kept inside the box, so a block between the wire and the player prevents the hit.
        final var y = Math.clamp(line.y, box.minY + 0.01D, box.maxY - 0.01D);
        if (!clear(level, line, new Vec3(player.getX(), y, player.getZ())))
            return;
        this.contact = true;
        player.hurtServer(level, this.damageSources().mobAttack(this), SNAP_DAMAGE);
    }

    @Override
    protected void encounterStep(final ServerLevel level, final ServerPlayer player) {
        // Wakes when stirred or within 11 blocks (121 is the squared distance), as long as it has
        // line of sight; the anchors are set to the boss's own spot before unfolding.
        if (this.action() == DORMANT) {
            if ((this.stirred || this.distanceToSqr(player) < 121D)
                    && this.hasLineOfSight(player)) {
                this.anchors(this.position(), this.position());
                this.enter(UNFOLD);
                this.face(player.position().subtract(this.position()));
                this.bar.addPlayer(player);
                sound(level, SoundEvents.IRON_TRAPDOOR_OPEN, 0.8F, 0.67F);
            }
            return;
        }
        this.bar.addPlayer(player);
        this.bar.setProgress(Math.clamp(this.getHealth() / this.getMaxHealth(), 0F, 1F));
        // Example: 480 of 960 health shows ceil(480 × 1920 / 960) = 960; the name is rebuilt only
        // when this number changes.
        final var shown = (int) Math.ceil(this.getHealth() * ENCOUNTER_HEALTH / this.getMaxHealth());
        if (shown != this.barHealth) {
            this.barHealth = shown;
            this.bar.setName(Component.translatable("entity.welvenia.orbel")
                    .append("   " + shown + " / 1920"));
        }
        // t is the value advance() returns for the current action, and each case below compares it
        // with the tick constants.
        final var t = this.advance();
        switch (this.action()) {
            case UNFOLD -> {
                this.face(player.position().subtract(this.position()));
                if (t == 19)
                    sound(level, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7F, 0.74F);
                // Casting is retried every 6 ticks from tick 36 (36, 42, 48 and so on) until one
                // succeeds and THREAD begins; REWIND retries the same way from tick 14.
                if (t >= UNFOLD_END && (t - UNFOLD_END) % 6 == 0)
                    this.cast(level, player);
            }
            case THREAD -> {
                if (t == SNAP - 8) sound(level, SoundEvents.CHAIN_HIT, 0.8F, 1.55F);
                if (t == SNAP) sound(level, WelveniaObservatoryContent.SNAP.get(), 1.05F, 1F);
                // Damage can land on any tick from 40 to 46. After tick 46 the exposed window
                // lasts 18 ticks on a hit or 50 on a miss, and a hit plays a higher chime.
                if (t >= SNAP && t <= SNAP_END) this.wire(level, player);
                if (t > SNAP_END) {
                    this.openTicks = this.contact ? HIT_OPEN : MISS_OPEN;
                    this.enter(EXPOSED);
                    sound(level, SoundEvents.AMETHYST_BLOCK_CHIME,
                            0.9F, this.contact ? 1.15F : 0.66F);
                }
            }
            case EXPOSED -> {
                if (t >= this.openTicks) {
                    this.enter(REWIND);
                    sound(level, SoundEvents.CHAIN_FALL, 0.65F, 0.83F);
                }
            }
            case REWIND -> {
                if (t >= REWIND_END && (t - REWIND_END) % 6 == 0)
                    this.cast(level, player);
            }
            default -> {}
        }
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the posts and the cycle counter are saved, each post under its index.
        output.putInt("FbObsPosts", this.posts.length);
        output.putInt("FbObsCycle", this.cycle);
        for (var i = 0; i < this.posts.length; i++)
            savePos(output, "FbObsPin" + i, this.posts[i]);
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
        super.readAdditionalSaveData(input);
        // The count is clamped to 0..8 before the array is allocated, and the array still goes
        // through setPosts, so loaded posts get the same filtering and cap.
        final var count = Math.clamp(input.getIntOr("FbObsPosts", 0), 0, 8);
        final var read = new Vec3[count];
        for (var i = 0; i < count; i++)
            read[i] = loadPos(input, "FbObsPin" + i, this.position());
        this.setPosts(read);
        // cycle is clamped to 0..1000000; the last pair is reset so no repeat penalty carries
        // over, and stirred and contact are cleared.
        this.cycle = Math.clamp(input.getIntOr("FbObsCycle", 0), 0, 1000000);
        this.lastPair = -1;
        this.stirred = false;
        this.contact = false;
    }
}
