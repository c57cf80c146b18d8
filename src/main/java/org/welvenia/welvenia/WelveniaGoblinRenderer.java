/*
 * Renders goblin mobs from a per-frame snapshot: extractRenderState copies the entity's combat
 * role, Gruk boss status, morale and ability flags, and a health ratio into a
 * WelveniaGoblinRenderState. getTextureLocation, scale and getShadowRadius then pick the texture,
 * body proportions and shadow size from that state, plus the forceGrukVisual flag. That flag is
 * fixed at construction and also selects the Gruk model and a larger starting shadow radius. Those
 * three overrides read only what extractRenderState stored, so a new visual flag has to be copied
 * there before they can use it.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.Identifier;

public class WelveniaGoblinRenderer extends HumanoidMobRenderer<WelveniaGoblinEntity, WelveniaGoblinRenderState, HumanoidModel<WelveniaGoblinRenderState>> {
    private static final Identifier RAIDER_TEXTURE = Identifier.fromNamespaceAndPath("welvenia", "textures/entity/goblin/goblin_raider.png");
    private static final Identifier SCOUT_TEXTURE = Identifier.fromNamespaceAndPath("welvenia", "textures/entity/goblin/goblin_scout.png");
    private static final Identifier BRUTE_TEXTURE = Identifier.fromNamespaceAndPath("welvenia", "textures/entity/goblin/goblin_brute.png");
    private static final Identifier GRUK_TEXTURE = Identifier.fromNamespaceAndPath("welvenia", "textures/entity/goblin/gruk.png");
    private static final Identifier GRUK_WOUNDED_TEXTURE = Identifier.fromNamespaceAndPath("welvenia", "textures/entity/goblin/gruk_wounded.png");
    private static final Identifier GRUK_FINAL_TEXTURE = Identifier.fromNamespaceAndPath("welvenia", "textures/entity/goblin/gruk_final_raid.png");

    private final boolean forceGrukVisual;

    /**
     * Used when no Gruk override is wanted, so the regular goblin model and the 0.42 shadow radius
     * reach the superclass.
     */
    public WelveniaGoblinRenderer(EntityRendererProvider.Context context) {
        this(context, false);
    }

    public WelveniaGoblinRenderer(EntityRendererProvider.Context context, boolean forceGrukVisual) {
        // The model and base shadow radius are chosen once per renderer instance here;
        // getShadowRadius below still chooses a radius per frame from the state.
        super(
                context,
                forceGrukVisual
                        ? new WelveniaGrukModel(context.bakeLayer(WelveniaGoblinModel.GRUK_LAYER))
                        : new WelveniaGoblinModel(context.bakeLayer(WelveniaGoblinModel.GOBLIN_LAYER)),
                forceGrukVisual ? 1.12F : 0.42F
        );
        this.forceGrukVisual = forceGrukVisual;
    }

    @Override
    public WelveniaGoblinRenderState createRenderState() {
        return new WelveniaGoblinRenderState();
    }

    @Override
    public void extractRenderState(WelveniaGoblinEntity entity, WelveniaGoblinRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.combatRole = entity.getCombatRole();
        // A mob counts as the boss if the renderer forces it, if its type is the registered Gruk
        // entity, or if the entity flags itself as Gruk, so an ordinary goblin type can still take
        // the boss textures and proportions.
        state.grukBoss = forceGrukVisual || entity.getType() == Welvenia.GRUK_ENTITY.get() || entity.isGrukBoss();
        state.roleEnraged = entity.isRoleEnraged();
        state.grukMinion = entity.isGrukMinion();
        state.moraleRallied = entity.isMoraleRallied();
        state.moraleShaken = entity.isMoraleShaken();
        state.scoutAlarmActive = entity.isScoutAlarmActive();
        state.scoutDodgeActive = entity.isScoutDodgeActive();
        state.bruteChargeActive = entity.isBruteChargeActive();
        state.bruteInterceptActive = entity.isBruteInterceptActive();
        state.bruteStompActive = entity.isBruteStompActive();
        state.raiderAmbushActive = entity.isRaiderAmbushActive();
        // Only whether any guard ticks remain reaches the state; the remaining count itself is
        // dropped.
        state.grukGuardActive = entity.getGrukGuardTicks() > 0;
        state.grukAlertLevel = entity.getGrukAlertLevel();
        state.grukDirtyTrickActive = entity.isGrukDirtyTrickActive();
        state.grukFeigning = entity.isGrukFeigning();
        state.grukPocketSandActive = entity.isGrukPocketSandActive();
        state.grukBackstabActive = entity.isGrukBackstabActive();
        // A max health of zero or less would divide by zero, so it counts as full health (1.0);
        // otherwise, for example, 8 of 40 health gives 0.2.
        state.healthRatio = entity.getMaxHealth() <= 0.0F ? 1.0F : entity.getHealth() / entity.getMaxHealth();
        // Only bosses can enter the final-raid look, at 20% health or below; with 8 of 40 health
        // the ratio is exactly 0.20, which qualifies.
        state.grukFinalRaid = state.grukBoss && state.healthRatio <= 0.20F;
    }

    @Override
    public Identifier getTextureLocation(WelveniaGoblinRenderState state) {
        // Boss textures are checked from lowest health upward: at a ratio of 0.15 the final-raid
        // texture wins, at 0.35 the wounded texture, and at 0.60 the normal Gruk texture.
        if (state.grukBoss || forceGrukVisual) {
            if (state.grukFinalRaid) {
                return GRUK_FINAL_TEXTURE;
            }

            return state.healthRatio <= 0.50F ? GRUK_WOUNDED_TEXTURE : GRUK_TEXTURE;
        }

        // Combat role: 1 = scout, 2 = brute, anything else = raider
        return switch (state.combatRole) {
            case 1 -> SCOUT_TEXTURE;
            case 2 -> BRUTE_TEXTURE;
            default -> RAIDER_TEXTURE;
        };
    }

    @Override
    protected void scale(WelveniaGoblinRenderState state, PoseStack stack) {
        super.scale(state, stack);
        final float width;
        final float height;

        // These factors multiply whatever scaling the superclass applied, and the width is used
        // for both X and Z so the footprint stays square.
        if (forceGrukVisual || state.grukBoss) {
            width = 1.24F;
            height = 1.10F;
        } else if (state.combatRole == 2) {
            width = 1.02F;
            height = 0.98F;
        } else if (state.combatRole == 1) {
            width = 0.72F;
            height = 0.71F;
        } else {
            width = 0.82F;
            height = 0.78F;
        }

        // Enraged non-boss goblins grow 4% wider and 2.5% taller; an enraged brute becomes 1.02 ×
        // 1.04 ≈ 1.061 wide and 0.98 × 1.025 ≈ 1.005 tall. A boss never gets this bonus, even when
        // enraged.
        if (state.roleEnraged && !state.grukBoss) {
            stack.scale(width * 1.04F, height * 1.025F, width * 1.04F);
        } else {
            stack.scale(width, height, width);
        }
    }

    @Override
    protected float getShadowRadius(WelveniaGoblinRenderState state) {
        // Same priority as scale: boss first, then brute (role 2), then scout (role 1); any other
        // role gets 0.42, the same radius the one-argument constructor passes up.
        if (forceGrukVisual || state.grukBoss) {
            return 0.89F;
        }

        if (state.combatRole == 2) {
            return 0.62F;
        }

        if (state.combatRole == 1) {
            return 0.34F;
        }

        return 0.42F;
    }
}
