// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget: a box on the screen with a message.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    /**
     * Position and size are fixed at construction here; Minecraft's widgets can be moved and
     * resized.
     */
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    private Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() {
        return this.message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        // There is no active or visible check here; Minecraft's widget also reports false when it
        // is hidden or inactive.
        return mouseX >= this.x && mouseY >= this.y && mouseX < this.x + this.width && mouseY < this.y + this.height;
    }

    public boolean isFocused() {
        return this.focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public void onClick(MouseButtonEvent event) {
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return false;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        boolean hovered = isMouseOver(mouseX, mouseY);
        graphics.fill(this.x, this.y, this.x + this.width, this.y + this.height, hovered ? 0xFF5A5F6A : 0xFF3A3E46);
        graphics.outline(this.x, this.y, this.width, this.height, hovered ? 0xFFFFFFFF : 0xFF000000);
        graphics.centeredText(Minecraft.getInstance().font, this.message.getString(), this.x + this.width / 2,
                this.y + (this.height - 8) / 2, 0xFFFFFFFF);
    }
}
