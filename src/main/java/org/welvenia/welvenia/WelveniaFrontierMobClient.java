/*
 * Renders three mob variants through one shared model and renderer on the client. The event
 * handlers register the mesh built by layer() under LAYER and bind the same Renderer to three
 * entity types. On each frame, Renderer.extractRenderState copies kind, action, action ticks and
 * warning from the entity into a State. Model.setupAnim then resets every pose, shows only the
 * body whose index equals kind, and animates that body. The part names created in layer() must
 * match the names that setupAnim looks up with getChild, or the lookup fails at animation time.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaFrontierMobClient {
    /**
     * One key ties the two sides together: layers() registers the mesh under it, and the Renderer
     * constructor bakes the model from it.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(id("frontier_mobs"), "main");

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("welvenia", path);
    }

    /**
     * kind selects the body index. action picks the pose factor used in setupAnim. ticks and
     * warning together give the progress of action 1.
     */
    public static final class State extends LivingEntityRenderState {
        public int kind;
        public int action;
        public float ticks;
        public float warning;
    }

    public static final class Model extends EntityModel<State> {
        /**
         * The array order defines kind: 0 is marsh, 1 is cinder and 2 is scarab.
         */
        private final ModelPart[] bodies;

        public Model(ModelPart root) {
            super(root);
            bodies = new ModelPart[] {
                    root.getChild("marsh"), root.getChild("cinder"), root.getChild("scarab")
            };
        }

        @Override
        public void setupAnim(State state) {
            // The reset must come first, because later steps use += and -= on y, xRot and zRot;
            // without it those offsets would pile up from frame to frame.
            root.getAllParts().forEach(ModelPart::resetPose);
            for (int i = 0; i < 3; i++) {
                // A kind outside 0..2 hides all three bodies, while the clamp on the next line
                // still picks a body to animate.
                bodies[i].visible = i == state.kind;
            }
            var body = bodies[Math.clamp(state.kind, 0, 2)];
            float time = state.ageInTicks;
            // The walk swing is a sine of the walk position, scaled by twice the walk speed and
            // capped at 1. For example, a speed of 0.25 gives a factor of 0.5, so the limbs swing
            // at half their full amplitude.
            float walk = Mth.sin(state.walkAnimationPos * 0.7F) * Math.min(1.0F, state.walkAnimationSpeed * 2.0F);
            var head = body.getChild("head");
            // Head yaw is clamped to ±45 degrees before being converted to radians, and pitch
            // follows at half strength.
            head.yRot = Mth.clamp(state.yRot, -45.0F, 45.0F) * Mth.DEG_TO_RAD;
            head.xRot = state.xRot * Mth.DEG_TO_RAD * 0.5F;
            // For action 1, the factor climbs from 0 to 1 as ticks fall from warning to 0. For
            // example, warning 20 and ticks 5 give 1 - 0.25 = 0.75. Action 2 holds the factor at 1
            // and any other value gives 0. The max with 1 keeps a zero warning from dividing by
            // zero.
            float action = state.action == 1
                    ? 1.0F - Mth.clamp(state.ticks / Math.max(1.0F, state.warning), 0.0F, 1.0F)
                    : state.action == 2 ? 1.0F : 0.0F;

            // Legs with even and odd indices swing in opposite directions. As the action factor
            // rises, front legs 0 and 1 rotate by -0.6 and hind legs rotate by +0.3.
            if (state.kind == 0) {
                body.y += Mth.sin(time * 0.09F) * 0.12F;
                body.xRot = action * 0.18F;
                for (int i = 0; i < 4; i++) {
                    body.getChild("leg" + i).xRot =
                            walk * (i % 2 == 0 ? 0.65F : -0.65F)
                            - action * (i < 2 ? 0.6F : -0.3F);
                }
                body.getChild("tail").yRot = Mth.sin(time * 0.07F) * 0.22F;
                head.xRot -= action * 0.3F;
            } else if (state.kind == 1) {
                body.y += Mth.sin(time * 0.08F) * 0.4F;
                // The loop builds the names arm-1 and arm1, matching the names created in layer(),
                // and uses the sign to mirror each arm's outward roll.
                for (int i : new int[] {-1, 1}) {
                    var arm = body.getChild("arm" + i);
                    arm.xRot = -action * 1.25F;
                    arm.zRot = i * (0.15F + action * 0.35F);
                }
                for (int i = 0; i < 6; i++) {
                    body.getChild("hem" + i).xRot = Mth.sin(time * 0.06F + i) * 0.08F;
                }
                // The flame's pivot y falls by up to 4 units at full action, plus a small flicker,
                // while it spins steadily about y.
                body.getChild("flame").y -= action * 4.0F + Mth.sin(time * 0.17F) * 0.45F;
                body.getChild("flame").yRot = time * 0.07F;
            } else {
                body.xRot = -action * 0.2F;
                // The hop uses the absolute swing, so the scarab bobs twice per walk cycle.
                body.y += Math.abs(walk) * 0.25F;
                for (int i = 0; i < 6; i++) {
                    // Legs 0 to 2 sit on the -1 side and legs 3 to 5 on the +1 side. Combining
                    // that side sign with index parity makes neighbouring legs roll in opposite
                    // directions.
                    body.getChild("leg" + i).zRot += (i < 3 ? -1 : 1) * walk * 0.22F * (i % 2 == 0 ? 1 : -1);
                }
                for (int i : new int[] {-1, 1}) {
                    // At full action the shell halves spread to ±0.15 radians.
                    body.getChild("shell" + i).zRot = i * (0.03F + action * 0.12F);
                }
                head.xRot -= action * 0.3F;
            }
        }
    }

    public static final class Renderer
            extends MobRenderer<WelveniaFrontierMobEntity, State, Model> {
        public Renderer(EntityRendererProvider.Context context) {
            // Every variant shares one baked model with a shadow radius of 0.5.
            super(context, new Model(context.bakeLayer(LAYER)), 0.5F);
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        public void extractRenderState(WelveniaFrontierMobEntity mob, State state, float partialTick) {
            super.extractRenderState(mob, state, partialTick);
            state.kind = mob.kind();
            state.action = mob.action();
            // The partial tick is subtracted so progress moves smoothly between ticks, and the
            // result is floored at 0 so the ratio in setupAnim never goes negative.
            state.ticks = Math.max(0.0F, mob.actionTicks() - partialTick);
            state.warning = mob.warning();
        }

        @Override
        public Identifier getTextureLocation(State state) {
            return id("textures/entity/frontier_mobs.png");
        }

        @Override
        protected int getModelTint(State state) {
            // The default tint is passed through WelveniaSoldierClient.tint together with this
            // state.
            return WelveniaSoldierClient.tint(state, super.getModelTint(state));
        }
    }

    /**
     * atlas picks a 128-pixel cell in a 4-wide grid, plus a 2-pixel margin. For example, atlas 5
     * maps to column 1 and row 1, which is offset (130, 130).
     */
    private static CubeListBuilder cube(int atlas, float x, float y, float z, float w, float h, float d) {
        return CubeListBuilder.create().texOffs((atlas % 4) * 128 + 2, (atlas / 4) * 128 + 2)
                .addBox(x, y, z, w, h, d);
    }

    /**
     * The cube is centred on the pivot in x and z and hangs downward from it in y. For example, w
     * 10 spans x from -5 to 5.
     */
    private static PartDefinition box(
            PartDefinition parent, String name, int atlas, float x, float y, float z,
            float w, float h, float d) {
        return parent.addOrReplaceChild(name,
                cube(atlas, -w / 2.0F, 0.0F, -d / 2.0F, w, h, d), PartPose.offset(x, y, z));
    }

    /**
     * joint adds an empty part that acts only as a pivot, so every box under it rotates and moves
     * together.
     */
    private static PartDefinition joint(PartDefinition parent, String name, float x, float y, float z) {
        return parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offset(x, y, z));
    }

    public static LayerDefinition layer() {
        var mesh = new MeshDefinition();
        var root = mesh.getRoot();
        var marsh = joint(root, "marsh", 0.0F, 10.0F, 0.0F);
        box(marsh, "haunch", 0, 0.0F, 0.0F, 3.0F, 10.0F, 8.0F, 14.0F);
        box(marsh, "chest", 1, 0.0F, -2.0F, -3.0F, 11.0F, 9.0F, 9.0F);
        var marshHead = joint(marsh, "head", 0.0F, -2.0F, -7.0F);
        box(marshHead, "skull", 0, 0.0F, -2.0F, 0.0F, 7.0F, 6.0F, 8.0F);
        box(marshHead, "snout", 1, 0.0F, 1.0F, -5.0F, 5.0F, 3.0F, 6.0F);
        for (int side : new int[] {-1, 1}) {
            box(marshHead, "eye" + side, 3, side * 2.4F, -0.5F, -4.2F, 1.0F, 0.8F, 0.3F);
            box(marshHead, "fang" + side, 2, side * 2.0F, 3.0F, -7.0F, 1.0F, 2.5F, 1.0F);
            box(marshHead, "ear" + side, 1, side * 3.0F, -5.0F, 1.0F, 1.5F, 5.0F, 2.0F);
        }
        // Legs 0 and 1 sit at z -5 and legs 2 and 3 at z 7. Even legs go on the -1 side and odd
        // legs on the +1 side.
        for (int i = 0; i < 4; i++) {
            int side = i % 2 == 0 ? -1 : 1;
            var leg = joint(marsh, "leg" + i, side * 4.5F, 4.0F, i < 2 ? -5.0F : 7.0F);
            box(leg, "upper", 0, 0.0F, 0.0F, 0.0F, 2.7F, 5.0F, 3.0F);
            box(leg, "ankle", 1, 0.0F, 4.0F, -0.5F, 2.0F, 5.5F, 2.0F);
            for (int claw = -1; claw <= 1; claw++) {
                box(leg, "claw" + claw, 2, claw * 0.8F, 9.0F, -2.0F, 0.65F, 1.0F, 2.7F);
            }
        }
        box(marsh, "tail", 1, 0.0F, 2.0F, 10.0F, 3.0F, 2.0F, 10.0F);
        // The reeds sit on a 3-column grid: i % 3 picks x from -2.7, 0 or 2.7 and the height
        // bonus, and i / 3 picks the row. For example, i = 5 gives x 2.7, z 2, height 9 and y -8.
        for (int i = 0; i < 11; i++) {
            float x = (i % 3 - 1) * 2.7F;
            float z = -1 + (i / 3) * 3.0F;
            float h = 7 + (i % 3);
            box(marsh, "reed" + i, i % 2 == 0 ? 1 : 3, x, -6 - (i % 3), z, 0.7F, h, 0.7F);
        }

        var cinder = joint(root, "cinder", 0.0F, 3.0F, 0.0F);
        box(cinder, "torso", 4, 0.0F, 4.0F, 0.0F, 7.0F, 10.0F, 5.0F);
        var cinderHead = joint(cinder, "head", 0.0F, 4.0F, 0.0F);
        box(cinderHead, "face", 5, 0.0F, -5.0F, -1.0F, 4.5F, 5.0F, 3.5F);
        box(cinderHead, "hood_top", 4, 0.0F, -8.0F, 0.5F, 7.0F, 2.0F, 6.0F);
        box(cinderHead, "hood_back", 4, 0.0F, -6.0F, 3.0F, 7.0F, 6.0F, 1.5F);
        for (int side : new int[] {-1, 1}) {
            box(cinderHead, "hood_side" + side, 4, side * 3.0F, -6.0F, -0.3F, 1.3F, 6.0F, 5.5F);
            box(cinderHead, "eye" + side, 7, side * 1.25F, -3.8F, -2.9F, 0.8F, 0.65F, 0.3F);
        }
        for (int i = 0; i < 6; i++) {
            // The hem folds sit at 60-degree steps around an ellipse with radii 2.5 and 2.0, and
            // their heights alternate between 8 and 7.
            double angle = i * Math.PI / 3.0;
            var hem = joint(cinder, "hem" + i,
                    (float) Math.cos(angle) * 2.5F, 12.0F, (float) Math.sin(angle) * 2.0F);
            box(hem, "fold", i % 2 == 0 ? 4 : 6, 0.0F, 0.0F, 0.0F, 3.0F, 8 - i % 2, 3.0F);
        }
        for (int side : new int[] {-1, 1}) {
            var arm = joint(cinder, "arm" + side, side * 4.0F, 5.0F, 0.0F);
            box(arm, "sleeve", 4, side * 0.7F, 0.0F, 0.0F, 3.6F, 7.0F, 4.0F);
            box(arm, "hand", 6, side * 1.0F, 6.0F, -0.4F, 2.0F, 3.0F, 2.5F);
            box(arm, "cuff", 8, side * 0.7F, 5.7F, 0.0F, 3.9F, 0.8F, 4.3F);
        }
        box(cinder, "censer", 8, 0.0F, 8.0F, -4.5F, 4.0F, 4.0F, 4.0F);
        box(cinder, "grate", 5, 0.0F, 8.5F, -6.55F, 2.0F, 2.5F, 0.3F);
        var flame = joint(cinder, "flame", 0.0F, 4.0F, -4.5F);
        box(flame, "core", 7, 0.0F, 0.0F, 0.0F, 1.5F, 3.0F, 1.5F);
        box(flame, "tip", 6, 0.4F, -1.3F, 0.0F, 0.7F, 2.0F, 0.8F);

        var scarab = joint(root, "scarab", 0.0F, 16.0F, 0.0F);
        box(scarab, "abdomen", 9, 0.0F, -2.0F, 3.0F, 15.0F, 6.0F, 19.0F);
        var scarabHead = joint(scarab, "head", 0.0F, -1.0F, -8.0F);
        box(scarabHead, "plate", 10, 0.0F, -1.0F, 0.0F, 10.0F, 5.0F, 8.0F);
        box(scarabHead, "horn_base", 10, 0.0F, -2.0F, -3.0F, 2.5F, 2.0F, 8.0F);
        box(scarabHead, "horn_tip", 11, 0.0F, -5.0F, -6.0F, 1.5F, 5.0F, 1.5F);
        for (int side : new int[] {-1, 1}) {
            box(scarabHead, "eye" + side, 12, side * 3.4F, 0.4F, -4.15F, 1.0F, 1.0F, 0.5F);
            // Each shell half is its own joint, so setupAnim can roll the two halves apart.
            var shell = joint(scarab, "shell" + side, side * 0.6F, -3.0F, 2.8F);
            box(shell, "upper", 10, side * 3.2F, -2.0F, 0.0F, 6.0F, 3.0F, 18.0F);
            box(shell, "edge", 11, side * 5.5F, 0.0F, 0.0F, 3.0F, 4.0F, 16.0F);
            for (int r = 0; r < 5; r++) {
                box(shell, "ridge" + r, 8, side * 3.2F, -2.5F, -6 + r * 3, 6.2F, 0.65F, 0.65F);
            }
        }
        for (int i = 0; i < 6; i++) {
            int side = i < 3 ? -1 : 1;
            // The legs are spaced 6 units apart along z, starting at -5 on each side.
            var leg = joint(scarab, "leg" + i, side * 6.0F, 2.0F, -5 + (i % 3) * 6.0F);
            box(leg, "thigh", 9, side * 2.5F, 0.0F, 0.0F, 6.0F, 1.5F, 2.0F);
            box(leg, "foot", 11, side * 5.0F, 1.0F, 0.0F, 1.5F, 4.5F, 1.5F);
        }

        // The 512 by 512 size matches the 4 by 4 grid of 128-pixel cells addressed in cube.
        return LayerDefinition.create(mesh, 512, 512);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LAYER, WelveniaFrontierMobClient::layer);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // All three entity types use the same Renderer. The kind value read from each entity
        // decides which body is shown.
        event.registerEntityRenderer((EntityType) Welvenia.MARSH_STALKER_ENTITY.get(), Renderer::new);
        event.registerEntityRenderer((EntityType) Welvenia.CINDER_ACOLYTE_ENTITY.get(), Renderer::new);
        event.registerEntityRenderer((EntityType) Welvenia.GILDED_SCARAB_ENTITY.get(), Renderer::new);
    }

    private WelveniaFrontierMobClient() {}
}
