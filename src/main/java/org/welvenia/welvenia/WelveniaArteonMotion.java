/*
 * Produces per-tick pose vectors for the Arteon boss, each a float array of CHANNELS slots indexed
 * by the constants below. Poses come either from eased keyframe tables or from closed-form curves.
 * sample turns an action and elapsed tick into a pose, and death supplies the collapse pose.
 * Playback tracks which action runs, how long it has run, and a serial that changes on every
 * restart.
 */
package org.welvenia.welvenia;

/**
 * CHANNELS is the length of every pose array, so every channel index used in the tables must stay
 * below it.
 */
public final class WelveniaArteonMotion{public static final int IDLE=0,WALK=7,HURT=8,DEFEAT=9,INTRO=10,PHASE2=11,DEFEAT_STORY=13,CHANNELS=35;
public static final int ROOT_Y=0,ROOT_Z=1,TORSO_X=2,TORSO_Y=3,TORSO_Z=4,HEAD_X=5,HEAD_Y=6,HEAD_Z=7,LA_X=9,LA_Y=10,LA_Z=11,LF_X=12,RA_X=13,RA_Y=14,RA_Z=15,RF_X=16,LL_X=17,LS_X=18,RL_X=19,RS_X=20,CAPE=22,CHAIN=23,HALO=24,EYES=25,WING=26,FEATHER=27,SHIELD=28,SWORD=29,OPEN=30,DROP=31,BREAK=32,GLOW=33,SHIELD_PITCH=34;
private record Key(float time,float[]pose){}
/**
 * Clamps to 0..1, treating non-finite input as 0, then applies smoothstep: 0.25 becomes 0.0625*2.5
 * = 0.15625 and 0.5 stays 0.5.
 */
public static float ease(float value){float v=Math.max(0,Math.min(1,Float.isFinite(value)?value:0));return v*v*(3-2*v);}
// values are pairs of channel index and channel value
private static float[]pose(double...values){var out=new float[CHANNELS];for(int i=0;i<values.length;i+=2)out[(int)values[i]]=(float)values[i+1];return out;}
private static Key key(double time,double...values){return new Key((float)time,pose(values));}
/**
 * Length of each action in ticks. The unit argument is ignored, and unknown actions get 0, which
 * sample guards with Math.max(1, ...).
 */
public static int duration(int unit,int action){return switch(action){case 1->86;case 2->100;case 3->106;case 4->100;case 5->124;case 6->120;case 7->64;case 8->28;case 9->140;case 10->240;case 11->160;case 13->640;default->0;};}
/**
 * The impact key sits at the fraction of the duration given by WelveniaArteonCombat.release, so
 * the strike pose lines up with that tick. sample expects key times to ascend within each table.
 */
private static Key[]keys(int action){float impact=(float)WelveniaArteonCombat.release(0,action)/Math.max(1,duration(0,action));return switch(action){
case 1->new Key[]{key(0),key(.16,3,-.23,13,-.36,14,-.40,15,-.82,16,-.32,9,-.40,12,-.60),key(.28,3,-.56,14,-.95,15,-1.12,6,.25,1,1.50),key(impact,3,.48,13,-.56,14,1.06,15,-.65,16,-.23,29,-.17,23,.20,22,.20),key(.62,3,.28,14,.74,13,-.42,1,-1.00),key(.84,13,-.12,5,.06),key(1)};
case 2->new Key[]{key(0),key(.16,9,-.55,10,-.38,12,-.92,28,-.15,3,.10,13,-.26),key(impact,9,-1.05,12,-.65,10,-.46,28,.24,13,-.58,16,-.38,1,1.10),key(.66,9,-1.04,12,-.62,10,-.42,28,.21,14,-.23),key(.77,9,-.30,16,-.24,2,.12,28,-.24,13,-.82,14,.74),key(.90,9,-.15,13,-.20),key(1)};
case 3->new Key[]{key(0),key(.18,13,-.84,16,-.50,5,-.14,2,-.08),key(.34,13,-2.45,16,-.12,15,-.13,9,-.32,12,-.72,5,-.30,24,.60),key(impact,13,-2.62,16,-.08,5,-.19,2,-.08,33,1,22,.15),key(.62,13,-1.28,16,-.14,2,.16,1,-1.20),key(.85,13,-.32,5,.10),key(1)};
case 4->new Key[]{key(0),key(.16,0,1.70,2,.18,9,-.60,12,-.80,13,-.44,14,-.35),key(.30,2,.29,13,-1.05,16,-.27,9,-1.00,28,.10,17,-.28,18,.52),key(impact,2,.28,5,-.18,13,-1.35,12,-.68,9,-1.08,17,.42,19,-.42,22,.35,23,.27),key(.60,2,.22,17,-.45,19,.45,9,-.92,13,-1.23,26,.17),key(.76,0,1.20,2,.35,5,.28,13,-.30,9,-.55),key(.92,2,-.07),key(1)};
case 5->new Key[]{key(0),key(.15,0,-2.80,13,-1.80,15,-.33,9,-.57,26,-.36,27,-.11,30,1),key(.30,0,-5.80,13,-2.45,14,-.75,16,-.08,26,-.70,27,-.18,30,1,22,-.16),key(impact,0,-5.20,3,.55,13,-.78,14,.98,15,-.75,16,-.20,26,.55,27,.18,30,1,33,1),key(.56,0,-3.90,3,-.40,13,-1.84,14,-.76,26,-.46,30,1),key(.66,0,-4.80,3,.30,13,-.71,14,.81,26,.51,30,1),key(.75,0,-3.00,3,-.25,13,-1.86,26,-.44,30,1),key(.83,3,.25,13,-.70,14,.88,26,.48,30,1),key(.95,30,1,26,.08),key(1)};
case 6->new Key[]{key(0),key(.15,9,-.80,12,-.62,13,-.51,16,-.50,5,-.10,30,1),key(.33,9,-2,12,-.12,11,-.35,13,-1.56,15,.45,0,-2.30,26,-.42,30,1),key(impact,9,-.85,12,-.40,11,-.82,13,-.95,15,.65,0,-1.20,26,.45,30,1,24,1.20,33,1,22,.30),key(.72,9,-.72,11,-.57,13,-.73,26,.15,30,1),key(.90,30,1),key(1)};
case 10->new Key[]{key(0,0,9,2,.18,5,.58,17,-1,18,1.5,19,-.38,20,.55,13,-.42,16,-.48,25,1),key(.16,0,9,2,.12,5,.27,17,-1,18,1.5,19,-.38,20,.55,13,-.42,16,-.48,25,.15),key(.39,0,4,2,-.08,6,-.14,17,-.48,18,.75,13,-.60,12,-.52),key(.60,5,.05,13,-.34,16,-.60,9,-.32),key(.81,13,-.75,14,.10,16,-.16,6,.08,9,-.37,22,.10),key(1)};
case 11->new Key[]{key(0,0,4.8,2,.32,5,.54,17,-.65,18,.92,25,.70),key(.22,0,2.4,13,-.52,16,-.20,2,.17,5,.20,17,-.32,18,.55,33,.25),key(.39,0,.50,5,-.20,13,-.70,9,-.70,11,-.28,15,.28,30,.08,26,-.75,33,.65),key(.64,0,-2.8,5,-.30,2,-.07,13,-.82,9,-.82,11,-.60,15,.60,30,1,26,.46,27,.14,22,.30,33,1),key(.85,0,-.60,30,1,26,.05,24,.70),key(1,30,1)};
default->new Key[]{key(0),key(1)};};}
/**
 * Progress p is tick over duration, clamped to 0..1, with a non-finite tick treated as 0.
 */
public static float[]sample(int unit,int action,float tick,int animationDuration){float p=Math.max(0,Math.min(1,Float.isFinite(tick)?tick/Math.max(1,animationDuration):0));
if(action==IDLE)return pose();
// One sine cycle per walk, with legs and arms swinging in opposite phase; ROOT_Y uses the absolute
// sine, so it dips twice per cycle.
if(action==WALK){double s=Math.sin(p*Math.PI*2);return pose(17,.27*s,19,-.27*s,9,-.13*s,13,.13*s,22,.10,0,-Math.abs(s)*.60);}
// Half a sine, so the flinch peaks at mid-duration and is back to 0 at the end.
if(action==HURT){double s=Math.sin(p*Math.PI);return pose(2,-.15*s,5,-.18*s,1,1.40*s,23,.18*s);}
if(action==DEFEAT)return death(unit,ease(p));
// Driven by raw ticks rather than p. The body settles over ticks 0 to 70, BREAK ramps over 20 to
// 60 and DROP over 175 to 225. EYES holds at .22 until tick 550, then ramps over 70 ticks, and the
// head sway begins after tick 80.
if(action==DEFEAT_STORY){float[]out=death(unit,ease(tick/70f));out[DROP]=ease((tick-175)/50f);out[BREAK]=ease((tick-20)/40f);out[EYES]=tick<550?.22f:ease((tick-550)/70f);out[HEAD_X]+=.16f*(float)Math.sin(Math.max(0,tick-80)*.013);return out;}
// blend between the two keyframes surrounding the current progress
var ks=keys(action);for(int i=1;i<ks.length;++i)if(p<=ks[i].time){Key a=ks[i-1],b=ks[i];float local=ease((p-a.time)/Math.max(.0001f,b.time-a.time));float[]out=pose();for(int c=0;c<out.length;++c)out[c]=a.pose[c]+(b.pose[c]-a.pose[c])*local;if(action==2||action==4)out[SHIELD_PITCH]=-(out[LA_X]+out[LF_X]);return out;}
return ks[ks.length-1].pose.clone();}
/**
 * Every channel of the fixed pose is scaled by ease(p), so ROOT_Y's 8 becomes 4 at p = 0.5.
 */
public static float[]death(int unit,float p){var out=pose(0,8,2,.22,5,.43,9,.27,13,-.43,12,-.60,16,-.32,17,-.96,18,1.5,19,-.33,20,.48,25,.92,26,-.55,27,-.14,22,.10,32,1);float e=ease(p);for(int i=0;i<out.length;++i)out[i]*=e;return out;}
/**
 * play keeps only ids 0 to 9 and sends anything else to IDLE. It bumps serial, wrapping from
 * Integer.MAX_VALUE to 1, so a restart of the same action is still visible. tick ends an action
 * once elapsed reaches its duration; in demo mode it steps through actions 1 to 9 instead, then
 * stops.
 */
public static final class Playback{private int action,elapsed,serial,index;private boolean demo;public Playback(int unit){}public int action(){return action;}public int elapsed(){return elapsed;}public int serial(){return serial;}public boolean demoActive(){return demo;}public void play(int next){demo=false;action=next>=0&&next<=9?next:IDLE;elapsed=0;serial=serial==Integer.MAX_VALUE?1:serial+1;}public void demo(){play(1);demo=true;index=1;}public void stop(){play(IDLE);}public void tick(){if(action==IDLE)return;++elapsed;if(elapsed>=duration(0,action)){if(demo&&index<DEFEAT){action=++index;elapsed=0;serial++;}else stop();}}}
private WelveniaArteonMotion(){}}
