// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: holds widgets, hands them clicks, keys
// and characters, and draws them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Keeps widgets in add order, sends a click to the last-added widget under the cursor and focuses
 * it, sends keys and characters to the focused widget, and draws the widgets in add order.
 */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return this.title;
    }

    /** Called by Minecraft.setScreen. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        this.widgets.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        this.widgets.clear();
        this.focused = null;
    }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected void setInitialFocus(AbstractWidget widget) {
        setFocused(widget);
    }

    private void setFocused(AbstractWidget widget) {
        if (this.focused != null) {
            this.focused.setFocused(false);
        }
        this.focused = widget;
        widget.setFocused(true);
    }

    public List<AbstractWidget> children() {
        return List.copyOf(this.widgets);
    }

    public boolean keyPressed(KeyEvent event) {
        // Escape closes the screen unconditionally here, whereas Minecraft first asks
        // shouldCloseOnEsc and also moves focus on Tab and the arrow keys; this stub does neither.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return this.focused != null && this.focused.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return this.focused != null && this.focused.charTyped(event);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : children().reversed()) {
            if (widget.isMouseOver(event.x(), event.y())) {
                setFocused(widget);
                widget.onClick(event);
                return true;
            }
        }
        return false;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : children()) {
            widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void onClose() {
        this.minecraft.setScreen(null);
    }

    public void removed() {
    }
}
