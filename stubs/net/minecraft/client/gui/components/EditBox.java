// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setValue(String value) {
        this.value = value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        String typed = event.codepointAsString();
        // Characters are accepted here whether or not the box is focused, and always go at the
        // end; Minecraft needs focus and inserts them at the cursor.
        if (Character.isISOControl(event.codepoint()) || this.value.length() + typed.length() > this.maxLength) {
            return false;
        }
        this.value += typed;
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() != GLFW.GLFW_KEY_BACKSPACE || this.value.isEmpty()) {
            return false;
        }
        this.value = this.value.substring(0, this.value.offsetByCodePoints(this.value.length(), -1));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(this.x, this.y, this.x + this.width, this.y + this.height, 0xFF000000);
        graphics.outline(this.x, this.y, this.width, this.height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.text(this.font, this.value + (isFocused() ? "_" : ""), this.x + 4, this.y + (this.height - 8) / 2,
                0xFFE0E0E0, true);
    }
}
