// Stand-in for the host's net.neoforged.fml.ModContainer (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.fml;

import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforgespi.language.IModInfo;

/** One loaded mod: its info and its own event bus. */
public class ModContainer {
    private final IModInfo modInfo;
    private final IEventBus eventBus;

    public ModContainer(IModInfo modInfo, IEventBus eventBus) {
        this.modInfo = modInfo;
        this.eventBus = eventBus;
    }

    /** A container for a mod with the given id, version and bus. */
    public static ModContainer of(String modId, String displayName, String version, IEventBus eventBus) {
        IModInfo info = new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }

            @Override
            public String getVersion() {
                return version;
            }

            @Override
            public String toString() {
                return modId + " " + version;
            }
        };
        return new ModContainer(info, eventBus);
    }

    public String getModId() {
        return modInfo.getModId();
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    /** The mod's own bus (null for a container without one). */
    public IEventBus getEventBus() {
        return eventBus;
    }

    public Optional<IEventBus> getEventBusOptional() {
        return Optional.ofNullable(eventBus);
    }
}
