/*
 * Registers /welvenia spawnmob with one subcommand per roster entry, limited to gamemaster
 * permission. Each subcommand creates the matching entity type three blocks ahead of the player
 * along their horizontal facing and returns 1 only when it was added to the world, otherwise 0.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaWildMobCommands {
    /**
     * The order must match WelveniaWildMobRoster, because the spawn command indexes this list by
     * ordinal.
     */
    public static List<EntityType<WelveniaWildMobEntity>> types() {
        // The list is rebuilt from the registry holders on every call.
        return List.of(
                Welvenia.MOSSBACK_SPRIGGAN_ENTITY.get(), Welvenia.CRYSTALBACK_CRAB_ENTITY.get(),
                Welvenia.BRIAR_SPITTER_ENTITY.get(), Welvenia.CHAINBOUND_REVENANT_ENTITY.get(),
                Welvenia.FROSTHORN_RAM_ENTITY.get(), Welvenia.MIRROR_SHARDLING_ENTITY.get());
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        var root=Commands.literal("spawnmob");
        for (WelveniaWildMobRoster roster:WelveniaWildMobRoster.values()) {
            root.then(Commands.literal(roster.id).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(ctx -> {
                        // Fails the command when the source is not a player.
                        ServerPlayer player=ctx.getSource().getPlayerOrException();
                        var level=player.level();
                        var beast=types().get(roster.ordinal()).create(level,EntitySpawnReason.COMMAND);
                        if (beast==null) return 0;
                        // Pitch 0 keeps the offset level, taken from yaw only.
                        var look=Vec3.directionFromRotation(0,player.getYRot());
                        beast.setPos(player.position().add(look.scale(3)));
                        // An entity that would spawn inside blocks or other collisions is
                        // discarded rather than added.
                        if (!level.noCollision(beast)) { beast.discard(); return 0; }
                        return level.addFreshEntity(beast) ? 1 : 0;
                    }));
        }
        // Registered as /welvenia spawnmob <roster id>.
        event.getDispatcher().register(Commands.literal("welvenia").then(root));
    }

    private WelveniaWildMobCommands() {}
}
