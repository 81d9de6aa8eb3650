// Stand-in for Minecraft's net.minecraft.client.gui.Font: a Java2D font with Japanese glyphs, in GUI units.
package net.minecraft.client.gui;

import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;

public final class Font {
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);

    private final java.awt.Font awtFont;
    private final float ascent;

    public Font() {
        String family = java.awt.Font.SANS_SERIF;
        for (String name : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
            if (new java.awt.Font(name, java.awt.Font.PLAIN, 8).canDisplayUpTo("あ漢Aa") == -1) {
                family = name;
                break;
            }
        }
        this.awtFont = new java.awt.Font(family, java.awt.Font.PLAIN, 8);
        this.ascent = this.awtFont.getLineMetrics("Aあ", CONTEXT).getAscent();
    }

    public int width(String text) {
        // Widths here come from a system font at size 8, so they need not match Minecraft's own
        // glyph widths.
        return (int) Math.ceil(this.awtFont.getStringBounds(text, CONTEXT).getWidth());
    }

    java.awt.Font awtFont() {
        return this.awtFont;
    }

    float ascent() {
        return this.ascent;
    }
}
