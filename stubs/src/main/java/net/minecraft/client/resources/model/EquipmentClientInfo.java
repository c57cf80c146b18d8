// Stand-in for the host's net.minecraft.client.resources.model.EquipmentClientInfo (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** How an equipment asset is drawn: texture layers per kind of model it is worn on. */
public record EquipmentClientInfo(Map<LayerType, List<Layer>> layers) {
    public List<Layer> getLayers(LayerType type) {
        return layers.getOrDefault(type, List.of());
    }

    /** One texture layer of an equipment asset. */
    public record Layer(Identifier textureId) {
    }

    /** Which model an equipment layer is drawn on. */
    public enum LayerType {
        HUMANOID, HUMANOID_LEGGINGS, HUMANOID_BABY, WINGS, WOLF_BODY, HORSE_BODY, LLAMA_BODY, PIG_SADDLE,
        STRIDER_SADDLE, CAMEL_SADDLE, HORSE_SADDLE, DONKEY_SADDLE, MULE_SADDLE, ZOMBIE_HORSE_SADDLE,
        SKELETON_HORSE_SADDLE, HAPPY_GHAST_BODY, NAUTILUS_SADDLE, NAUTILUS_BODY
    }
}
