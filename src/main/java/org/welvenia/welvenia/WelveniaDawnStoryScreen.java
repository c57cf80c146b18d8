/*
 * A client-side yes/no dialog, opened when the server sends a Prompt payload that carries a ticket
 * UUID. The static handler shows it only if the player is alive, the level passes
 * WelveniaDawnRoad.isRoad and no other screen is open. The two buttons, Escape and an unanswered
 * removal in the same world each reply with an Answer for that ticket, and the shared resolved
 * flag keeps it to at most one reply. tick closes the dialog silently on death, a level change or
 * timeout. panelW and panelH size the panel for both init and rendering.
 */
package org.welvenia.welvenia;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaDawnStoryScreen extends Screen {
    private static final int ACCENT = 0xffbb7163;
    private static final int DIM = 0x70100e12;
    /**
     * At Minecraft's 20 client ticks per second this is about 39.5 seconds.
     */
    private static final int RESPONSE_LIMIT_TICKS = 790;

    private final UUID ticket;
    private final ClientLevel level;
    /**
     * Set before any send or close, so onClose, removed and tick never answer the same ticket
     * twice.
     */
    private boolean resolved;
    private int age;

    private static Component t(String key) {
        return Component.translatable("story.welvenia.dawn." + key);
    }

    @SubscribeEvent
    public static void register(RegisterClientPayloadHandlersEvent event) {
        event.register(WelveniaDawnStoryNetwork.Prompt.TYPE, (payload, context) -> {
            Minecraft minecraft = Minecraft.getInstance();
            // When any check fails, the prompt is dropped and the server receives no Answer.
            if (minecraft.player == null || !minecraft.player.isAlive() || minecraft.level == null
                    || !WelveniaDawnRoad.isRoad(minecraft.level) || minecraft.gui.screen() != null) {
                return;
            }
            minecraft.gui.setScreen(new WelveniaDawnStoryScreen(payload.ticket()));
        });
    }

    WelveniaDawnStoryScreen(UUID ticket) {
        super(t("choice_title"));
        this.ticket = ticket;
        this.level = Minecraft.getInstance().level;
    }

    private int panelW() {
        // Clamped to between 90 and 300. A width of 200 gives 188, and 400 gives 300. The floor of
        // 90 can exceed a very narrow screen.
        return Math.min(300, Math.max(90, this.width - 12));
    }

    private int panelH() {
        // A height of 100 gives 92, which is below the 93 needed for the header row in
        // extractRenderState.
        return Math.min(121, Math.max(56, this.height - 8));
    }

    @Override
    public void init() {
        int maxW = panelW();
        int maxH = panelH();
        int x = (this.width - maxW) / 2;
        int y = (this.height - maxH) / 2;
        int padding = 9;
        int gap = 5;
        // With maxW 300 this is (300-18-5)/2 = 138. The refuse button takes the remainder, 139, so
        // the row is filled exactly.
        int width = (maxW - padding * 2 - gap) / 2;
        int buttonY = y + maxH - 29;
        this.addRenderableWidget(Button.builder(t("choice_yes"), button -> choose(true))
                .bounds(x + padding, buttonY, width, 19).build());
        Button refuse = this.addRenderableWidget(Button.builder(t("choice_no"), button -> choose(false))
                .bounds(x + padding + width + gap, buttonY, maxW - padding * 2 - gap - width, 19).build());
        // Focusing refuse makes a plain Enter press decline.
        this.setInitialFocus(refuse);
    }

    void choose(boolean accepted) {
        if (this.resolved) return;
        // Marked first because closing the screen calls removed(), which would otherwise send a
        // second, refusing Answer.
        this.resolved = true;
        ClientPacketDistributor.sendToServer(new WelveniaDawnStoryNetwork.Answer(this.ticket, accepted));
        super.onClose();
    }

    @Override
    public void onClose() {
        // Escape counts as a refusal rather than a silent close.
        choose(false);
    }

    @Override
    public void removed() {
        // Closed without an answer while still in the same world: count it as a refusal
        if (!this.resolved && Minecraft.getInstance().level == this.level && Minecraft.getInstance().player != null) {
            this.resolved = true;
            ClientPacketDistributor.sendToServer(new WelveniaDawnStoryNetwork.Answer(this.ticket, false));
        }
        super.removed();
    }

    @Override
    public void tick() {
        Minecraft client = Minecraft.getInstance();
        // Short-circuiting means age only advances while the player and level are still valid.
        if (client.player == null || client.level != this.level || !client.player.isAlive()
                || ++this.age >= RESPONSE_LIMIT_TICKS) {
            // Closing here sends nothing, because removed() then sees resolved already set.
            this.resolved = true;
            super.onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int w = panelW();
        int h = panelH();
        int x = (this.width - w) / 2;
        int y = (this.height - h) / 2;
        // The dim overlay is drawn here because extractBackground is empty.
        graphics.fill(0, 0, this.width, this.height, DIM);
        WelveniaPixelUi.frame(graphics, x, y, w, h);
        if (h >= 93) {
            graphics.fill(x + 11, y + 12, x + 13, y + 23, ACCENT | 0xff000000);
            graphics.text(this.font, t("choice_place"), x + 18, y + 13, 0xffd8b77b, false);
        }
        graphics.text(this.font, this.title, x + 11, y + (h >= 93 ? 31 : 10), 0xfff2ebdd, false);
        int textY = y + 49;
        List<FormattedCharSequence> body = this.font.split(t("choice_body"), w - 22);
        for (FormattedCharSequence line : body) {
            // Stops before text reaches the button row. At h=121 the limit is y+87, so lines at
            // y+49, 60 and 71 fit and y+82 stops.
            if (textY + 9 > y + h - 34) break;
            graphics.text(this.font, line, x + 11, textY, 0xffacbab1, false);
            textY += 11;
        }
        // Drawn last, so the buttons sit above the panel.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

}
