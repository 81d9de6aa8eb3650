// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage: an ARGB image in memory.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage {
    private final BufferedImage image;

    /**
     * clear is ignored: a BufferedImage always starts zeroed, whereas Minecraft skips clearing
     * when it is false.
     */
    public NativeImage(int width, int height, boolean clear) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public static NativeImage read(InputStream input) throws IOException {
        BufferedImage read = ImageIO.read(input);
        if (read == null) {
            throw new IOException("not a PNG image");
        }
        NativeImage result = new NativeImage(read.getWidth(), read.getHeight(), false);
        result.image.getGraphics().drawImage(read, 0, 0, null);
        return result;
    }

    public int getWidth() {
        return this.image.getWidth();
    }

    public int getHeight() {
        return this.image.getHeight();
    }

    public void setPixel(int x, int y, int argb) {
        this.image.setRGB(x, y, argb);
    }

    /** The host's renderer draws this. */
    public BufferedImage image() {
        return this.image;
    }
}
