/*
 * Client screen for moving artifacts between three equipped slots and a 36-slot inventory snapshot
 * that the server sends as a View payload. An InventoryButton on the survival or creative
 * inventory calls requestOpen. That sends an OPEN action under a random "ui:" session and starts a
 * static pending countdown, which clientTick decrements or cancels. The payload handler then does
 * one of three things: refreshes an open screen whose session matches, reports a refused open, or
 * opens a new screen for the pending request or for a "cmd:" session. Inside the screen each
 * action sends one Action carrying the session and revision, then waits for the next View. Every
 * frame rebuilds the hits list that mouse clicks consult, so a click acts on what was last drawn.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Static members handle client bus events and the shared open request; instance fields hold one
 * open screen's view of the session.
 */
@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaArtifactScreen extends Screen {
    /**
     * Text colours as ARGB with full alpha.
     */
    private static final int TEXT = 0xffeeeae0;
    private static final int MUTED = 0xffacbab1;
    private static final int GOLD = 0xffd8b77b;
    private static final int TEAL = 0xff92d9c2;
    private static final int RED = 0xffe8a0a0;

    /**
     * Not final: the payload handler replaces it with each accepted newer View.
     */
    private WelveniaArtifactNetwork.View state;
    private final boolean returnToInventory;
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Index 0 to 2 of the equipped slot targeted by equip, unequip and the details panel.
     */
    private int selectedSlot;
    /**
     * Inventory index 0 to 35 of the chosen artifact, or -1 for none, in which case the equipped
     * slot is inspected instead.
     */
    private int selectedInventory = -1;
    /**
     * Zero when idle; send sets it to 1 and tick increments it until an accepted View resets it or
     * it passes 120.
     */
    private int waiting;
    private int detailScroll;
    /**
     * Row count from the last details draw, used by mouseScrolled to clamp scrolling.
     */
    private int detailLines;
    private boolean detailTab;
    private boolean closed;
    /**
     * Once set, send refuses requests and action buttons are disabled until an accepted View
     * clears it.
     */
    private boolean connectionWarning;
    /**
     * Set only when details were drawn this frame; scrolling is handled only inside it.
     */
    private Box detailArea;
    /**
     * Static because the open request outlives the inventory screen that made it; pendingTicks
     * above zero marks a request in flight.
     */
    private static String pendingSession = "";
    private static Screen pendingOrigin;
    private static int pendingTicks;

    /**
     * Every key used here is resolved under the "ui.welvenia.artifact." prefix.
     */
    private static Component t(String key, Object... args) {
        return Component.translatable("ui.welvenia.artifact." + key, args);
    }
    /**
     * True while any story client reports blocking; this prevents opening, closes an open screen
     * on the next tick and disables the inventory button.
     */
    private static boolean cinematic() { return WelveniaEoranStoryClient.blocking() || WelveniaIveliaStoryClient.blocking() || WelveniaVaelithStoryClient.blocking() || WelveniaLucerinaStoryClient.blocking() || WelveniaLetheiaStoryClient.blocking() || WelveniaDemonBossStoryClient.blocking() || WelveniaArteonStoryClient.blocking() || WelveniaPrideStoryClient.blocking() || WelveniaWrathStoryClient.blocking() || WelveniaAstralStoryClient.blocking() || WelveniaNerakhStoryClient.blocking() || WelveniaEremiaStoryClient.blocking(); }

    /**
     * Starts on the first empty equipped slot so an immediate equip lands there; if all three are
     * filled it stays on slot 0.
     */
    WelveniaArtifactScreen(WelveniaArtifactNetwork.View state, boolean returnToInventory) {
        super(t("title")); this.state = state; this.returnToInventory = returnToInventory;
        for (int slot = 0; slot < 3; slot++)
            if (state.equipped().get(slot).isEmpty()) { selectedSlot = slot; break; }
    }

    /**
     * Runs after each screen init, so the button is re-added whenever the survival or creative
     * inventory rebuilds its widgets.
     */
    @SubscribeEvent public static void inventoryButton(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen) && !(event.getScreen() instanceof CreativeModeInventoryScreen)) return;
        event.addListener(new InventoryButton((AbstractContainerScreen<?>) event.getScreen()));
    }
    /**
     * Sends nothing unless the player and level exist, the origin is still the current screen, no
     * request is pending, no cinematic blocks, and the cursor holds no item.
     */
    public static void requestOpen(Screen origin) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null || client.gui.screen() != origin || pendingTicks > 0 || cinematic() || !client.player.inventoryMenu.getCarried().isEmpty()) return;
        // The request is dropped if no reply arrives within 120 ticks or the origin screen changes.
        pendingSession = "ui:" + UUID.randomUUID(); pendingOrigin = origin; pendingTicks = 120;
        // OPEN carries revision 0, no inventory or slot (-1) and no artifact id.
        ClientPacketDistributor.sendToServer(new WelveniaArtifactNetwork.Action(WelveniaArtifactNetwork.OPEN, pendingSession, 0, -1, -1, ""));
    }
    private static void cancelPending() { pendingSession = ""; pendingOrigin = null; pendingTicks = 0; }
    /**
     * Thanks to short-circuiting, the countdown only decrements while player, level and origin are
     * intact; from 120 it reaches 0 on the 120th tick and the request is cancelled.
     */
    @SubscribeEvent public static void clientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        if (pendingTicks > 0 && (client.player == null || client.level == null || client.gui.screen() != pendingOrigin || --pendingTicks <= 0)) cancelPending();
    }
    @SubscribeEvent public static void packets(RegisterClientPayloadHandlersEvent event) {
        // Each View is routed to an open screen, to a refusal of the pending request, or to
        // opening a new screen.
        event.register(WelveniaArtifactNetwork.View.TYPE, (payload, context) -> {
            WelveniaArtifactNetwork.View state = payload;
            Minecraft client = Minecraft.getInstance(); if (client.player == null || client.level == null) return;
            if (client.gui.screen() instanceof WelveniaArtifactScreen screen) {
                // Stale Views are ignored: the screen must be open, the session must match, and
                // the revision must not be lower. An equal revision still counts, so it clears
                // waiting and the warning.
                if (!screen.closed && screen.state.session().equals(state.session()) && state.revision() >= screen.state.revision()) {
                    screen.state = state; screen.waiting = 0; screen.connectionWarning = false;
                    // After an equip or unequip the selected stack has moved, so the inventory
                    // selection is dropped.
                    if (state.message().equals("equipped") || state.message().equals("unequipped")) screen.selectedInventory = -1;
                    // Drops the selection if the new snapshot no longer has an artifact at that
                    // index.
                    if (screen.selectedInventory >= 0 && WelveniaArtifactContent.definition(state.inventory().get(screen.selectedInventory)) == null) screen.selectedInventory = -1;
                    screen.detailScroll = 0;
                }
                // While an artifact screen is shown, Views for other sessions are discarded rather
                // than opening a second screen.
                return;
            }
            // A View with show false answers the pending request with a refusal; its message is
            // shown as a translated overlay and nothing opens.
            if (!state.show()) { if (pendingTicks > 0 && state.session().equals(pendingSession) && client.gui.screen() == pendingOrigin) { cancelPending(); if (!state.message().isEmpty()) client.player.sendOverlayMessage(t(state.message())); } return; }
            if (cinematic()) return;
            boolean pending = pendingTicks > 0 && state.session().equals(pendingSession) && client.gui.screen() == pendingOrigin;
            // Command-started sessions open only over no screen or the chat screen.
            boolean command = state.session().startsWith("cmd:") && (client.gui.screen() == null || client.gui.screen() instanceof ChatScreen);
            if (!pending && !command) return;
            // Only a pending request that came from an inventory screen makes closing return to
            // the inventory; command sessions close to the game.
            boolean inventory = pending && (pendingOrigin instanceof InventoryScreen || pendingOrigin instanceof CreativeModeInventoryScreen);
            // An item held on the cursor blocks opening; CLOSE is sent so the server ends the
            // session it just opened.
            if (!client.player.inventoryMenu.getCarried().isEmpty()) {
                cancelPending(); client.player.sendOverlayMessage(t("blocked"));
                ClientPacketDistributor.sendToServer(new WelveniaArtifactNetwork.Action(WelveniaArtifactNetwork.CLOSE, state.session(), state.revision(), -1, -1, "")); return;
            }
            // The pending state is cleared before switching screens, so the origin change does not
            // also trigger a cancel.
            cancelPending(); client.gui.setScreen(new WelveniaArtifactScreen(state, inventory)); client.player.containerMenu = client.player.inventoryMenu;
        });
    }
    /**
     * The game keeps running while open.
     */
    @Override public boolean isPauseScreen() { return false; } @Override public boolean isInGameUi() { return true; }
    /**
     * Left empty; extractRenderState draws its own dimming fill.
     */
    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}
    /**
     * Closes the session and the screen when the player is missing or dead or a cinematic starts.
     */
    @Override public void tick() {
        if (minecraft.player == null || !minecraft.player.isAlive() || cinematic()) { closeSession(); minecraft.gui.setScreen(null); return; }
        // After a send sets waiting to 1, 120 further ticks without a reply push it to 121 and
        // raise the connection warning.
        if (waiting > 0 && ++waiting > 120) { waiting = 0; connectionWarning = true; }
    }

    /**
     * Allows one request in flight; nothing is sent after closing or while the connection warning
     * stands.
     */
    private void send(int type, int inventory, int slot, String artifact) {
        if (closed || waiting > 0 || connectionWarning || minecraft.player == null) return; waiting = 1;
        ClientPacketDistributor.sendToServer(new WelveniaArtifactNetwork.Action(type, state.session(), state.revision(), inventory, slot, artifact));
    }
    /**
     * Guards the 0 to 35 range and sends the artifact id alongside the index so the server can
     * match the stack.
     */
    private void equip() {
        if (selectedInventory < 0 || selectedInventory >= 36) return;
        WelveniaArtifactContent.Definition d = WelveniaArtifactContent.definition(state.inventory().get(selectedInventory));
        if (d != null) send(WelveniaArtifactNetwork.EQUIP, selectedInventory, selectedSlot, d.id());
    }
    /**
     * Unequip has no inventory target, so the index is -1; nothing is sent for an empty slot.
     */
    private void unequip() {
        WelveniaArtifactContent.Definition d = WelveniaArtifactContent.definition(state.equipped().get(selectedSlot));
        if (d != null) send(WelveniaArtifactNetwork.UNEQUIP, -1, selectedSlot, d.id());
    }
    /**
     * The closed flag makes this idempotent, so tick, removed and onClose together send CLOSE at
     * most once.
     */
    private void closeSession() {
        if (closed) return; closed = true;
        if (minecraft.player != null && minecraft.getConnection() != null)
            ClientPacketDistributor.sendToServer(new WelveniaArtifactNetwork.Action(WelveniaArtifactNetwork.CLOSE, state.session(), state.revision(), -1, -1, ""));
    }
    @Override public void removed() { closeSession(); super.removed(); }
    /**
     * Reopens the inventory only when the screen came from it and the player can still use it;
     * otherwise it returns to the game.
     */
    @Override public void onClose() {
        closeSession();
        if (returnToInventory && minecraft.player != null && minecraft.player.isAlive() && !cinematic()) minecraft.gui.setScreen(new InventoryScreen(minecraft.player));
        else minecraft.gui.setScreen(null);
    }

    /**
     * Draws one line cut to the width; a non-positive width draws nothing.
     */
    private void line(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int color) {
        if (width > 0) graphics.text(font, font.plainSubstrByWidth(text.getString(), width), x, y, color, false);
    }
    /**
     * Draws wrapped rows 11 px apart, up to max rows, and returns the y below the last row: three
     * rows from y 50 return 83.
     */
    private int wrap(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int color, int max) {
        int used = 0; for (FormattedCharSequence row : font.split(text, Math.max(1, width))) { if (used >= max) break; graphics.text(font, row, x, y + used * 11, color, false); used++; }
        return y + used * 11;
    }
    /**
     * Disabled buttons are drawn greyed and get no hit entry, so clicks on them fall through.
     */
    private void button(GuiGraphicsExtractor graphics, Box box, Component label, boolean highlight, boolean enabled, int mouseX, int mouseY, Runnable action) {
        WelveniaPixelUi.button(graphics, box.x, box.y, box.w, box.h, highlight, enabled, box.contains(mouseX, mouseY));
        String shown = font.plainSubstrByWidth(label.getString(), Math.max(1, box.w - 8));
        graphics.text(font, shown, box.x + (box.w - font.width(shown)) / 2, box.y + (box.h - 8) / 2, enabled ? TEXT : 0xff6e7580, false);
        if (enabled) hits.add(new Hit(box, action));
    }
    /**
     * An inventory selection takes precedence over the selected equipped slot.
     */
    private ItemStack inspected() { return selectedInventory >= 0 ? state.inventory().get(selectedInventory) : state.equipped().get(selectedSlot); }
    /**
     * Equipping is refused when any equipped slot already holds an artifact with the same id.
     */
    private boolean duplicate(String id) {
        for (int slot = 0; slot < 3; slot++) { WelveniaArtifactContent.Definition d = WelveniaArtifactContent.definition(state.equipped().get(slot)); if (d != null && d.id().equals(id)) return true; }
        return false;
    }

    /**
     * Hits and detailArea are reset on each frame, so only controls drawn in this frame respond to
     * input.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        hits.clear(); detailArea = null; Layout layout = layout(width, height); int x = layout.x; int y = layout.y; int w = layout.w; int h = layout.h;
        graphics.fill(0, 0, width, height, 0xc00a1017);
        WelveniaPixelUi.frame(graphics, x, y, w, h);
        // In compact layouts only a resize message and a close button are shown.
        if (layout.compact) {
            wrap(graphics, t("resize"), x + 12, y + 12, w - 24, GOLD, Math.max(1, (h - 56) / 11));
            button(graphics, new Box(x + 10, y + h - 30, Math.max(30, w - 20), 20), t("close"), false, true, mouseX, mouseY, this::onClose);
            return;
        }
        String status = status();
        // Narrow layouts put the status in the title line, with the full text in a tooltip; wide
        // layouts show it near the bottom.
        line(graphics, layout.narrow && !status.isEmpty() ? t(status) : t("title"), x + 14, y + 12, w - 104, GOLD);
        if (layout.narrow && !status.isEmpty() && new Box(x + 14, y + 10, w - 104, 15).contains(mouseX, mouseY)) graphics.setComponentTooltipForNextFrame(font, List.of(t(status)), mouseX, mouseY);
        int equipped = (int) state.equipped().stream().filter(stack -> !stack.isEmpty()).count();
        line(graphics, t("count", equipped), x + w - 88, y + 12, 76, TEAL);
        graphics.fill(x + 12, y + 28, x + w - 12, y + 29, 0xff44514d);
        // Wide layouts use 40 px slots 62 px apart inside 216 px: the span is 62*2+40=164, so
        // slotX = left + 26. Narrow layouts use 32 and 46 px.
        int left = x + 16; int splitWidth = layout.narrow ? w - 32 : 216; int slot = layout.narrow ? 32 : 40; int gap = layout.narrow ? 46 : 62;
        int slotX = left + (splitWidth - (gap * 2 + slot)) / 2; int slotY = y + 37;
        for (int i = 0; i < 3; i++) {
            int currentSlot = i; Box box = new Box(slotX + i * gap, slotY, slot, slot); ItemStack stack = state.equipped().get(i);
            WelveniaArtifactContent.Definition d = WelveniaArtifactContent.definition(stack); boolean selected = i == selectedSlot;
            WelveniaPixelUi.button(graphics, box.x, box.y, box.w, box.h, selected, true, box.contains(mouseX, mouseY));
            if (d != null) graphics.fill(box.x + 2, box.y + box.h - 3, box.x + box.w - 2, box.y + box.h - 2, 0xff000000 | d.color());
            if (!stack.isEmpty()) graphics.item(stack, box.x + (slot - 16) / 2, box.y + (slot - 16) / 2);
            else graphics.text(font, Integer.toString(i + 1), box.x + (slot - 6) / 2, box.y + (slot - 8) / 2, selected ? GOLD : 0xff747b87, false);
            // Clicking a slot selects it, and if an inventory artifact is already chosen it equips
            // it there at once; slots take no clicks while waiting or warned.
            if (waiting == 0 && !connectionWarning) hits.add(new Hit(box, () -> { selectedSlot = currentSlot; detailScroll = 0; if (selectedInventory >= 0) equip(); }));
            if (box.contains(mouseX, mouseY)) tooltip(graphics, stack, mouseX, mouseY, t("slot", i + 1));
        }
        if (layout.narrow) {
            // Two tabs share w-35, each (w-35)/2 wide with a 3 px gap between them.
            int tabW = (w - 35) / 2; button(graphics, new Box(x + 16, y + 77, tabW, 18), t("inventory"), !detailTab, true, mouseX, mouseY, () -> detailTab = false); button(graphics, new Box(x + 19 + tabW, y + 77, tabW, 18), t("details"), detailTab, true, mouseX, mouseY, () -> detailTab = true);
            // The narrow grid uses 20 px cells, 180 px wide and centred.
            if (detailTab) details(graphics, new Box(x + 16, y + 101, w - 32, h - 141), mouseX, mouseY); else inventory(graphics, x + (w - 180) / 2, y + 97, 20, mouseX, mouseY);
        } else {
            line(graphics, t("equip_hint"), left, y + 85, splitWidth, MUTED);
            line(graphics, t("inventory"), left, y + 111, splitWidth, GOLD);
            inventory(graphics, left + 9, y + 129, 22, mouseX, mouseY);
            line(graphics, t("inventory_hint"), left, y + 229, splitWidth, MUTED);
            graphics.fill(x + 244, y + 37, x + 245, y + h - 46, 0xff44514d);
            details(graphics, new Box(x + 258, y + 39, w - 274, h - 87), mouseX, mouseY);
        }
        ItemStack selectedStack = inspected(); WelveniaArtifactContent.Definition selectedDefinition = WelveniaArtifactContent.definition(selectedStack);
        // Equipping needs an inventory artifact whose level requirement is met and whose id is not
        // already equipped.
        boolean selectedItem = selectedInventory >= 0; boolean canEquip = selectedItem && selectedDefinition != null && state.level() >= selectedDefinition.level() && !duplicate(selectedDefinition.id());
        // Buttons are at most 106 px wide, otherwise a third of the panel width minus margins.
        int buttonY = y + h - 33; int buttonW = Math.min(106, (w - 44) / 3);
        // The primary button equips into the selected slot when an inventory item is chosen,
        // otherwise unequips the selected slot if it is filled.
        button(graphics, new Box(x + 14, buttonY, buttonW, 21), selectedItem ? t("equip", selectedSlot + 1) : t("unequip"), false, waiting == 0 && !connectionWarning && (selectedItem ? canEquip : !state.equipped().get(selectedSlot).isEmpty()), mouseX, mouseY, selectedItem ? this::equip : this::unequip);
        // Enabled while idle even under the connection warning, since it only changes local
        // selection.
        button(graphics, new Box(x + 20 + buttonW, buttonY, buttonW, 21), t("clear_selection"), false, waiting == 0 && selectedItem, mouseX, mouseY, () -> { selectedInventory = -1; detailScroll = 0; });
        button(graphics, new Box(x + w - 14 - buttonW, buttonY, buttonW, 21), t("back"), false, true, mouseX, mouseY, this::onClose);
        // Level and duplicate problems are shown in red; other statuses and the default hint are
        // muted.
        if (!layout.narrow) line(graphics, status.isEmpty() ? t("equipped_only") : t(status), x + 14, y + h - 47, w - 28, status.equals("level") || status.equals("duplicate") ? RED : MUTED);
    }
    /**
     * Priority: connection warning, then waiting, then a level shortfall, then a duplicate for the
     * chosen item, and finally the server's message key.
     */
    private String status() {
        ItemStack stack = inspected(); WelveniaArtifactContent.Definition d = WelveniaArtifactContent.definition(stack); boolean item = selectedInventory >= 0;
        return connectionWarning ? "connection" : waiting > 0 ? "waiting" : item && d != null && state.level() < d.level() ? "level" : item && d != null && duplicate(d.id()) ? "duplicate" : state.message();
    }
    /**
     * Rows 0 to 2 show indices 9 to 35 and row 3 shows hotbar indices 0 to 8, 4 px lower; row 1,
     * column 2 maps to 9+9+2=20.
     */
    private void inventory(GuiGraphicsExtractor graphics, int x, int y, int size, int mouseX, int mouseY) {
        for (int row = 0; row < 4; row++) for (int slot = 0; slot < 9; slot++) {
            int index = row == 3 ? slot : 9 + row * 9 + slot; int current = index; int extra = row == 3 ? 4 : 0; Box box = new Box(x + slot * size, y + row * size + extra, size - 1, size - 1);
            // tier is true when the player's level meets the artifact's requirement.
            ItemStack stack = state.inventory().get(index); WelveniaArtifactContent.Definition d = WelveniaArtifactContent.definition(stack); boolean selected = selectedInventory == index; boolean tier = d != null && state.level() >= d.level();
            WelveniaPixelUi.inset(graphics, box.x, box.y, box.w, box.h); graphics.outline(box.x, box.y, box.w, box.h, selected ? GOLD : d != null ? 0xff000000 | d.color() : 0xff353c48);
            // Non-artifacts are dimmed; artifacts above the player's level get a small red corner
            // mark.
            if (!stack.isEmpty()) { graphics.item(stack, box.x + 2, box.y + 2); graphics.itemDecorations(font, stack, box.x + 2, box.y + 2); if (d == null) graphics.fill(box.x + 1, box.y + 1, box.x + box.w - 1, box.y + box.h - 1, 0xa0191e27); if (d != null && !tier) graphics.fill(box.x + box.w - 5, box.y + 2, box.x + box.w - 2, box.y + 5, RED); }
            // Only artifacts can be selected, and only while no request is waiting.
            if (d != null && waiting == 0) hits.add(new Hit(box, () -> { selectedInventory = current; detailScroll = 0; }));
            // Non-artifacts get an extra tooltip line saying so.
            if (box.contains(mouseX, mouseY) && !stack.isEmpty()) tooltip(graphics, stack, mouseX, mouseY, d == null ? t("not_artifact") : null);
        }
    }
    /**
     * Adds the item name, the required level for artifacts, and an optional extra line.
     */
    private void tooltip(GuiGraphicsExtractor graphics, ItemStack stack, int mouseX, int mouseY, Component extra) {
        List<Component> lines = new ArrayList<>(); if (!stack.isEmpty()) lines.add(stack.getHoverName()); WelveniaArtifactContent.Definition d = WelveniaArtifactContent.definition(stack); if (d != null) lines.add(t("required_level", d.level())); if (extra != null) lines.add(extra); if (!lines.isEmpty()) graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
    }
    /**
     * Rebuilds the wrapped rows each frame and clamps the scroll to them, so a shorter artifact
     * cannot leave the view past its end.
     */
    private void details(GuiGraphicsExtractor graphics, Box area, int mouseX, int mouseY) {
        detailArea = area; ItemStack stack = inspected(); WelveniaArtifactContent.Definition d = WelveniaArtifactContent.definition(stack);
        // With nothing to inspect, or a non-artifact, only the selection hint is shown.
        if (d == null) { wrap(graphics, t("select_hint"), area.x, area.y, area.w, MUTED, Math.max(1, area.h / 11)); return; }
        List<TextLine> rows = new ArrayList<>(); append(rows, stack.getHoverName(), area.w, 0xff000000 | d.color());
        append(rows, t("required_level", d.level()), area.w, state.level() >= d.level() ? MUTED : RED); rows.add(new TextLine(FormattedCharSequence.EMPTY, TEXT));
        append(rows, Component.translatable("artifact.welvenia." + d.id() + ".stats"), area.w, TEAL); append(rows, Component.translatable("artifact.welvenia." + d.id() + ".effect"), area.w, TEXT);
        rows.add(new TextLine(FormattedCharSequence.EMPTY, TEXT)); append(rows, Component.translatable("artifact.welvenia." + d.id() + ".source"), area.w, GOLD); append(rows, Component.translatable("artifact.welvenia." + d.id() + ".lore"), area.w, MUTED);
        // With 20 rows in a 110 px area, 10 rows fit and the scroll is clamped to at most 10.
        detailLines = rows.size(); int visible = Math.max(1, area.h / 11); detailScroll = Math.min(detailScroll, Math.max(0, rows.size() - visible));
        // The scissor clips text to the panel.
        graphics.enableScissor(area.x, area.y, area.x + area.w, area.y + area.h);
        for (int i = detailScroll; i < Math.min(rows.size(), detailScroll + visible); i++) graphics.text(font, rows.get(i).text, area.x, area.y + (i - detailScroll) * 11, rows.get(i).color, false);
        graphics.disableScissor();
        if (rows.size() > visible) {
            // The thumb is scaled to the visible share: 20 rows, 10 visible and a 110 px rail give
            // a 55 px thumb that sits 27 px down at scroll 5.
            int railH = Math.max(8, area.h); int thumbH = Math.max(8, railH * visible / rows.size()); int thumbY = area.y + (railH - thumbH) * detailScroll / Math.max(1, rows.size() - visible);
            graphics.fill(area.x + area.w + 3, area.y, area.x + area.w + 4, area.y + railH, 0xff404650); graphics.fill(area.x + area.w + 3, thumbY, area.x + area.w + 4, thumbY + thumbH, GOLD);
        }
    }
    /**
     * Wraps one component into coloured rows at the panel width, at least 1 px.
     */
    private void append(List<TextLine> rows, Component text, int width, int color) { for (FormattedCharSequence row : font.split(text, Math.max(1, width))) rows.add(new TextLine(row, color)); }
    /**
     * Each notch moves three rows, up decreasing the offset, clamped between 0 and detailLines
     * minus the visible rows; the event is consumed only over the panel.
     */
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { if (detailArea != null && detailArea.contains(mouseX, mouseY)) { detailScroll = Math.max(0, Math.min(Math.max(0, detailLines - detailArea.h / 11), detailScroll - (int) Math.signum(scrollY) * 3)); return true; } return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY); }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Left clicks run the first matching hit in draw order; a click flagged as a double click
        // is consumed without running the action.
        if (event.button() == 0) for (Hit hit : hits) if (hit.box.contains(event.x(), event.y())) { if (!doubleClick) hit.action.run(); return true; }
        // A right click clears the inventory selection.
        if (event.button() == 1 && selectedInventory >= 0) { selectedInventory = -1; detailScroll = 0; return true; } return super.mouseClicked(event, doubleClick);
    }
    /**
     * Escape or the inventory key closes; GLFW codes 49 to 51 ('1' to '3') select slots, and 257
     * (Enter) equips the chosen artifact.
     */
    @Override public boolean keyPressed(KeyEvent event) { if (event.isEscape() || minecraft.options.keyInventory.matches(event)) { onClose(); return true; } if (event.key() >= 49 && event.key() <= 51) { selectedSlot = event.key() - 49; detailScroll = 0; return true; } if (event.key() == 257 && selectedInventory >= 0) { equip(); return true; } return super.keyPressed(event); }

    /**
     * Half-open bounds: the right and bottom edges fall outside.
     */
    private record Box(int x, int y, int w, int h) { boolean contains(double mouseX, double mouseY) { return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h; } }
    private record Hit(Box box, Runnable action) {} private record TextLine(FormattedCharSequence text, int
color) {}
    record Layout(int x, int y, int w, int h, boolean narrow, boolean compact) {}
    /**
     * The panel is capped at 560x336 with 8 px margins and centred: an 854x480 window gives w 560,
     * h 336 at 147,72. Narrow means below 430 or 282; compact means below 236 or 216.
     */
    static Layout layout(int width, int height) { int w = Math.max(1, Math.min(560, width - 16)), h = Math.max(1, Math.min(336, height - 16)); return new Layout((width - w) / 2, (height - h) / 2, w, h, w < 430 || h < 282, w < 236 || h < 216); }

    /**
     * Button added to inventory screens that requests the artifact screen for its owner.
     */
    private static final class InventoryButton extends Button.Plain {
        /**
         * A 76x18 button whose press requests opening with the owning screen as origin.
         */
        private final AbstractContainerScreen<?> owner; InventoryButton(AbstractContainerScreen<?> owner) { super(Button.builder(WelveniaArtifactScreen.t("open"), button -> WelveniaArtifactScreen.requestOpen(owner)).bounds(0, 0, 76, 18).tooltip(Tooltip.create(WelveniaArtifactScreen.t("open_hint")))); this.owner = owner; position(); }
        /**
         * Sits above the container's top-right corner; on creative it goes below, or to the
         * top-right of the window if that overflows; in survival it moves below if the top would
         * go off-screen.
         */
        private void position() { int x = Math.max(4, Math.min(owner.width - 80, owner.getGuiLeft() + owner.getXSize() - 76)); int y = owner.getGuiTop() - 21; if (owner instanceof CreativeModeInventoryScreen) { y = owner.getGuiTop() + owner.getYSize() + 31; if (y + 18 > owner.height - 3) { x = Math.max(3, owner.width - 80); y = 3; } } else if (y < 3) y = Math.min(owner.height - 21, owner.getGuiTop() + owner.getYSize() + 3); setPosition(x, Math.max(3, y)); }
        /**
         * Repositioned every frame and active only with an empty cursor, no pending request and no
         * cinematic.
         */
        @Override protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { position(); Minecraft client = Minecraft.getInstance(); active = client.player != null && client.player.inventoryMenu.getCarried().isEmpty() && WelveniaArtifactScreen.pendingTicks == 0 && !WelveniaArtifactScreen.cinematic(); super.extractContents(graphics, mouseX, mouseY, partialTick); }
    }
}
