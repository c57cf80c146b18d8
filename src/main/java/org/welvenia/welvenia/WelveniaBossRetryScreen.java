/*
 * Shows a server-sent boss retry offer as a small client screen and sends back the player's
 * accept, join or decline choice, keyed by the offer's ticket. The payload handler queues an offer
 * in shared static state, and the client tick opens it once the player is alive in the offer's
 * dimension, no screen is open and no story cinematic is blocking. The static state is reset
 * whenever the packet listener object changes. Every way the screen can close is funnelled through
 * the resolved flag, so each ticket gets at most one answer.
 */
package org.welvenia.welvenia;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaBossRetryScreen extends Screen {
    /**
     * At most one offer is queued at a time; a newer offer replaces it.
     */
    private static WelveniaBossRetryNetwork.View waiting;
    /**
     * Compared by identity only, to notice a new or dropped connection.
     */
    private static Object connection;
    /**
     * Ticket of the last answered or withdrawn offer, so a late re-send of it is ignored.
     */
    private static UUID closedTicket;
    /**
     * Client ticks left before the queued offer expires.
     */
    private static int waitingTicks;

    private final WelveniaBossRetryNetwork.View offer;
    private final ClientLevel world;
    /**
     * Starts on 1, so keyboard confirmation defaults to decline.
     */
    private int selected = 1;
    private int bodyScroll;
    private int maxScroll;
    /**
     * Set once an answer is sent or none must be sent; guards against a second answer.
     */
    private boolean resolved;

    private WelveniaBossRetryScreen(WelveniaBossRetryNetwork.View offer) {
        super(t("title"));
        this.offer = offer;
        this.world = Minecraft.getInstance().level;
    }

    private static Component t(String key) {
        return Component.translatable("ui.welvenia.boss_retry." + key);
    }

    /**
     * True while any story cinematic is blocking, which holds back a queued offer.
     */
    private static boolean cinematic() {
        return WelveniaLucerinaStoryClient.blocking()
            || WelveniaLetheiaStoryClient.blocking()
            || WelveniaDemonBossStoryClient.blocking()
            || WelveniaArteonStoryClient.blocking()
            || WelveniaVaelithStoryClient.blocking()
            || WelveniaEoranStoryClient.blocking()
            || WelveniaIveliaStoryClient.blocking()
            || WelveniaPrideStoryClient.blocking()
            || WelveniaAstralStoryClient.blocking()
            || WelveniaWrathStoryClient.blocking()
            || WelveniaNerakhStoryClient.blocking()
            || WelveniaEremiaStoryClient.blocking();
    }

    /**
     * Offers carry a dimension id string, matched against the current level's dimension; a dead
     * player never matches.
     */
    private static boolean sameWorld(WelveniaBossRetryNetwork.View offer, Minecraft client) {
        return client.level != null
            && client.player != null
            && client.player.isAlive()
            && client.level.dimension().identifier().toString().equals(offer.dimension());
    }

    /**
     * On a new connection the queue, timer and closed ticket are dropped, so nothing leaks between
     * sessions.
     */
    private static void session(Minecraft client) {
        ClientPacketListener current = client.getConnection();
        if (current == connection) return;
        connection = current;
        waiting = null;
        waitingTicks = 0;
        closedTicket = null;
    }

    /**
     * Clears the queue only if it holds this same ticket; other queued offers are kept.
     */
    private static void rememberResolved(UUID ticket) {
        closedTicket = ticket;
        if (waiting != null && waiting.ticket().equals(ticket)) {
            waiting = null;
            waitingTicks = 0;
        }
    }

    @SubscribeEvent
    public static void packets(RegisterClientPayloadHandlersEvent event) {
        event.register(WelveniaBossRetryNetwork.View.TYPE, (view, context) -> {
            Minecraft client = Minecraft.getInstance();
            session(client);
            // A withdrawn offer closes its open screen with resolved already set, so closing sends
            // no answer back.
            if (!view.show()) {
                rememberResolved(view.ticket());
                if (client.gui.screen() instanceof WelveniaBossRetryScreen screen
                    && screen.offer.ticket().equals(view.ticket())) {
                    screen.resolved = true;
                    client.gui.setScreen(null);
                }
                return;
            }
            // Offers arriving with no connection, for an answered ticket, or for the screen
            // already open are dropped.
            if (connection == null || view.ticket().equals(closedTicket)) return;
            if (client.gui.screen() instanceof WelveniaBossRetryScreen screen
                && screen.offer.ticket().equals(view.ticket())) return;
            // A re-sent view of the queued ticket refreshes its data but keeps the timer; a
            // different ticket restarts it at 1200 ticks.
            if (waiting == null || !waiting.ticket().equals(view.ticket())) waitingTicks = 1_200;
            waiting = view;
        });
    }

    // A queued offer opens once no other screen or story cinematic is showing, or expires.
    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        session(client);
        if (waiting == null) return;
        // The timer drops before the check, so an offer queued with 1200 lives 1199 more ticks; it
        // keeps counting while the world does not match.
        if (connection == null || --waitingTicks <= 0) {
            waiting = null;
            return;
        }
        if (!sameWorld(waiting, client)) return;
        if (client.gui.screen() == null && !cinematic()) {
            WelveniaBossRetryNetwork.View queued = waiting;
            waiting = null;
            client.gui.setScreen(new WelveniaBossRetryScreen(queued));
        }
    }

    private Rect panel() {
        // Capped at 350 by 159 with a 6 pixel margin per side, and never below 1.
        int width = Math.max(1, Math.min(350, this.width - 12));
        int height = Math.max(1, Math.min(159, this.height - 12));
        return new Rect((this.width - width) / 2, (this.height - height) / 2, width, height);
    }

    private boolean help(Rect rect) {
        // The key hint line appears only on a panel at least 230 wide and 146 tall.
        return rect.h >= 146 && rect.w >= 230;
    }

    /**
     * Index 0 is the left (accept or join) button, 1 the right (decline). Full size panel: inset
     * 12, gap 7, width (350-24-7)/2 = 159, height 23, bottom gap 20, so y = panel y + 116.
     */
    private Rect button(int index) {
        Rect rect = panel();
        int inset = rect.w >= 180 ? 12 : 5;
        int gap = rect.w >= 180 ? 7 : 3;
        int width = Math.max(1, (rect.w - inset * 2 - gap) / 2);
        int height = Math.min(rect.h, rect.h >= 107 ? 23 : 15);
        return new Rect(
            rect.x + inset + index * (width + gap),
            rect.y + Math.max(0, rect.h - height - (help(rect) ? 20 : 6)),
            width,
            height
        );
    }

    /**
     * Sends the answer first, then onClose; with resolved set, onClose goes straight to the normal
     * close.
     */
    private void choose(boolean accept) {
        if (resolved) return;
        resolved = true;
        rememberResolved(offer.ticket());
        ClientPacketDistributor.sendToServer(new WelveniaBossRetryNetwork.Answer(offer.ticket(), accept));
        onClose();
    }

    @Override
    public void onClose() {
        // Any unresolved close, such as from the base screen, counts as a decline.
        if (!resolved) choose(false);
        else super.onClose();
    }

    @Override
    public void removed() {
        // Reached when another screen replaces this one without onClose; the decline is sent only
        // if the world is unchanged and a player exists.
        if (!resolved) {
            resolved = true;
            rememberResolved(offer.ticket());
            Minecraft client = Minecraft.getInstance();
            if (client.level == world && client.player != null) {
                ClientPacketDistributor.sendToServer(new WelveniaBossRetryNetwork.Answer(offer.ticket(), false));
            }
        }
        super.removed();
    }

    @Override public void tick() {
        Minecraft client = Minecraft.getInstance();
        // Leaving the world or dimension, or dying, closes the screen silently by marking it
        // resolved first.
        if (client.level != world || !sameWorld(offer, client)) {
            resolved = true;
            onClose();
        }
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean isInGameUi() { return true; }
    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

    /**
     * Truncates to fit the pixel width and appends an ellipsis only if the ellipsis alone fits; a
     * width below 1 gives an empty string.
     */
    private String fit(Component text, int width) {
        String raw = text.getString();
        if (width < 1) return "";
        if (font.width(raw) <= width) return raw;
        String suffix = font.width("…") < width ? "…" : "";
        return font.plainSubstrByWidth(raw, Math.max(0, width - font.width(suffix))) + suffix;
    }

    private void center(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int color) {
        graphics.centeredText(font, Component.literal(fit(text, width)), x + width / 2, y, color);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Rect rect = panel();
        graphics.fill(0, 0, width, height, 0xa50b100f);
        WelveniaPixelUi.frame(graphics, rect.x, rect.y, rect.w, rect.h);
        int inset = rect.w >= 180 ? 13 : 6;
        int accent = offer.joining() ? 0xff86c5ad : 0xffd8b77b;
        String kind = offer.dungeon() ? "dungeon_label" : "story_label";
        if (rect.w >= 118 && rect.h >= 102) {
            WelveniaPixelUi.seal(graphics, rect.x + inset, rect.y + 11, accent);
            graphics.text(font, fit(t(kind), rect.w - inset * 2 - 21), rect.x + inset + 21, rect.y + 13, accent, false);
        }
        // On a full panel: title at y+31, question at y+45, body from y+61 to the buttons' y+116
        // minus 5, giving 50/11 = 4 visible lines.
        int title = rect.y + (rect.h >= 102 ? 31 : 7);
        graphics.text(font, fit(Component.translatable(offer.nameKey()), rect.w - inset * 2), rect.x + inset, title, 0xfff2ebdd, false);
        int question = title + 14;
        // The question line is skipped on panels too short to hold it above the buttons.
        if (question + 10 < button(0).y) {
            graphics.text(font, fit(t(offer.joining() ? "join_title" : "title"), rect.w - inset * 2), rect.x + inset, question, 0xffeeeae0, false);
        }

        int bodyTop = question + 16;
        int bodyBottom = button(0).y - 5;
        int width = Math.max(1, rect.w - inset * 2 - 11);
        String bodyKey = offer.joining()
            ? "body_join"
            : offer.dungeon() ? "body_dungeon" : "body_story";
        List<FormattedCharSequence> lines = font.split(t(bodyKey), width);
        int visible = Math.max(0, (bodyBottom - bodyTop) / 11);
        // Recomputed each frame, so a resize that shrinks the range also clamps the stored scroll
        // below.
        maxScroll = visible == 0 ? 0 : Math.max(0, lines.size() - visible);
        bodyScroll = Math.min(bodyScroll, maxScroll);
        if (visible > 0) {
            graphics.fill(rect.x + inset, bodyTop, rect.x + inset + 1, bodyBottom, 0xff526353);
            for (int row = 0; row < Math.min(visible, lines.size()); row++) {
                graphics.text(font, lines.get(bodyScroll + row), rect.x + inset + 6, bodyTop + row * 11, 0xffacbab1, false);
            }
            if (maxScroll > 0) {
                int track = bodyBottom - bodyTop;
                // Thumb size is proportional, at least 3. Example: 8 lines, 4 visible, track 50
                // gives bar 25 and maxScroll 4; scroll 2 puts it at bodyTop + 25*2/4 = 12.
                int bar = Math.max(3, track * visible / lines.size());
                int y = bodyTop + (track - bar) * bodyScroll / maxScroll;
                graphics.fill(rect.x + rect.w - inset - 2, y, rect.x + rect.w - inset, y + bar, accent);
            }
        }

        for (int index = 0; index < 2; index++) {
            Rect rect2 = button(index);
            boolean hovered = rect2.contains(mouseX, mouseY);
            WelveniaPixelUi.button(graphics, rect2.x, rect2.y, rect2.w, rect2.h, selected == index, true, hovered);
            Component label = t(index == 0 ? (offer.joining() ? "join" : "accept") : "decline");
            center(graphics, label, rect2.x + 4, rect2.y + (rect2.h - 8) / 2, rect2.w - 8, selected == index ? 0xfff2ebdd : 0xffacbab1);
        }
        if (help(rect)) {
            center(graphics, t("keys"), rect.x + inset, rect.y + rect.h - 13, rect.w - inset * 2, 0xffacbab1);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Positive vertical movement scrolls up one line; the wheel is taken only over the panel.
        if (maxScroll > 0 && vertical != 0 && panel().contains(mouseX, mouseY)) {
            bodyScroll = Math.clamp(bodyScroll + (vertical > 0 ? -1 : 1), 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0) {
            for (int index = 0; index < 2; index++) {
                if (button(index).contains(event.x(), event.y())) {
                    // The second click of a double click is consumed without a new choice, because
                    // the first click already answered.
                    if (!doubleClick) choose(index == 0);
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape()) {
            choose(false);
            return true;
        }
        // GLFW up (265) and down (264) scroll only when the body overflows; otherwise they reach
        // the base handler.
        if (maxScroll > 0 && (event.key() == 265 || event.key() == 264)) {
            bodyScroll = Math.clamp(bodyScroll + (event.key() == 265 ? -1 : 1), 0, maxScroll);
            return true;
        }
        // Tab, left and right all swap between the two buttons.
        if (event.key() == 258 || event.key() == 263 || event.key() == 262) {
            selected = 1 - selected;
            return true;
        }
        // Enter, keypad enter and space confirm the highlighted button.
        if (event.key() == 257 || event.key() == 335 || event.key() == 32) {
            choose(selected == 0);
            return true;
        }
        return super.keyPressed(event);
    }

    private record Rect(int x, int y, int w, int h) {
        /**
         * Half-open bounds: the right and bottom edges lie outside.
         */
        boolean contains(double x, double y) {
            return x >= this.x && x < this.x + w && y >= this.y && y < this.y + h;
        }
    }
}
