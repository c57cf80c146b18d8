/*
 * Turns the attack and story ticks synced from the server into smooth, per-frame elapsed times. A
 * Clock holds one Track per timeline, so it must be kept per entity. Each Track latches the base
 * tick when its state changes and then adds the client ticks since, limited to two ticks ahead and
 * clamped to the action's duration. The ease helpers shape these times into 0-to-1 weights.
 */
package org.welvenia.welvenia;

/** Client-side interpolation of synced attack and story ticks. */
public final class WelveniaNerakhAnimation {
    public record Frame(int phase,int action,float elapsed,int scene,float sceneElapsed,float age){}

    public static final class Clock {
        private final Track attack=new Track();
        private final Track story=new Track();

        public Frame sample(WelveniaNerakhEntity entity,float partial){
            // A NaN or infinite partial tick becomes 0.
            float subtick=Float.isFinite(partial)?Math.clamp(partial,0F,1F):0F;
            float actionTick=attack.sample(entity.action(),entity.actionTick(),entity.getMotionSerial(),entity.tickCount,subtick,WelveniaNerakhCombat.duration(entity.action()));
            float storyTick=story.sample(entity.getStoryScene(),entity.getStoryTick(),entity.getStorySerial(),entity.tickCount,subtick,WelveniaNerakhStory.duration(entity.getStoryScene()));
            return new Frame(entity.phase(),entity.action(),actionTick,entity.getStoryScene(),storyTick,entity.tickCount+subtick);
        }
    }

    private static final class Track {
        int kind=-1,serial=-1,baseTick=-1,receivedAt;

        float sample(int kind,int baseTick,int serial,int receivedAt,float partial,int duration){
            // Re-latches when the kind, serial or base tick changes, or when the client tick count
            // goes backwards.
            if(kind!=this.kind||serial!=this.serial||baseTick!=this.baseTick||receivedAt<this.receivedAt){
                this.kind=kind;
                this.serial=serial;
                this.baseTick=baseTick;
                this.receivedAt=receivedAt;
            }
            // Kind 0 means no action or scene, so time stays at 0.
            if(kind==0)return 0F;
            // Example: base 10 received at tick 100. At tick 101 with a partial of 0.5 this gives
            // 11.5, and from tick 102 onward it stops at 12 until the next update.
            float elapsed=Math.max(0,this.baseTick)+Math.clamp(receivedAt-this.receivedAt+partial,0F,2F);
            return Math.clamp(elapsed,0F,duration);
        }
    }

    /**
     * Smoothstep: 0.5 maps to 0.5, and 0.25 maps to about 0.156.
     */
    static float ease(float value){float t=Math.clamp(value,0F,1F);return t*t*(3F-2F*t);}
    /**
     * Maps the range from start to end onto an eased 0 to 1. The 0.001 floor avoids dividing by
     * zero when end is not after start.
     */
    static float rise(float value,float start,float end){return ease((value-start)/Math.max(.001F,end-start));}
    /**
     * Rises from start to peak, then falls back to 0 by end. At the peak the value is 1.
     */
    static float pulse(float value,float start,float peak,float end){return rise(value,start,peak)*(1F-rise(value,peak,end));}

    private WelveniaNerakhAnimation(){}
}
