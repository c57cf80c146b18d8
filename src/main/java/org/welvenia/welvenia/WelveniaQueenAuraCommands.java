/*
 * Registers an operator-only command that is run with a Queen's Aspect as its source entity, and
 * either cancels that Queen's aura or sends one of four warning or hit scenes through
 * WelveniaAwakeningAura. register builds the command tree and binds each subcommand to emit with a
 * fixed scene number and hit flag. emit checks the source entity, its casting tags and the command
 * position. It then marks the Queen with an active tag and picks the duration and geometry for the
 * scene before calling send. A later cancel acts only while that tag is present.
 */
package org.welvenia.welvenia;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Operator command run as a casting Queen that sends her aura warning or hit
 *  telegraph through the aura sender, or cancels the active one. */
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaQueenAuraCommands {
    /**
     * Added when an aura is sent and removed on cancel, so cancel reaches
     * WelveniaAwakeningAura.cancel only if something was sent since the last cancel.
     */
    private static final String ACTIVE = "fb294_queen_aura_active";
    /**
     * About 0.7071, the value each component takes in a unit vector at 45 degrees, used for the
     * rose scenes' direction.
     */
    private static final double DIAGONAL = Math.sqrt(.5D);

    private WelveniaQueenAuraCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        var root = Commands.literal("welvenia_queen_aura");
        root.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        root.then(Commands.literal("cancel").executes(c -> emit(c, 0, false)));
        String[] names = {"rose_a", "rose_b", "moon_a", "moon_b"};
        for (int i = 0; i < names.length; i++) {
            // Scene numbers run rose_a=1, rose_b=2, moon_a=3, moon_b=4, and 0 is kept for cancel;
            // the per-iteration local lets each lambda capture its own value.
            int scene = i + 1;
            root.then(Commands.literal(names[i] + "_warn")
                    .executes(c -> emit(c, scene, false)));
            root.then(Commands.literal(names[i] + "_hit")
                    .executes(c -> emit(c, scene, true)));
        }
        event.getDispatcher().register(root);
    }

    private static int emit(CommandContext<CommandSourceStack> ctx, int scene,
            boolean hit) {
        var source = ctx.getSource();
        var feet = source.getEntity();
        boolean rose = feet instanceof WelveniaAwakenedLucerinaEntity;
        boolean moon = feet instanceof WelveniaEclipseLetheiaEntity;
        // A command run without an entity gives null here, which fails both instanceof checks, so
        // feet.level() is never reached on null; the command then returns 0.
        if (!(rose || moon) || !(feet.level() instanceof ServerLevel level))
            return 0;
        // Cancel reports success even when no aura was active.
        if (scene == 0) {
            if (feet.entityTags().contains(ACTIVE)) {
                feet.removeTag(ACTIVE);
                WelveniaAwakeningAura.cancel(level, feet.getUUID());
            }
            return 1;
        }
        // Scenes 1-2 belong to the rose Queen, 3-4 to the moon Queen.
        int left = scene <= 2 ? 1 : 2;
        // A scene sent to the other Queen fails, as does a dead Queen, one holding the
        // veil-channel tag, or one without the casting tag.
        if (left != (rose ? 1 : 2) || !feet.isAlive()
                || feet.entityTags().contains("fb293_veil_channel")
                || !feet.entityTags().contains("fq286_cast"))
            return 0;
        // The anchor is the command's position, not the entity's, so an execute-positioned call
        // can place the aura away from the Queen.
        Vec3 anchor = source.getPosition();
        // 5_184 is 72 squared, so the anchor must be finite and within 72 blocks of the Queen.
        if (!Double.isFinite(anchor.x) || !Double.isFinite(anchor.y)
                || !Double.isFinite(anchor.z)
                || feet.position().distanceToSqr(anchor) > 5_184D)
            return 0;
        if (!feet.entityTags().contains(ACTIVE))
            feet.addTag(ACTIVE);
        // Hit telegraphs last 6 for every scene, and warnings last 36, 38, 46 or 40 for scenes 1
        // to 4.
        int duration = switch (scene) {
            case 1 -> hit ? 6 : 36;
            case 2 -> hit ? 6 : 38;
            case 3 -> hit ? 6 : 46;
            default -> hit ? 6 : 40;
        };
        // Rose scenes use (0.707, 0.707) for scene 1 and (0.707, -0.707) for scene 2, and moon
        // scenes use (0, 1).
        double leftX = rose ? DIAGONAL : 0D;
        double leftY = rose ? (scene == 1 ? DIAGONAL : -DIAGONAL) : 1D;
        // Rose uses offset 8 and length about 1.06, scene 3 uses offset 3 and length 8, and scene
        // 4 uses offset 0 and length 3.
        double offset = rose ? 8D : scene == 3 ? 3D : 0D;
        double length = rose ? DIAGONAL * 1.5D : scene == 3 ? 8D : 3D;
        WelveniaAwakeningAura.send(level, feet.getUUID(), 0, scene, hit,
                duration, anchor, leftX, leftY, offset, length);
        return 1;
    }
}
