/*
 * Loads a local image file into a dynamic texture registered under one fixed identifier, records
 * its pixel size, and draws it either stretched or fitted with its aspect ratio kept. load always
 * releases first, so one instance holds at most one registered texture, and release unregisters
 * it. PNG files are read directly by NativeImage. Other files are decoded by ImageIO and copied
 * pixel by pixel into a NativeImage.
 */
package net.brarevio.typing;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

final class LocalImageTexture {
    private final Identifier identifier;
    private int width;
    private int height;
    private boolean loaded;

    LocalImageTexture(final String texturePath) {
        this.identifier = Identifier.fromNamespaceAndPath("brarevio_typing", texturePath);
    }

    boolean load(final String path) {
        // Releasing first means a failed load leaves loaded false rather than showing the old
        // image.
        this.release();
        try {
            final NativeImage image = this.readImage(Path.of(path));
            this.width = image.getWidth();
            this.height = image.getHeight();
            final DynamicTexture texture = new DynamicTexture(() -> "BrareVio local image", image);
            Minecraft.getInstance().getTextureManager().register(this.identifier, texture);
            // Registering only binds the identifier; upload pushes the pixels to the GPU.
            texture.upload();
            this.loaded = true;
            return true;
        } catch (final IOException | RuntimeException exception) {
            System.err.println("背景画像を読み込めませんでした: " + exception.getMessage());
            return false;
        }
    }

    private NativeImage readImage(final Path path) throws IOException {
        final String lower = path.getFileName().toString().toLowerCase();
        if (lower.endsWith(".png")) {
            try (InputStream input = Files.newInputStream(path)) {
                return NativeImage.read(input);
            }
        }

        // ImageIO.read returns null when no installed reader understands the file.
        final BufferedImage buffered = ImageIO.read(path.toFile());
        if (buffered == null) {
            throw new IOException("対応していない画像形式です");
        }
        final NativeImage image = new NativeImage(buffered.getWidth(), buffered.getHeight(), false);
        for (int y = 0; y < buffered.getHeight(); y++) {
            for (int x = 0; x < buffered.getWidth(); x++) {
                // Each pixel value from getRGB is copied unchanged into the same position.
                image.setPixel(x, y, buffered.getRGB(x, y));
            }
        }
        return image;
    }

    Identifier identifier() {
        return this.identifier;
    }

    int width() {
        return this.width;
    }

    int height() {
        return this.height;
    }

    boolean loaded() {
        return this.loaded;
    }

    void draw(final GuiGraphicsExtractor graphics, final int x, final int y, final int areaWidth,
            final int areaHeight, final boolean stretch) {
        // Skips drawing when nothing is loaded or the size is degenerate, which also avoids
        // dividing by zero below.
        if (!this.loaded || this.width <= 0 || this.height <= 0) {
            return;
        }
        if (stretch) {
            this.drawRegion(graphics, x, y, areaWidth, areaHeight);
            return;
        }

        // Black bars fill the area the fitted image leaves uncovered.
        graphics.fill(x, y, x + areaWidth, y + areaHeight, 0xFF000000);
        // The smaller ratio makes the whole image fit. For example, 1920x1080 into 240x90 gives
        // min(0.125, 0.083) = 0.083, so it draws at 160x90, offset (240-160)/2 = 40 px.
        final double scale = Math.min((double) areaWidth / this.width, (double) areaHeight / this.height);
        final int drawWidth = Math.max(1, (int) Math.round(this.width * scale));
        final int drawHeight = Math.max(1, (int) Math.round(this.height * scale));
        final int drawX = x + (areaWidth - drawWidth) / 2;
        final int drawY = y + (areaHeight - drawHeight) / 2;
        this.drawRegion(graphics, drawX, drawY, drawWidth, drawHeight);
    }

    private void drawRegion(final GuiGraphicsExtractor graphics, final int x, final int y,
            final int drawWidth, final int drawHeight) {
        // The full texture size serves as both the source region and the texture size, so the
        // whole image is scaled to the draw size. The white tint leaves colors unchanged.
        graphics.blit(RenderPipelines.GUI_TEXTURED, this.identifier, x, y, 0.0F, 0.0F, drawWidth, drawHeight,
                this.width, this.height, this.width, this.height, 0xFFFFFFFF);
    }

    void release() {
        if (this.loaded) {
            Minecraft.getInstance().getTextureManager().release(this.identifier);
            this.loaded = false;
        }
    }
}
