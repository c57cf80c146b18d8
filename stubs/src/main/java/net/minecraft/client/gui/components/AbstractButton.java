// Stand-in for the host's net.minecraft.client.gui.components.AbstractButton (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A widget pressed by a click or, when focused, by enter/space. */
public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress(InputWithModifiers input);

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !visible || !isFocused() || !event.isSelection()) return false;
        onPress(event);
        return true;
    }

    @Override
    protected final void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    /** The button plate: lighter when hovered, dark when inactive. */
    protected void extractDefaultSprite(GuiGraphicsExtractor graphics) {
        int color = !active ? 0xFF2C2C2C : isHoveredOrFocused() ? 0xFF8A8A8A : 0xFF6F6F6F;
        graphics.fill(getX(), getY(), getX() + width, getY() + height, color);
    }

    /** The message centred on the plate, grey when inactive. */
    protected void extractDefaultLabel(GuiGraphicsExtractor graphics) {
        var font = Minecraft.getInstance().font;
        graphics.centeredText(font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
