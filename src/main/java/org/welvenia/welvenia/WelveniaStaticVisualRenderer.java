/*
 * Draws the visual entity in one of three ways, chosen per frame from state captured in
 * extractRenderState. Particle-only items draw nothing, entities with a druid kind draw druid
 * geometry, and all others draw the item. extractRenderState resets a WelveniaDruidRenderState,
 * then derives age, fade, attack progress and the anchor offset from the entity's synced times and
 * its bound target or owner. submit then reads only that state, and druid models are built once
 * per kind and cached.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WelveniaStaticVisualRenderer extends ItemEntityRenderer {
    private final Map<Integer,WelveniaDruidModel> druidModels = new HashMap<>();
    /**
     * Non-ultimate, non-strike kinds use index 0; kinds 1..4 use their own index and strike kinds
     * use kind-15.
     */
    private static final Identifier[] DRUID_TEXTURES={ tex("nature"),tex("wolf"),tex("bear"),tex("tiger"),tex("wild")};
    private static Identifier tex(String n){return Identifier.fromNamespaceAndPath("welvenia","textures/entity/druid/"+n+".png");}

    public WelveniaStaticVisualRenderer(
            EntityRendererProvider.Context context
    ) {
        super(context);

        this.shadowRadius = 0.0F;
        this.shadowStrength = 0.0F;
    }


    @Override
    public ItemEntityRenderState createRenderState() {
        return new WelveniaDruidRenderState();
    }

    /**
     * Druid geometry is drawn at an owner or target offset, so the culling box grows by radius+1
     * with a minimum of 3: radius 8 grows it by 9.
     */
    @Override protected net.minecraft.world.phys.AABB getBoundingBoxForCulling(ItemEntity entity){ var box=super.getBoundingBoxForCulling(entity); return entity instanceof WelveniaStaticVisualEntity visual&&visual.getDruidKind()>0?box.inflate(Math.max(3,visual.getDruidRadius()+1)):box; }

    @Override
    public void extractRenderState(
            ItemEntity entity,
            ItemEntityRenderState state,
            float partialTicks
    ) {
        super.extractRenderState(entity, state, partialTicks);

        // Every druid field is reset first, so nothing from an earlier extraction carries over.
        // 0xF000F0 is full block and sky light, so these visuals ignore world lighting.
        if(state instanceof WelveniaDruidRenderState druid){ druid.particleOnly=WelveniaNecromancyVfx.style(entity.getItem())!=null||WelveniaSoulVfx.style(entity.getItem())!=null; druid.yRot=entity.getYRot(); state.lightCoords=0xF000F0; druid.hybridFaces=List.of(); druid.druidKind=0; druid.attackSequence=0; druid.attackStyle=0; druid.hideDruid=WelveniaDruidHybridClient.blocked(); druid.ownerOffset=Vec3.ZERO; druid.attached=false; druid.walkSpeed=0; druid.walkPhase=0; druid.headYaw=0; druid.headPitch=0; druid.airborne=false; druid.crouching=false; druid.firstPersonOwner=false; }
        if(!(state instanceof WelveniaDruidRenderState druid&&entity instanceof WelveniaStaticVisualEntity visual&&visual.getDruidKind()>0&&WelveniaDruidVfx.isDruidStack(entity.getItem()))) return;
        // Attack progress rises from 0 at the strike to 1 when the 12-tick window closes: 6 ticks
        // after a strike, with partial 0, it is 1-6/12 = 0.5.
        druid.druidKind=visual.getDruidKind(); long now=entity.level().getGameTime(); float age=Math.max(0,(float)(now-visual.getDruidStarted())+partialTicks); druid.druidAge=age; druid.remaining=Math.max(0,(float)(visual.getDruidExpires()-now)-partialTicks); druid.duration=Math.max(1,visual.getDruidExpires()-visual.getDruidStarted()); druid.radius=visual.getDruidRadius(); druid.attackSequence=visual.getDruidSequence(); druid.attackStyle=visual.getDruidAttackStyle(); druid.attack=visual.getDruidAttackUntil()>now?Mth.clamp(1-(visual.getDruidAttackUntil()-now-partialTicks)/12f,0,1):0;
        // A missing or dead target hides the druid this frame rather than drawing it at the
        // entity's own position.
        if(visual.getDruidTargetId()>=0){Entity t=entity.level().getEntity(visual.getDruidTargetId());if(t instanceof LivingEntity lt&&t.isAlive()){druid.ownerOffset=t.getPosition(partialTicks).add(0,.03,0).subtract(state.x,state.y,state.z);druid.yRot=Mth.rotLerp(partialTicks,lt.yBodyRotO,lt.yBodyRot);}else druid.hideDruid=true;}
        // Kinds 1..4 anchor to a living owner and copy its pose. Head yaw relative to the body is
        // clamped to ±55 degrees, and walk speed is scaled by 1.8 and capped at 1. The owner's
        // swing becomes attack progress when no strike window is open.
        if(druid.druidKind<=4){Entity owner=entity.level().getEntity(visual.getDruidOwnerId());if(owner instanceof LivingEntity lo&&owner.isAlive()){druid.ownerOffset=owner.getPosition(partialTicks).subtract(state.x,state.y,state.z);druid.attached=true;druid.yRot=Mth.rotLerp(partialTicks,lo.yBodyRotO,lo.yBodyRot);druid.headYaw=Mth.clamp(net.minecraft.util.Mth.wrapDegrees(owner.getYRot(partialTicks)-druid.yRot),-55,55);druid.headPitch=owner.getXRot(partialTicks);druid.walkPhase=lo.walkAnimation.position(partialTicks);druid.walkSpeed=Math.min(1,lo.walkAnimation.speed(partialTicks)*1.8f);druid.airborne=!owner.onGround();druid.crouching=owner.isCrouching();Minecraft mc=Minecraft.getInstance();druid.firstPersonOwner=owner==mc.getCameraEntity()&&mc.options.getCameraType().isFirstPerson();if(druid.attack==0)druid.attack=lo.getAttackAnim(partialTicks);}}
        druid.hybridFaces=WelveniaDruidHybridClient.geometry(visual,druid);
    }

    @Override
    public void submit(
            ItemEntityRenderState state,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            CameraRenderState cameraState
    ) {
        if (state.item.isEmpty()) {
            return;
        }

        // Particle-only items draw nothing here; their look comes from the entity's client tick.
        if(state instanceof WelveniaDruidRenderState

        && ((WelveniaDruidRenderState)state).particleOnly)return;
        // Druid entities return here and never reach the item draw below.
        if(state instanceof WelveniaDruidRenderState druid&&druid.druidKind>0){submitHybrid(druid,poseStack,submitNodeCollector,cameraState);if(druid.druidKind<=4)submitDruid(druid,poseStack,submitNodeCollector);return;}
        poseStack.pushPose();

        AABB modelBounds = state.item.getModelBoundingBox();
        // Lifts the model so its lowest point sits 1/16 block above the entity position.
        poseStack.translate(
                0.0F,
                -((float)modelBounds.minY) + 0.0625F,
                0.0F
        );

        float visualYaw=state instanceof WelveniaDruidRenderState d?d.yRot:0F;
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - visualYaw));
        ItemEntityRenderer.submitMultipleFromCount(
                poseStack,
                submitNodeCollector,
                state.lightCoords,
                state,
                randomForStaticVisual(),
                modelBounds
        );

        poseStack.popPose();
    }

    private final RandomSource welveniaRandom = RandomSource.create();

    private RandomSource randomForStaticVisual() {
        return welveniaRandom;
    }

    /**
     * Faces are culled against the camera position and first-person mode, then drawn relative to
     * the anchor offset.
     */
    private void submitHybrid(WelveniaDruidRenderState state,PoseStack pose,SubmitNodeCollector collector,CameraRenderState cameraState){if(state.hideDruid||state.hybridFaces.isEmpty())return;var origin=new Vec3(state.x,state.y,state.z).add(state.ownerOffset);Minecraft c=Minecraft.getInstance();var vis=WelveniaAscensionClient.visibleFaces(state.hybridFaces,origin,cameraState.pos,c.options.getCameraType().isFirstPerson());if(vis.isEmpty())return;pose.pushPose();pose.translate(state.ownerOffset.x,state.ownerOffset.y,state.ownerOffset.z);WelveniaAscensionAccentRender.submit(vis,pose,collector);pose.popPose();}
    /**
     * Ultimate kinds draw only when attached and not seen through the owner's own first-person
     * camera. Fades use smoothstep over 2, 3 or 10 ticks in and 5 or 10 ticks out; an ultimate 5
     * ticks old has in = smooth(0.5) = 0.5.
     */
    private void submitDruid(WelveniaDruidRenderState s,PoseStack pose,SubmitNodeCollector c){if(s.hideDruid||(s.druidKind<=4&&!(s.attached&&!s.firstPersonOwner)))return;boolean strike=s.druidKind>=16;boolean fast=strike||s.druidKind==14;float in=smooth(Mth.clamp(s.druidAge/(strike?2:fast?3:10),0,1)),out=in*smooth(Mth.clamp(s.remaining/(fast?5:10),0,1));if(out<=0)return;boolean ultimate=s.druidKind<=4;float scale=WelveniaDruidModel.visualScale(s.druidKind,s.radius)*(s.druidKind==15?(.45f+.55f*in):1);
// Alpha goes in the top byte over white; an ultimate at full fade and attack 0.5 gets
// (0.5+0.16)*255, which truncates to 168.
int rgb=(int)((ultimate?.5f+Mth.sin(s.attack*3.1415927f)*.16f:s.druidKind==13?.8f:.88f)*out*255f)<<24|0xffffff;pose.pushPose();pose.translate(s.ownerOffset.x,s.ownerOffset.y,s.ownerOffset.z);
if(ultimate&&s.crouching)pose.translate(0,-.18,0);
// The -1,-1 flip and 1.5 shift place the y-down model space of entity models upright at the
// anchor. Non-ultimate kinds also squash their height with the fade.
pose.mulPose(Axis.YP.rotationDegrees(180-s.yRot));if(ultimate)pose.translate(0,.035,.15);pose.scale(scale,ultimate?scale*(.88f+.12f*out):scale*out,scale);pose.scale(-1,-1,1);pose.translate(0,-1.5,0);WelveniaDruidModel model=this.druidModels.computeIfAbsent(s.druidKind,WelveniaDruidModel::new);c.submitModel(model,s,pose,model.renderType(DRUID_TEXTURES[ultimate?s.druidKind:strike?s.druidKind-15:0]),0xF000F0,OverlayTexture.NO_OVERLAY,rgb,null,0,null);pose.popPose();}
    /**
     * Smoothstep: 0, 0.5 and 1 map to themselves, with zero slope at both ends.
     */
    private static float smooth(float x){return x*x*(3-2*x);}
}
