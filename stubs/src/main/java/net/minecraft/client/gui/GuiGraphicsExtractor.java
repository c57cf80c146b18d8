// Stand-in for the host's net.minecraft.client.gui.GuiGraphicsExtractor (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * The GUI drawing surface. Nothing is rasterised: text, rectangles, textures and items drawn are
 * kept (in GUI coordinates, after the pose) so a run can list what a screen or HUD layer shows.
 * Text with zero alpha is skipped and anything outside the active scissor is dropped, as the
 * host would not show it.
 */
public class GuiGraphicsExtractor {
    public record DrawnText(String text, int x, int y, int color, boolean shadow) {
    }

    public record DrawnRect(int x0, int y0, int x1, int y1, int color) {
    }

    public record DrawnTexture(Identifier texture, int x, int y, int width, int height) {
    }

    public record DrawnItem(ItemStack stack, int x, int y, boolean decorations) {
    }

    public record DeferredTooltip(List<Component> lines, int x, int y) {
    }

    private record Area(int x0, int y0, int x1, int y1) {
        boolean overlaps(int ax0, int ay0, int ax1, int ay1) {
            return ax0 < x1 && ax1 > x0 && ay0 < y1 && ay1 > y0;
        }
    }

    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<Area> scissors = new ArrayDeque<>();
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<DrawnRect> rects = new ArrayList<>();
    private final List<DrawnTexture> textures = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();
    private DeferredTooltip tooltip;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        int[] box = box(x0, y0, x1, y1);
        if (box != null) rects.add(new DrawnRect(box[0], box[1], box[2], box[3], color));
    }

    /**
     * The pipeline is ignored and the fill is only recorded, while the host draws with the given
     * pipeline.
     */
    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) {
        fill(x0, y0, x1, y1, color);
    }

    /** A one-pixel frame drawn as four fills, as the host does. */
    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null || (color >>> 24) == 0) return;
        Vector2f at = pose.transformPosition(new Vector2f(x, y));
        int left = Math.round(at.x), top = Math.round(at.y);
        float scale = pose.m00;
        if (visible(left, top, left + Math.round(font.width(text) * scale), top + Math.round(font.lineHeight * scale))) {
            texts.add(new DrawnText(text, left, top, color, shadow));
        }
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, Font.plain(text), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        centeredText(font, Font.plain(text), x, y, color);
    }

    /**
     * Only the texture and the on-screen box are recorded; the UV origin and texture size are
     * ignored, whereas the host uses them to pick the region of the texture shown.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        int[] box = box(x, y, x + width, y + height);
        if (box != null) textures.add(new DrawnTexture(texture, box[0], box[1], box[2] - box[0], box[3] - box[1]));
    }

    public void item(ItemStack stack, int x, int y) {
        addItem(stack, x, y, false);
    }

    /**
     * The font is ignored and only a flag is recorded, where the host draws the stack count,
     * durability bar and cooldown overlay.
     */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        addItem(stack, x, y, true);
    }

    private void addItem(ItemStack stack, int x, int y, boolean decorations) {
        if (stack.isEmpty()) return;
        int[] box = box(x, y, x + 16, y + 16);
        if (box != null) items.add(new DrawnItem(stack, box[0], box[1], decorations));
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        int[] box = transformed(x0, y0, x1, y1);
        Area area = new Area(box[0], box[1], box[2], box[3]);
        Area outer = scissors.peek();
        if (outer != null) {
            area = new Area(Math.max(area.x0, outer.x0), Math.max(area.y0, outer.y0),
                    Math.min(area.x1, outer.x1), Math.min(area.y1, outer.y1));
        }
        scissors.push(area);
    }

    public void disableScissor() {
        // Popping with no scissor active does nothing here, while the host throws an
        // IllegalStateException for a scissor stack underflow.
        scissors.poll();
    }

    public void setTooltipForNextFrame(Component text, int x, int y) {
        tooltip = new DeferredTooltip(List.of(text), x, y);
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        setTooltipForNextFrame(text, x, y);
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        tooltip = new DeferredTooltip(List.copyOf(lines), x, y);
    }

    /** Text drawn so far, in draw order. */
    public List<DrawnText> texts() {
        return texts;
    }

    /** Just the strings of texts(), in draw order. */
    public List<String> textStrings() {
        return texts.stream().map(DrawnText::text).toList();
    }

    public List<DrawnRect> rects() {
        return rects;
    }

    public List<DrawnTexture> textures() {
        return textures;
    }

    public List<DrawnItem> items() {
        return items;
    }

    /** The tooltip asked for during this frame, or null. */
    public DeferredTooltip tooltip() {
        return tooltip;
    }

    private int[] transformed(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(new Vector2f(x0, y0));
        Vector2f b = pose.transformPosition(new Vector2f(x1, y1));
        return new int[] {Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y))};
    }

    /** The box in GUI coordinates, or null when it is empty or clipped away. */
    private int[] box(int x0, int y0, int x1, int y1) {
        int[] box = transformed(x0, y0, x1, y1);
        return box[0] < box[2] && box[1] < box[3] && visible(box[0], box[1], box[2], box[3]) ? box : null;
    }

    private boolean visible(int x0, int y0, int x1, int y1) {
        Area area = scissors.peek();
        return area == null || area.overlaps(x0, y0, x1, y1);
    }
}
