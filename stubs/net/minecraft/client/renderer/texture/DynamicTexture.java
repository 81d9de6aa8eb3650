// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture: holds its image for blit.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private final NativeImage pixels;
    private boolean uploaded;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
    }

    public void upload() {
        this.uploaded = true;
    }

    /** The image blit draws, once uploaded. */
    public NativeImage getPixels() {
        // Null before upload(), unlike Minecraft.
        return this.uploaded ? this.pixels : null;
    }
}
