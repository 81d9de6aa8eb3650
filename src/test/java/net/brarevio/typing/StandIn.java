package net.brarevio.typing;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/** Drives the stand-in client as a player would: keys, characters, clicks on labelled widgets, frames. */
final class StandIn {
    static final Minecraft MC = Minecraft.getInstance();

    private StandIn() {
    }

    /** Loads the mod through its fabric.mod.json, goes back to the game and presses K. */
    static Screen openMenu() {
        try {
            // Runs on every open. Its checked exception is wrapped so callers need no throws
            // clause.
            FabricLoader.getInstance().loadClientMods();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
        // The screen is cleared so K is pressed in the game and not inside a screen.
        MC.setScreen(null);
        MC.pressKey(GLFW.GLFW_KEY_K);
        // The tick lets the key take effect before the screen is returned.
        MC.tick();
        return MC.screen;
    }

    static AbstractWidget widget(String label) {
        // Matches the exact label text. Labels carry the current state, so a click names the state
        // shown now.
        return MC.screen.children().stream()
                .filter(widget -> widget.getMessage().getString().equals(label))
                .findFirst()
                .orElseThrow(() -> new AssertionError("no widget " + label + " on " + MC.screen));
    }

    static void click(String label) {
        AbstractWidget widget = widget(label);
        // Clicks the centre of the widget.
        MC.click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
    }

    static void press(int key) {
        MC.pressKey(key);
    }

    static void type(String text) {
        // Sends code points so a character outside the BMP arrives whole.
        text.codePoints().forEach(MC::typeCharacter);
    }

    /** The strings of a new frame, in drawing order. */
    static List<String> screen() {
        // A frame is rendered first so the text matches the current state.
        MC.render();
        return MC.lastFrameText();
    }

    static String screenText() {
        return String.join("\n", screen());
    }

    /** The romaji the game shows for the question before any key: the two parts drawn before the KPM line. */
    static String romaji() {
        List<String> texts = screen();
        // Throws when no question is on screen.
        int kpm = texts.indexOf(texts.stream().filter(text -> text.startsWith("Attack Speed")).findFirst().orElseThrow());
        return texts.get(kpm - 2) + texts.get(kpm - 1);
    }

    /** Types the questions shown, one after another. */
    static void typeQuestions(int count) {
        for (int i = 0; i < count; i++) {
            type(romaji());
        }
    }

    /** What the action printed: the stand-in's SoundManager prints each sound played. */
    static String printed(Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // UTF-8 with autoflush, so everything printed is in the buffer when it is read.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // Restored in finally even when the action throws.
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
