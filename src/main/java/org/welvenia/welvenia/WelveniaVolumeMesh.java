/*
 * Collects solid four-corner faces into a list capped at MAX_FACES, shading each face once as it
 * is added against a fixed light direction and baking alpha and shade into one packed ARGB colour.
 * The only entry point is face(): tube(), box() and oriented() build on it directly, while beam,
 * rod, crystal, sphere and ring reduce to a tube or an oriented voxel. faces() returns a snapshot
 * of the list, and submit() splits such a list by the glow flag and hands each group to the
 * collector, which writes four coloured vertices per face through write().
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Builds solid, flat-shaded quads from paths, boxes and oriented voxels. */
public final class WelveniaVolumeMesh {
    /** Maximum number of faces one mesh holds; further faces are dropped. */
    public static final int MAX_FACES = 1536;
    /**
     * Points are the corners in drawing order, outward winding already fixed by face(); color is
     * the final shaded ARGB value; glow picks the render type in submit().
     */
    public record Face(List<Vec3> points, int color, boolean glow) {}
    private final List<Face> faces = new ArrayList<>();
    /**
     * Unit light direction used for the one-time diffuse term; it never changes, so shading does
     * not follow the camera.
     */
    private static final Vec3 LIGHT = new Vec3(-.30, .75, -.55).normalize();

    private void face(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha, boolean glow, Vec3 outward) { face(a,b,c,d,color,alpha,glow,outward,false); }

    /**
     * Takes corners a, b, c, d and a rough outward hint; the normal comes from the a, b, c corner,
     * and nothing is added once the list is full or the face is almost invisible.
     */
    private void face(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha, boolean glow, Vec3 outward, boolean brightNeutral) {
        if (faces.size() >= MAX_FACES || alpha < .005F) return;
        Vec3 n = b.subtract(a).cross(c.subtract(a)).normalize();
        // Swapping b and d reverses the drawing order to a, d, c, b, so the stored winding and
        // normal always point to the outward side.
        if (n.dot(outward) < 0) { Vec3 t = b; b = d; d = t; n = n.scale(-1); }
        // Shading against a fixed light direction; bright and glowing faces use a narrower range.
        double diffuse = brightNeutral ? .88 + .12 * Math.max(0, n.dot(LIGHT)) : (glow ? .85 + .15 * Math.max(0, n.dot(LIGHT)) : .4 + .6 * Math.max(0, n.dot(LIGHT)));
        // Alpha below 1 is kept and above 1 is capped at 255; each channel is multiplied by at
        // most 1, so it cannot spill into the next byte. For example, colour 0xFF8040 at diffuse
        // 0.5 gives channels 0x7F, 0x40, 0x20, and any alpha bits in color are ignored.
        int shaded = ((int)(Mth.clamp(alpha,0,1) * 255) << 24)
                | ((int)(((color >> 16) & 255) * diffuse) << 16)
                | ((int)(((color >> 8) & 255) * diffuse) << 8)
                | (int)((color & 255) * diffuse);
        faces.add(new Face(List.of(a,b,c,d), shaded, glow));
    }

    /** A tube along a path with per-point radii; the ends are capped unless the path is a closed loop. */
    public void tube(List<Vec3> path, double[] radii, int sides, int color, float alpha, boolean glow) {
        // radii needs one entry per path point; a single point cannot form a segment.
        if (path.size() < 2) return;
        // A path of more than three points whose ends coincide to within 1e-4 counts as a loop,
        // which gets no caps and a seamless tangent at the joint.
        boolean closed = path.size() > 3 && path.getFirst().distanceToSqr(path.getLast()) < 1.0E-8;
        Vec3[][] ring = new Vec3[path.size()][sides];
        for (int i=0;i<path.size();i++) {
            // On a loop, both end points take their neighbours across the seam, the second and
            // second-to-last points, so the rings at the joint line up; elsewhere the tangent is a
            // central difference, one-sided at open ends.
            int prev = closed && (i == 0 || i == path.size()-1) ? path.size()-2 : Math.max(0,i-1);
            int next = closed && (i == 0 || i == path.size()-1) ? 1 : Math.min(path.size()-1,i+1);
            Vec3 t = path.get(next).subtract(path.get(prev)).normalize();
            // When both neighbours coincide the tangent has no length, so world up is used
            // instead.
            if (t.lengthSqr() < .001) t = new Vec3(0,1,0);
            Vec3 tempUp = t.cross(new Vec3(0,1,0));
            // The ring frame is perpendicular to the tangent and world up; a nearly vertical
            // tangent makes that cross product vanish, so world x is used.
            Vec3 a = tempUp.lengthSqr() < .01 ? new Vec3(1,0,0) : tempUp.normalize();
            Vec3 b = t.cross(a).normalize();
            for (int s=0;s<sides;s++) {
                double angle = Math.PI*2*s/sides;
                // Each ring point sits at that point's own radius, so tapering comes only from
                // radii.
                ring[i][s] = path.get(i).add(a.scale(Math.cos(angle)*radii[i])).add(b.scale(Math.sin(angle)*radii[i]));
            }
        }
        // One quad per side between each pair of neighbouring rings; the outward hint runs from
        // the segment midpoint to the quad centre.
        for (int i=0;i<path.size()-1;i++) for (int s=0;s<sides;s++) {
            int ns=(s+1)%sides;
            Vec3 a=ring[i][s],b=ring[i+1][s],c=ring[i+1][ns],d=ring[i][ns];
            Vec3 center=path.get(i).add(path.get(i+1)).scale(.5);
            face(a,b,c,d,color,alpha,glow,a.add(b).add(c).add(d).scale(.25).subtract(center));
        }
        // Open ends get caps whose outward hint points along the path away from the neighbouring
        // point.
        if (!closed) for (int end : new int[]{0,path.size()-1}) {
            Vec3 p=path.get(end), outward=p.subtract(path.get(end==0?1:end-1));
            // Repeating p as the last two corners turns each cap quad into a triangle fanned to
            // the path end.
            for (int s=0;s<sides;s++) face(ring[end][s],ring[end][(s+1)%sides],p,p,color,alpha,glow,outward);
        }
    }

    /**
     * The plain box keeps the normal or glow shading range.
     */
    public void box(Vec3 c, double sx, double sy, double sz, int color, float alpha, boolean glow) { box(c,sx,sy,sz,color,alpha,glow,false); }
    /** A fixed-brightness box with a narrow, bright shading range. */
    public void emissiveBox(Vec3 c, double sx, double sy, double sz, int color, float alpha) { box(c,sx,sy,sz,color,alpha,false,true); }
    /**
     * Sizes are full edge lengths halved into offsets; the corner names spell the sign of x, y and
     * z as 0 or 1, and each of the six faces gets its axis as the outward hint.
     */
    private void box(Vec3 c, double sx, double sy, double sz, int color, float alpha, boolean glow, boolean brightNeutral) {
        double x=sx/2,y=sy/2,z=sz/2;
        Vec3 p000=c.add(-x,-y,-z),p100=c.add(x,-y,-z),p110=c.add(x,y,-z),p010=c.add(-x,y,-z);
        Vec3 p001=c.add(-x,-y,z),p101=c.add(x,-y,z),p111=c.add(x,y,z),p011=c.add(-x,y,z);
        face(p000,p100,p110,p010,color,alpha,glow,new Vec3(0,0,-1),brightNeutral); face(p001,p101,p111,p011,color,alpha,glow,new Vec3(0,0,1),brightNeutral);
        face(p000,p001,p011,p010,color,alpha,glow,new Vec3(-1,0,0),brightNeutral); face(p100,p101,p111,p110,color,alpha,glow,new Vec3(1,0,0),brightNeutral);
        face(p000,p100,p101,p001,color,alpha,glow,new Vec3(0,-1,0),brightNeutral); face(p010,p110,p111,p011,color,alpha,glow,new Vec3(0,1,0),brightNeutral);
    }

    /** Axis-aligned local x/y/z voxel, rotated to an arbitrary tail-to-head direction. */
    public void voxel(Vec3 center, Vec3 direction, double width, double height, double length, int color, float alpha, boolean glow) {
        oriented(center,direction,width,height,length,color,alpha,glow,false);
    }

    /** A fixed-brightness oriented voxel. */
    public void brightVoxel(Vec3 center, Vec3 direction, double width, double height, double length, int color, float alpha) {
        oriented(center,direction,width,height,length,color,alpha,false,true);
    }

    /**
     * Builds the same eight-corner box in a frame whose forward axis follows direction; a zero
     * direction falls back to +z, and a nearly vertical one takes world x as right.
     */
    private void oriented(Vec3 center, Vec3 direction, double width, double height, double length, int color, float alpha, boolean glow, boolean brightNeutral) {
        Vec3 forward=direction.lengthSqr()<1.0E-8?new Vec3(0,0,1):direction.normalize();
        Vec3 rawRight=forward.cross(new Vec3(0,1,0));
        Vec3 right=rawRight.lengthSqr()<.01?new Vec3(1,0,0):rawRight.normalize();
        Vec3 up=forward.cross(right).normalize();
        // The b corners form the tail face at minus half the length; the t corners are the same
        // four moved a full length forward.
        Vec3 b000=center.add(right.scale(-width/2)).add(up.scale(-height/2)).add(forward.scale(-length/2));
        Vec3 b100=center.add(right.scale(width/2)).add(up.scale(-height/2)).add(forward.scale(-length/2));
        Vec3 b110=center.add(right.scale(width/2)).add(up.scale(height/2)).add(forward.scale(-length/2));
        Vec3 b010=center.add(right.scale(-width/2)).add(up.scale(height/2)).add(forward.scale(-length/2));
        Vec3 t000=b000.add(forward.scale(length)), t100=b100.add(forward.scale(length));
        Vec3 t110=b110.add(forward.scale(length)), t010=b010.add(forward.scale(length));
        face(b000,b100,b110,b010,color,alpha,glow,forward.scale(-1),brightNeutral); face(t000,t100,t110,t010,color,alpha,glow,forward,brightNeutral);
        face(b000,t000,t010,b010,color,alpha,glow,right.scale(-1),brightNeutral); face(b100,t100,t110,b110,color,alpha,glow,right,brightNeutral);
        face(b000,b100,t100,t000,color,alpha,glow,up.scale(-1),brightNeutral); face(b010,b110,t110,t010,color,alpha,glow,up,brightNeutral);
    }

    /** A square-section beam from start to end, built as an oriented voxel. */
    public void beam(Vec3 start, Vec3 end, double diameter, int color, float alpha, boolean glow) {
        Vec3 delta=end.subtract(start);
        // Centred on the midpoint with length equal to the distance, so the voxel ends exactly at
        // start and end; coinciding points draw nothing.
        if (delta.lengthSqr()>1.0E-8) voxel(start.add(end).scale(.5),delta,diameter,diameter,delta.length(),color,alpha,glow);
    }

    public void brightBeam(Vec3 start, Vec3 end, double diameter, int color, float alpha) {
        Vec3 delta=end.subtract(start);
        if (delta.lengthSqr()>1.0E-8) brightVoxel(start.add(end).scale(.5),delta,diameter,diameter,delta.length(),color,alpha);
    }

    public void rod(Vec3 a, Vec3 b, double radius, int color, float alpha, boolean glow) {
        // A four-sided, two-point tube, so both ends are capped.
        if (a.distanceToSqr(b)>1.0E-8) tube(List.of(a,b),new double[]{radius,radius},4,color,alpha,glow);
    }

    /** A six-sided crystal spur around {@code origin}, pointing along {@code direction}. */
    public void crystal(Vec3 origin, Vec3 direction, double radius, double length, int color, float alpha, boolean glow) {
        // The spur runs from 0.48 length behind origin to 0.52 ahead, widest at 0.15 behind and
        // narrowing to 0.002 points at both tips.
        Vec3 d=direction.lengthSqr()<.001?new Vec3(0,1,0):direction.normalize();
        tube(List.of(origin.subtract(d.scale(length*.48)),origin.subtract(d.scale(length*.15)),
                origin.add(d.scale(length*.20)),origin.add(d.scale(length*.52))),
                new double[]{.002,radius,radius*.72,.002},6,color,alpha,glow);
    }

    /**
     * Stacks seven rings from bottom to top with radius sin(a) * radius, so the profile follows a
     * circle; the 4.5 percent wobble moves with age.
     */
    public void sphere(Vec3 center, double radius, int color, float alpha, boolean glow, float age) {
        List<Vec3> path=new ArrayList<>();
        double[] width=new double[7];
        for (int i=0;i<7;i++) {
            double a=Math.PI*i/6;
            path.add(center.add(0,-Math.cos(a)*radius,0));
            // The 0.002 floor keeps the pole rings from collapsing to a point.
            width[i]=Math.max(.002,Math.sin(a)*radius*(1+.045*Math.sin(i*4.3+age)));
        }
        tube(path,width,10,color,alpha,glow);
    }

    public void ring(Vec3 center, Vec3 normal, double radius, double width, double phase, int color, float alpha, boolean glow, int sides) {
        // Rings too small or too thin to see are skipped.
        if (radius < .02 || width < .001) return;
        Vec3 n=normal.normalize();
        Vec3 side=n.cross(new Vec3(0,1,0));
        side=side.lengthSqr()<.01?new Vec3(1,0,0):side.normalize();
        Vec3 lift=n.cross(side).normalize();
        List<Vec3> path=new ArrayList<>();
        double[] widths=new double[sides+1];
        // The sides + 1 points end at angle phase + 2π, back on the first point, so tube() treats
        // the path as a closed loop when sides is at least 3.
        for (int i=0;i<=sides;i++) { double a=phase+Math.PI*2*i/sides; path.add(center.add(side.scale(Math.cos(a)*radius)).add(lift.scale(Math.sin(a)*radius))); widths[i]=width; }
        tube(path,widths,4,color,alpha,glow);
    }

    /**
     * Faces are added as given, with no reshading, and copying stops once the cap is reached.
     */
    public void append(Collection<Face> source) {
        for (Face f:source) {
            if (faces.size()>=MAX_FACES) break;
            faces.add(f);
        }
    }
    /**
     * An immutable snapshot, so later additions do not show in lists already handed out.
     */
    public List<Face> faces() { return List.copyOf(faces); }
    public static void write(Face face, PoseStack.Pose pose, VertexConsumer builder) {
        // Writes the stored corners in order with position and colour only, transformed by pose.
        for (Vec3 p:face.points) builder.addVertex(pose,(float)p.x,(float)p.y,(float)p.z).setColor(face.color);
    }

    public static void submit(List<Face> faces, PoseStack pose, SubmitNodeCollector collector) {
        // Two passes, plain faces first and then glowing ones; an empty group submits nothing.
        for (boolean glow:new boolean[]{false,true}) {
            List<Face> group=faces.stream().filter(f->f.glow==glow).toList();
            if (group.isEmpty()) continue;
            collector.submitCustomGeometry(pose, glow ? RenderTypes.lightning() : RenderTypes.debugQuads(),
                    (entry,buffer)->group.forEach(face->write(face,entry,buffer)));
        }
    }
}
