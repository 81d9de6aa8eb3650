// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent: a pressed key, as a GLFW key code.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
