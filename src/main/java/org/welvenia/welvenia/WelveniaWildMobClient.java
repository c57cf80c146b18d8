/*
 * Draws six kinds of wild mob on the client from one shared model layer, and registers that layer
 * and the renderers at startup. The layer builds all six bodies side by side under one root. The
 * renderer copies the mob's kind, action code and remaining action ticks into a render state each
 * frame. The model then shows only the matching body and poses it from those values. Action codes
 * 1, 2 and 3 drive windup, active and recovery poses; any other value gives the idle and walk
 * motion. The thorn bolt projectile gets a plain thrown-item renderer instead.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaWildMobClient {

    /**
     * One layer location serves every mob kind, because layer() puts all six bodies into a single
     * mesh and the model picks one per frame.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(id("wild_mobs"), "main");

    /**
     * Per-frame snapshot filled by Renderer.extractRenderState: kind is the roster ordinal, action
     * the mob's action code, and ticks the remaining action ticks minus the partial tick, floored
     * at zero.
     */
    public static final class State extends LivingEntityRenderState {

        public int kind;
        public int action;
        public float ticks;
    }

    public static final class Model extends EntityModel<State> {

        /**
         * One root part per roster entry, indexed by ordinal; the constructor looks each up by the
         * roster's id, so those ids must match the joint names used in layer().
         */
        private final ModelPart[] bodies = new ModelPart[6];

        public Model(ModelPart root) {
            super(root);
            for (WelveniaWildMobRoster kind : WelveniaWildMobRoster.values()) {
                this.bodies[kind.ordinal()] = root.getChild(kind.id);
            }
        }

        @Override
        public void setupAnim(State state) {
            // Resetting first matters because several lines below add to the baked pose (body.y
            // +=, head.xRot -=, leg zRot +=); without it those offsets would build up frame after
            // frame.
            root.getAllParts().forEach(ModelPart::resetPose);
            // The kind is clamped into the array, so an out-of-range ordinal shows the first or
            // last body instead of failing; only that body stays visible.
            int index = Math.clamp(state.kind, 0, bodies.length - 1);
            for (int i = 0; i < bodies.length; i++) bodies[i].visible = i == index;
            var kind = WelveniaWildMobRoster.values()[index];
            var body = bodies[index];
            var age = state.ageInTicks;
            // The walk wave is scaled by speed and capped at 1: at a speed of 0.3 it swings with
            // amplitude 0.6, and at 0.5 or more it reaches full amplitude.
            var walk = Mth.sin(state.walkAnimationPos * 0.65F) * Math.min(1.0F, state.walkAnimationSpeed * 2.0F);
            // Windup is 1 minus the fraction of the kind's warning time still left. With a warning
            // of 20 and 5 ticks left it is 1 - 0.25 = 0.75; it is 0 outside action 1.
            var windup = state.action == 1 ? 1.0F - Mth.clamp(state.ticks / kind.warning, 0.0F, 1.0F) : 0.0F;
            // The active phase assumes a 10-tick strike, or 12 ticks for roster ordinal 4. With 4
            // of 10 ticks left, active is 0.6.
            var active = state.action == 2 ? 1.0F - Mth.clamp(state.ticks / (index == 4 ? 12.0F : 10.0F), 0.0F, 1.0F) : 0.0F;
            // Recovery falls as the remaining ticks fall, so the pose eases from 1 back toward 0
            // as the recovery time runs out.
            var recovery = state.action == 3 ? Mth.clamp(state.ticks / kind.recovery, 0.0F, 1.0F) : 0.0F;
            // Pose is a single 0..1 blend shared by the switch cases: it rises through windup,
            // holds at 1 while active and decays during recovery.
            var pose = state.action == 1 ? windup : state.action == 2 ? 1.0F : state.action == 3 ? recovery : 0.0F;
            var head = body.getChild("head");
            // Look angles are clamped to ±35 degrees before the radian conversion, and pitch is
            // further scaled by 0.6, so a head never turns far from its body.
            head.yRot = Mth.clamp(state.yRot, -35.0F, 35.0F) * Mth.DEG_TO_RAD;
            head.xRot = Mth.clamp(state.xRot, -35.0F, 35.0F) * Mth.DEG_TO_RAD * 0.6F;
            switch (kind) {
                case MOSSBACK -> {
                    // Both arms share one swing: they rise to -1.9 during windup, sweep from -1.9
                    // through to 0.8 as active goes from 0 to 1, then settle from 0.8 during
                    // recovery. When idle they follow a light walk sway.
                    var swing = state.action == 1 ? -1.9F * windup
                            : state.action == 2 ? -1.9F + 2.7F * active
                            : state.action == 3 ? 0.8F * recovery : walk * 0.12F;
                    body.zRot = walk * 0.035F;
                    body.y += Mth.sin(age * 0.065F) * 0.12F;
                    // The side values -1 and 1 also form the part names ("arm-1", "arm1", "leg-1",
                    // "leg1") built in layer(), and they mirror each angle.
                    for (var side : new int[] { -1, 1 }) {
                        body.getChild("arm" + side).xRot = swing;
                        body.getChild("arm" + side).zRot = side * (0.08F + windup * 0.18F);
                        body.getChild("leg" + side).xRot = side * walk * 0.45F;
                    }
                    head.xRot -= windup * 0.25F;
                }
                case CRYSTALBACK -> {
                    body.y += Math.abs(walk) * 0.3F;
                    body.xRot = windup * 0.12F;
                    // Legs 0-2 are on one side and 3-5 on the other. The parity factor makes
                    // neighbouring legs on a side move in opposite directions, giving an
                    // alternating crab gait.
                    for (int i = 0; i < 6; i++) body.getChild("leg" + i).zRot += (i < 3 ? -1 : 1) * walk * 0.25F * (i % 2 == 0 ? 1 : -1);
                    for (var side : new int[]{-1, 1}) {
                        var claw = body.getChild("claw" + side);
                        // The claws open outward during windup. While active they snap back by
                        // sin(active·π)·1.2, which peaks at active 0.5 and returns to zero at the
                        // end.
                        claw.yRot = side * (windup * 0.8F - (state.action == 2 ? Mth.sin(active * Mth.PI) * 1.2F : 0.0F));
                        // Pincer jaws spread from a base of 0.25 to 0.65 radians as pose reaches
                        // 1.
                        claw.getChild("pincer").yRot = side * (0.25F + pose * 0.4F);
                    }
                    head.xRot -= pose * 0.15F;
                }
                case BRIAR -> {
                    body.zRot = Mth.sin(age * 0.05F) * 0.04F;
                    // The neck rears back by up to 0.35 during windup, then lunges forward and
                    // back once along a sine arc while active.
                    body.getChild("neck").xRot = windup * 0.35F - (state.action == 2 ? Mth.sin(active * Mth.PI) * 0.35F : 0.0F);
                    head.xRot -= windup * 0.2F;
                    // All eight petals fold back together with pose, opening the flower head
                    // around the mouth.
                    for (int i = 0; i < 8; i++) head.getChild("petal" + i).xRot -= pose * 0.45F;
                    // Even and odd root tendrils swing in opposite directions with the walk wave.
                    for (int i = 0; i < 4; i++) body.getChild("root" + i).xRot = walk * (i % 2 == 0 ? 1 : -1) * 0.24F;
                    // The two seed pods tilt outward from ±0.15 to ±0.5 radians as windup reaches
                    // 1.
                    body.getChild("pod-1").zRot = -0.15F - windup * 0.35F;
                    body.getChild("pod1").zRot = 0.15F + windup * 0.35F;
                }
                case CHAINBOUND -> {
                    body.zRot = walk * 0.025F;
                    // Only arm-1 raises with pose; arm1 keeps a small walk swing, so one arm holds
                    // the chain.
                    body.getChild("arm-1").xRot = -pose * 0.7F;
                    body.getChild("arm1").xRot = walk * 0.15F;
                    for (var side : new int[]{-1, 1}) body.getChild("leg" + side).xRot = side * walk * 0.38F;
                    var chain = body.getChild("chain");
                    // The chain winds back to -1.4 during windup. While active it sweeps from -1.4
                    // through a full turn (2π), and in recovery it settles from 0.6.
                    chain.yRot = state.action == 1 ? -windup * 1.4F
                            : state.action == 2 ? -1.4F + active * Mth.TWO_PI
                            : state.action == 3 ? recovery * 0.6F : Mth.sin(age * 0.06F) * 0.12F;
                    // Each link blends between hanging and extended: gather is 1 at rest and 0 at
                    // full pose. At pose 0, link i hangs (i+1)·0.8 down with a small spiral
                    // offset. At pose 1 it lies 4.5·(i+1) out along -z, so link 11 sits at -54.
                    for (int i = 0; i < 12; i++) {
                        var link = chain.getChild("link" + i);
                        var distance = (i + 1) * 4.5F;
                        var gather = 1.0F - pose;
                        link.x = Mth.cos(i * 1.4F) * 1.3F * gather;
                        link.y = (i + 1) * 0.8F * gather;
                        link.z = -distance * pose + Mth.sin(i * 1.4F) * gather;
                        // At full pose each link turns a quarter turn to lie along the extended
                        // line; every other link also has a quarter-turn roll so neighbours sit
                        // crosswise.
                        link.xRot = pose * Mth.HALF_PI;
                        link.zRot = (i % 2) * Mth.HALF_PI;
                    }
                    var weight = chain.getChild("weight");
                    weight.x = 0.0F;
                    // The weight follows the same blend, moving from its resting offset of 10.7
                    // below the chain pivot to 58 out along -z, just past the last link at 54.
                    weight.y = 10.7F * (1.0F - pose);
                    weight.z = -58.0F * pose;
                    weight.xRot = pose * Mth.HALF_PI;
                }
                case FROSTHORN -> {
                    body.y += Math.abs(walk) * 0.2F;
                    // Legs 0 and 2 swing opposite to legs 1 and 3; layer() puts even indices on
                    // one side and the lower two indices at the front.
                    for (int i = 0; i < 4; i++) body.getChild("leg" + i).xRot = walk * (i % 2 == 0 ? 0.6F : -0.6F);
                    // The head tucks down by up to 0.45 during windup and gives one butt along a
                    // sine arc while active, peaking at active 0.5.
                    head.xRot += windup * 0.45F - (state.action == 2 ? Mth.sin(active * Mth.PI) * 0.25F : 0.0F);
                    body.xRot = -pose * 0.04F;
                    // The jaw opens up to 0.4 radians with pose.
                    head.getChild("jaw").xRot = pose * 0.4F;
                    body.getChild("tail").yRot = Mth.sin(age * 0.07F) * 0.18F;
                }
                case MIRROR -> {
                    body.y += Mth.sin(age * 0.075F) * 0.65F;
                    head.zRot = Mth.sin(age * 0.04F) * 0.06F;
                    for (int i = 0; i < 8; i++) {
                        // The ring orbits slowly while idle, and the orbit freezes as pose reaches
                        // 1. The orbit phase is wrapped to within half a turn so it settles without
                        // winding back through many turns.
                        var orbit = (age * 0.012F + Mth.PI) % Mth.TWO_PI - Mth.PI;
                        // Shards start evenly spaced at 45-degree steps. The orbit offset is
                        // scaled by (1 - pose), so at full pose every shard snaps back to its
                        // fixed slot.
                        var angle = i * Mth.TWO_PI / 8.0F + orbit * (1.0F - pose);
                        var shard = body.getChild("shard" + i);
                        // The ring is an ellipse, 9 wide by 10 tall at rest. Both radii shrink by
                        // 2 at full pose while the shards move 2 units forward.
                        var radius = 9.0F - pose * 2.0F;
                        shard.x = Mth.cos(angle) * radius;
                        shard.y = Mth.sin(angle) * (10.0F - pose * 2.0F);
                        shard.z = -pose * 2.0F;
                        shard.yRot = (1.0F - pose) * Mth.sin(age * 0.035F + i) * 0.35F;
                        // Rolling each shard by its angle plus a quarter turn keeps its long side
                        // along the ring's tangent.
                        shard.zRot = angle + Mth.HALF_PI;
                        shard.xRot = pose * 0.25F;
                    }
                    body.getChild("lens").z = -3.5F - pose * 2.0F;
                    // The lens spins with age alone, so it keeps turning in every action state.
                    body.getChild("lens").zRot = age * 0.02F;
                }
            }
        }
    }

    public static final class Renderer extends MobRenderer<WelveniaWildMobEntity, State, Model> {

        public Renderer(EntityRendererProvider.Context context) {
            // The baked layer holds all six bodies; 0.55 is the shadow radius for every kind.
            super(context, new Model(context.bakeLayer(LAYER)), 0.55F);
        }

        @Override public State createRenderState() { return new State(); }

        @Override
        public void extractRenderState(WelveniaWildMobEntity mob, State state, float ticks) {
            super.extractRenderState(mob, state, ticks);
            state.kind = mob.kind().ordinal();
            state.action = mob.action();
            // The partial tick is subtracted so the phase blends move smoothly between game ticks.
            // The floor at zero keeps the ratios in setupAnim from going negative.
            state.ticks = Math.max(0.0F, mob.actionTicks() - ticks);
        }

        /**
         * All kinds sample one texture sheet, split into cells by box().
         */
        @Override public Identifier getTextureLocation(State state) { return id("textures/entity/wild_mobs.png"); }

        @Override
        protected int getModelTint(State state) {
            // The base tint from the mob renderer is passed through WelveniaSoldierClient.tint
            // with this state, and that result is what gets used.
            return WelveniaSoldierClient.tint(state, super.getModelTint(state));
        }
    }

    /**
     * Each body is a top-level joint named by its roster id, and each has a "head" child that
     * setupAnim requires. The local head variable is reused for each body.
     */
    public static LayerDefinition layer() {
        var mesh = new MeshDefinition();
        var root = mesh.getRoot();

        var spriggan = joint(root, "mossback_spriggan", 0, 7, 0);
        box(spriggan, "chest", 0, 0, 3, 0, 10, 12, 7);
        box(spriggan, "waist", 2, 0, 10, 0, 6, 4, 5);
        box(spriggan, "heart", 3, 0, 3, -3.65F, 2.2F, 3, 0.5F);
        var head = joint(spriggan, "head", 0, -3, -0.5F);
        box(head, "skull", 0, 0, -1, 0, 7, 7, 5.5F);
        box(head, "brow", 1, 0, -3.5F, -2.9F, 8, 1.5F, 1.4F);
        box(head, "mouth", 2, 0, 1.4F, -2.85F, 2, 1, 0.4F);
        for (var side : new int[]{-1, 1}) {
            box(head, "socket" + side, 2, side * 1.8F, -1, -2.8F, 2, 2.3F, 0.5F);
            box(head, "eye" + side, 3, side * 1.8F, -1, -3.1F, 0.9F, 1.1F, 0.35F);
            var branch = box(head, "branch" + side, 0, side * 3.5F, -6, 0, 1.5F, 8, 1.5F);
            box(branch, "fork", 1, side * 1.6F, -2, 0, 3.3F, 1.2F, 1.3F);
            box(branch, "twig", 0, side * 2.6F, -3.4F, 0, 1, 3.7F, 1);
            var arm = joint(spriggan, "arm" + side, side * 6, 0, 0);
            box(arm, "shoulder", 1, side * 0.5F, 1, 0, 5, 5, 6);
            box(arm, "upper", 0, side, 5, 0, 3.8F, 6, 4);
            box(arm, "knuckle", 2, side * 1.3F, 10, -0.8F, 4.8F, 5, 5);
            for (int finger = -1; finger <= 1; finger++) box(arm, "finger" + finger, 0, side * 1.3F + finger * 1.4F, 13, -1.5F, 1.2F, 3, 1.6F);
            var leg = joint(spriggan, "leg" + side, side * 3, 12, 0);
            box(leg, "trunk", 0, 0, 2, 0, 3.8F, 6, 4);
            box(leg, "roots", 1, 0, 4.7F, -1, 5, 2, 7);
            box(spriggan, "moss" + side, 1, side * 3.2F, -1, 2.8F, 4, 3, 2);
        }
        // Five bark plates are laid out in columns at x -2.5, 0 and 2.5, with a second row 5 units
        // lower for plates 3 and 4, alternating between texture cells 0 and 2.
        for (int i = 0; i < 5; i++) box(spriggan, "bark" + i, i % 2 == 0 ? 0 : 2, (i % 3 - 1) * 2.5F, 2 + (i / 3) * 5, -3.8F, 1.2F, 4.5F, 0.8F);

        var crab = joint(root, "crystalback_crab", 0, 17, 0);
        box(crab, "carapace", 4, 0, -1, 1, 15, 6, 12);
        box(crab, "rim", 5, 0, 1, 1, 17, 2, 13);
        var eyes = joint(crab, "head", 0, 0, -6);
        box(eyes, "mask", 6, 0, 0, 0, 7, 3, 4);
        for (var side : new int[]{-1, 1}) {
            box(eyes, "eyestalk" + side, 6, side * 2.7F, -2.2F, -1, 1, 3, 1);
            box(eyes, "eye" + side, 7, side * 2.7F, -4, -1, 1.8F, 1.3F, 1.5F);
            var claw = joint(crab, "claw" + side, side * 7, 0, -6);
            box(claw, "arm", 6, side * 2, 0, -1, 5, 2.5F, 3);
            box(claw, "palm", 4, side * 3.5F, 0, -4.5F, 5, 4, 5);
            box(claw, "fixed", 5, side * 5, -0.1F, -8, 2, 2.5F, 5);
            var pincer = joint(claw, "pincer", side * 2, 0, -6);
            box(pincer, "jaw", 5, 0, 0, -2, 1.6F, 2.5F, 5);
        }
        for (int i = 0; i < 6; i++) {
            var side = i < 3 ? -1 : 1;
            // The z offset -3 + (i % 3)·4 spaces each side's three legs at -3, 1 and 5; sides are
            // chosen as in setupAnim.
            var leg = joint(crab, "leg" + i, side * 6.5F, 1, -3 + (i % 3) * 4);
            box(leg, "upper", 6, side * 3, 1, 0, 6, 1.5F, 1.7F);
            box(leg, "tip", 5, side * 5.4F, 3.4F, 0, 1.3F, 4.5F, 1.6F);
        }
        for (int i = 0; i < 7; i++) {
            var x = (i % 3 - 1) * 4.0F;
            // Crystals step in height by column: heights 5, 7 and 9 with matching upward offsets,
            // so taller spikes also sit higher.
            var crystal = box(crab, "crystal" + i, i % 2 == 0 ? 5 : 7, x, -5 - (i % 3), -2 + (i / 3) * 4, 2.3F, 5 + (i % 3) * 2, 2.3F);
            box(crystal, "point", 7, 0, -3.5F - (i % 3), 0, 1.3F, 2, 1.3F);
        }

        var briar = joint(root, "briar_spitter", 0, 11, 0);
        box(briar, "bulb", 8, 0, 7, 0, 7, 7, 6);
        var neck = joint(briar, "neck", 0, 3, 0);
        box(neck, "stem", 9, 0, -3, 0, 3.5F, 10, 3.5F);
        head = joint(briar, "head", 0, -5, -1);
        box(head, "calyx", 8, 0, 0, 0, 6, 6, 4);
        box(head, "mouth", 10, 0, 0, -2.4F, 4, 4, 1);
        box(head, "throat", 11, 0, 0, -3, 1.4F, 1.4F, 0.4F);
        for (int i = 0; i < 8; i++) {
            var angle = i * Mth.TWO_PI / 8.0F;
            // Petals are empty pivots on a circle of radius 2.6, rolled by angle minus a quarter
            // turn so each blade's +y points away from the centre.
            var petal = head.addOrReplaceChild("petal" + i, net.minecraft.client.model.geom.builders.CubeListBuilder.create(), PartPose.offsetAndRotation(Mth.cos(angle) * 2.6F, Mth.sin(angle) * 2.6F, -0.5F, 0, 0, angle - Mth.HALF_PI));
            box(petal, "blade", i % 2 == 0 ? 10 : 11, 0, 2.3F, 0, 2.8F, 6.5F, 1);
            box(petal, "tip", 10, 0, 5.7F, 0, 1.3F, 2, 1);
        }
        for (var side : new int[]{-1, 1}) {
            var pod = joint(briar, "pod" + side, side * 3, 1, 0);
            box(pod, "stalk", 9, side * 1.0F, 0, 0, 2, 7, 2);
            box(pod, "seedpod", 8, side * 1.8F, -2, -0.4F, 4.2F, 5, 3.5F);
            // Three thorns per pod, spaced 1.4 apart starting at y -3.
            for (int spike = 0; spike < 3; spike++) box(pod, "thorn" + spike, 11, side * 3.8F, -3 + spike * 1.4F, -1, 2.3F, 0.6F, 0.7F);
        }
        for (int i = 0; i < 4; i++) {
            var side = i % 2 == 0 ? -1 : 1;
            var tendril = joint(briar, "root" + i, side * 2.5F, 8, i < 2 ? -2.5F : 2.5F);
            box(tendril, "root", 9, side * 1.7F, 2, 0, 3.4F, 4, 2);
            box(tendril, "toe", 8, side * 2.5F, 4, -1, 4, 1.5F, 4);
        }

        var revenant = joint(root, "chainbound_revenant", 0, 2, 0);
        box(revenant, "chest", 12, 0, 5, 0, 8, 11, 5);
        box(revenant, "waist", 14, 0, 11, 0, 6, 4, 4);
        var face = joint(revenant, "head", 0, -2, -0.4F);
        box(face, "hood", 14, 0, -1, 0, 6.7F, 7, 5.7F);
        box(face, "iron_mask", 13, 0, -1, -3, 5, 6, 1);
        for (int i = -1; i <= 1; i++) box(face, "slit" + i, 15, i * 1.2F, -0.6F, -3.6F, 0.5F, 2.2F, 0.3F);
        for (var side : new int[]{-1, 1}) {
            var arm = joint(revenant, "arm" + side, side * 5, 1, 0);
            box(arm, "sleeve", 14, side * 0.4F, 3, 0, 3.5F, 7, 3.7F);
            box(arm, "wrist", 13, side * 0.7F, 7, 0, 4.2F, 2, 4.2F);
            box(arm, "hand", 12, side * 0.7F, 9, -0.3F, 2.2F, 3, 2.6F);
            var leg = joint(revenant, "leg" + side, side * 2.2F, 12, 0);
            box(leg, "shin", 14, 0, 4, 0, 3.5F, 9, 3.7F);
            box(leg, "anklet", 13, 0, 7.5F, 0, 4.2F, 1.5F, 4.2F);
            box(leg, "boot", 12, 0, 9, -1, 4, 2.5F, 6);
            // Rib names combine side and index, such as "rib-1_0", so the names for the two sides
            // never collide.
            for (int rib = 0; rib < 4; rib++) box(revenant, "rib" + side + "_" + rib, 13, side * 2, 2 + rib * 2.2F, -2.8F, 3.2F, 0.7F, 0.7F);
        }
        box(revenant, "apron", 14, 0, 13, -2.7F, 4.5F, 7, 0.7F);
        box(revenant, "seal", 15, 0, 7, -3, 1.5F, 2, 0.5F);
        var chain = joint(revenant, "chain", -6, 10, 0);
        for (int i = 0; i < 12; i++) {
            // Link rest offsets match the hanging positions setupAnim computes at pose 0, except
            // for the spiral term it adds.
            var link = joint(chain, "link" + i, 0, (i + 1) * 0.8F, 0);
            box(link, "left", 13, -0.9F, 0, 0, 0.55F, 3, 0.7F);
            box(link, "right", 13, 0.9F, 0, 0, 0.55F, 3, 0.7F);
            box(link, "top", 13, 0, -1.2F, 0, 1.8F, 0.55F, 0.7F);
            box(link, "bottom", 13, 0, 1.2F, 0, 1.8F, 0.55F, 0.7F);
        }
        // The weight's rest offset of 10.7 matches the value setupAnim uses at pose 0.
        var weight = joint(chain, "weight", 0, 10.7F, 0);
        box(weight, "ball", 12, 0, 0, 0, 4, 4, 4);
        for (var side : new int[]{-1, 1}) {
            box(weight, "spike_x" + side, 13, side * 2.7F, 0, 0, 2, 1, 1);
            box(weight, "spike_z" + side, 13, 0, 0, side * 2.7F, 1, 1, 2);
        }

        var ram = joint(root, "frosthorn_ram", 0, 12, 0);
        box(ram, "body", 16, 0, 0, 1, 10, 10, 17);
        box(ram, "coat", 17, 0, -2, 1, 11, 7, 16);
        box(ram, "chest", 16, 0, 1, -5, 10, 10, 6);
        head = joint(ram, "head", 0, -3, -9);
        box(head, "skull", 16, 0, -1, 0, 6, 7, 6);
        box(head, "muzzle", 17, 0, 1, -4, 4, 4, 4);
        var mouth = joint(head, "jaw", 0, 2, -3);
        box(mouth, "chin", 16, 0, 1, -0.5F, 4, 2.3F, 4);
        box(mouth, "beard", 17, 0, 3, -0.5F, 2, 3, 2);
        for (var side : new int[]{-1, 1}) {
            box(head, "eye" + side, 19, side * 2.6F, -1.5F, -2.9F, 0.8F, 0.8F, 0.6F);
            box(head, "ear" + side, 16, side * 4, -1, 0, 3, 1.5F, 2);
            var horn = joint(head, "horn" + side, side * 3, -3, 0);
            box(horn, "base", 18, side * 1, -1, 1, 3, 4, 3);
            box(horn, "curve1", 18, side * 2, -3, 2.5F, 2.7F, 3.5F, 3.5F);
            box(horn, "curve2", 19, side * 3, -2, 4, 2.3F, 3, 3);
            box(horn, "hook", 18, side * 3, 0.2F, 3.7F, 1.7F, 3, 1.8F);
            box(horn, "tip", 19, side * 2.5F, 1.6F, 2.7F, 1.2F, 1.5F, 2.2F);
        }
        for (int i = 0; i < 4; i++) {
            var side = i % 2 == 0 ? -1 : 1;
            var leg = joint(ram, "leg" + i, side * 3.5F, 4, i < 2 ? -5 : 6);
            box(leg, "thigh", 16, 0, 2, 0, 3.5F, 5, 3.5F);
            box(leg, "hoof", 18, 0, 6.7F, -0.6F, 3, 3, 4);
        }
        box(ram, "tail", 16, 0, -0.5F, 10, 2, 4, 3);
        for (int i = 0; i < 5; i++) box(ram, "fur" + i, 17, (i % 3 - 1) * 3.2F, 3.7F, -2 + (i / 3) * 6, 2.5F, 3, 3);

        var shardling = joint(root, "mirror_shardling", 0, 9, 0);
        head = joint(shardling, "head", 0, 0, 0);
        // The diamond pivot is rotated 45 degrees in z (0.7853982 radians), turning its square
        // frame and silver pane into a diamond.
        var diamond = head.addOrReplaceChild("diamond", net.minecraft.client.model.geom.builders.CubeListBuilder.create(), PartPose.rotation(0, 0, 0.7853982F));
        box(diamond, "frame", 20, 0, 0, 0, 8.5F, 8.5F, 3);
        box(diamond, "silver", 21, 0, 0, -1.7F, 6.6F, 6.6F, 0.9F);
        box(head, "socket", 22, 0, 0, -2.7F, 4.4F, 2.5F, 0.7F);
        box(head, "eye", 23, 0, 0, -3.15F, 2, 1.1F, 0.4F);
        var lens = joint(shardling, "lens", 0, 0, -3.5F);
        box(lens, "focus", 21, 0, 0, 0, 2.5F, 2.5F, 0.55F);
        box(lens, "crack", 22, 0.3F, 0, -0.4F, 0.4F, 2.5F, 0.2F);
        for (int i = 0; i < 8; i++) {
            // Shards are created at the centre; setupAnim places them on the ring every frame.
            var shard = joint(shardling, "shard" + i, 0, 0, 0);
            box(shard, "rim", 20, 0, 0, 0, 3.1F, 6 + (i % 2), 1.2F);
            box(shard, "glass", i % 2 == 0 ? 21 : 23, 0, 0, -0.8F, 1.8F, 4.5F, 0.4F);
            box(shard, "tip", 21, 0, -3.6F, 0, 1.1F, 2, 1);
        }
        // The 1024×512 sheet holds eight 128-pixel cells across and four down, so cell indices
        // 0-31 fit; this layer uses up to 23.
        return LayerDefinition.create(mesh, 1024, 512);
    }

    /**
     * A joint is an empty part with only an offset; it serves as the pivot that child boxes and
     * animations rotate around.
     */
    private static PartDefinition joint(PartDefinition parent, String name, float x, float y, float z) {
        return parent.addOrReplaceChild(name, net.minecraft.client.model.geom.builders.CubeListBuilder.create(), PartPose.offset(x, y, z));
    }

    // The texture is split into 128px cells, eight per row; each box samples its cell.
    private static PartDefinition box(PartDefinition parent, String name, int texture, float x, float y, float z, float width, float height, float depth) {
        // The cube is centred on its offset, so rotations on this part turn about the box's
        // middle. The UV origin is the cell corner plus 2 pixels. For texture 13 that is column 5,
        // row 1, giving (642, 130). Reusing a name under the same parent replaces the earlier
        // child.
        return parent.addOrReplaceChild(name, net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                .texOffs((texture % 8) * 128 + 2, (texture / 8) * 128 + 2)
                .addBox(-width / 2.0F, -height / 2.0F, -depth / 2.0F, width, height, depth), PartPose.offset(x, y, z));
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The supplier is called when layers are baked, and each Renderer bakes the result through
        // LAYER.
        event.registerLayerDefinition(LAYER, WelveniaWildMobClient::layer);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // All six mob kinds share the same Renderer constructor; the per-kind body is chosen at
        // draw time from the mob's kind.
        event.registerEntityRenderer(Welvenia.MOSSBACK_SPRIGGAN_ENTITY.get(), Renderer::new);
        event.registerEntityRenderer(Welvenia.CRYSTALBACK_CRAB_ENTITY.get(), Renderer::new);
        event.registerEntityRenderer(Welvenia.BRIAR_SPITTER_ENTITY.get(), Renderer::new);
        event.registerEntityRenderer(Welvenia.CHAINBOUND_REVENANT_ENTITY.get(), Renderer::new);
        event.registerEntityRenderer(Welvenia.FROSTHORN_RAM_ENTITY.get(), Renderer::new);
        event.registerEntityRenderer(Welvenia.MIRROR_SHARDLING_ENTITY.get(), Renderer::new);
        // The thorn bolt is drawn as its item at scale 0.7, without full brightness.
        event.registerEntityRenderer(Welvenia.WILD_THORN_BOLT_ENTITY.get(), context -> new ThrownItemRenderer<>(context, 0.7F, false));
    }

    private WelveniaWildMobClient() {}

    private static Identifier id(String path) {
        // Every asset and layer path here resolves under the "welvenia" namespace.
        return Identifier.fromNamespaceAndPath("welvenia", path);
    }
}
