/*
 * Pure geometry for soul particle figures. For a style, tick, point index and seed, point returns
 * a local offset, velocity, colour and a flame flag, and count says how many indices make one
 * frame. WelveniaSoulVfx calls point for i from 0 to count-1 and then rotates each result by the
 * entity's yaw. The styles differ only in the formula inside point's switch.
 */
package org.welvenia.welvenia;

final class WelveniaSoulShape {
    enum Style { SHARD, CHAIN, SPIRIT, HUMANOID, BEAST, CREEPER, GREATER, REAPER, HARVEST }

    record Point(double x, double y, double z, double vx, double vy, double vz, int color, boolean flame) {}

    /**
     * Besides the per-frame size, this is the divisor for the index angle in point, so points
     * spread evenly around a full turn.
     */
    static int count(Style style) {
        return switch (style) {
            case SHARD -> 5;
            case HUMANOID -> 12;
            case BEAST -> 12;
            case GREATER -> 20;
            case CHAIN -> 12;
            case SPIRIT -> 16;
            case CREEPER -> 10;
            case REAPER -> 14;
            case HARVEST -> 48;
        };
    }

    static Point point(Style style, int tick, int i, int seed) {
        // The seed gives each entity its own phase. The caller passes entity id modulo 31, so seed
        // 2 shifts time by 0.74.
        double time = tick * 0.08D + seed * 0.37D;
        // For example, HUMANOID has 12 points, so i=3 gives π/2.
        double angle = Math.PI * 2.0D * i / count(style);
        double bob = Math.sin(time) * 0.045D;
        int dark = 0xA78DEB, light = 0x8BE8EF, pale = 0xD9C383;
        return switch (style) {
            case SHARD -> { double r = 0.10D + 0.025D * Math.sin(time * 2.0D), a = time*1.8D+angle; yield new Point(Math.cos(a)*r, i*0.045D+bob, Math.sin(a)*r, -Math.cos(a)*0.008D, 0.014D, -Math.sin(a)*0.008D, dark, i == 0); }
            // Two strands of six points each, at heights 0 to 1.8 in steps of 0.36, with the
            // second strand half a turn apart. Each strand's bottom point is a flame.
            case CHAIN -> { double y=(i%6)/5.0D*1.8D; double a=time*0.55D+y*3.4D+(i<6?0:Math.PI); yield new Point(Math.cos(a)*0.10D, y, Math.sin(a)*0.10D, 0,0.004D,0, dark, i%6==0); }
            // Height is 1.25, 1.1 or 0.72 depending on style. Radius peaks at mid-height (0.29).
            // Indices 0 and 1 are a fixed pale pair at 0.88 of the height, and the last index is a
            // flame.
            case SPIRIT, HUMANOID, GREATER -> { int n=count(style); double h=style==Style.SPIRIT?1.25D:style==Style.GREATER?1.1D:0.72D; double y=i/(double)(n-1)*h; double r=0.05D+0.24D*Math.sin(y/h*Math.PI); double a=time+angle*2.0D; double x=i<2?(i==0?-0.075D:0.075D):Math.cos(a)*r; y=i<2?h*0.88D:y; double z=i<2?-0.13D:Math.sin(a)*r*0.65D; yield new Point(x,y+bob,z,-x*0.014D,0.01D,-z*0.014D, i<2?pale:style==Style.GREATER?pale:light,i==n-1); }
            case BEAST -> { double x=Math.cos(angle)*0.40D, z=Math.sin(angle)*0.20D, y=i<2?0.36D:0.13D+Math.abs(Math.sin(angle))*0.12D; yield new Point(x,y+bob,z,-x*0.01D,0.01D,-z*0.01D,light,i==0); }
            case CREEPER -> { double y=i<4?0.43D:i<8?0.20D:0.04D; double x=i%2==0?-0.13D:0.13D; double z=i%4<2?-0.12D:0.12D; yield new Point(x,y+bob,z,Math.sin(time)*0.003D,0.009D,0, 0x9ADBC6,i==0); }
            // An arc of radius 1.45 that sweeps 1.4 radians over each 20-tick cycle, with every
            // fifth point a flame.
            case REAPER -> { double a=-1.35D+i*0.2D+((tick%20)/20.0D)*1.4D; yield new Point(Math.sin(a)*1.45D,0.55D+Math.cos(a)*0.5D,-Math.cos(a)*1.45D,Math.cos(a)*0.025D,0.004D,Math.sin(a)*0.025D,pale,i%5==0); }
            // Indices 0-31 form a slow ring of radius 7. Indices 32-47 form a faster,
            // counter-turning ring of radius 2.35, where every fourth point is a flame.
            case HARVEST -> { boolean inner=i<32; int ring=inner?32:16; double a=Math.PI*2.0D*(i%ring)/ring+time*(inner?0.24D:-0.42D); double r=inner?7.0D:2.35D; yield new Point(Math.cos(a)*r,0.08D+bob*0.2D,Math.sin(a)*r,-Math.cos(a)*0.012D,0.005D,-Math.sin(a)*0.012D,inner?pale:dark,!inner&&i%4==0); }
        };
    }

    private WelveniaSoulShape() {}
}
