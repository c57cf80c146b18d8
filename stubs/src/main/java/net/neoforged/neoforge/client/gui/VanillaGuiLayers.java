// Stand-in for the host's net.neoforged.neoforge.client.gui.VanillaGuiLayers (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.gui;

import java.util.List;
import net.minecraft.resources.Identifier;

/** The names of the vanilla HUD layers, in drawing order. */
public final class VanillaGuiLayers {
    public static final Identifier CAMERA_OVERLAYS = id("camera_overlays");
    public static final Identifier CROSSHAIR = id("crosshair");
    public static final Identifier HOTBAR = id("hotbar");
    public static final Identifier PLAYER_HEALTH = id("player_health");
    public static final Identifier ARMOR_LEVEL = id("armor_level");
    public static final Identifier FOOD_LEVEL = id("food_level");
    public static final Identifier AIR_LEVEL = id("air_level");
    public static final Identifier EXPERIENCE_BAR = id("experience_bar");
    public static final Identifier SELECTED_ITEM_NAME = id("selected_item_name");
    public static final Identifier EFFECTS = id("effects");
    public static final Identifier BOSS_OVERLAY = id("boss_overlay");
    public static final Identifier OVERLAY_MESSAGE = id("overlay_message");
    public static final Identifier TITLE = id("title");
    public static final Identifier CHAT = id("chat");
    public static final Identifier TAB_LIST = id("tab_list");
    /**
     * Lists only fifteen layers, while NeoForge's class also names others, such as JUMP_METER,
     * VEHICLE_HEALTH, SCOREBOARD_SIDEBAR and SUBTITLE_OVERLAY, so this stub does not give the full
     * vanilla drawing order.
     */
    public static final List<Identifier> ALL = List.of(CAMERA_OVERLAYS, CROSSHAIR, HOTBAR, PLAYER_HEALTH, ARMOR_LEVEL,
            FOOD_LEVEL, AIR_LEVEL, EXPERIENCE_BAR, SELECTED_ITEM_NAME, EFFECTS, BOSS_OVERLAY, OVERLAY_MESSAGE, TITLE, CHAT,
            TAB_LIST);

    private VanillaGuiLayers() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }
}
