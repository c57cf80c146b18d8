/*
 * Emits necromancy particles on the client for static visual entities whose item names a style.
 * Each visual fires on alternate ticks and rotates its shape points by its yaw. All visuals share
 * one budget of 160 particles per level per game tick, held in static fields.
 */
package org.welvenia.welvenia;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Bounded client-side particle output for necromancy visual entities. */
final class WelveniaNecromancyVfx {
    /**
     * These static fields reset when the level or the game tick changes, so the budget covers all
     * visuals in one tick.
     */
    private static net.minecraft.world.level.Level budgetLevel;
    private static long budgetTick=Long.MIN_VALUE;
    private static int emitted;

    static WelveniaNecromancyShape.Style style(ItemStack stack){
        if(stack.is(Welvenia.NECRO_SOUL_ORB_VISUAL.get())) return WelveniaNecromancyShape.Style.SOUL;
        if(stack.is(Welvenia.NECRO_BONE_PILE_VISUAL.get())) return WelveniaNecromancyShape.Style.REMNANT;
        if(stack.is(Welvenia.NECRO_GHOST_HAND_VISUAL.get())) return WelveniaNecromancyShape.Style.HAND;
        if(stack.is(Welvenia.NECRO_SCYTHE_VISUAL.get())) return WelveniaNecromancyShape.Style.SCYTHE;
        if(stack.is(Welvenia.NECRO_RITUAL_VISUAL.get())) return WelveniaNecromancyShape.Style.RITUAL;
        // Null means the item is not a necromancy visual, and tick() emits nothing.
        return null;
    }

    static void tick(WelveniaStaticVisualEntity visual){
        net.minecraft.world.level.Level level=visual.level();
        if(!level.isClientSide()||visual.isRemoved()) return;
        WelveniaNecromancyShape.Style style=style(visual.getItem());
        if(style==null) return;
        int age=visual.tickCount;
        // Emit on every other tick, staggered by entity id.
        if((age+visual.getId())%2!=0) return;
        long tick=level.getGameTime();
        // Particle budget shared by all visuals within one game tick.
        if(budgetLevel!=level||budgetTick!=tick){budgetLevel=level;budgetTick=tick;emitted=0;}
        // Converts the entity yaw into a rotation about the vertical axis, applied to both the
        // offsets and the velocities.
        double yaw=Math.toRadians(180.0F-visual.getYRot()),cos=Math.cos(yaw),sin=Math.sin(yaw);
        // Stops partway through a shape once the budget reaches 160. For example, three 48-point
        // rituals use 144 particles, a fourth gets 16, and any later visuals in that tick get
        // none.
        for(int i=0;i<WelveniaNecromancyShape.count(style)&&emitted<160;i++){
            // The id taken modulo 31 gives each visual its own phase offset, so identical visuals
            // do not pulse in step.
            WelveniaNecromancyShape.Point p=WelveniaNecromancyShape.point(style,age,i,visual.getId()%31);
            double x=p.x()*cos-p.z()*sin,z=p.x()*sin+p.z()*cos;
            level.addParticle(p.flame()?ParticleTypes.SOUL_FIRE_FLAME:style==WelveniaNecromancyShape.Style.RITUAL?ParticleTypes.REVERSE_PORTAL:ParticleTypes.SOUL,
                    visual.getX()+x,visual.getY()+p.y(),visual.getZ()+z,p.vx()*cos-p.vz()*sin,p.vy(),p.vx()*sin+p.vz()*cos);
            emitted++;
        }
    }

    private WelveniaNecromancyVfx(){}
}
