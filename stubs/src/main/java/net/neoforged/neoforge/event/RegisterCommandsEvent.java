// Stand-in for the host's net.neoforged.neoforge.event.RegisterCommandsEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.event;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.Event;

/**
 * Posted on the game bus when the server builds its command tree; listeners register their
 * commands on the dispatcher. (The host also passes the command selection and build context,
 * which the mod does not read.)
 */
public class RegisterCommandsEvent extends Event {
    private final CommandDispatcher<CommandSourceStack> dispatcher;

    public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) {
        this.dispatcher = dispatcher;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }
}
