/*
 * Draws the zombie mob through WelveniaZombieModel. Each frame the renderer fills a
 * WelveniaZombieRenderState from the entity with its aggression, hurt flag, visual variant and
 * health ratio. The texture and tint are then chosen from that state alone. createBodyLayer builds
 * the mesh, including overlay parts for the scarred, twisted, rotten and armored looks. The mesh
 * must be registered under MODEL_LAYER before the constructor runs, because the constructor bakes
 * that layer.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

/**
 * Renders the zombie through WelveniaZombieModel and picks one texture per visual variant.
 */
public final class WelveniaZombieRenderer extends MobRenderer<WelveniaZombieEntity, WelveniaZombieRenderState, WelveniaZombieModel> {
        /**
         * The constructor bakes the model from this location, so the definition from
         * createBodyLayer has to be registered under the same namespace, path and "main" layer
         * name.
         */
        public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("welvenia","welvenia_zombie"), "main");
        /**
         * Every texture resolves to welvenia:textures/entity/zombie/<name>.png. For example,
         * "zombie_scarred" becomes textures/entity/zombie/zombie_scarred.png.
         */
        private static final Identifier NORMAL = tex("zombie_base"), SCARRED = tex("zombie_scarred"), TWISTED = tex("zombie_twisted"), ROTTEN = tex("zombie_rotten"), ARMORED = tex("zombie_armored");
        private static Identifier tex(String n){return Identifier.fromNamespaceAndPath("welvenia","textures/entity/zombie/"+n+".png");}
        /**
         * The third argument, .62F, is MobRenderer's shadow radius; the model is built from the
         * baked layer parts.
         */
        public WelveniaZombieRenderer(EntityRendererProvider.Context c){super(c,new WelveniaZombieModel(c.bakeLayer(MODEL_LAYER)),.62F);}
        @Override public WelveniaZombieRenderState createRenderState(){return new WelveniaZombieRenderState();}
        /**
         * super runs first so the shared render fields are filled before the zombie-specific ones.
         * hurt is true only while hurtTime is positive. healthRatio is forced to 0 when max health
         * is zero or below, which avoids a division by zero; otherwise 15 health of 20 gives 0.75.
         */
        @Override public void extractRenderState(WelveniaZombieEntity e,WelveniaZombieRenderState s,float t){super.extractRenderState(e,s,t);s.aggressive=e.isAggressive();s.hurt=e.hurtTime>0;s.variant=e.getVisualVariant();s.healthRatio=e.getMaxHealth()<=0?0:e.getHealth()/e.getMaxHealth();}
        /**
         * Only variants 1 to 4 get their own texture; 0, negatives and anything above 4 fall back
         * to NORMAL. For example, variant 3 gives ROTTEN, that is
         * textures/entity/zombie/zombie_rotten.png.
         */
        @Override public Identifier getTextureLocation(WelveniaZombieRenderState s){return switch(s.variant){case 1->SCARRED;case 2->TWISTED;case 3->ROTTEN;case 4->ARMORED;default->NORMAL;};}

        /**
         * Child offsets are relative to the parent's pivot, and children inherit the parent's
         * rotation. All variant overlay parts are added to the mesh every time; this method does
         * not choose among them.
         */
        public static LayerDefinition createBodyLayer(){
                MeshDefinition mesh=new MeshDefinition();PartDefinition r=mesh.getRoot();
                r.addOrReplaceChild("pelvis",CubeListBuilder.create().texOffs(0,44).addBox(-3.8F,-2.8F,-2.35F,7.6F,5.6F,4.7F),PartPose.offsetAndRotation(.15F,13.4F,.8F,0,0,-.025F));
                // The torso has a main box plus a small side box from texture offset 40,0, and it
                // leans forward by .07 radians around its pivot at y 7.6.
                PartDefinition torso=r.addOrReplaceChild("torso",CubeListBuilder.create().texOffs(0,0).addBox(-4.7F,-5.4F,-2.65F,9.4F,10.8F,5.3F).texOffs(40,0).addBox(3.65F,-4.55F,-2.35F,2.05F,4.25F,4.7F),PartPose.offsetAndRotation(0,7.6F,0,.07F,0,0));
                // The front overlays sit at z of about -2.72 to -2.83, just past the torso's front
                // face at -2.65. This keeps them visible instead of buried inside the torso box.
                torso.addOrReplaceChild("chest_rag",CubeListBuilder.create().texOffs(128,0).addBox(-4.25F,-.12F,-.26F,8.5F,5.1F,.52F),PartPose.offsetAndRotation(-.15F,-3.75F,-2.75F,-.035F,0,-.015F));
                torso.addOrReplaceChild("ribs",CubeListBuilder.create().texOffs(160,26).addBox(-.25F,-2.5F,-.3F,.55F,5.4F,.65F).texOffs(166,26).addBox(-2.8F,-2.35F,-.35F,3,.55F,.7F).texOffs(166,29).addBox(-2.95F,-.75F,-.35F,3.15F,.55F,.7F).texOffs(166,32).addBox(-2.75F,.85F,-.35F,2.95F,.55F,.7F),PartPose.offsetAndRotation(3.95F,-1.2F,-2.72F,0,0,-.06F));
                torso.addOrReplaceChild("scar_tissue",CubeListBuilder.create().texOffs(192,0).addBox(-.55F,-3.2F,-.24F,1.1F,6.4F,.5F).texOffs(196,0).addBox(-2.25F,-.45F,-.23F,4.5F,.9F,.48F),PartPose.offsetAndRotation(-.6F,-.3F,-2.83F,0,0,.58F));
                // The spine is placed at z 2.75, just behind the torso's back face at 2.65, so it
                // shows on the back.
                torso.addOrReplaceChild("twisted_spine",CubeListBuilder.create().texOffs(208,0).addBox(-.45F,-4.7F,-.45F,.9F,9.6F,.9F).texOffs(212,0).addBox(-1.45F,-2.9F,-.35F,2.9F,.65F,.7F).texOffs(212,4).addBox(-1.65F,-.7F,-.35F,3.3F,.65F,.7F).texOffs(212,8).addBox(-1.35F,1.5F,-.35F,2.7F,.65F,.7F),PartPose.offsetAndRotation(1.25F,0,2.75F,0,0,-.12F));
                torso.addOrReplaceChild("rotten_growth",CubeListBuilder.create().texOffs(224,0).addBox(-1.8F,-1.4F,-.45F,3.6F,3,.9F).texOffs(224,8).addBox(-1,1.1F,-.35F,2,2.2F,.7F),PartPose.offsetAndRotation(-2.8F,-1.2F,-2.72F,0,0,.08F));
                torso.addOrReplaceChild("armor_chest",CubeListBuilder.create().texOffs(0,96).addBox(-4.65F,-4.8F,-.45F,9.3F,8,.9F),PartPose.offsetAndRotation(0,-.25F,-2.78F,-.025F,0,0));
                // The head box runs from -7.15 up to about 0 above its pivot at y 2.55, so the
                // head sits above the neck point.
                PartDefinition h=r.addOrReplaceChild("head",CubeListBuilder.create().texOffs(64,0).addBox(-3.6F,-7.15F,-3.45F,7.2F,7.2F,6.9F),PartPose.offsetAndRotation(.1F,2.55F,-1.05F,.055F,0,-.035F));
                // The eyes, nose and cheek pieces sit at z -3.53 to -3.58, just in front of the
                // head face at -3.45. The mouth cavity and both rows of teeth are children of the
                // jaw, so they follow any jaw rotation.
                h.addOrReplaceChild("left_eye",CubeListBuilder.create().texOffs(160,0).addBox(-.38F,-.34F,-.16F,.76F,.68F,.32F),PartPose.offset(1.28F,-4.28F,-3.53F));h.addOrReplaceChild("right_eye",CubeListBuilder.create().texOffs(168,0).addBox(-.31F,-.29F,-.16F,.62F,.58F,.32F),PartPose.offset(-1.34F,-4.04F,-3.53F));h.addOrReplaceChild("exposed_cheek_bone",CubeListBuilder.create().texOffs(192,16).addBox(-.6F,-1.1F,-.18F,1.2F,2.2F,.36F),PartPose.offset(2.68F,-2.75F,-3.55F));h.addOrReplaceChild("torn_cheek_flesh",CubeListBuilder.create().texOffs(200,16).addBox(-.35F,-1.3F,-.15F,.7F,2.6F,.3F),PartPose.offset(2.05F,-2.85F,-3.57F));h.addOrReplaceChild("broken_nose",CubeListBuilder.create().texOffs(208,16).addBox(-.42F,-.45F,-.18F,.84F,.9F,.4F),PartPose.offset(-.12F,-3.18F,-3.58F));PartDefinition mo=h.addOrReplaceChild("jaw",CubeListBuilder.create().texOffs(96,0).addBox(-2.55F,-.1F,-3,5.1F,1.8F,3.2F),PartPose.offsetAndRotation(-.22F,-.02F,-.02F,.14F,0,.055F));mo.addOrReplaceChild("mouth_cavity",CubeListBuilder.create().texOffs(192,32).addBox(-1.95F,-.48F,-.16F,3.9F,.96F,.28F),PartPose.offset(.1F,.62F,-3.05F));mo.addOrReplaceChild("upper_teeth",CubeListBuilder.create().texOffs(184,0).addBox(-1.5F,-.3F,-.2F,.52F,.72F,.36F).addBox(-.2F,-.3F,-.2F,.52F,.66F,.36F).addBox(1.02F,-.3F,-.2F,.48F,.62F,.36F),PartPose.offset(.05F,.3F,-3.18F));mo.addOrReplaceChild("lower_teeth",CubeListBuilder.create().texOffs(184,8).addBox(-.88F,-.4F,-.2F,.5F,.6F,.36F).addBox(.55F,-.4F,-.2F,.5F,.64F,.36F),PartPose.offset(.05F,1.25F,-3.18F));
                // The shoulder armor uses a zero offset and shares the arm's pivot. The forearm
                // hangs 5.95 below that pivot, inside the upper-arm box, which ends at
                // -1.25+7.6=6.35, so the joint overlaps. The rotten drip follows the forearm.
                PartDefinition la=r.addOrReplaceChild("left_arm",CubeListBuilder.create().texOffs(0,62).addBox(-1.9F,-1.25F,-1.9F,3.8F,7.6F,3.8F),PartPose.offsetAndRotation(5.65F,4.35F,0,-.1F,0,-.075F));la.addOrReplaceChild("armor_left_shoulder",CubeListBuilder.create().texOffs(32,96).addBox(-2.45F,-1.7F,-2.35F,4.9F,2.4F,4.7F),PartPose.offset(0,0,0));PartDefinition lf=la.addOrReplaceChild("left_forearm",CubeListBuilder.create().texOffs(16,62).addBox(-1.65F,0,-1.65F,3.3F,6.8F,3.3F).texOffs(16,78).addBox(-1.95F,5.75F,-1.95F,3.9F,2.2F,3.9F),PartPose.offsetAndRotation(0,5.95F,0,-.13F,0,0));lf.addOrReplaceChild("rotten_drip",CubeListBuilder.create().texOffs(236,0).addBox(-.45F,0,-.45F,.9F,3.6F,.9F),PartPose.offsetAndRotation(1.15F,4.8F,-1.1F,.05F,0,.08F));
                PartDefinition rma=r.addOrReplaceChild("right_arm",CubeListBuilder.create().texOffs(36,62).addBox(-2.05F,-1.4F,-2,4.1F,7.8F,4),PartPose.offsetAndRotation(-5.65F,4.1F,0,-.18F,0,.1F));rma.addOrReplaceChild("twisted_shoulder_bone",CubeListBuilder.create().texOffs(244,0).addBox(-.45F,-2.7F,-.45F,.9F,4.1F,.9F),PartPose.offsetAndRotation(-.55F,0,.2F,.22F,0,-.48F));rma.addOrReplaceChild("armor_right_shoulder",CubeListBuilder.create().texOffs(52,96).addBox(-2.55F,-1.85F,-2.45F,5.1F,2.6F,4.9F),PartPose.offset(0,0,0));rma.addOrReplaceChild("right_forearm",CubeListBuilder.create().texOffs(54,62).addBox(-1.72F,0,-1.72F,3.45F,7,3.45F).texOffs(54,79).addBox(-2,5.95F,-2,4,2.25F,4),PartPose.offsetAndRotation(0,6,0,-.19F,0,0));
                PartDefinition ll=r.addOrReplaceChild("left_leg",CubeListBuilder.create().texOffs(80,62).addBox(-1.92F,0,-2,3.85F,7.8F,4),PartPose.offsetAndRotation(2.15F,15,.8F,0,0,.025F));ll.addOrReplaceChild("left_shin",CubeListBuilder.create().texOffs(96,62).addBox(-1.8F,0,-1.95F,3.6F,7.4F,3.9F).texOffs(96,78).addBox(-1.95F,6.25F,-2.35F,3.9F,1.8F,4.7F),PartPose.offsetAndRotation(0,7.35F,0,.02F,0,0));
                // Here the chained call runs on the right_shin part returned by the previous call,
                // so armor_knee belongs to the right shin only. The left leg has no knee armor.
                PartDefinition rl=r.addOrReplaceChild("right_leg",CubeListBuilder.create().texOffs(112,62).addBox(-1.95F,0,-2.05F,3.9F,7.7F,4.1F),PartPose.offsetAndRotation(-2.15F,15,.8F,0,0,-.035F));rl.addOrReplaceChild("right_shin",CubeListBuilder.create().texOffs(128,62).addBox(-1.78F,0,-1.95F,3.55F,7.5F,3.9F).texOffs(128,78).addBox(-1.95F,6.35F,-2.3F,3.9F,1.8F,4.6F),PartPose.offsetAndRotation(0,7.2F,0,-.02F,0,0)).addOrReplaceChild("armor_knee",CubeListBuilder.create().texOffs(76,96).addBox(-2.05F,-.95F,-2.3F,4.1F,2.7F,1),PartPose.offset(0,1.4F,-.05F));
                // The 256 by 128 texture size must cover every texOffs used above, which reach x
                // 244 and y 96.
                return WelveniaCommonMobRemake.layer(mesh,"zombie",256,128);
        }
        /**
         * The shared soldier tint helper receives this state and the default tint from
         * MobRenderer.
         */
        @Override protected int getModelTint(WelveniaZombieRenderState s){return WelveniaSoldierClient.tint(s,super.getModelTint(s));}
}
