/*
 * Pure, deterministic maths: the same style, tick, index and seed always give the same point. Each
 * point holds an offset from the visual's origin, a velocity and a flag that picks the flame
 * particle. count() sets how many indices one frame uses.
 */
package org.welvenia.welvenia;

/** Deterministic point data for necromancy particle visuals. */
final class WelveniaNecromancyShape {
    enum Style { SOUL, REMNANT, HAND, SCYTHE, RITUAL }
    record Point(double x,double y,double z,double vx,double vy,double vz,boolean flame){}

    static int count(Style style){return switch(style){case SOUL->5;case REMNANT->4;case HAND->8;case SCYTHE->10;case RITUAL->48;};}

    static Point point(Style style,int tick,int index,int phaseSeed){
        // The phase advances 0.095 radians per tick, plus 0.618 per unit of seed. The index
        // spreads points evenly around the circle; for example, the five SOUL points sit 72
        // degrees apart.
        double phase=tick*.095D+phaseSeed*.618D, angle=phase+index*Math.PI*2D/count(style);
        return switch(style){
            case SOUL->{double radius=.12D+.045D*Math.sin(phase*2D);yield new Point(Math.cos(angle)*radius,.08D+index*.055D+Math.sin(phase)*.05D,Math.sin(angle)*radius,Math.cos(angle)*.009D,.018D,Math.sin(angle)*.009D,index==0);}
            case REMNANT->{double radius=.28D;yield new Point(Math.cos(angle)*radius,.12D+index*.13D,Math.sin(angle)*radius,-Math.cos(angle)*.007D,.026D,-Math.sin(angle)*.007D,index==0);}
            // The hand rises and falls over a 36-tick cycle. The lift is 0 at tick 0 and peaks at
            // 1.3 at tick 18.
            case HAND->{double life=Math.sin(tick%36/36D*Math.PI)*1.3D,fan=angle+index*.3D,radius=.16D+index*.015D;yield new Point(Math.cos(fan)*radius,.1D+life+index*.07D,Math.sin(fan)*radius,-Math.cos(fan)*.012D,.025D,-Math.sin(fan)*.012D,index%4==0);}
            case SCYTHE->{double arc=-1.15D+index*.23D+(tick%16)*.1D,length=1.05D;yield new Point(Math.cos(arc)*length,.42D+Math.sin(arc)*.68D,Math.sin(arc)*length*.26D,-Math.sin(arc)*.035D,.012D,Math.cos(arc)*.009D,index%4==0);}
            // Indices 0 to 31 form an outer ring of radius 6.5 that turns with the phase. Indices
            // 32 to 47 form an inner ring of radius 2.05 that turns the opposite way and faster.
            // Only even inner points use flame.
            case RITUAL->{double radius=index<32?6.5D:2.05D,count=index<32?32:16,ringAngle=(index%count)*Math.PI*2D/count+(index<32?phase*.22D:-phase*.38D),yy=.08D+(index>=32?.03D:0D);yield new Point(Math.cos(ringAngle)*radius,yy,Math.sin(ringAngle)*radius,-Math.sin(ringAngle)*.014D,0.004D,Math.cos(ringAngle)*.014D,index>=32&&index%2==0);}
        };
    }

    private WelveniaNecromancyShape(){}
}
