// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractSliderButton: a click sets its value
// from the pointer's x.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(MouseButtonEvent event) {
        this.value = Math.clamp((event.x() - (this.x + 4)) / (this.width - 8), 0.0, 1.0);
        // Here applyValue runs on every click; Minecraft calls it only when the value changes.
        applyValue();
        updateMessage();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int handle = this.x + (int) Math.round(this.value * (this.width - 8));
        graphics.fill(handle, this.y, handle + 8, this.y + this.height, 0xFFC0C0C0);
    }
}
