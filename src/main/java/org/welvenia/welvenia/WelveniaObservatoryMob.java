/*
 * Base class for encounter mobs that bind to one player and fight only that player. A mob binds
 * through configureStory, configurePractice, a hit from an unowned player, or by picking the
 * nearest visible player within 14 blocks, and binding fixes its home point. Each server tick,
 * customServerAiStep checks that the owner and the mob are both still within 48 blocks of home,
 * then hands control to the subclass's encounterStep. That step uses enter, advance and anchors to
 * publish its action, tick count and two anchor points through synced data. Leaving the arena
 * pauses the fight and can discard the mob, and a story kill by the owner is credited once.
 */
package org.welvenia.welvenia;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public abstract class WelveniaObservatoryMob extends Monster {
	private static EntityDataAccessor<Integer> number(){
		return SynchedEntityData.defineId(WelveniaObservatoryMob.class,EntityDataSerializers.INT);
	}
	private static EntityDataAccessor<Vector3fc> vector(){
		return SynchedEntityData.defineId(WelveniaObservatoryMob.class,EntityDataSerializers.VECTOR3);
	}
	/**
	 * ACTION 0 is the idle state, TIME counts ticks since the last enter, and SERIAL changes on
	 * every enter, so a restarted action can be told apart from a running one even when the action
	 * number is the same.
	 */
	private static final EntityDataAccessor<Integer> ACTION=number();
	private static final EntityDataAccessor<Integer> TIME=number();
	private static final EntityDataAccessor<Integer> SERIAL=number();
	private static final EntityDataAccessor<BlockPos> BASE=SynchedEntityData.defineId(WelveniaObservatoryMob.class,EntityDataSerializers.BLOCK_POS);
	private static final EntityDataAccessor<Vector3fc> A=vector();
	private static final EntityDataAccessor<Vector3fc> B=vector();
	/**
	 * owner is saved with the entity, while session holds the live player object and is cleared on
	 * load.
	 */
	private UUID owner;
	private boolean story;
	private boolean credited;
	private ServerPlayer session;
	/**
	 * Counts consecutive ticks the owner has been missing or outside the arena, and is reset to 0
	 * on any tick the encounter is valid.
	 */
	private int away;
	protected Vec3 home;
	protected int cooldown=20;
	/**
	 * Persistent, no loot pickup and zero XP, so the mob never despawns on its own or grows its
	 * inventory.
	 */
	protected WelveniaObservatoryMob(EntityType<? extends Monster> type,Level level){super(type,level);setPersistenceRequired();setCanPickUpLoot(false);xpReward=0;}
	/**
	 * No goals at all, so every behaviour comes from encounterStep.
	 */
	@Override protected void registerGoals(){}
	@Override protected void defineSynchedData(SynchedEntityData.Builder builder){super.defineSynchedData(builder);builder.define(ACTION,0);builder.define(TIME,0);builder.define(SERIAL,0);builder.define(BASE,BlockPos.ZERO);builder.define(A,new Vector3f());builder.define(B,new Vector3f());}
	public int action(){return entityData.get(ACTION);}
	public int actionTick(){return entityData.get(TIME);}
	public int castSerial(){return entityData.get(SERIAL);}
	/**
	 * Rebuilds the world position from the block base plus the float offset, e.g. BASE
	 * (1000000,64,-21) with A (0.3,0.5,0.3) gives (1000000.3,64.5,-20.7).
	 */
	public Vec3 anchorA(){return Vec3.atLowerCornerOf(entityData.get(BASE)).add(new Vec3(entityData.get(A)));}
	public Vec3 anchorB(){return Vec3.atLowerCornerOf(entityData.get(BASE)).add(new Vec3(entityData.get(B)));}
	// Anchors are synced as a block position plus float offsets to keep precision
	protected final void anchors(Vec3 curve,Vec3 shockwave){BlockPos base=BlockPos.containing(curve);entityData.set(BASE,base);entityData.set(A,curve.subtract(Vec3.atLowerCornerOf(base)).toVector3f());entityData.set(B,shockwave.subtract(Vec3.atLowerCornerOf(base)).toVector3f());}
	/**
	 * Stops horizontal motion but keeps vertical speed so gravity still applies; SERIAL wraps from
	 * Integer.MAX_VALUE to 1, so after the first cast it does not return to its initial 0.
	 */
	protected final void enter(int action){getNavigation().stop();setDeltaMovement(0,getDeltaMovement().y,0);entityData.set(ACTION,action);entityData.set(TIME,0);entityData.set(SERIAL,castSerial()==Integer.MAX_VALUE?1:castSerial()+1);}
	/**
	 * The first call after enter returns 1.
	 */
	protected final int advance(){int age=actionTick()+1;entityData.set(TIME,age);return age;}
	public final UUID encounterOwner(){return owner;}public final boolean isStoryActor(){return story;}
	public final void configureStory(ServerPlayer player){bind(player,true);}public final void configurePractice(ServerPlayer player){bind(player,false);}
	/**
	 * Binding is one-time: a mob that already has an owner ignores later calls, as does a call on
	 * the client or with a dead, spectating or other-dimension player.
	 */
	private void bind(ServerPlayer player,boolean story){
		if(owner!=null||level().isClientSide()||player.level()!=level()||player.isSpectator()||!player.isAlive())return;
		owner=player.getUUID();session=player;this.story=story;home=position();anchors(home,home);cooldown=15;
	}
	@Override public void checkDespawn(){}@Override public boolean canUsePortal(boolean active){return false;}@Override public boolean removeWhenFarAway(double distance){return false;}
	@Override public boolean isPushable(){return false;}@Override protected boolean shouldDropLoot(ServerLevel level){return false;}@Override public boolean shouldDropExperience(){return false;}
	/**
	 * Only the owner is kept from sleeping, and only while an action other than 0 is running.
	 */
	@Override public boolean isPreventingPlayerRest(ServerLevel level,Player player){return action()!=0&&player.getUUID().equals(owner);}
	protected void lostTarget(){}protected abstract void encounterStep(ServerLevel level,ServerPlayer player);protected float shellFactor(){return 1f;}
	/**
	 * Yaw follows the Minecraft convention, e.g. (0,0,1) gives 0° and (-1,0,0) gives 90°;
	 * near-zero vectors are ignored so the mob does not snap to an arbitrary angle.
	 */
	protected final void face(Vec3 horizontal){if(horizontal.horizontalDistanceSqr()<1e-5)return;float yaw=(float)Math.toDegrees(Math.atan2(-horizontal.x,horizontal.z));setYRot(yaw);yBodyRot=yaw;yHeadRot=yaw;}
	protected final void sound(ServerLevel level,SoundEvent event,float volume,float pitch){level.playSound(null,blockPosition(),event,SoundSource.HOSTILE,volume,pitch);}
	/**
	 * True only when the ray from from to to hits no block collision shape; fluids do not block
	 * it.
	 */
	protected final boolean clear(ServerLevel level,Vec3 from,Vec3 to){return level.clip(new ClipContext(from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,this)).getType()==HitResult.Type.MISS;}
	// Closest point on segment a-b to point, measured in the horizontal plane
	static Vec3 closestXZ(Vec3 a,Vec3 b,Vec3 point){double dx=b.x-a.x,dz=b.z-a.z,len=dx*dx+dz*dz;return a.lerp(b,len<1e-8?0:Math.clamp(((point.x-a.x)*dx+(point.z-a.z)*dz)/len,0,1));}
	protected static double flatDistance(Vec3 a,Vec3 b){return Math.hypot(a.x-b.x,a.z-b.z);}
	/**
	 * Both the player and the mob must stay within 48 blocks of home, and a mob that was never
	 * bound (home null) never counts as in an encounter.
	 */
	private boolean inEncounter(ServerPlayer player){return player.isAlive()&&!player.isRemoved()&&!player.isSpectator()&&player.level()==level()&&home!=null&&player.position().distanceToSqr(home)<=48*48&&position().distanceToSqr(home)<=48*48;}
	/**
	 * A story mob without an owner is discarded instead of picking a new player; a practice mob
	 * binds to the closest living, non-spectating player it can see within 14 blocks.
	 */
	@Override protected void customServerAiStep(ServerLevel level){super.customServerAiStep(level);if(!isAlive())return;if(owner==null){if(story){discard();return;}ServerPlayer nearest=null;double nearestSq=14*14;for(ServerPlayer player:level.players()){double distance=distanceToSqr(player);if(player.isAlive()&&!player.isSpectator()&&distance<nearestSq&&hasLineOfSight(player)){nearest=player;nearestSq=distance;}}if(nearest==null)return;configurePractice(nearest);}
	// Losing the owner resets the action to 0 at once, but discards only after more than 60 such
	// ticks, or immediately once the bound session player is dead, removed or in another level.
	if(!(level.getPlayerByUUID(owner) instanceof ServerPlayer player)||!inEncounter(player)||session!=null&&session!=player){getNavigation().stop();setTarget(null);setAggressive(false);lostTarget();if(action()!=0)enter(0);if(++away>60||session!=null&&(!session.isAlive()||session.isRemoved()||session.level()!=level))discard();return;}
	// The mob is flagged aggressive only while an action is running.
	away=0;session=player;setTarget(player);setAggressive(action()!=0);encounterStep(level,player);}
	/**
	 * Counts damage from the owner, from an ownable entity whose root owner is the owner, or from
	 * a necromancer soldier whose recorded owner string matches the owner UUID.
	 */
	protected boolean ownedDamage(Entity source){return source!=null&&owner!=null&&(owner.equals(source.getUUID())||
		source instanceof OwnableEntity ownable&&ownable.getRootOwner()!=null&&owner.equals(ownable.getRootOwner().getUUID())||
		WelveniaSkills.isNecromancerSoldier(source)&&owner.toString().equals(WelveniaSkills.necromancerSoldierOwner(source)));}
	/**
	 * Any other source, including damage with no entity such as falls, is rejected with false.
	 * Accepted damage is scaled by shellFactor.
	 */
	@Override public boolean hurtServer(ServerLevel level,DamageSource source,float amount){if(owner==null&&source.getEntity() instanceof ServerPlayer player)configurePractice(player);if(owner==null||!ownedDamage(source.getEntity())||!(level.getPlayerByUUID(owner) instanceof ServerPlayer player)||!inEncounter(player))return false;return super.hurtServer(level,source,amount*shellFactor());}
	/**
	 * The early return and the re-check of dead keep the hooks from running twice. credited is
	 * saved, so a story kill triggers WelveniaObservatoryStory.defeated at most once.
	 */
	@Override public void die(DamageSource source){if(dead||isRemoved())return;super.die(source);if(!dead)return;lostTarget();if(story&&!credited&&owner!=null&&level() instanceof ServerLevel level&&level.getPlayerByUUID(owner) instanceof ServerPlayer player&&inEncounter(player)&&ownedDamage(source.getEntity())){credited=true;WelveniaObservatoryStory.defeated(player,this);}}
	/**
	 * Calls lostTarget before removal so subclasses can clean up on any removal reason.
	 */
	@Override public void remove(Entity.RemovalReason reason){lostTarget();super.remove(reason);}
	protected static void savePos(ValueOutput output,String prefix,Vec3 pos){output.putDouble(prefix+"X",pos.x);output.putDouble(prefix+"Y",pos.y);output.putDouble(prefix+"Z",pos.z);}
	/**
	 * Missing keys fall back per axis, and a result whose squared length is NaN or infinite is
	 * replaced by the whole fallback.
	 */
	protected static Vec3 loadPos(ValueInput input,String prefix,Vec3 fallback){Vec3 result=new Vec3(input.getDoubleOr(prefix+"X",fallback.x),input.getDoubleOr(prefix+"Y",fallback.y),input.getDoubleOr(prefix+"Z",fallback.z));return Double.isFinite(result.lengthSqr())?result:fallback;}
	@Override protected void addAdditionalSaveData(ValueOutput output){super.addAdditionalSaveData(output);output.putBoolean("FbObsStory",story);output.putBoolean("FbObsCredited",credited);if(owner!=null)output.putString("FbObsOwner",owner.toString());if(home!=null)savePos(output,"FbObsHome",home);}
	/**
	 * An owner string that fails to parse leaves the mob unowned. Loading also resets the action
	 * through enter(0), which bumps SERIAL, and re-anchors both points at the current position.
	 */
	@Override protected void readAdditionalSaveData(ValueInput input){super.readAdditionalSaveData(input);story=input.getBooleanOr("FbObsStory",false);credited=input.getBooleanOr("FbObsCredited",false);try{owner=UUID.fromString(input.getStringOr("FbObsOwner",""));}catch(IllegalArgumentException exception){owner=null;}home=loadPos(input,"FbObsHome",position());session=null;away=0;enter(0);anchors(position(),position());cooldown=24;}
}
