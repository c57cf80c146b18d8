/*
 * Runs the Soul Reaper job's timed area skills on the server, keeping each player's active casts
 * in a shared map keyed by the player object. cast() validates the player, ends any running cast
 * of the same kind, records the new one and announces it through WelveniaReaperNetwork.begin.
 * tick(), driven once per game tick per player, measures elapsed ticks from each cast's start,
 * tests enemies against the skill's shape and lands hits through hit(). A mark cast raises damage
 * on its target, and finish() or clear() end casts and cancel their client effects, with the event
 * handlers below calling clear() on login, logout, dimension change, death and server stop.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaReaperCombat {
    /**
     * Kinds 1 to 5 select a skill, and the remaining values are tick offsets from cast start, so
     * BURST_HIT and CRESCENT_END both mean tick 18 for different skills.
     */
    public static final int CRESCENT = 1, BURST = 2, MARK = 3, PROCESSION = 4, HARVEST = 5, CRESCENT_RELEASE = 6, CRESCENT_END = 18, BURST_HIT = 18, MARK_HIT = 8, HARVEST_HIT = 32;
    public static final double CRESCENT_RANGE = 5.2, CRESCENT_DOT = .35, CRESCENT_HALF_THICKNESS = .35, PROCESSION_LENGTH = 9.0, LANE_SPACING = .8, LANE_HALF_WIDTH = .7, HARVEST_RADIUS = 7.0;
    public static final int PROCESSION_RELEASE = 8, PROCESSION_TRAVEL = 18, PROCESSION_STAGGER = 2, PROCESSION_LANES = 5;
    public static final float MARK_MULTIPLIER = 1.15f;
    /**
     * Keyed by object identity, and finish() removes a player's entry once their list empties, so
     * the map holds only players with live casts.
     */
    private static final Map<ServerPlayer, List<Cast>> CASTS = new IdentityHashMap<>();
    private WelveniaReaperCombat() {}
    /**
     * Captures origin, flattened facing and start tick once, so the shape stays anchored where the
     * cast began even if the player moves; hits lets each enemy be damaged at most once per cast.
     */
    private static final class Cast { final UUID id = UUID.randomUUID(); final ServerLevel level; final int kind, power; final long started; final Vec3 origin, forward; final UUID target; final Set<UUID> hits = new HashSet<>(); int refunds; boolean generated; Cast(ServerPlayer p,int k,int pow,LivingEntity t){level=p.level();kind=k;power=Math.clamp(pow,0,15);started=level.getGameTime();origin=p.position();forward=horizontal(p.getLookAngle());target=t==null?null:t.getUUID();}}
    /**
     * Unknown kinds return 0, which cast() treats as a rejection.
     */
    public static int duration(int k){return switch(k){case CRESCENT -> 28;case BURST -> BURST_HIT+22;case MARK -> 180;case PROCESSION -> 48;case HARVEST -> HARVEST_HIT+32;default -> 0;};}
    /**
     * Power is clamped to 1..5 here, so power 0 gives 3.95 and power 5 or more gives 5.75.
     */
    public static double burstRadius(int power){return 3.5+Math.clamp(power,1,5)*.45;}
    /**
     * Grows linearly from 0.8 at tick 6 to 5.2 at tick 18; at tick 12 progress is 0.5, so the
     * radius is 3.0.
     */
    public static double crescentRadius(float elapsed){float p=Math.clamp((elapsed-CRESCENT_RELEASE)/(float)(CRESCENT_END-CRESCENT_RELEASE),0,1);return .8+p*(CRESCENT_RANGE-.8);}
    /**
     * Each lane starts two ticks after the previous one and covers 9 blocks in 18 ticks; lane 4 at
     * tick 26 has a lane time of 10, so it has travelled 5.0.
     */
    public static double processionDistance(float elapsed,int lane){float lt=elapsed-PROCESSION_RELEASE-lane*PROCESSION_STAGGER;return PROCESSION_LENGTH*Math.clamp(lt/PROCESSION_TRAVEL,0,1);}
    /**
     * A straight up or down look has no horizontal part, so +Z is returned instead of normalizing
     * a zero vector.
     */
    public static Vec3 horizontal(Vec3 v){Vec3 h=v.multiply(1,0,1);return h.lengthSqr()<1.0E-8?new Vec3(0,0,1):h.normalize();}
    /**
     * Tests the band swept between the radius at the previous and the current tick so that fast
     * growth cannot skip a target; the dot test keeps points within a forward cone whose cosine is
     * at least 0.35.
     */
    public static boolean insideCrescent(Vec3 point, Vec3 origin, Vec3 look, float tick0, float tick1){Vec3 d=point.subtract(origin).multiply(1,0,1);double dist=d.length();return Math.abs(point.y-origin.y)<=2.75&&dist<=CRESCENT_RANGE+.35&&dist>=Math.max(0,crescentRadius(tick0)-CRESCENT_HALF_THICKNESS)&&dist<=crescentRadius(tick1)+CRESCENT_HALF_THICKNESS&&(dist<1.0E-8||d.dot(horizontal(look))/dist>=CRESCENT_DOT);}
    /**
     * Lane centres sit at (lane-2)*0.8 sideways from the facing line, that is -1.6 to 1.6, and a
     * lane counts only during its own 18-tick travel window.
     */
    public static boolean insideProcession(Vec3 point, Vec3 origin, Vec3 look, float tick0, float tick1,int lane){if(tick1<PROCESSION_RELEASE+lane*PROCESSION_STAGGER||tick1>PROCESSION_RELEASE+lane*PROCESSION_STAGGER+PROCESSION_TRAVEL)return false;Vec3 f=horizontal(look),r=new Vec3(-f.z,0,f.x),d=point.subtract(origin);double along=d.dot(f),side=d.dot(r)-(lane-(PROCESSION_LANES-1)/2.0)*LANE_SPACING;return Math.abs(d.y)<=2.75&&Math.abs(side)<=LANE_HALF_WIDTH&&along>=Math.max(0,processionDistance(tick0,lane)-.4)&&along<=Math.min(PROCESSION_LENGTH,processionDistance(tick1,lane)+.4);}
    public static boolean canCast(ServerPlayer p){return p.isAlive()&&!p.isSpectator()&&Welvenia.getJob(p)==Welvenia.Job.SOUL_REAPER&&WelveniaChapters.unlocked(p);}
    public static boolean enemy(LivingEntity e){return e!=null&&e.isAlive()&&e instanceof Enemy&&!WelveniaSkills.isNecromancerSoldier(e);}
    public static boolean markTarget(ServerPlayer p,LivingEntity e){return enemy(e)&&e.level()==p.level()&&p.distanceToSqr(e)<=12*12&&p.hasLineOfSight(e);}
    /**
     * The second computeIfAbsent is needed because finish() deletes the list when it ends the
     * player's last cast.
     */
    static void cast(ServerPlayer p,int kind,int power,LivingEntity target){if(!canCast(p)||duration(kind)==0||kind==MARK&&!markTarget(p,target))return;CASTS.computeIfAbsent(p,ignored->new ArrayList<>());for(Cast old:new ArrayList<>(CASTS.get(p)))if(old.kind==kind)finish(p,old);CASTS.computeIfAbsent(p,ignored->new ArrayList<>());Cast c=new Cast(p,kind,power,target);CASTS.get(p).add(c);WelveniaReaperNetwork.begin(p,c.id,kind,c.started,c.origin,c.forward,c.power,target);p.swing(InteractionHand.MAIN_HAND);c.level.playSound(null,p.blockPosition(),SoundEvents.AMETHYST_BLOCK_CHIME,SoundSource.PLAYERS,.3f,kind==HARVEST?.55f:.95f);}
    /**
     * It iterates over a copy and rechecks contains() and canCast() because hits can finish or
     * clear casts part-way through. Casts are ended at 64 blocks from their origin, and marks end
     * once the target is over 32 blocks away. Harvest heals only if it damaged something, for
     * example 9 health at power 10.
     */
    static void tick(ServerPlayer p){List<Cast> casts=CASTS.get(p);if(casts==null)return;if(!canCast(p)){clear(p);return;}for(Cast c:new ArrayList<>(casts)){if(!canCast(p)){clear(p);return;}if(!casts.contains(c))continue;if(p.level()!=c.level||p.position().distanceToSqr(c.origin)>64*64){finish(p,c);continue;}int t=(int)(c.level.getGameTime()-c.started);if(t<0||t>=duration(c.kind)){finish(p,c);continue;}if(c.kind==MARK){if(!(c.level.getEntity(c.target) instanceof LivingEntity target)||!enemy(target)||p.distanceToSqr(target)>32*32){finish(p,c);continue;}if(t==MARK_HIT&&p.hasLineOfSight(target))hit(p,c,target,4.0f);continue;}boolean instant=c.kind==BURST&&t==BURST_HIT||c.kind==HARVEST&&t==HARVEST_HIT,pulse=c.kind==CRESCENT&&t>=CRESCENT_RELEASE&&t<=CRESCENT_END||c.kind==PROCESSION&&t>=PROCESSION_RELEASE&&t<=PROCESSION_RELEASE+PROCESSION_TRAVEL+PROCESSION_STAGGER*(PROCESSION_LANES-1);if(!instant&&!pulse)continue;if(instant||(c.kind==CRESCENT&&t==CRESCENT_RELEASE)||(c.kind==PROCESSION&&t==PROCESSION_RELEASE))c.level.playSound(null,c.origin.x,c.origin.y,c.origin.z,c.kind==BURST?SoundEvents.EVOKER_CAST_SPELL:SoundEvents.PLAYER_ATTACK_SWEEP,SoundSource.PLAYERS,c.kind==HARVEST?.85f:.55f,c.kind==HARVEST?.55f:.9f);double search=c.kind==HARVEST?HARVEST_RADIUS:c.kind==BURST?burstRadius(c.power):c.kind==PROCESSION?12.0:CRESCENT_RANGE+1;int healthHits=0;for(LivingEntity e:c.level.getEntitiesOfClass(LivingEntity.class,new AABB(c.origin,c.origin).inflate(search,3.5,search),WelveniaReaperCombat::enemy)){if(!canCast(p))break;if(c.hits.contains(e.getUUID())||!inside(c,e.position(),t)||!unobstructed(p,c,e))continue;if(hit(p,c,e,damage(c))){healthHits++;if(c.kind==PROCESSION&&e.isAlive())e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,60,2,false,true));}}if(c.kind==HARVEST&&healthHits>0)p.heal(Math.min(14.0f,2.0f+c.power*.7f));}if(!canCast(p))clear(p);}
    /**
     * Burst and harvest are vertical cylinders of height ±2.75, while crescent and procession
     * sweep from tick t-1 to t.
     */
    private static boolean inside(Cast c,Vec3 p,int t){if(c.kind==CRESCENT)return insideCrescent(p,c.origin,c.forward,t-1,t);if(c.kind==PROCESSION){for(int i=0;i<PROCESSION_LANES;i++)if(insideProcession(p,c.origin,c.forward,t-1,t,i))return true;return false;}double r=c.kind==HARVEST?HARVEST_RADIUS:burstRadius(c.power);return Math.abs(p.y-c.origin.y)<=2.75&&p.subtract(c.origin).horizontalDistanceSqr()<=r*r;}
    /**
     * Casts a ray from one block above the cast origin to the target's body, capped at one block
     * up; only block colliders stop it and fluids do not.
     */
    private static boolean unobstructed(ServerPlayer p,Cast c,LivingEntity e){Vec3 from=c.origin.add(0,1,0),to=e.position().add(0,Math.min(1,e.getBbHeight()*.5),0);return c.level.clip(new ClipContext(from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p)).getType()==HitResult.Type.MISS;}
    /**
     * Burst at power 5 deals 16, and harvest at power 10 deals 30.5.
     */
    private static float damage(Cast c){return switch(c.kind){case CRESCENT->10;case BURST->5+c.power*2.2f;case PROCESSION->13;case HARVEST->14+c.power*1.65f;default->4;};}
    /**
     * hits.add both records the enemy and rejects repeats. Souls are restored only on the first
     * applied hit of each cast, and one mark refunds a soul at most three times.
     */
    private static boolean hit(ServerPlayer p,Cast c,LivingEntity e,float amount){if(!enemy(e)||e.level()!=c.level||!c.hits.add(e.getUUID()))return false;Cast mark=c.kind==MARK?null:mark(p,e);if(mark!=null)amount*=MARK_MULTIPLIER;boolean applied=WelveniaSkills.reaperDamage(p,e,amount);if(applied&&!c.generated){c.generated=true;WelveniaSkills.reaperRestoreSouls(p,WelveniaReaperSouls.skillGain(c.kind));}if(applied&&mark!=null&&mark.refunds<3){mark.refunds++;WelveniaSkills.reaperRestoreSoul(p);}return applied;}
    /**
     * Applies the same 1.15 factor as hit() whenever the player has an active mark on this target.
     */
    static float markedDamage(ServerPlayer p,LivingEntity target,float amount){return mark(p,target)==null?amount:amount*MARK_MULTIPLIER;}
    /**
     * The mark must be in the same level as both the player and the target, and inside its
     * 180-tick window.
     */
    private static Cast mark(ServerPlayer p,LivingEntity target){List<Cast> casts=CASTS.get(p);if(casts==null)return null;for(Cast c:casts)if(c.kind==MARK&&c.level==p.level()&&c.level==target.level()&&c.target.equals(target.getUUID())&&c.level.getGameTime()>=c.started&&c.level.getGameTime()-c.started<duration(MARK))return c;return null;}
    /**
     * Ends the matching mark and reports whether one existed.
     */
    static boolean consumeMarkedKill(ServerPlayer p,LivingEntity target){Cast c=mark(p,target);if(c==null)return false;finish(p,c);return true;}
    private static void finish(ServerPlayer p,Cast c){List<Cast> casts=CASTS.get(p);if(casts!=null){casts.remove(c);if(casts.isEmpty())CASTS.remove(p);}WelveniaReaperNetwork.cancel(c.level,c.id);}
    /**
     * Also removes the two soul mark keys from the player's persistent data.
     */
    static void clear(ServerPlayer p){List<Cast> casts=CASTS.remove(p);if(casts!=null)for(Cast c:casts)WelveniaReaperNetwork.cancel(c.level,c.id);p.getPersistentData().remove("welvenia_soul_mark_target");p.getPersistentData().remove("welvenia_soul_mark_until");}
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event){if(event.getEntity() instanceof ServerPlayer p)clear(p);}
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){if(event.getEntity() instanceof ServerPlayer p)clear(p);}
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event){if(event.getEntity() instanceof ServerPlayer p)clear(p);}
    /**
     * Running at lowest priority lets other handlers cancel the death first, in which case the
     * casts are kept.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void death(LivingDeathEvent event){if(!event.isCanceled()&&event.getEntity() instanceof ServerPlayer p)clear(p);}
    /**
     * Copies the keys because clear() removes entries, and clears only players whose server is the
     * one stopping.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent event){for(ServerPlayer p:new ArrayList<>(CASTS.keySet()))if(p.level().getServer()==event.getServer())clear(p);}
}
