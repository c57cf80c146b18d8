/*
 * Keeps an item entity frozen in place as a visual-only prop that is never saved and removes
 * itself on its own timers. Druid settings live in synced entity data, so clients read the same
 * kind, times and radius to tick and draw the effect. A soul flight moves the entity along an arc
 * on the server. A separate countdown, set by setVisualLifetime or refreshDruidVisual, caps its
 * life. Each tick handles druid expiry and target following, then the flight, then the particle
 * hooks, then the countdown.
 */
package org.welvenia.welvenia;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class WelveniaStaticVisualEntity extends ItemEntity {
    /**
     * Kind 0, the default, means no druid effect; tick and the renderer treat any value above 0 as
     * active.
     */
    private static final EntityDataAccessor<Integer> DRUID_KIND =
            SynchedEntityData.defineId(WelveniaStaticVisualEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DRUID_OWNER =
            SynchedEntityData.defineId(WelveniaStaticVisualEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> DRUID_STARTED =
            SynchedEntityData.defineId(WelveniaStaticVisualEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> DRUID_EXPIRES =
            SynchedEntityData.defineId(WelveniaStaticVisualEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> DRUID_ATTACK =
            SynchedEntityData.defineId(WelveniaStaticVisualEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> DRUID_RADIUS =
            SynchedEntityData.defineId(WelveniaStaticVisualEntity.class, EntityDataSerializers.FLOAT);
    /**
     * A target id of 0 or more makes the server pin the entity to that entity each tick; -1, the
     * default, means no target.
     */
    private static final EntityDataAccessor<Integer> DRUID_TARGET =
            SynchedEntityData.defineId(WelveniaStaticVisualEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DRUID_SEQUENCE =
            SynchedEntityData.defineId(WelveniaStaticVisualEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DRUID_ATTACK_STYLE =
            SynchedEntityData.defineId(WelveniaStaticVisualEntity.class, EntityDataSerializers.INT);

    /**
     * Soul flight state is plain fields, not synced data, and only the server moves the entity
     * with it.
     */
    private Vec3 soulFlightStart;
    private Vec3 soulFlightEnd;
    private int soulFlightTicks;
    private int soulFlightAge;
    private int soulFlightDelay;

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(DRUID_KIND,0); builder.define(DRUID_OWNER,-1); builder.define(DRUID_STARTED,0L); builder.define(DRUID_EXPIRES,0L); builder.define(DRUID_ATTACK,0L); builder.define(DRUID_RADIUS,1f); builder.define(DRUID_TARGET,-1); builder.define(DRUID_SEQUENCE,0); builder.define(DRUID_ATTACK_STYLE,0); }

    /**
     * Radius is clamped to 0.25..8, so 10 is stored as 8; a duration below 1 still leaves one tick
     * before expiry.
     */
    public void configureDruidVisual(int kind,int ownerId,int duration,float radius){ entityData.set(DRUID_KIND,kind); entityData.set(DRUID_OWNER,ownerId); entityData.set(DRUID_STARTED,level().getGameTime()); entityData.set(DRUID_EXPIRES,level().getGameTime()+Math.max(1,duration)); entityData.set(DRUID_RADIUS,Math.max(.25f,Math.min(8f,radius))); }
    /**
     * Also caps the local countdown at duration+2 within 2..40 ticks: duration 100 gives 40,
     * duration 0 gives 2. Whichever timer runs out first removes the entity.
     */
    public void refreshDruidVisual(int duration){ entityData.set(DRUID_EXPIRES, level().getGameTime()+Math.max(1,duration)); setVisualLifetime(Math.min(40,Math.max(2,duration+2))); }
    public void strikeDruidVisual(){ strikeDruidVisual(0); }
    /**
     * Opens a 12-tick attack window that the renderer turns into 0..1 progress. The addition binds
     * before the mask, so Integer.MAX_VALUE+1 wraps to MIN_VALUE and masks to 0, keeping the
     * sequence non-negative.
     */
    public void strikeDruidVisual(int style){ entityData.set(DRUID_ATTACK, level().getGameTime()+12); entityData.set(DRUID_SEQUENCE, getDruidSequence()+1 & 0x7fffffff); entityData.set(DRUID_ATTACK_STYLE, style); }
    public int getDruidSequence(){ return entityData.get(DRUID_SEQUENCE); }
    public int getDruidAttackStyle(){ return entityData.get(DRUID_ATTACK_STYLE); }
    public int getDruidTargetId(){ return entityData.get(DRUID_TARGET); }
    public void bindDruidTarget(int id){ entityData.set(DRUID_TARGET,id); }

    public int getDruidKind(){return entityData.get(DRUID_KIND);}
    public int getDruidOwnerId(){return entityData.get(DRUID_OWNER);}
    public long getDruidStarted(){return entityData.get(DRUID_STARTED);}
    public long getDruidExpires(){return entityData.get(DRUID_EXPIRES);}
    public long getDruidAttackUntil(){return entityData.get(DRUID_ATTACK);}
    public float getDruidRadius(){return entityData.get(DRUID_RADIUS);}

    /**
     * Ticks is at least 1 so the progress division never divides by zero; the entity sits at the
     * start through the delay.
     */
    public void setSoulFlight( Vec3 start, Vec3 end, int ticks, int delay){soulFlightStart=start;soulFlightEnd=end;soulFlightTicks=Math.max(1,ticks);soulFlightDelay=Math.max(0,delay);soulFlightAge=0;setPos(start.x,start.y,start.z);}


    private int welveniaVisualLifetime = -1;

    public WelveniaStaticVisualEntity(
            EntityType<? extends ItemEntity> type,
            Level level
    ) {
        super(type, level);

        configureVisualEntity();
    }

    private void configureVisualEntity() {
        setNoGravity(true);
        setNeverPickUp();
        setUnlimitedLifetime();
        setInvulnerable(true);
        setDeltaMovement(Vec3.ZERO);
    }

    public void setVisualLifetime(int ticks) {
        welveniaVisualLifetime = Math.max(1, ticks);
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();

        // Expiry is checked only on the server, while the client runs the druid effect tick
        // instead. A bound target keeps the entity 0.03 above the target's feet and discards it
        // once the target is missing, not living or dead.
        if(getDruidKind()>0){ if(level().isClientSide())WelveniaDruidVfx.clientTick(this); else if(level().getGameTime()>=getDruidExpires()){discard();return;} if(!level().isClientSide()&&getDruidTargetId()>=0){ Entity target=level().getEntity(getDruidTargetId()); if(!(target instanceof LivingEntity living&&living.isAlive())){discard();return;} setPos(target.getX(), target.getY()+.03D, target.getZ()); } }
        // Progress p = age/ticks moves in a straight line plus a sine hump of height 0.45. With 20
        // ticks, age 10 gives p 0.5 and the full 0.45 lift; at p 1 the entity is removed.
        if(!level().isClientSide()&&soulFlightStart!=null){ if(soulFlightDelay>0){soulFlightDelay--;} else { soulFlightAge++; double p=Math.min(1D,(double)soulFlightAge/soulFlightTicks); Vec3 pos=soulFlightStart.add(soulFlightEnd.subtract(soulFlightStart).scale(p)).add(0,Math.sin(p*Math.PI)*.45D,0); setPos(pos.x,pos.y,pos.z); if(p>=1D){discard();return;} } }

        WelveniaNecromancyVfx.tick(this);
        if(level().isClientSide())WelveniaSoulVfx.emit(this, getItem());

        if (welveniaVisualLifetime > 0) {
            welveniaVisualLifetime--;

            if (welveniaVisualLifetime <= 0) {
                discard();
                return;
            }
        }

        // Reapplied after each update so that, whatever super.tick changed, the entity stays
        // still, weightless and unpickable.
        setNoGravity(true);
        setNeverPickUp();
        setUnlimitedLifetime();
        setDeltaMovement(Vec3.ZERO);
    }
}
