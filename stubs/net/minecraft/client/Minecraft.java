// Stand-in for Minecraft's net.minecraft.client.Minecraft: the one client object. It holds the open screen,
// hands it input, fires the client tick and draws frames with Java2D. The window in main.Main drives it, and so
// can tests, through pressKey, typeCharacter, click, tick and render.
package net.minecraft.client;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;

public final class Minecraft {
    public static final int WINDOW_WIDTH = 1920;
    public static final int WINDOW_HEIGHT = 1080;
    public static final int GUI_SCALE = 2;
    private static Minecraft instance;

    public Screen screen;
    public final Font font = new Font();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private List<String> lastFrameText = List.of();
    private int mouseX;
    private int mouseY;

    private Minecraft() {
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, WINDOW_WIDTH / GUI_SCALE, WINDOW_HEIGHT / GUI_SCALE);
        }
    }

    public SoundManager getSoundManager() {
        return this.soundManager;
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }

    /** A key press, as a GLFW key code: to the open screen, or to the key mappings in the game. */
    public void pressKey(int key) {
        if (this.screen == null) {
            KeyMapping.click(key);
        } else {
            this.screen.keyPressed(new KeyEvent(key, 0, 0));
        }
    }

    public void typeCharacter(int codepoint) {
        if (this.screen != null) {
            this.screen.charTyped(new CharacterEvent(codepoint, 0));
        }
    }

    /** A left click at a point in GUI units. */
    public void click(double x, double y) {
        moveMouse(x, y);
        if (this.screen != null) {
            this.screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
        }
    }

    public void moveMouse(double x, double y) {
        this.mouseX = (int) x;
        this.mouseY = (int) y;
    }

    public void tick() {
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(this);
        }
    }

    /** Draws one frame of the window; the strings it drew are then in lastFrameText(). */
    public BufferedImage render() {
        BufferedImage frame = new BufferedImage(WINDOW_WIDTH, WINDOW_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = frame.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.scale(GUI_SCALE, GUI_SCALE);
        // The game world behind the screens: a plain sky and ground.
        graphics.setColor(new Color(0x78A7FF));
        graphics.fillRect(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
        graphics.setColor(new Color(0x5D8C3A));
        graphics.fillRect(0, WINDOW_HEIGHT / GUI_SCALE * 2 / 3, WINDOW_WIDTH, WINDOW_HEIGHT);
        GuiGraphicsExtractor extractor = new GuiGraphicsExtractor(graphics, this.textureManager);
        if (this.screen != null) {
            this.screen.extractRenderState(extractor, this.mouseX, this.mouseY, 0.0F);
        } else {
            extractor.text(this.font, "Minecraft stand-in", 4, 4, 0xFFFFFFFF, true);
        }
        graphics.dispose();
        this.lastFrameText = extractor.texts();
        return frame;
    }

    public List<String> lastFrameText() {
        return this.lastFrameText;
    }
}
