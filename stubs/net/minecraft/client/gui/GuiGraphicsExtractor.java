// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: draws with Java2D into the frame and
// keeps the strings drawn, in order, so that the host and tests can read the screen.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

public final class GuiGraphicsExtractor {
    private final Graphics2D graphics;
    private final AffineTransform base;
    private final TextureManager textures;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor(Graphics2D graphics, TextureManager textures) {
        this.graphics = graphics;
        this.base = graphics.getTransform();
        this.textures = textures;
    }

    public Matrix3x2fStack pose() {
        return this.pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        prepare(color);
        this.graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        this.texts.add(text);
        this.graphics.setFont(font.awtFont());
        float baseline = y + font.ascent();
        if (shadow) {
            prepare((color & 0xFF000000) | (color & 0xFCFCFC) >> 2);
            this.graphics.drawString(text, x + 1, baseline + 1);
        }
        prepare(color);
        this.graphics.drawString(text, x, baseline);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
            int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        DynamicTexture registered = this.textures.getTexture(texture);
        // An unregistered texture draws nothing here, where Minecraft draws its missing-texture
        // pattern instead.
        if (registered == null || registered.getPixels() == null) {
            return;
        }
        BufferedImage image = registered.getPixels().image();
        double scaleX = image.getWidth() / (double) textureWidth;
        double scaleY = image.getHeight() / (double) textureHeight;
        // Neither the pipeline nor the color changes the image here, because Java2D's drawImage
        // ignores the current color; Minecraft tints the texture by color and draws it with the
        // given pipeline.
        prepare(color);
        this.graphics.drawImage(image, x, y, x + width, y + height, (int) (u * scaleX), (int) (v * scaleY),
                (int) ((u + regionWidth) * scaleX), (int) ((v + regionHeight) * scaleY), null);
    }

    /** The strings drawn so far, in drawing order. */
    public List<String> texts() {
        return List.copyOf(this.texts);
    }

    private void prepare(int color) {
        this.graphics.setTransform(this.base);
        this.graphics.transform(new AffineTransform(this.pose.m00(), this.pose.m01(), this.pose.m10(),
                this.pose.m11(), this.pose.m20(), this.pose.m21()));
        this.graphics.setColor(new Color(color, true));
    }
}
