/*
 * Keeps the last rendered pose so that a change or restart of the action can crossfade from it.
 */
package org.welvenia.welvenia;

public final class WelveniaArteonMotionMemory{private int action=-1,serial=-1;private float age=-1,start,blendDuration;private float[]last,from;
/**
 * Memory resets if time runs backwards or jumps by more than 8 ticks; the blend lasts 5 ticks into
 * IDLE and 3 otherwise.
 */
void prepare(WelveniaArteonRenderState state){float now=Float.isFinite(state.ageInTicks)?state.ageInTicks:0;if(age<0||now<age||now-age>8){from=null;last=null;}if(action!=state.action||serial!=state.serial){from=last;start=now;blendDuration=state.action==WelveniaArteonMotion.IDLE?5:3;}state.blendFrom=from;state.blendWeight=from==null?1:WelveniaArteonMotion.ease((now-start)/blendDuration);state.memory=this;action=state.action;serial=state.serial;age=now;}
void remember(float[]pose){last=pose.clone();}}
